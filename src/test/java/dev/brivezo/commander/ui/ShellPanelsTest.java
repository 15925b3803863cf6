/*
 * Tests ShellPanels' two kinds of shell shown inside a file panel through a JediTermWidget: a
 * local bash started in a folder and a BrivezoTerminalSession supplied by a plugin. RecordingPanel
 * captures which widget was shown and hidden and the first path the shell asks the panel to go to,
 * and the exited latch records the exit callback. Commands are entered by feeding synthetic key
 * events to the terminal view's listeners, and progress is seen through the window title the shell
 * sets, which await polls.
 */
package dev.brivezo.commander.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jediterm.terminal.ui.JediTermWidget;

import dev.brivezo.commander.ui.ShellPanels.ShellSession;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellPanelsTest {

	@TempDir
	static Path home;
	@TempDir
	Path root;
	final RecordingPanel panel = new RecordingPanel();
	/**
	 * One count: the first call of the exit callback releases every await on it.
	 */
	final CountDownLatch exited = new CountDownLatch(1);

	@BeforeAll
	static void setHome() {
		System.setProperty("brivezo.home", home.toString());
	}

	@Test
	void localShellRunsCommandsAndPanelGoesToItsLastFolderOnExit() throws Exception {
		Path other = Files.createDirectory(root.resolve("other"));
		JediTermWidget widget = startLocal().widget();

		// The typed text holds $((6*7)), not 42, so "brivezo-42" in the output proves bash ran the
		// command rather than echoing the input.
		type(widget, "echo brivezo-$((6*7))");
		type(widget, "cd " + other);
		// Waiting for the title to show the new folder ensures cd has completed before exit is
		// typed.
		await(() -> other.toString().equals(widget.getTerminalPanel().getWindowTitle()));
		type(widget, "exit");

		assertEquals(other.toString(), panel.navigated.get(30, SECONDS));
		assertSame(widget, panel.hidden);
		assertTrue(exited.await(5, SECONDS));
		assertTrue(widget.getTerminalPanel().getText().contains("\nbrivezo-42"), widget.getTerminalPanel().getText());
	}

	@Test
	void closingRunningShellFromPanelEndsItWithoutNavigatingToTitleThatIsNotAFolder() throws Exception {
		Path notes = Files.createFile(root.resolve("notes.txt"));
		Started started = startLocal();

		// Makes every prompt set the title, through the xterm title sequence, to a file path,
		// which is not a folder.
		type(started.widget(), "PROMPT_COMMAND='printf \"\\033]0;%s\\007\" \"$PWD/notes.txt\"'");
		await(() -> notes.toString().equals(started.widget().getTerminalPanel().getWindowTitle()));
		SwingUtilities.invokeAndWait(started.shell()::close);

		// getNow returns its fallback when nothing completed, so null here means navigateTo was
		// called with null rather than with the file path from the title.
		assertNull(panel.navigated.getNow("not called"));
		assertSame(started.widget(), panel.hidden);
		assertTrue(exited.await(5, SECONDS));
		// No living child processes remain, so closing also ended bash.
		await(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
	}

	@Test
	void sessionShellThatEndsGoesToItsFinalWorkingDirectory() throws Exception {
		// The final directory " /srv/www\n" has a space and a newline around it, yet the panel is
		// expected to receive plain "/srv/www".
		FakeSession session = new FakeSession("$ ", " /srv/www\n");
		onEdt(() -> ShellPanels.startSessionShell(session, panel, exited::countDown));

		// Counting down makes waitFor return and isAlive false, as if the remote shell had exited
		// by itself.
		session.ended.countDown();

		assertEquals("/srv/www", panel.navigated.get(5, SECONDS));
		assertTrue(exited.await(5, SECONDS));
		// The session is closed exactly once even though it ended on its own.
		assertEquals(1, session.closes.get());
	}

	@Test
	void sessionShellClosedFromPanelGoesToTitleWhenFinalFolderIsUnknownAndClosesSessionOnce() throws Exception {
		// The output sets the title to /srv/site before the prompt, and there is no final
		// directory, so closing must fall back to the title.
		FakeSession session = new FakeSession("\033]0;/srv/site\007$ ", null);
		ShellSession shell = onEdt(() -> ShellPanels.startSessionShell(session, panel, exited::countDown));
		await(() -> "/srv/site".equals(panel.shown.getTerminalPanel().getWindowTitle()));

		SwingUtilities.invokeAndWait(shell::close);

		// getNow reads the path as soon as close returns, so the navigation must already have
		// happened during close.
		assertEquals("/srv/site", panel.navigated.getNow("not called"));
		assertEquals(1, session.closes.get());
	}

	private record Started(ShellSession shell, JediTermWidget widget) {
	}

	/** Starts bash in {@code root} and waits for its first prompt (the title then names the folder). */
	private Started startLocal() throws Exception {
		ShellSession shell = onEdt(() -> ShellPanels.startLocalShell(root, panel, exited::countDown));
		// showShell has already stored the widget, because startLocalShell ran to completion on
		// the event dispatch thread inside onEdt.
		JediTermWidget widget = panel.shown;
		await(() -> root.toString().equals(widget.getTerminalPanel().getWindowTitle()));
		return new Started(shell, widget);
	}

	/** Types a line into the terminal view as the keyboard would. */
	private static void type(JediTermWidget widget, String line) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			var view = widget.getTerminalPanel();
			// Each registered listener gets every character as KEY_TYPED and then Enter as
			// KEY_PRESSED.
			for (KeyListener listener : view.getKeyListeners()) {
				for (char ch : line.toCharArray()) {
					listener.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
				}
				listener.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
	}

	private static <T> T onEdt(Supplier<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> result.set(task.get()));
		return result.get();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails with "timed out" after 30 seconds.
		for (long end = System.nanoTime() + SECONDS.toNanos(30); !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.nanoTime() < end, "timed out");
		}
	}

	/** A file panel that records what the shell asks of it. */
	static final class RecordingPanel extends FilePanel {
		final CompletableFuture<String> navigated = new CompletableFuture<>();
		/**
		 * Written on the event dispatch thread and read on the test thread.
		 */
		volatile JediTermWidget shown;
		volatile JediTermWidget hidden;

		RecordingPanel() {
			super(new FilePanelController());
		}

		@Override
		public void showShell(JediTermWidget widget) {
			shown = widget;
			super.showShell(widget);
		}

		@Override
		public void hideShell(JediTermWidget widget) {
			hidden = widget;
			super.hideShell(widget);
		}

		@Override
		public void navigateTo(String path) {
			navigated.complete(path);
		}
	}

	/** A plugin's terminal session that prints {@code output} and ends when told or closed. */
	static final class FakeSession implements BrivezoTerminalSession {
		final CountDownLatch ended = new CountDownLatch(1);
		final AtomicInteger closes = new AtomicInteger();
		final InputStream output;
		final String finalWorkingDirectory;

		FakeSession(String output, String finalWorkingDirectory) {
			this.output = new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8));
			this.finalWorkingDirectory = finalWorkingDirectory;
		}

		@Override
		public String name() {
			return "fake";
		}

		@Override
		public InputStream output() {
			return output;
		}

		@Override
		public OutputStream input() {
			return OutputStream.nullOutputStream();
		}

		@Override
		public void resize(int columns, int rows) {
		}

		@Override
		public boolean isAlive() {
			return ended.getCount() > 0;
		}

		@Override
		public int waitFor() throws InterruptedException {
			ended.await();
			return 0;
		}

		@Override
		public void close() {
			// Counts every call, even after the session has ended; a further countDown at zero
			// changes nothing.
			closes.incrementAndGet();
			ended.countDown();
		}

		@Override
		public String finalWorkingDirectory() {
			return finalWorkingDirectory;
		}
	}
}
