/*
 * Drives a full workspace window built from AppModule in a temporary home. Each test opens a
 * MainScreen on the Swing event thread and waits until both panel wrappers exist and the left
 * panel has a folder. It then acts through handleKey, menus or screen methods, and closes the
 * window and lifecycle afterwards. Every call into Swing goes through onEdt, which runs a task
 * with invokeAndWait and rethrows its exception on the test thread; waitFor polls a condition the
 * same way for up to ten seconds.
 */
package dev.brivezo.commander.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import dev.brivezo.commander.TestHome;
import dev.brivezo.commander.config.AppModule;
import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.FunctionKeyEvent;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.ui.filePanel.model.SortMode;
import dev.brivezo.commander.ui.quickView.FolderQuickViewPanel;
import dev.brivezo.commander.ui.quickView.ResourcePreviewPanel;
import dev.brivezo.commander.workspace.WorkspaceScope;
import dev.brivezo.commander.workspace.WorkspacePluginState;
import dev.brivezo.commander.workspace.WorkspaceFileResource;
import dev.brivezo.commander.workspace.WorkspaceOpener;
import dev.brivezo.platform.BrivezoSettings;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workspace window as WorkspaceWindowFactory builds it from AppModule, with the fs panel plugin installed. */
class MainScreenTest {

	@TempDir
	Path home;

	/**
	 * JUnit makes a new test instance per test by default, so each test gets its own lifecycle,
	 * which is passed to AppModule and closed after the window.
	 */
	private final LifecycleManager lifecycle = new LifecycleManager();
	private Injector injector;
	private MainScreen screen;

	@BeforeEach
	void open() throws Exception {
		TestHome.prepare(home);
		// A system property, so it lasts for the rest of the JVM; it is set before the injector is
		// created.
		System.setProperty("commander.analytics.enabled", "false");
		injector = Guice.createInjector(new AppModule(lifecycle));
		// initialScan returns a future; waiting on it means the fs panel plugin is known before
		// the window asks for panels, and a scan slower than 20 seconds fails setup with a
		// TimeoutException.
		injector.getInstance(PluginScanner.class).initialScan().get(20, TimeUnit.SECONDS);
		WorkspaceScope scope = new WorkspaceScope("test", "Test");
		// Opening builds Swing components, so it runs on the event thread; the window
		// WorkspaceOpener returns is cast to MainScreen.
		screen = onEdt(() -> (MainScreen) injector.getInstance(WorkspaceOpener.class)
				.open(scope, new WorkspacePluginState(scope)));
		onEdt(() -> {
			screen.showWindow();
			return null;
		});
		// Panels fill in after the window is shown, so setup waits for both wrappers and for the
		// left controller's first folder before any test reads them.
		waitFor(() -> screen.wrapperOf(0) != null && screen.wrapperOf(1) != null
				&& screen.wrapperOf(0).getFilePanel().getController().getCurrentDirectory() != null);
	}

	@AfterEach
	void close() throws Exception {
		// Teardown runs in the reverse order of setup: window, then lifecycle, then the test home.
		onEdt(() -> {
			screen.closeWindow();
			return null;
		});
		lifecycle.close();
		TestHome.clear();
	}

	@Test
	void tabAndThePanelKeysMoveTheActivePanel() throws Exception {
		// Tab is expected to move the active index from 0 to 1, and the focus with it.
		onEdt(() -> screen.handleKey(key(KeyEvent.VK_TAB, 0)));
		assertEquals(1, screen.activeIndex());
		assertTrue(screen.wrapperOf(1).getFilePanel().isFocused());
		assertFalse(screen.wrapperOf(0).getFilePanel().isFocused());

		// The stroke is looked up rather than fixed, so the test follows whatever PanelSwitchKeys
		// maps the left panel to.
		var left = PanelSwitchKeys.primaryKeyStroke(PanelSwitchKeys.PanelSide.LEFT);
		onEdt(() -> screen.handleKey(key(left.getKeyCode(), left.getModifiers())));
		assertEquals(0, screen.activeIndex());
		assertTrue(screen.wrapperOf(0).getFilePanel().isFocused());
	}

	@Test
	void functionKeysRunTheBoundResourceForTheHeldModifiersElseTheBuiltIn() throws Exception {
		List<FunctionKeyEvent> events = new ArrayList<>();
		injector.getInstance(ObjectEventBus.class).subscribe(FunctionKeyEvent.class, events::add);

		// The bare Ctrl press comes first, as it would from a keyboard. Ctrl+F4 is then expected
		// to publish the plugin's filepanel.sort:ext resource and switch the left panel to
		// extension sort.
		onEdt(() -> screen.handleKey(key(KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK)));
		onEdt(() -> screen.handleKey(key(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK)));
		assertEquals("filepanel.sort:ext", events.getFirst().resource().getEventType());
		assertEquals(SortMode.EXTENSION, screen.wrapperOf(0).getFilePanel().getController().getModel().getSortMode());
		onEdt(() -> { // Ctrl was released while a dialog had the keys: the window's activation resets the bar
			// Calling each window listener's windowActivated by hand imitates the window regaining
			// focus. pressKey(1) is then expected to give the unmodified label Help, so the
			// earlier Ctrl no longer counts.
			for (WindowListener listener : screen.getWindowListeners()) {
				listener.windowActivated(null);
			}
			screen.functionKeyBar().pressKey(1);
			return null;
		});
		assertEquals("Help", events.getLast().label());

		// Plain F9 carries no bound resource, so the event's resource is null and the built-in
		// action is expected to open the first menu's popup.
		onEdt(() -> screen.handleKey(key(KeyEvent.VK_F9, 0)));
		assertEquals(null, events.getLast().resource());
		assertTrue(screen.getJMenuBar().getMenu(0).isPopupMenuVisible());
	}

