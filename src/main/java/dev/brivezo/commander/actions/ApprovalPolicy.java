package dev.brivezo.commander.actions;

import java.util.Map;

/**
 * Decides whether an action may run, given who is asking and how much it can
 * change.
 */
public final class ApprovalPolicy {

	/** What to do with a call before it runs. */
	public enum Decision {
		/** Run it. */
		ALLOW,
		/** Run it only after the user approves. */
		ASK,
		/** Refuse it. */
		DENY
	}

	private ApprovalPolicy() {
	}

	/**
	 * The pre-call gate. Calls not made by an agent are always allowed.
	 */
	public static Decision decide(ActionClass actionClass, ActionCaller caller, Map<String, Object> arguments) {
		if (!caller.isAgent()) {
			return Decision.ALLOW;
		}
		if (actionClass == ActionClass.READ) {
			// Reads are allowed in every mode.
			return Decision.ALLOW;
		}
		return switch (caller.mode()) {
			case READ_ONLY -> Decision.DENY;
			case ASK -> Decision.ASK;
			// In AUTO only WRITE calls without a risk mark run unasked; UNRESTRICTED calls are
			// always asked about.
			case AUTO -> actionClass == ActionClass.WRITE && !isHighRisk(arguments)
				? Decision.ALLOW
				: Decision.ASK;
			case FULL_ACCESS -> Decision.ALLOW;
		};
	}

	/**
	 * Whether this is an agent call in a {@link PermissionMode#FULL_ACCESS Full Access}
	 * session, where no approval prompts are shown.
	 */
	public static boolean isFullAccess(ActionCaller caller) {
		return caller.isAgent() && caller.mode() == PermissionMode.FULL_ACCESS;
	}

	// A call marked high risk or not reversible is asked about even in auto mode;
	// the mark only ever moves a call towards asking the user.
	private static boolean isHighRisk(Map<String, Object> arguments) {
		// Only the exact string "high" and a JSON false count; "High" or the string "false" do
		// not.
		return "high".equals(arguments.get("_risk")) || Boolean.FALSE.equals(arguments.get("_reversible"));
	}
}
