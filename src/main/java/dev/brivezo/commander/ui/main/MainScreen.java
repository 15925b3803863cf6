/*
 * Runs one workspace window with two side-by-side slots. Each slot shows a plugin's file panel
 * wrapper, a status label, a restoring panel, or, for the inactive slot, the quick view. Opening
 * goes from openInPanel through the resolver to applyResolution, which may create a wrapper in
 * createWrapper, swap it in with install, and then list the resource through open. Entries opened
 * inside a panel come back through the controller's open handler, so any entry can move a slot to
 * another plugin. Keys reach this window through a global KeyEventDispatcher filtered to this
 * window. Function keys arrive back over the event bus. persist and captureLayout read each slot's
 * session, and closeWindow removes the global listeners this window registered in init.
 */
package dev.brivezo.commander.ui.main;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dev.brivezo.commander.common.Platform;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.FunctionKeyEvent;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginService;
import dev.brivezo.commander.plugin.PluginWrapper;
import dev.brivezo.commander.plugin.PluginWrapperFactory;
import dev.brivezo.commander.service.AnalyticsService;
import dev.brivezo.commander.service.AnalyticsService.AnalyticsEvent;
import dev.brivezo.commander.service.ConnectivityMonitor;
import dev.brivezo.commander.service.ScreenshotService;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.commander.service.WindowStateService;
import dev.brivezo.commander.sound.SoundCatalog;
import dev.brivezo.commander.ui.AboutDialog;
import dev.brivezo.commander.ui.MainFrame;
import dev.brivezo.commander.ui.ShellPanels;
import dev.brivezo.commander.ui.common.ConnectionIndicator;
import dev.brivezo.commander.ui.common.CpuMeter;
import dev.brivezo.commander.ui.common.MemoryIndicator;
import dev.brivezo.commander.ui.common.UnverifiedPluginsLabel;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.ui.functionBar.FunctionKeyBar;
import dev.brivezo.commander.ui.main.PanelSwitchKeys.PanelSide;
import dev.brivezo.commander.ui.pluginManagement.PluginManagerDialog;
import dev.brivezo.commander.ui.quickView.EmptyQuickViewPlugin;
import dev.brivezo.commander.ui.quickView.FolderQuickViewPlugin;
import dev.brivezo.commander.ui.quickView.LoadingQuickViewPlugin;
import dev.brivezo.commander.ui.settings.SettingsDialog;
import dev.brivezo.commander.ui.theme.ThemeManagerDialog;
import dev.brivezo.commander.workspace.WorkspaceScope;
import dev.brivezo.commander.workspace.WorkspaceEntries;
import dev.brivezo.commander.workspace.WorkspaceEntries.WorkspaceEntry;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol.RestoreDisposition;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol.RestoreReply;
import dev.brivezo.commander.workspace.WorkspaceFileResource;
import dev.brivezo.commander.workspace.WorkspaceLayout;
import dev.brivezo.commander.workspace.WorkspaceManager;
import dev.brivezo.commander.workspace.WorkspaceMenu;
import dev.brivezo.commander.workspace.WorkspaceShortcuts;
import dev.brivezo.commander.workspace.WorkspaceStore;
import dev.brivezo.commander.workspace.WorkspaceView;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;

import jakarta.annotation.PostConstruct;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import lombok.extern.slf4j.Slf4j;

/**
 * The window of one workspace: two file panels side by side, the function key bar and the menu bar.
 */
@Slf4j
public class MainScreen extends JFrame implements WorkspaceView {

	/**
	 * updateTitle falls back to this name when no folder is shown or the title is fixed; the scope
	 * name is always appended after " — ".
	 */
	private static final String TITLE = "Brivezo Commander";

	@Inject
	private WorkspaceScope scope;
	@Inject
	private WorkspaceManager workspaceManager;
	@Inject
	private PluginRegistry registry;
	@Inject
	private PluginService pluginService;
	@Inject
	private PluginWrapperFactory wrapperFactory;
	@Inject
	private ObjectEventBus eventBus;
	@Inject
	private BrivezoSettings settings;
	@Inject
	private ThemeService themeService;
	@Inject
	private MainFrame mainFrame;
	@Inject
	private AboutDialog aboutDialog;
	@Inject
	private SettingsDialog settingsDialog;
	@Inject
	private ThemeManagerDialog themeManagerDialog;
	@Inject
	private PluginManagerDialog pluginManagerDialog;
	@Inject
	private SoundCatalog soundCatalog;
	@Inject
	private ScreenshotService screenshotService;
	@Inject
	private AnalyticsService analytics;
	@Inject
	private ConnectivityMonitor connectivityMonitor;
	@Inject
	private Executor executor;
	@Inject
	private FunctionKeyBar functionKeyBar;
	@Inject
	private Provider<FolderQuickViewPlugin> folderQuickViewProvider;
	@Inject
	private Provider<EmptyQuickViewPlugin> emptyQuickViewProvider;
	@Inject
	private Provider<LoadingQuickViewPlugin> loadingQuickViewProvider;
	@Inject
	private WorkspaceStore store;
	@Inject
	private WindowStateService windowState;
	@Inject
	private WorkspaceEntryProtocol entryProtocol;

