// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;

/** The connection between a terminal view and the process (or remote session) it shows. */
public interface TtyConnector {

    /** Reads decoded output of the process; returns -1 at the end of the stream. */
    int read(char[] buf, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean ready() throws IOException;

    /** Tells the process the terminal's new size. */
    void resize(TermSize termSize);

    boolean isConnected();

    /** Waits for the process to end and returns its exit code. */
    int waitFor() throws InterruptedException;

    String getName();

    void close();
}
