/*
 * Starts the whole program as the real launcher does, with a Guice injector over AppModule and
 * StartupService.start, against a temporary home, and drives it through its windows: the usage
 * analytics consent dialog, the main screen and the exit confirmation. Swing state is only read or
 * changed on the event dispatch thread through onEdt, while await polls a check from the test
 * thread until it yields something other than null or false. After each test the lifecycle is
 * closed, every window disposed and the home cleared, so windows and executors do not leak into
 * the next test.
 */
package dev.brivezo.commander.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import dev.brivezo.commander.TestHome;
import dev.brivezo.commander.config.AppModule;
import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.service.SettingsService;
import dev.brivezo.commander.service.StartupService;
import dev.brivezo.commander.ui.common.CpuMeter;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.main.MainScreen;
import dev.brivezo.platform.BrivezoSettings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program started as BrivezoCommander starts it, then quit through MainFrame. */
class MainFrameTest {

	@TempDir
	Path home;
	/**
	 * Handed to AppModule in start and closed in tearDown; the quit test checks that closing the
	 * program shuts down the injected executor.
	 */
	private final LifecycleManager lifecycle = new LifecycleManager();
	private Injector injector;

	@BeforeEach
	void installFsPlugin() throws Exception {
		TestHome.prepare(home);
	}

	@AfterEach
	void tearDown() throws Exception {
		lifecycle.close();
		// Windows left open would otherwise be found by dialog or by the MainScreen search in the
		// next test.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		TestHome.clear();
	}

	@Test
	void startAsksForConsentThenOpensTheWorkspaceWindowWithTwoPanelsTheKeyBarAndTheMenus() throws Exception {
		MainScreen screen = start(false);

		// Choosing "Don't allow" in start must have stored false for analytics.
		assertEquals(false, injector.getInstance(BrivezoSettings.class).get("analytics", "enabled"));
		// The panels fill after the window shows, so the test waits until both exist and each has
		// a current directory.
		await(() -> onEdt(() -> components(screen, FilePanel.class).size() == 2
				&& components(screen, FilePanel.class).stream().allMatch(p -> p.getController().getCurrentDirectory() != null)));
		onEdt(() -> {
			assertTrue(screen.isShowing());
			// The key bar is the panel in the south slot of the content pane and must hold 12
			// components.
			assertTrue(((BorderLayout) screen.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH)
					instanceof JPanel keyBar && keyBar.getComponentCount() == 12);
			assertEquals("Files", screen.getJMenuBar().getMenu(0).getText());
			assertEquals(1, components(screen.getJMenuBar(), CpuMeter.class).size());
			return null;
		});
	}

	@Test
	void quitAsksWhileConfirmExitIsOnThenSavesTheWorkspacesAndRunsThePreDestroyCallbacks() throws Exception {
		MainScreen screen = start(true);
		MainFrame frame = injector.getInstance(MainFrame.class);

		// invokeLater because quit waits on the modal Exit dialog; invokeAndWait would block the
		// test thread that has to click it.
		SwingUtilities.invokeLater(() -> frame.quit(screen));
		click(await(() -> dialog("Exit")), "No");
		// Draining the event dispatch thread makes sure the "No" click has been fully handled
		// before the checks.
		onEdt(() -> null);
		assertFalse(frame.whenQuit().isDone());
		assertTrue(screen.isDisplayable());

		injector.getInstance(BrivezoSettings.class).set("MainWindow", "confirmExit", false);
		// With confirmExit off no dialog opens, so quit can run through onEdt and its true result
		// is read directly.
		assertTrue(onEdt(() -> frame.quit(screen)));

		assertTrue(frame.whenQuit().isDone());
		assertFalse(screen.isDisplayable());
		Executor executor = injector.getInstance(Executor.class);
		// Rejecting new work shows the executor was shut down during quit.
		assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
		// An injector with no modules gives a SettingsService that rereads from the same home what
		// quit saved.
		SettingsService reread = Guice.createInjector().getInstance(SettingsService.class);
		assertEquals(List.of("default"), reread.get("Workspaces", "openIds"));
		// The window size is stored under a key that names the "default" workspace.
		assertTrue(reread.get("MainWindow@default", "windowWidth") instanceof Number);
	}

	/** Starts as BrivezoCommander does; answers the consent question when it is asked. */
	private MainScreen start(boolean consentGiven) throws Exception {
		injector = Guice.createInjector(new AppModule(lifecycle));
		// With the answer already stored, start is expected to skip the consent dialog.
		if (consentGiven) {
			injector.getInstance(BrivezoSettings.class).set("analytics", "enabled", false);
		}
		injector.getInstance(StartupService.class).start();
		if (!consentGiven) {
			click(await(() -> dialog("Usage analytics")), "Don't allow");
		}
		// Returns once a MainScreen is showing, at most 20 seconds later.
		return await(() -> onEdt(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof MainScreen && w.isShowing()).map(MainScreen.class::cast).findFirst().orElse(null)));
	}

	private static JDialog dialog(String title) {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && title.equals(d.getTitle())
				&& d.isShowing()).map(JDialog.class::cast).findFirst().orElse(null);
	}

	private static void click(JDialog dialog, String text) throws Exception {
		onEdt(() -> {
			components(dialog, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
					.orElseThrow().doClick();
			return null;
		});
	}

	/**
	 * Depth first: each component is listed before its descendants; the container passed in is not
	 * included.
	 */
	private static <T> List<T> components(Container container, Class<T> type) {
		return Stream.of(container.getComponents()).flatMap(c -> Stream.concat(
				type.isInstance(c) ? Stream.of(type.cast(c)) : Stream.empty(),
				c instanceof Container inner ? components(inner, type).stream() : Stream.<T>empty())).toList();
	}

	private static <T> T onEdt(Supplier<T> task) throws Exception {
		// The array carries the value out of the lambda, since a local must be effectively final
		// there.
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> result[0] = task.get());
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * Gives up after 20 seconds, polling every 50 ms; false counts as not yet, so both boolean
	 * checks and lookups that return null can be awaited. The check always runs once before the
	 * deadline is tested.
	 */
	private static <T> T await(ThrowingSupplier<T> check) throws Exception {
		long end = System.currentTimeMillis() + 20_000;
		for (T value = check.get(); ; value = check.get()) {
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Unlike Supplier, lets a check throw checked exceptions, as onEdt does.
	 */
	private interface ThrowingSupplier<T> {
		T get() throws Exception;
	}
}