	@Test
	void quickViewShowsAFolderSummaryElseThePathAndGivesThePanelBack() throws Exception {
		Path folder = Files.createDirectories(home.resolve("folder"));
		Path file = Files.writeString(home.resolve("note.txt"), "text");
		onEdt(() -> {
			// Quick view is toggled on first; a folder is expected to show a folder summary on
			// side 1 and a file a resource preview.
			screen.toggleQuickView();
			screen.showQuickView(WorkspaceFileResource.fromPath(folder));
			return null;
		});
		// The preview appears later, so the test polls what side 1 shows instead of asserting at
		// once.
		waitFor(() -> screen.shownIn(1) instanceof FolderQuickViewPanel);

		onEdt(() -> {
			screen.showQuickView(WorkspaceFileResource.fromPath(file));
			return null;
		});
		waitFor(() -> screen.shownIn(1) instanceof ResourcePreviewPanel);

		onEdt(() -> {
			screen.toggleQuickView();
			return null;
		});
		// Toggling quick view off is expected to put the right wrapper's own panel back.
		assertSame(screen.wrapperOf(1).getPanel(), screen.shownIn(1));
	}

	@Test
	void goToListsATypedFolderWithTheCursorOnATypedFile() throws Exception {
		Path file = Files.writeString(Files.createDirectories(home.resolve("typed")).resolve("b.txt"), "b");
		Files.writeString(file.resolveSibling("a.txt"), "a");
		var controller = screen.wrapperOf(0).getFilePanel().getController();
		onEdt(() -> {
			// The typed path is taken relative to the given base, here home: typed/b.txt should
			// list home/typed in the left panel with b.txt under the cursor.
			screen.goTo("typed/b.txt", WorkspaceFileResource.fromPath(home));
			return null;
		});
		waitFor(() -> controller.getSelectedResource() != null && file.equals(controller.getSelectedResource().getPath()));
		assertEquals(file.getParent(), controller.getCurrentDirectory().getPath());
	}

	@Test
	void aScreenshotThatCannotBeSavedIsReported() throws Exception {
		// java.io.tmpdir is JVM-wide; the finally block restores it so later tests see the real
		// temp folder.
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", home.toString());
		// A plain file takes the name the screenshot folder would have, so creating that folder
		// fails and the reported error is expected to name FileAlreadyExistsException.
		Files.writeString(home.resolve("brivezo-commander-screenshots"), "a file where the folder would be");
		AtomicReference<JDialog> dialog = new AtomicReference<>();
		try {
			onEdt(() -> {
				// The Screenshot item is looked up by its text in the third menu and clicked.
				for (Component item : screen.getJMenuBar().getMenu(2).getMenuComponents()) {
					if (item instanceof JMenuItem menuItem && "Screenshot".equals(menuItem.getText())) {
						menuItem.doClick();
					}
				}
				return null;
			});
			waitFor(() -> {
				// The test holds no reference to the dialog, so it searches all open windows for a
				// visible JDialog titled Screenshot.
				Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isVisible()
						&& "Screenshot".equals(d.getTitle())).findFirst().ifPresent(w -> dialog.set((JDialog) w));
				return dialog.get() != null;
			});
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		// The message comes from the JOptionPane that is the dialog's first content component. The
		// dialog is disposed before the assertion, so a failure leaves no window open.
		Object message = ((JOptionPane) dialog.get().getContentPane().getComponent(0)).getMessage();
		SwingUtilities.invokeAndWait(dialog.get()::dispose);
		assertTrue(message.toString().contains("FileAlreadyExistsException"), message.toString());
	}

	@Test
	void controlPlusTypedWithShiftAsOnUsKeyboardsEnlargesTheFont() throws Exception {
		// On US keyboards + is typed as Shift+=, so Ctrl+Shift+= is what a user presses for
		// Ctrl+Plus; afterwards the stored MainWindow font size is expected to read 15.
		onEdt(() -> screen.handleKey(key(KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)));
		assertEquals(15, injector.getInstance(BrivezoSettings.class).getOrDefault("MainWindow", "fontSize", 0));
	}

	@Test
	void shiftControlStandsInForAltOnLinuxOnly() {
		// The expected flags depend on the OS name read here. Shift+Ctrl+F5 gives [false, false,
		// true] on Linux and [true, true, false] elsewhere.
		boolean linux = System.getProperty("os.name").toLowerCase().contains("linux");
		boolean[] mods = MainScreen.effectiveModifiers(key(KeyEvent.VK_F5,
				InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK));
		assertEquals(List.of(!linux, !linux, linux), List.of(mods[0], mods[1], mods[2]));
	}

	private KeyEvent key(int code, int modifiers) {
		// KeyEvent needs a non-null source, so a fresh Label is used while no screen is set.
		Component source = screen != null ? screen.getRootPane() : new java.awt.Label();
		return new KeyEvent(source, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code,
				KeyEvent.CHAR_UNDEFINED);
	}

	/**
	 * Exceptions thrown inside the task are caught on the event thread and rethrown here, so a
	 * failing step fails the test. Errors such as AssertionError are not caught; invokeAndWait
	 * wraps them in an InvocationTargetException.
	 */
	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Each check runs on the event thread; between checks the loop sleeps 20 ms, and once ten
	 * seconds have passed it fails with "timed out".
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(20);
		}
	}
}
