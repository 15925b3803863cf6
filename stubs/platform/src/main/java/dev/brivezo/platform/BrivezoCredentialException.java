// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform;

/**
 * Thrown when secret storage cannot be used.
 */
public class BrivezoCredentialException extends RuntimeException {

	public enum Reason {
		UNAVAILABLE, ACCESS_FAILED
	}

	private final Reason reason;

	public BrivezoCredentialException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
