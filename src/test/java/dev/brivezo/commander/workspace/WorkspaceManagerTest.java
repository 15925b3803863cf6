/*
 * Runs the workspace manager inside the app's real injector. start() builds AppModule with a new
 * lifecycle, waits for the plugin scan and restores saved workspaces on the event thread. It then
 * waits until every workspace has a window and the shown count matches the visible MainScreen
 * frames; stop() closes the lifecycle and disposes every window. One test walks the manager and
 * the Workspace menu through add, rename, duplicate, show, hide, reorder and close. The other
 * opens a folder and moves the split divider, shuts down, starts again in the same home and
 * expects both back.
 */
package dev.brivezo.commander.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import dev.brivezo.commander.TestHome;
import dev.brivezo.commander.config.AppModule;
import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.main.MainScreen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Workspaces through the program's own injector, windows and the fs panel plugin. */
class WorkspaceManagerTest {

	@TempDir
	Path home;
	/**
	 * Null while no app is running, so the stop() in tearDown does nothing after a test that has
	 * already stopped.
	 */
	private LifecycleManager lifecycle;
	/**
	 * Read right after restoreWorkspaces, before any window can take focus and change the active
	 * workspace.
	 */
	private Workspace restoredActive;

	@BeforeEach
	void setUp() throws Exception {
		TestHome.prepare(home);
		System.setProperty("commander.analytics.enabled", "false");
	}

	@AfterEach
	void tearDown() throws Exception {
		stop();
		TestHome.clear();
	}

	private WorkspaceManager start() throws Exception {
		lifecycle = new LifecycleManager();
		Injector injector = Guice.createInjector(new AppModule(lifecycle));
		// join waits for the scan without a time limit, unlike the ten-second await below.
		injector.getInstance(PluginScanner.class).initialScan().join();
		WorkspaceManager manager = injector.getInstance(WorkspaceManager.class);
		restoredActive = onEdt(() -> {
			manager.restoreWorkspaces(); // on the EDT it runs at once, before any window takes the focus
			return manager.getActiveWorkspace();
		});
		// Windows appear after the restore returns. The restore counts as done once the shown
		// count is above zero and equal to the visible frames, and each workspace holds a window.
		await(() -> onEdt(() -> manager.getShownCount() > 0 && manager.getShownCount() == shownWindows().size()
				&& manager.getWorkspaces().stream().allMatch(w -> w.getWindow() != null)));
		return manager;
	}

	private void stop() throws Exception {
		if (lifecycle != null) {
			lifecycle.close();
			lifecycle = null;
		}
		// Every window in the JVM is disposed, dialogs included, so the next start counts no
		// frames left from this one.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	void workspaceMenuAndManagerDriveOneWindowPerShownWorkspace() throws Exception {
		WorkspaceManager manager = start();
		onEdt(() -> {
			String first = manager.getActiveWorkspace().getScopeId();
			assertEquals("First Default Workspace", manager.getActiveWorkspace().getScopeName());
			// closeWorkspace returns false for the only workspace.
			assertFalse(manager.closeWorkspace(first), "the last workspace stays");

			// A blank name is expected to get the numbered default Workspace 2. The new workspace
			// becomes active and the first one is no longer shown.
			Workspace second = manager.addNamedWorkspace("  ");
			assertEquals("Workspace 2", second.getScopeName());
			assertTrue(manager.isActive(second) && !manager.isShown(manager.findWorkspace(first)));
			assertTrue(manager.renameWorkspace(second.getScopeId(), "Docs"));

			// The copy takes the source's name with (copy) appended, becomes active and goes last
			// in the order.
			menuItem(second, "Duplicate workspace").doClick();
			Workspace copy = manager.getActiveWorkspace();
			assertEquals("Docs (copy)", copy.getScopeName());
			assertEquals(List.of(first, second.getScopeId(), copy.getScopeId()), ids(manager));

			// Showing and hiding by id and showAll each return true here; the visible frame count
			// goes from 2 to 3 across them.
			assertTrue(manager.showById(first));
			assertEquals(2, shownWindows().size());
			assertTrue(manager.hideById(first));
			assertTrue(manager.showAll());
			assertEquals(3, shownWindows().size());
			activate(second); // the window in use is the workspace the commands act on
			assertTrue(manager.isActive(second));
			activate(copy);
			// hideOthers is expected to leave only the active copy's window visible.
			assertTrue(manager.hideOthers());
			assertEquals(List.of(copy.getWindow()), shownWindows());

			// Previous moves from copy back to second; the item numbered 1 selects the first
			// workspace.
			menuItem(copy, "Previous workspace").doClick();
			assertTrue(manager.isActive(second));
			menuItem(second, "1  First Default Workspace").doClick();
			assertTrue(manager.isActive(manager.findWorkspace(first)));
			// Moving the active first workspace down by one swaps it with second: [first, second,
			// copy] becomes [second, first, copy].
			assertTrue(manager.moveActiveBy(+1));
			assertEquals(List.of(second.getScopeId(), first, copy.getScopeId()), ids(manager));

			// Closing the active first workspace leaves second and copy, with one window visible.
			menuItem(manager.getActiveWorkspace(), "Close workspace").doClick();
			assertEquals(List.of(second.getScopeId(), copy.getScopeId()), ids(manager));
			assertEquals(1, shownWindows().size());

			Workspace active = manager.getActiveWorkspace();
			// A hidden workspace is added without becoming active or being shown.
			Workspace hidden = manager.addHiddenWorkspace();
			assertTrue(manager.isActive(active) && !manager.isShown(hidden));
			return null;
		});
	}

