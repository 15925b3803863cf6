/*
 * Connects a pty4j process to JediTerm by reusing ProcessTtyConnector for the stream I/O and
 * overriding only resize, liveness and naming. Liveness comes straight from the process, and
 * resize depends on it.
 */
package dev.brivezo.commander.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.ProcessTtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.WinSize;

import java.nio.charset.Charset;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link ProcessTtyConnector} for a local pty4j shell process. It resizes the PTY directly
 * while the process is alive and reports itself as "Local".
 */
public class LocalTtyConnector extends ProcessTtyConnector {

    /**
     * Kept here as the pty4j type so resize and isConnected can call pty4j methods such as
     * setWinSize and isAlive.
     */
    private final PtyProcess process;

    public LocalTtyConnector(@NotNull final PtyProcess process, @NotNull final Charset charset) {
        this(process, charset, null);
    }

    public LocalTtyConnector(@NotNull final PtyProcess process, @NotNull final Charset charset,
                      @Nullable final List<String> commandLine) {
        super(process, charset, commandLine);
        this.process = process;
    }

    @Override
    public void resize(@NotNull final TermSize termSize) {
        // Resizes only while the process is alive; once the process has exited, the size request
        // is dropped instead of being sent to the PTY.
        if (isConnected()) {
            process.setWinSize(new WinSize(termSize.getColumns(), termSize.getRows()));
        }
    }

    @Override
    public boolean isConnected() {
        return process.isAlive();
    }

    @Override
    public String getName() {
        return "Local";
    }
}
