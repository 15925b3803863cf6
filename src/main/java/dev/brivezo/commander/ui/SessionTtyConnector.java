/*
 * Bridges a provider session to JediTerm. Output bytes are decoded through one reader in the given
 * charset, typed text is encoded in that same charset and written to the session's input, and
 * resize, liveness, exit waiting and naming go to the session. Both streams are fetched once at
 * construction, and close reaches the session at most once.
 */
package dev.brivezo.commander.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts a {@link BrivezoTerminalSession} to JediTerm's {@link TtyConnector} so the terminal
 * widget can render a provider-supplied shell without knowing anything about the underlying
 * process or host.
 */
public final class SessionTtyConnector implements TtyConnector {

    private final BrivezoTerminalSession session;
    private final Charset charset;
    /**
     * A single reader is reused across read calls, so a multi-byte character split between two
     * chunks of output is still decoded whole.
     */
    private final InputStreamReader outputReader;
    private final OutputStream input;
    private final AtomicBoolean closed = new AtomicBoolean();

    public SessionTtyConnector(@NotNull final BrivezoTerminalSession session, @NotNull final Charset charset) {
        this.session = session;
        this.charset = charset;
        this.outputReader = new InputStreamReader(session.output(), charset);
        this.input = session.input();
    }

    @Override
    @SneakyThrows
    public int read(final char[] buf, final int offset, final int length) {
        return outputReader.read(buf, offset, length);
    }

    @Override
    @SneakyThrows
    public void write(final byte[] bytes) {
        input.write(bytes);
        // Flushed on every write so typed input reaches the session at once instead of waiting in
        // a buffer.
        input.flush();
    }

    @Override
    public void write(final String s) {
        write(s.getBytes(charset));
    }

    @Override
    @SneakyThrows
    public boolean ready() {
        return outputReader.ready();
    }

    @Override
    public void resize(@NotNull final TermSize termSize) {
        session.resize(termSize.getColumns(), termSize.getRows());
    }

    @Override
    public boolean isConnected() {
        return session.isAlive();
    }

    @Override
    @SneakyThrows
    public int waitFor() {
        return session.waitFor();
    }

    @Override
    public String getName() {
        return session.name();
    }

    @Override
    public void close() {
        // The flag lets repeated or concurrent close calls reach session.close only once.
        if (closed.compareAndSet(false, true)) {
            session.close();
        }
    }
}
