package dev.brivezo.commander.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.pty4j.PtyProcess;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel-shell view: the panel's file list is swapped out for a live terminal that starts in
 * the browsed directory and goes away when the shell exits.
 *
 * <p>Two shapes of session are supported:
 * <ul>
 *   <li>a local PTY spawned via pty4j</li>
 *   <li>a provider-supplied {@link BrivezoTerminalSession}</li>
 * </ul>
 * Once attached the JediTerm widget is provider-agnostic.
 */
public final class ShellPanels {

    private static final Logger LOG = LoggerFactory.getLogger(ShellPanels.class);

    /**
     * Any os.name containing "win" counts as Windows; a missing property yields "" and so selects
     * the bash command.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("win");

    private ShellPanels() {}

    /**
     * Starts a new shell in {@code path} and shows it in {@code filePanel}'s shell view. If command shell
     * process can't be started, the returned session is {@code null} and nothing is shown.
     *
     * <p>{@code onExit} runs when the session ends, so the caller can discard any per-panel state.
     */
    public static ShellSession startLocalShell(final Path path, final FilePanel filePanel, final Runnable onExit) {
        // The widget is created before the process, so a failed start must close it; nothing
        // reaches the panel in that case.
        final JediTermWidget widget = createWidget();

        final PtyProcess process;
        try {
            // System.getenv is unmodifiable, so a mutable copy is needed to add keys, and the
            // additions stay out of this JVM's environment.
            final Map<String, String> environment = new HashMap<>(System.getenv());
            // A TERM the user already has is kept.
            environment.putIfAbsent("TERM", "xterm-256color");
            configurePrompt(environment);
            process = PtyProcess.exec(shellCommand(), environment, path.toAbsolutePath().toString());
        } catch (final Exception e) {
            LOG.warn("Failed to start shell in {}: {}", path, e.getMessage(), e);
            widget.close();
            return null;
        }

        final TtyConnector connector = new LocalTtyConnector(process, StandardCharsets.UTF_8);

        // For local shells the title is used only if it names an existing absolute directory;
        // otherwise the supplier returns null.
        return attachShell(widget, connector, filePanel, () -> {
            final Path windowPath = resolveWindowPath(widget);
            return windowPath == null ? null : windowPath.toString();
        }, onExit);
    }

    /**
     * Starts a provider-backed shell and shows it in {@code filePanel}'s shell view. The view goes
     * away when the shell ends or the session is closed.
     *
     * <p>{@code onExit} runs when the session ends, so the caller can discard any per-panel state.
     */
    public static ShellSession startSessionShell(final BrivezoTerminalSession session, final FilePanel filePanel, final Runnable onExit) {
        final JediTermWidget widget = createWidget();
        final TtyConnector connector = new SessionTtyConnector(session, StandardCharsets.UTF_8);

        return attachShell(widget, connector, filePanel, () -> {
            // The provider's own reported directory wins; the trimmed window title is the
            // fallback, without the local directory check.
            final String finalWorkingDirectory = session.finalWorkingDirectory();
            return finalWorkingDirectory == null || finalWorkingDirectory.isBlank()
                    ? readWindowTitle(widget)
                    : finalWorkingDirectory.trim();
        }, onExit);
    }

    private static ShellSession attachShell(final JediTermWidget widget,
                                            final TtyConnector connector,
                                            final FilePanel filePanel,
                                            final Supplier<String> workingDirectorySupplier,
                                            final Runnable onExit) {
        // The connector must be set before start so the emulator has something to read from.
        widget.setTtyConnector(connector);
        widget.start();

        filePanel.showShell(widget);

        final ShellSession shell = new ShellSession(
                widget,
                connector,
                filePanel,
                workingDirectorySupplier,
                onExit);

        // waitFor blocks until the shell ends, so it runs on its own virtual thread; finish is
        // posted to the event thread because it touches Swing components.
        Thread.ofVirtual().name("panel-shell").start(() -> {
            try {
                connector.waitFor();
            } catch (final InterruptedException e) {
                // The interrupt flag is restored, and finish still runs so the view is torn down
                // even when waiting was interrupted.
                Thread.currentThread().interrupt();
            }
            SwingUtilities.invokeLater(shell::finish);
        });

        return shell;
    }

