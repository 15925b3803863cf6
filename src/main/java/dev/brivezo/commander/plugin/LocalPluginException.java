package dev.brivezo.commander.plugin;

/** A local plugin bundle that is refused; the message says why, for the user. */
public class LocalPluginException extends Exception {

	/**
	 * The message reaches the user as it stands, so it should read as a full sentence.
	 */
	public LocalPluginException(String message) {
		super(message);
	}
}