	/**
	 * Index 0 is the left slot and 1 the right one; the other slot is always slots[1 - active].
	 */
	private final Slot[] slots = { new Slot(), new Slot() };
	/**
	 * Starts at 0, so the left panel is active first.
	 */
	private int active;
	private FilePanelOpenResolver resolver;
	private WorkspaceMenu workspaceMenu;
	private final JMenuBar menuBar = new JMenuBar();
	private final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private final CpuMeter cpuMeter = new CpuMeter();
	private final MemoryIndicator memoryIndicator = new MemoryIndicator();
	private final ConnectionIndicator connectionIndicator = new ConnectionIndicator();
	private final UnverifiedPluginsLabel unverifiedPluginsLabel = new UnverifiedPluginsLabel();
	private final List<ObjectEventBus.Subscription> subscriptions = new ArrayList<>();
	/**
	 * Kept in a field so that closeWindow removes the same instance it added; a fresh method
	 * reference would be a different object.
	 */
	private final KeyEventDispatcher keyDispatcher = this::dispatchKeyEvent;
	/**
	 * Registered with the toolkit, so it sees presses in every window; followClick decides whether
	 * the press lands in this window's inactive slot.
	 */
	private final AWTEventListener clickTracker = event -> {
		if (event.getID() == MouseEvent.MOUSE_PRESSED) {
			followClick(((MouseEvent) event).getComponent());
		}
	};
	/**
	 * Flipped by toggleFullScreen on F12.
	 */
	private boolean fullScreen;
	private SplitDividerTracker dividerTracker;
	/** The saved divider location, restored when the window is first shown; null if none. */
	private Integer dividerLocation;
	/** Once restored or dragged, the divider is kept where the window shows it (a resize moves it). */
	private boolean dividerPlaced;

	// Quick view: shown in the panel that is not active.
	private boolean quickViewOn;
	/**
	 * Quick view loads run on their own runner, apart from the slot runners.
	 */
	private GuardedAsyncRunner quickViewRunner;
	/**
	 * Replaced for each showQuickView; stopQuickView sets the current one so a pending load drops
	 * its result.
	 */
	private AtomicBoolean quickViewCancelled = new AtomicBoolean();
	/**
	 * The resource last put in quick view, used to skip reloading the same path.
	 */
	private BrivezoResource quickViewResource;
	private FolderQuickViewPlugin folderQuickView;
	private EmptyQuickViewPlugin emptyQuickView;
	private LoadingQuickViewPlugin loadingQuickView;
	/**
	 * Set only after folderQuickView() has created the folder view, so stopQuickView can call
	 * stopScan on it without a null check.
	 */
	private boolean folderScanning;

	/** One side of the split pane: the file panel's wrapper, or what stands in for it. */
	private final class Slot {
		/**
		 * The component the split pane holds; only its single child changes.
		 */
		final JPanel holder = new JPanel(new BorderLayout());
		PluginWrapper wrapper;
		GuardedAsyncRunner runner;
		/**
		 * Replaced by open for each load; the previous flag is set first so that load can stop.
		 */
		AtomicBoolean cancelled = new AtomicBoolean();
		/**
		 * Non-null while the panel shell runs; the shell's close callback clears it.
		 */
		ShellPanels.ShellSession shell;
		/** The workspace entry of the panel shown here, with its plugin and load state. */
		PanelSession session;

		/**
		 * Null when the slot has no wrapper or its panel is not a FilePanel.
		 */
		FilePanelController controller() {
			return wrapper != null && wrapper.getPanel() instanceof FilePanel panel ? panel.getController() : null;
		}

		/**
		 * Clearing first keeps a single child, which shownIn reads as component 0.
		 */
		void show(Component component) {
			holder.removeAll();
			holder.add(component, BorderLayout.CENTER);
			holder.revalidate();
			holder.repaint();
		}
	}