    private static JediTermWidget createWidget() {
        final JediTermWidget widget = new JediTermWidget(100, 30, TerminalSettings.settingsProvider());
        widget.setBackground(TerminalSettings.background());
        return widget;
    }

    /**
     * Reads the shell's window title, which the emulator keeps current from the OSC 0/2
     * sequences the shell emits, and treats it as the session's final working directory.
     */
    private static String readWindowTitle(final JediTermWidget widget) {
        try {
            // The title is whatever the prompt from configurePrompt last emitted; any runtime
            // failure while reading it counts as no title.
            final String title = widget.getTerminalPanel().getWindowTitle();
            return title == null || title.isBlank() ? null : title.trim();
        } catch (final RuntimeException e) {
            LOG.debug("Could not read the console window title: {}", e.getMessage());
            return null;
        }
    }

    private static Path resolveWindowPath(final JediTermWidget widget) {
        final String title = readWindowTitle(widget);
        if (title == null) {
            return null;
        }

        try {
            final Path candidate = Path.of(title);
            // Relative or nonexistent paths are rejected, so a title such as "bash" gives null
            // rather than a bogus navigation target.
            if (!candidate.isAbsolute() || !Files.isDirectory(candidate)) {
                return null;
            }
            return candidate;
        } catch (final InvalidPathException e) {
            LOG.debug("Console window title is not a path: {}", title);
            return null;
        }
    }

    private static String[] shellCommand() {
        if (IS_WINDOWS) {
            return new String[] {"cmd.exe"};
        }
        // -l starts a login shell so the user's profile files are read.
        return new String[] {"/bin/bash", "-l"};
    }

    /**
     * Makes the shell report its current directory as the window title at every prompt; this is
     * how the final working directory is recovered after exit.
     */
    private static void configurePrompt(final Map<String, String> environment) {
        if (IS_WINDOWS) {
            // $e]0;$P$e\ sets the title to the current path, and $P$G then prints the usual
            // path-and-> prompt.
            environment.put("PROMPT", "$e]0;$P$e\\$P$G");
        } else {
            // bash runs PROMPT_COMMAND before each prompt; the printf emits OSC 0 carrying $PWD,
            // ended by BEL. put replaces any PROMPT_COMMAND from the environment.
            environment.put("PROMPT_COMMAND", "printf '\\033]0;%s\\007' \"$PWD\"");
        }
    }

    /**
     * Handle for one live panel shell; teardown happens once, whether it comes from close or from
     * the shell exiting.
     */
    public static final class ShellSession {
        private final JediTermWidget widget;
        private final TtyConnector connector;
        private final FilePanel filePanel;
        private final Runnable onExit;
        private final Supplier<String> workingDirectorySupplier;
        private final AtomicBoolean closed = new AtomicBoolean();

        private ShellSession(final JediTermWidget widget,
                             final TtyConnector connector,
                             final FilePanel filePanel,
                             final Supplier<String> workingDirectorySupplier,
                             final Runnable onExit) {
            this.widget = widget;
            this.connector = connector;
            this.filePanel = filePanel;
            this.workingDirectorySupplier = workingDirectorySupplier;
            this.onExit = onExit;
        }

        /** Closes the shell and tears its view down. */
        public void close() {
            // Closing the connector ends the shell; finish then tears down at once, and the waiter
            // thread's later finish call returns early.
            connector.close();
            finish();
        }

        /** Tears the console down and re-points the panel at the shell's final working directory. */
        private void finish() {
            // Reached from close and from the waiter thread; only the first caller proceeds.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            // Read before widget.close, because both suppliers may read the widget's window title.
            final String workingDirectory = workingDirectorySupplier.get();
            widget.close();
            filePanel.hideShell(widget);
            // May receive null when no working directory could be determined.
            filePanel.navigateTo(workingDirectory);
            if (onExit != null) {
                onExit.run();
            }
        }
    }
}
