// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.terminal;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A {@link TtyConnector} over the streams of a local {@link Process}. Subclasses supply
 * {@link #resize} and {@link #getName()}, which depend on the kind of process.
 */
public abstract class ProcessTtyConnector implements TtyConnector {

    private final Process process;
    private final Charset charset;
    private final InputStreamReader reader;
    private final OutputStream output;

    /** {@code commandLine} is accepted for compatibility with JediTerm and not used. */
    protected ProcessTtyConnector(final Process process, final Charset charset, final List<String> commandLine) {
        this.process = process;
        this.charset = charset;
        this.reader = new InputStreamReader(process.getInputStream(), charset);
        this.output = process.getOutputStream();
    }

    @Override
    public int read(final char[] buf, final int offset, final int length) throws IOException {
        return reader.read(buf, offset, length);
    }

    @Override
    public void write(final byte[] bytes) throws IOException {
        output.write(bytes);
        output.flush();
    }

    @Override
    public void write(final String string) throws IOException {
        write(string.getBytes(charset));
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public boolean isConnected() {
        return process.isAlive();
    }

    @Override
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public void close() {
        process.destroy();
        try {
            output.close();
        } catch (final IOException ignored) {
            // the process is gone anyway
        }
        try {
            reader.close();
        } catch (final IOException ignored) {
            // the process is gone anyway
        }
    }
}
