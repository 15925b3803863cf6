// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A terminal session supplied by a plugin (a remote shell, say).
 */
public interface BrivezoTerminalSession {

	String name();

	/** What the session prints. */
	InputStream output();

	/** Where typed keys go. */
	OutputStream input();

	void resize(int columns, int rows);

	boolean isAlive();

	int waitFor() throws InterruptedException;

	void close();

	/** The folder the session ended in, or {@code null} when unknown. */
	String finalWorkingDirectory();
}