	@Test
	void workspacesPanelsAndDividerComeBackAfterARestart() throws Exception {
		// The folder is made before start so the panel can reopen it after the restart.
		Path folder = Files.createDirectories(home.resolve("somewhere"));
		WorkspaceManager manager = start();
		AtomicReference<Workspace> two = new AtomicReference<>();
		onEdt(() -> {
			two.set(manager.addNamedWorkspace("Two"));
			// Showing the first workspace again gives two shown windows; the wait makes sure the
			// first is active before two is activated.
			manager.showById(manager.getWorkspaces().getFirst().getScopeId());
			return null;
		});
		Window firstWindow = (Window) manager.getWorkspaces().getFirst().getWindow();
		await(() -> onEdt(() -> firstWindow.isActive() && manager.isActive(manager.getWorkspaces().getFirst())));
		onEdt(() -> {
			activate(two.get());
			return null;
		});
		await(() -> onEdt(() -> filePanel(two.get(), 0) != null));
		onEdt(() -> {
			filePanel(two.get(), 0).getController().open(
					WorkspaceFileResource.fromPath(folder), null);
			JSplitPane split = splitPane(two.get());
			// The location is set directly, then a press and release is sent to the divider as a
			// mouse drag would end.
			split.setDividerLocation(333);
			BasicSplitPaneDivider divider = (BasicSplitPaneDivider) Arrays.stream(split.getComponents())
					.filter(BasicSplitPaneDivider.class::isInstance).findFirst().orElseThrow();
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				divider.dispatchEvent(new MouseEvent(divider, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
		await(() -> onEdt(() -> folder.equals(filePanel(two.get(), 0).getController().getCurrentDirectory().getPath())));
		int shown = onEdt(() -> {
			Window window = (Window) two.get().getWindow();
			window.setSize(window.getWidth() - 200, window.getHeight()); // the divider follows
			window.validate();
			// Narrowing the window moves the divider off 333. That moved value, not 333, is what
			// the restart must bring back.
			return splitPane(two.get()).getDividerLocation();
		});
		assertNotEquals(333, shown);
		onEdt(() -> {
			// shutdown is called before stop() disposes the windows.
			manager.shutdown();
			return null;
		});
		stop();

		// Same home, with a new injector and lifecycle, so everything checked below comes from
		// what the first run stored.
		WorkspaceManager again = start();
		onEdt(() -> {
			assertEquals(List.of("First Default Workspace", "Two"),
					again.getWorkspaces().stream().map(Workspace::getScopeName).toList());
			// Two was active at shutdown, so it is expected to be active right after the restore.
			assertEquals("Two", restoredActive.getScopeName());
			assertEquals(2, again.getShownCount());
			return null;
		});
		Workspace restored = again.findWorkspace(two.get().getScopeId());
		await(() -> onEdt(() -> filePanel(restored, 0) != null && folder.equals(
				filePanel(restored, 0).getController().getCurrentDirectory().getPath())));
		await(() -> onEdt(() -> splitPane(restored).getDividerLocation() == shown));
	}

	private static List<String> ids(WorkspaceManager manager) {
		return manager.getWorkspaces().stream().map(Workspace::getScopeId).toList();
	}

	private static List<Object> shownWindows() {
		// Only visible MainScreen frames count, so windows of hidden workspaces are left out.
		return Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainScreen && f.isVisible())
				.map(Object.class::cast).toList();
	}

	private static JMenuItem menuItem(Workspace workspace, String text) {
		MainScreen screen = (MainScreen) workspace.getWindow();
		for (int i = 0; i < screen.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = screen.getJMenuBar().getMenu(i);
			if (menu != null && "Workspace".equals(menu.getText())) {
				for (Component item : menu.getMenuComponents()) {
					// The first item in the Workspace menu whose text starts with the given text
					// wins; other menus are skipped and no match throws.
					if (item instanceof JMenuItem menuItem && menuItem.getText().startsWith(text)) {
						return menuItem;
					}
				}
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	private static void activate(Workspace workspace) {
		Window window = (Window) workspace.getWindow();
		// Sending WINDOW_ACTIVATED straight to the window runs its activation listeners without
		// the OS granting focus.
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_ACTIVATED));
	}

	private static JSplitPane splitPane(Workspace workspace) {
		// The first JSplitPane found depth-first in the window is taken as the panel split.
		return find((Container) workspace.getWindow(), JSplitPane.class, 0);
	}

	private static FilePanel filePanel(Workspace workspace, int side) {
		JSplitPane split = splitPane(workspace);
		// Side 0 searches the left component; any other value searches the right.
		return find((Container) (side == 0 ? split.getLeftComponent() : split.getRightComponent()), FilePanel.class, 0);
	}

	/**
	 * Depth-first search that returns the first match. It does not descend past depth 12, and a
	 * miss gives null, which the callers' await loops keep polling on.
	 */
	private static <T> T find(Container container, Class<T> type, int depth) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container child && depth < 12) {
				T found = find(child, type, depth + 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Assertion failures inside the task are caught along with exceptions and rethrown unwrapped,
	 * so an assertEquals run on the event thread fails the test with its own message.
	 */
	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception | AssertionError e) {
				failure.set(e);
			}
		});
		if (failure.get() instanceof AssertionError e) {
			throw e;
		}
		if (failure.get() != null) {
			throw (Exception) failure.get();
		}
		return result.get();
	}

	private interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 50 ms and throws AssertionError after ten seconds; a check that throws ends the
	 * wait at once.
	 */
	private static void await(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