	@PostConstruct
	void init() {
		// There is one runner for each slot plus one for quick view, all on the shared executor
		// with onEdt.
		resolver = new FilePanelOpenResolver(registry);
		quickViewRunner = new GuardedAsyncRunner(executor, MainScreen::onEdt);
		for (Slot slot : slots) {
			slot.runner = new GuardedAsyncRunner(executor, MainScreen::onEdt);
		}
		// With closing handled here, macOS first tries to hide the workspace; if hideById reports
		// false, or on other platforms, the application quits.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				if (!Platform.isMac() || !workspaceManager.hideById(scope.getId())) {
					mainFrame.quit(MainScreen.this);
				}
			}

			@Override
			public void windowActivated(WindowEvent event) {
				workspaceManager.setActiveById(scope.getId());
				updateFunctionBar(false, false, false); // modifiers released while a dialog had the keys
			}
		});

		splitPane.setLeftComponent(slots[0].holder);
		splitPane.setRightComponent(slots[1].holder);
		// A weight of 0.5 shares extra width equally when the window is resized.
		splitPane.setResizeWeight(0.5);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(functionKeyBar.getPanel(), BorderLayout.SOUTH);
		buildMenuBar();
		setJMenuBar(menuBar);
		refreshWorkspaceUi();
		setSize(1200, 800);
		setLocationRelativeTo(null);
		// Runs after the default size and centring, so saved bounds replace them.
		windowState.restore(this, scope);
		// Only read here; showWindow applies it once the split pane has been laid out.
		dividerLocation = store.loadDividerLocation(scope);
		// A drag marks the divider as placed, so from then on the shown location is the one saved.
		dividerTracker = new SplitDividerTracker(splitPane, location -> dividerPlaced = true);
		dividerTracker.install();

		subscriptions.add(eventBus.subscribe(FunctionKeyEvent.class, event -> {
			// Other windows' bars publish on the same bus, so only this window's bar is handled.
			if (event.sender() == functionKeyBar) {
				onEdt(() -> onFunctionKey(event));
			}
		}));
		subscriptions.add(eventBus.subscribe(SettingChangedEvent.class, event -> onEdt(this::applyIndicatorSettings)));
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Both global listeners are removed again in closeWindow.
		focusManager.addKeyEventDispatcher(keyDispatcher);
		Toolkit.getDefaultToolkit().addAWTEventListener(clickTracker, AWTEvent.MOUSE_EVENT_MASK);

		// The first two saved entries are restored in order; extra entries are ignored, and a
		// missing one opens the default folder.
		List<WorkspaceEntry> entries = store.loadEntries(scope).getEntries();
		// Defaults are the home folder for the left panel and the working directory for the right.
		Path[] defaults = { Path.of(System.getProperty("user.home")), Path.of(System.getProperty("user.dir")) };
		for (int i = 0; i < slots.length; i++) {
			if (i < entries.size()) {
				restorePanel(slots[i], entries.get(i), defaults[i]);
			} else {
				openInPanel(slots[i], folder(defaults[i]), null);
			}
		}
	}

	private static BrivezoResource folder(Path path) {
		// A path that is not a directory falls back to the home folder.
		return WorkspaceFileResource.fromPath(Files.isDirectory(path) ? path : Path.of(System.getProperty("user.home")));
	}

	// ── Menus and indicators ────────────────────────────────────────────────

	private void buildMenuBar() {
		JMenu files = new JMenu("Files");
		// F10 also quits through onFunctionKey case 10.
		files.add(item("Quit", KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), () -> mainFrame.quit(this)));
		menuBar.add(files);

		// The supplier hands this window to the menu.
		workspaceMenu = new WorkspaceMenu(workspaceManager, scope, () -> this);
		menuBar.add(workspaceMenu.getMenu());

		JMenu commands = new JMenu("Commands");
		commands.add(item("Go to path…", null, this::goTo));
		commands.add(item("Quick view", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK),
				this::toggleQuickView));
		commands.add(item("Panel shell", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK),
				this::toggleShell));
		commands.add(item("Plugin Management", KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), this::openPluginManager));
		commands.add(item("Screenshot", null, this::takeScreenshot));
		menuBar.add(commands);

		JMenu options = new JMenu("Options");
		options.add(item("Settings…", null, () -> {
			analytics.recordEvent(AnalyticsEvent.SETTINGS_OPENED);
			settingsDialog.show(this);
		}));
		options.add(item("Themes…", null, () -> {
			analytics.recordEvent(AnalyticsEvent.THEMES_OPENED);
			themeManagerDialog.showThemes(this);
		}));
		options.add(item("Sound library…", null, () -> soundCatalog.showLibrary(this)));
		menuBar.add(options);

		JMenu help = new JMenu("Help");
		help.add(item("About", null, () -> aboutDialog.show(this)));
		help.add(item("Computer information", null, () -> mainFrame.showComputerInformation(this)));
		menuBar.add(help);

		menuBar.add(Box.createHorizontalGlue());
		unverifiedPluginsLabel.setClickAction(this::openPluginManager);
		unverifiedPluginsLabel.showInstalledPlugins(pluginService.localPluginIds());
		// Registry changes may be reported off the EDT, so the label is updated through onEdt.
		registry.addChangeListener(() -> onEdt(() -> unverifiedPluginsLabel.showInstalledPlugins(
				pluginService.localPluginIds())));
		menuBar.add(unverifiedPluginsLabel);
		menuBar.add(Box.createHorizontalStrut(6));
		connectionIndicator.setLastCheckedSupplier(connectivityMonitor::lastChecked);
		connectionIndicator.setConnected(connectivityMonitor.isConnected());
		// The monitor's listener is wrapped in onEdt for the same reason.
		connectivityMonitor.addListener(connected -> onEdt(() -> connectionIndicator.setConnected(connected)));
		menuBar.add(connectionIndicator);
		menuBar.add(Box.createHorizontalStrut(6));
		menuBar.add(memoryIndicator);
		menuBar.add(Box.createHorizontalStrut(6));
		menuBar.add(cpuMeter);
		// Called here once and again on each SettingChangedEvent; each indicator is shown unless
		// its setting is false.
		applyIndicatorSettings();
	}

	private static JMenuItem item(String text, KeyStroke accelerator, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		// A null accelerator leaves the item without one.
		item.setAccelerator(accelerator);
		item.addActionListener(event -> action.run());
		return item;
	}

	private void applyIndicatorSettings() {
		cpuMeter.setVisible(settings.getOrDefault("MainWindow", "showCpuLoad", true));
		memoryIndicator.setVisible(settings.getOrDefault("MainWindow", "showMemoryUsage", true));
		connectionIndicator.setVisible(settings.getOrDefault("connectivity", "showIndicator", true));
		menuBar.revalidate();
		updateTitle();
	}

	private void openPluginManager() {
		analytics.recordEvent(AnalyticsEvent.PLUGIN_MANAGEMENT_OPENED);
		pluginManagerDialog.show(this);
	}

	private void takeScreenshot() {
		// Bounds are read on the EDT before the capture is handed to the executor.
		java.awt.Rectangle bounds = getBounds();
		// Robot.waitForIdle must not run on the event dispatch thread.
		executor.execute(() -> {
			try {
				screenshotService.captureScreen(bounds);
			} catch (Exception ex) { // its I/O errors come unchecked (@SneakyThrows)
				// The dialog is shown back on the EDT.
				log.warn("Screenshot failed", ex);
				onEdt(() -> JOptionPane.showMessageDialog(this, ex.toString(), "Screenshot",
						JOptionPane.ERROR_MESSAGE));
			}
		});
	}

	// ── Opening resources in a panel ────────────────────────────────────────

	/** Opens {@code resource} in {@code slot}: through its plugin, another plugin's panel, or a status. */
	private void openInPanel(Slot slot, BrivezoResource resource, BrivezoResource previous) {
		// The first step does nothing; the resolver result goes to applyResolution, and an
		// exception's message to status as "Cannot open <path>".
		slot.runner.submit(() -> {
		}, () -> resolver.resolve(resource), resolution -> applyResolution(slot, resource, previous, resolution),
				ex -> status(slot, "Cannot open " + resource.getPath() + ": " + ex.getMessage()));
	}

	private boolean applyResolution(Slot slot, BrivezoResource resource, BrivezoResource previous,
			FilePanelOpenResolver.Resolution resolution) {
		// True only when the wrapper's open returns true; every other outcome ends with false.
		switch (resolution.outcome()) {
			case SUPPORTED -> {
				// The same plugin id as the installed wrapper means the slot keeps its panel.
				boolean samePlugin = slot.wrapper != null && resolution.pluginId().equals(slot.wrapper.getId());
				// A file that the current plugin already supports is not listed again.
				if (samePlugin && !resource.isFolder()) {
					return false; // a file of the panel's own plugin: nothing to list
				}
				if (!samePlugin) {
					// A different plugin gets a new wrapper, which install swaps in before
					// listing.
					PluginWrapper wrapper = createWrapper(slot, resolution.pluginId());
					if (wrapper == null) {
						status(slot, "The plugin " + resolution.pluginId() + " is not loaded");
						return false;
					}
					install(slot, wrapper);
				}
				return open(slot, resource, previous);
			}
			// Access is denied: only the message is shown.
			case ACCESS_DENIED -> status(slot, "Access denied: " + resource.getPath());
			case UNSUPPORTED -> {
				// An unsupported file opened from a live panel is ignored so the listing stays; a
				// folder, or an empty slot, gets the message.
				if (resource.isFolder() || slot.wrapper == null) {
					status(slot, "No plugin can open " + resource.getPath());
				}
			}
		}
		return false;
	}

	/** Opens {@code resource} in the slot's wrapper, cancelling the slot's previous load. */
	private static boolean open(Slot slot, BrivezoResource resource, BrivezoResource previous) {
		// The old flag is set before it is replaced, because the previous load holds that object.
		slot.cancelled.set(true);
		slot.cancelled = new AtomicBoolean();
		return slot.wrapper.open(resource, slot.cancelled, previous);
	}

	private PluginWrapper createWrapper(Slot slot, String pluginId) {
		// Null when the registry cannot create the plugin, which applyResolution reports as not
		// loaded.
		FilePanelBrivezoPlugin plugin = registry.createFilePanelPlugin(pluginId);
		if (plugin == null) {
			return null;
		}
		PluginWrapper wrapper = wrapperFactory.create(plugin, registry.getMetadata(plugin), null);
		FilePanelController controller = wrapper.getFilePanel().getController();
		// Entries opened in the panel go back through the resolver, so opening a file can switch
		// the slot to another plugin.
		controller.setOpenHandler((entry, from) -> onEdt(() -> openInPanel(slot, entry, from)));
		// The title follows each listing shown.
		controller.addDirectoryListener(folder -> onEdt(this::updateTitle));
		controller.addSelectionListener(entry -> onEdt(() -> {
			// Only the active slot's cursor drives the quick view.
			if (quickViewOn && slot == slots[active]) {
				showQuickView(entry);
			}
		}));
		return wrapper;
	}

	private void install(Slot slot, PluginWrapper wrapper) {
		// The session is reused when it already belongs to this wrapper, as after restorePanel;
		// otherwise a new one is made.
		if (slot.session == null || slot.session.plugin != wrapper) {
			slot.session = PanelSession.forPlugin(wrapper);
		}
		// The old wrapper is hidden and unloaded before it is replaced; unload keeps singletons.
		PluginWrapper old = slot.wrapper;
		if (old != null) {
			old.setVisible(false);
			unload(old);
		}
		slot.wrapper = wrapper;
		// While quick view is on, the inactive slot keeps showing it; toggleQuickView shows the
		// wrapper later.
		boolean showsQuickView = quickViewOn && slot != slots[active];
		if (!showsQuickView) {
			slot.show(wrapper.getPanel());
			wrapper.setVisible(true);
		}
		// Focus and the function key labels follow the active slot only.
		if (slot == slots[active]) {
			wrapper.gainFocus();
			updateFunctionBar(false, false, false);
		} else {
			wrapper.loseFocus();
		}
	}

	/**
	 * Restores a saved panel: its plugin is asked to restore its entry state (else the file it recorded is
	 * reopened, else the saved folder listed); a RestoringPanel shows meanwhile, and Esc gives the default folder.
	 */
	private void restorePanel(Slot slot, WorkspaceEntry entry, Path fallback) {
		// The session starts dormant until the restore finishes.
		PanelSession session = PanelSession.dormant(entry);
		slot.session = session;
		// Cancelling the restoring panel opens the fallback folder.
		RestoringPanel restoring = new RestoringPanel(
				entry.getTitle() != null ? entry.getTitle() : entry.pluginName(),
				() -> openInPanel(slot, folder(fallback), null));
		// Arrays let the later steps read what the first step set.
		PluginWrapper[] wrapper = new PluginWrapper[1];
		long[] generation = new long[1];
		// This runs first: it shows the restoring panel, creates the wrapper and records the load
		// generation.
		slot.runner.submit(() -> {
			slot.show(restoring);
			wrapper[0] = createWrapper(slot, entry.pluginName());
			if (wrapper[0] != null) {
				generation[0] = session.beginLoad(wrapper[0]);
			}
		}, () -> {
			// Null here stands for a plugin that could not be created.
			if (wrapper[0] == null) {
				return null;
			}
			RestoreReply reply = entryProtocol.restoreEntry(wrapper[0].getPlugin(), entry);
			// A plugin that does not support restore has its recorded entry reopened instead.
			return reply.disposition() == RestoreDisposition.UNSUPPORTED
					? WorkspaceEntryProtocol.reopenEntry(wrapper[0].getPlugin(), entry) : reply;
		}, reply -> {
			if (reply == null) {
				session.markBroken("The plugin " + entry.pluginName() + " is not loaded");
			} else if (reply.disposition() == RestoreDisposition.FAILED) {
				session.markBroken("The plugin " + entry.pluginName() + " could not restore its panel");
			}
			// A load that returned null, or no longer matches the generation and wrapper recorded
			// when it began, shows the failure and a way to the fallback.
			if (reply == null || !session.matchesLoad(generation[0], wrapper[0])) {
				restoring.showPanels(session.failureMessage, () -> openInPanel(slot, folder(fallback), null));
				return false;
			}
			restoring.cancel();
			BrivezoResource target = reply.resource();
			BrivezoResource selection = reply.selection();
			// Without a restored target the saved folder is used, else the fallback: with SKIP, a
			// null path, or a path that is no longer a directory.
			if (reply.disposition() != RestoreDisposition.RESTORED || target == null) {
				Path saved = entry.getPath() == null || reply.disposition() == RestoreDisposition.SKIP ? fallback
						: Path.of(entry.getPath());
				target = folder(Files.isDirectory(saved) ? saved : fallback);
			} else if (!target.isFolder() && target.getPath() != null && target.getPath().getParent() != null) {
				selection = target;
				target = WorkspaceFileResource.fromPath(target.getPath().getParent());
			}
			// Install happens before markLive and open, so captureEntries sees a live session with
			// its wrapper.
			install(slot, wrapper[0]);
			session.markLive();
			return open(slot, target, selection);
		}, ex -> {
			session.markBroken(ex.getMessage());
			restoring.showPanels("Could not restore the panel: " + ex.getMessage(),
					() -> openInPanel(slot, folder(fallback), null));
		}).thenAccept(opened -> {
			// A wrapper that never became the slot's wrapper is unloaded here.
			if (wrapper[0] != null && slot.wrapper != wrapper[0]) {
				unload(wrapper[0]); // superseded or failed before it was shown
			}
		});
	}

	private static void unload(PluginWrapper wrapper) {
		// Singleton plugins are kept loaded; null metadata counts as not a singleton.
		if (wrapper.getMetadata() == null || !wrapper.getMetadata().singleton()) {
			wrapper.unload();
		}
	}

	private void status(Slot slot, String message) {
		// A file panel shows the message in its status line and keeps its listing; anything else
		// is replaced by a centred label.
		if (slot.wrapper != null && slot.wrapper.getPanel() instanceof FilePanel panel) {
			panel.showStatus(message);
		} else {
			slot.show(new JLabel(message, SwingConstants.CENTER));
		}
	}

	/** Asks for a path and opens it in the active panel: a folder listed, a file shown under the cursor. */
	void goTo() {
		FilePanelController controller = slots[active].controller();
		// The dialog is prefilled with the active folder's path, or is empty.
		BrivezoResource current = controller != null ? controller.getCurrentDirectory() : null;
		Object input = JOptionPane.showInputDialog(this, "Go to path:", "Go to", JOptionPane.PLAIN_MESSAGE, null,
				null, current != null && current.getPath() != null ? current.getPath().toString() : "");
		// Cancel gives null, and blank input is ignored; the text is stripped.
		if (input != null && !input.toString().isBlank()) {
			goTo(input.toString().strip(), current);
		}
	}

	void goTo(String text, BrivezoResource current) {
		Path path;
		try {
			path = Path.of(text);
			// A relative path is resolved against the current folder, for example "docs" in
			// /home/u gives /home/u/docs.
			if (!path.isAbsolute() && current != null && current.getPath() != null) {
				path = current.getPath().resolve(path);
			}
		} catch (InvalidPathException ex) {
			JOptionPane.showMessageDialog(this, "Not a valid path: " + text, "Go to", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// A missing path is reported here, before any plugin is asked.
		if (!Files.exists(path)) {
			JOptionPane.showMessageDialog(this, "No such file or folder: " + path, "Go to",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		BrivezoResource target = WorkspaceFileResource.fromPath(path);
		// Folders and roots (no parent) are opened directly; a file lists its parent with the file
		// passed as previous, so the cursor lands on it.
		if (target.isFolder() || target.getPath().getParent() == null) {
			openInPanel(slots[active], target, null);
		} else {
			openInPanel(slots[active], WorkspaceFileResource.fromPath(target.getPath().getParent()), target);
		}
	}

	// ── Keys ────────────────────────────────────────────────────────────────

	private boolean dispatchKeyEvent(KeyEvent event) {
		Component source = event.getComponent();
		Component window = source == null ? null
				: source instanceof java.awt.Window w ? w : SwingUtilities.getWindowAncestor(source);
		// Keys of other windows, or of this window while inactive, go on to normal dispatch.
		if (window != this || !isActive()) {
			return false;
		}
		return handleKey(event);
	}

	/** Handles a key typed in this window; true when it was used (and consumed). */
	boolean handleKey(KeyEvent event) {
		int code = event.getKeyCode();
		// Modifier keys only relabel the function bar and are never consumed.
		if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
				|| code == KeyEvent.VK_META) {
			if (event.getID() == KeyEvent.KEY_PRESSED || event.getID() == KeyEvent.KEY_RELEASED) {
				boolean[] mods = effectiveModifiers(event);
				updateFunctionBar(mods[0], mods[1], mods[2]);
			}
			return false;
		}
		// Only presses trigger actions; typed and released events pass through.
		if (event.getID() != KeyEvent.KEY_PRESSED) {
			return false;
		}
		// An exact match, so for example Ctrl+Shift+O is not ctrlOnly.
		boolean ctrlOnly = event.getModifiersEx() == InputEvent.CTRL_DOWN_MASK;
		boolean shellShown = slots[active].shell != null;
		Runnable action = null;
		// Panel switching, workspace keys, the shell toggle and workspace moves come before the
		// shell check, so they still work while a shell is shown.
		if (PanelSwitchKeys.matchesEvent(event, PanelSide.LEFT)) {
			action = () -> activate(0);
		} else if (PanelSwitchKeys.matchesEvent(event, PanelSide.RIGHT)) {
			action = () -> activate(1);
		} else if (WorkspaceShortcuts.isNext(event)) {
			action = workspaceManager::switchNext;
		} else if (WorkspaceShortcuts.isPrevious(event)) {
			action = workspaceManager::switchPrevious;
		} else if (ctrlOnly && code == KeyEvent.VK_O) {
			action = this::toggleShell;
		} else if (KeyStroke.getKeyStrokeForEvent(event).equals(WorkspaceShortcuts.moveLeftStroke())) {
			action = () -> workspaceManager.moveActiveBy(-1);
		} else if (KeyStroke.getKeyStrokeForEvent(event).equals(WorkspaceShortcuts.moveRightStroke())) {
			action = () -> workspaceManager.moveActiveBy(+1);
		} else if (shellShown) {
			return false; // the terminal gets every other key
		} else if (code == KeyEvent.VK_TAB && event.getModifiersEx() == 0) {
			action = () -> activate(1 - active);
		} else if (GoToShortcut.isGoToShortcut(event)) {
			action = this::goTo;
		} else if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
			boolean[] mods = effectiveModifiers(event);
			// For example VK_F5 gives 5.
			int fKey = code - KeyEvent.VK_F1 + 1;
			action = () -> {
				updateFunctionBar(mods[0], mods[1], mods[2]); // the labels follow the modifiers actually held
				functionKeyBar.dispatchKey(fKey, functionKeyBar.findResource(fKey, mods[0], mods[1], mods[2]));
			};
		} else if (ctrlOnly && code == KeyEvent.VK_Q) {
			action = this::toggleQuickView;
		} else if ((event.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK // Shift: "+" on US keys
				&& (code == KeyEvent.VK_PLUS || code == KeyEvent.VK_EQUALS || code == KeyEvent.VK_ADD)) {
			// Ctrl with or without Shift counts, since "+" needs Shift on some layouts.
			action = () -> themeService.adjustFontSize(+1);
		} else if (ctrlOnly && (code == KeyEvent.VK_MINUS || code == KeyEvent.VK_SUBTRACT)) {
			action = () -> themeService.adjustFontSize(-1);
		}
		if (action == null) {
			return false;
		}
		// Consumed before running, and true stops the dispatcher from passing it on.
		event.consume();
		action.run();
		return true;
	}

	/** {shift, ctrl, alt} as the function keys read them: Shift+Ctrl (Linux) and Shift+Meta (macOS) mean Alt. */
	static boolean[] effectiveModifiers(KeyEvent event) {
		boolean shift = event.isShiftDown();
		boolean ctrl = event.isControlDown();
		boolean alt = event.isAltDown();
		// Shift+Meta is treated as Alt alone.
		if (MetaFunctionKeys.isShiftMetaChord(shift, ctrl, alt, event.isMetaDown())) {
			return new boolean[] { false, false, true };
		}
		return new boolean[] { FunctionKeyModifiers.isShiftEffective(shift, ctrl, alt),
				FunctionKeyModifiers.isControlEffective(shift, ctrl, alt),
				FunctionKeyModifiers.isAltEffective(shift, ctrl, alt) };
	}

	private void updateFunctionBar(boolean shift, boolean ctrl, boolean alt) {
		PluginWrapper wrapper = slots[active].wrapper;
		// A plugin that is not a file panel plugin gives an empty bar.
		List<BrivezoMenuResource> resources = wrapper != null && wrapper.getPlugin() instanceof FilePanelBrivezoPlugin
				plugin ? plugin.getMenuResources() : List.of();
		functionKeyBar.setResources(resources, shift, ctrl, alt);
	}

	private void onFunctionKey(FunctionKeyEvent event) {
		// A key bound to a plugin resource runs on the active panel's controller; the built-in F9
		// to F12 actions run only when the key has a non-blank label.
		if (event.resource() != null) {
			FilePanelController controller = slots[active].controller();
			if (controller != null) {
				controller.runMenuResource(event.resource());
			}
			return;
		}
		if (event.label() == null || event.label().isBlank()) {
			return;
		}
		switch (event.fKey()) {
			case 9 -> openMenuBar();
			case 10 -> mainFrame.quit(this);
			case 11 -> openPluginManager();
			case 12 -> toggleFullScreen();
			default -> {
			}
		}
	}

	private void openMenuBar() {
		if (menuBar.getMenuCount() > 0) {
			JMenu first = menuBar.getMenu(0);
			// Selecting this path opens the first menu's popup, Files.
			MenuSelectionManager.defaultManager().setSelectedPath(
					new MenuElement[] { menuBar, first, first.getPopupMenu() });
		}
	}

	private void toggleFullScreen() {
		fullScreen = !fullScreen;
		// Passing null leaves full-screen mode.
		getGraphicsConfiguration().getDevice().setFullScreenWindow(fullScreen ? this : null);
	}

	boolean isFullScreen() {
		return fullScreen;
	}

	// ── Active panel ────────────────────────────────────────────────────────

	/** Makes panel {@code index} (0 left, 1 right) the active one. */
	void activate(int index) {
		// Activation is ignored while quick view is on, since the other slot then shows the quick
		// view.
		if (index == active || quickViewOn) {
			return;
		}
		if (slots[active].wrapper != null) {
			slots[active].wrapper.loseFocus();
		}
		active = index;
		if (slots[active].wrapper != null) {
			slots[active].wrapper.gainFocus();
		}
		updateFunctionBar(false, false, false);
		updateTitle();
	}

	int activeIndex() {
		return active;
	}

	/** A click into the inactive panel makes it the active one. */
	private void followClick(Component component) {
		// Only a press inside the inactive slot's holder switches panels.
		if (component != null && !quickViewOn
				&& SwingUtilities.isDescendingFrom(component, slots[1 - active].holder)) {
			activate(1 - active);
		}
	}

	// ── Panel shell ─────────────────────────────────────────────────────────

	private void toggleShell() {
		Slot slot = slots[active];
		// A second toggle closes the running shell; its close callback clears slot.shell.
		if (slot.shell != null) {
			analytics.recordEvent(AnalyticsEvent.PANEL_CONSOLE_TOGGLED);
			slot.shell.close();
			return;
		}
		FilePanelController controller = slot.controller();
		BrivezoResource folder = controller != null ? controller.getCurrentDirectory() : null;
		Path path = folder != null ? folder.getPath() : null;
		// The shell needs a folder on the default file system that still exists.
		if (path == null || path.getFileSystem() != FileSystems.getDefault() || !Files.isDirectory(path)) {
			status(slot, "The panel shell needs a local folder");
			return;
		}
		analytics.recordEvent(AnalyticsEvent.PANEL_CONSOLE_TOGGLED);
		// The array lets the callback compare against its own session, so a later shell in this
		// slot is not cleared.
		ShellPanels.ShellSession[] session = new ShellPanels.ShellSession[1];
		session[0] = ShellPanels.startLocalShell(path, slot.wrapper.getFilePanel(), () -> {
			if (slot.shell == session[0]) {
				slot.shell = null;
			}
		});
		slot.shell = session[0];
		// A null session means the shell did not start; slot.shell stays null.
		if (session[0] == null) {
			status(slot, "Could not start a shell in " + path);
		}
	}

	// ── Quick view ──────────────────────────────────────────────────────────

	void toggleQuickView() {
		Slot other = slots[1 - active];
		// Turning off stops any load and gives the other slot its panel back.
		if (quickViewOn) {
			quickViewOn = false;
			stopQuickView();
			quickViewResource = null;
			if (other.wrapper != null) {
				other.show(other.wrapper.getPanel());
				other.wrapper.setVisible(true);
			}
			return;
		}
		quickViewOn = true;
		if (other.wrapper != null) {
			other.wrapper.setVisible(false);
		}
		// Turning on previews the entry under the active cursor.
		FilePanelController controller = slots[active].controller();
		showQuickView(controller != null ? controller.getSelectedResource() : null);
	}

	/** Shows {@code resource} in the other panel: a registry plugin, else the folder summary, else its path. */
	void showQuickView(BrivezoResource resource) {
		// The same path as the resource already shown is not loaded again.
		if (resource != null && quickViewResource != null && quickViewResource.getPath() != null
				&& PathSets.containsPath(resource, PathSets.toAbsolutePaths(List.of(quickViewResource.getPath())))) {
			return; // already shown
		}
		// The previous load is stopped and a new cancel flag made before anything else.
		stopQuickView();
		quickViewResource = resource;
		AtomicBoolean cancelled = new AtomicBoolean();
		quickViewCancelled = cancelled;
		Slot other = slots[1 - active];
		FilePanelController controller = slots[active].controller();
		// The loading view shows first; the first quick view plugin found opens the resource and
		// the loop returns it.
		quickViewRunner.submit(() -> other.show(loadingQuickView().panel()), () -> {
			if (resource == null) {
				return null;
			}
			for (QuickViewBrivezoPlugin plugin : registry.findQuickViewPlugins(resource)) {
				plugin.openResource(resource, cancelled);
				return plugin;
			}
			return null;
		}, plugin -> {
			// The result is dropped if cancelled or if quick view was turned off meanwhile.
			if (cancelled.get() || !quickViewOn) {
				return false;
			}
			other.show(chooseQuickView(plugin, controller, resource, cancelled));
			return true;
		}, ex -> {
			log.warn("Quick view of {} failed", resource, ex);
			// A failure shows the empty view with no resource.
			other.show(chooseQuickView(null, controller, null, cancelled));
		});
	}

	private JComponent chooseQuickView(QuickViewBrivezoPlugin plugin, FilePanelController controller,
			BrivezoResource resource, AtomicBoolean cancelled) {
		// A plugin's panel wins; a folder with a path gets the folder summary, and anything else
		// the empty view.
		if (plugin != null) {
			return plugin.panel();
		}
		if (resource != null && resource.getPath() != null && folderQuickView().supports(resource)) {
			folderQuickView().openResource(controller, resource, cancelled);
			folderScanning = true;
			return folderQuickView().panel();
		}
		EmptyQuickViewPlugin empty = emptyQuickView();
		empty.openResource(resource, cancelled);
		return empty.panel();
	}

	private void stopQuickView() {
		// Sets the current flag so a pending result is dropped.
		quickViewCancelled.set(true);
		if (folderScanning) {
			folderScanning = false;
			folderQuickView.stopScan();
		}
	}

	/**
	 * Each view is taken from its provider once per window and reused.
	 */
	private FolderQuickViewPlugin folderQuickView() {
		if (folderQuickView == null) {
			folderQuickView = folderQuickViewProvider.get();
		}
		return folderQuickView;
	}

	private EmptyQuickViewPlugin emptyQuickView() {
		if (emptyQuickView == null) {
			emptyQuickView = emptyQuickViewProvider.get();
		}
		return emptyQuickView;
	}

	private LoadingQuickViewPlugin loadingQuickView() {
		if (loadingQuickView == null) {
			loadingQuickView = loadingQuickViewProvider.get();
		}
		return loadingQuickView;
	}

	/** The component shown in panel {@code index} (for tests). */
	Component shownIn(int index) {
		// Null when the slot holds nothing yet.
		return slots[index].holder.getComponentCount() > 0 ? slots[index].holder.getComponent(0) : null;
	}

	PluginWrapper wrapperOf(int index) {
		return slots[index].wrapper;
	}

	FunctionKeyBar functionKeyBar() {
		return functionKeyBar;
	}

	// ── WorkspaceView ───────────────────────────────────────────────────────

	@Override
	public void showInitial() {
		showWindow();
	}

	@Override
	public void showWindow() {
		setVisible(true);
		// The saved divider is applied only if no drag placed it first.
		if (!dividerPlaced && dividerLocation != null) {
			// Once the split pane is laid out; a drag meanwhile wins.
			dividerTracker.restoreDividerLocation(dividerLocation, () -> dividerPlaced = true);
		}
	}

	@Override
	public void hideWindow() {
		setVisible(false);
	}

	@Override
	public void closeWindow() {
		// Global listeners and bus subscriptions are removed before the slots are torn down, then
		// the frame is disposed.
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.removeKeyEventDispatcher(keyDispatcher);
		Toolkit.getDefaultToolkit().removeAWTEventListener(clickTracker);
		subscriptions.forEach(ObjectEventBus.Subscription::cancel);
		subscriptions.clear();
		stopQuickView();
		for (Slot slot : slots) {
			// Setting the flag lets a running listing stop.
			slot.cancelled.set(true);
			if (slot.shell != null) {
				slot.shell.close();
			}
			if (slot.wrapper != null) {
				unload(slot.wrapper);
				slot.wrapper = null;
			}
		}
		dispose();
	}

	@Override
	public void focus() {
		// A hidden workspace window is shown again before being brought to front.
		if (!isVisible()) {
			setVisible(true);
		}
		toFront();
		if (slots[active].wrapper != null) {
			slots[active].wrapper.gainFocus();
		}
	}

	@Override
	public void persist(boolean savePlugins) {
		// Entries are saved first, then the divider if any, then the window bounds.
		store.saveEntries(scope, captureEntries(savePlugins));
		Integer divider = shownDividerLocation();
		if (divider != null) {
			store.saveDividerLocation(scope, divider);
		}
		windowState.save(this, scope);
	}

	@Override
	public WorkspaceLayout captureLayout() {
		WorkspaceLayout layout = new WorkspaceLayout();
		layout.setEntries(captureEntries(true));
		layout.setDividerLocation(shownDividerLocation());
		return layout;
	}

	/** The divider as the window shows it once restored or dragged, else the saved location (or null). */
	private Integer shownDividerLocation() {
		// A divider dragged to 420 saves 420; before any drag or restore, the saved value or null.
		return dividerPlaced ? Integer.valueOf(splitPane.getDividerLocation()) : dividerLocation;
	}

	/** The panels' entries with the folders they list and, when asked, their plugins' entry state. */
	private WorkspaceEntries captureEntries(boolean savePlugins) {
		WorkspaceEntries entries = new WorkspaceEntries();
		for (Slot slot : slots) {
			// Slots without a session are skipped.
			PanelSession session = slot.session;
			if (session == null) {
				continue;
			}
			// Only a live session reports its folder; a dormant or broken one keeps the saved path
			// and title.
			BrivezoResource folder = session.isActive() && slot.controller() != null
					? slot.controller().getCurrentDirectory() : null;
			if (folder != null && folder.getPath() != null) {
				session.entry.setPath(folder.getPath().toString());
				session.entry.setTitle(folder.getName());
			}
			// The plugin's own entry state is asked for only when savePlugins is true and the
			// session is live.
			if (savePlugins && session.isActive()) {
				session.applyCapture(entryProtocol.saveEntry(session.plugin.getPlugin(),
						session.entry.id(), session.entry.pluginName()));
			}
			entries.getEntries().add(session.entry);
		}
		return entries;
	}

	@Override
	public void restyle() {
		// Both the frame and each wrapper's panel are restyled.
		SwingUtilities.updateComponentTreeUI(this);
		for (Slot slot : slots) {
			if (slot.wrapper != null && slot.wrapper.getPanel() instanceof JComponent panel) {
				SwingUtilities.updateComponentTreeUI(panel);
			}
		}
		functionKeyBar.refresh();
	}

	@Override
	public void workspacesChanged() {
		refreshWorkspaceUi();
	}

	@Override
	public void refreshWorkspaceUi() {
		if (workspaceMenu != null) {
			workspaceMenu.rebuild();
		}
		updateTitle();
	}

	/** The active panel's folder, unless MainWindow.fixedWindowTitle keeps the application name. */
	private void updateTitle() {
		FilePanelController controller = slots[active].controller();
		// For example the title reads "/home/u — Work" when /home/u is shown in a workspace named
		// Work.
		boolean showFolder = controller != null && controller.getCurrentDirectory() != null
				&& !settings.getOrDefault("MainWindow", "fixedWindowTitle", false);
		setTitle((showFolder ? controller.getCurrentDirectory().getPath().toString() : TITLE) + " — " + scope.name());
	}

	/**
	 * On the EDT the task runs at once; from any other thread it is queued.
	 */
	private static void onEdt(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}
}
