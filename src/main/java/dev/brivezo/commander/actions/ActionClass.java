package dev.brivezo.commander.actions;

/**
 * How much a plugin {@link ActionDescriptor action} may change things. The class
 * does not enforce anything by itself; whoever calls the action reads it to decide
 * whether to allow, ask or refuse.
 */
public enum ActionClass {
	READ("read"),
	WRITE("write"),
	UNRESTRICTED("unrestricted");

	private final String wireName;

	ActionClass(String wireName) {
		this.wireName = wireName;
	}

	/** The class named by its {@code actions.json} spelling, or {@code null} when unknown. */
	public static ActionClass fromWire(Object wireName) {
		// Matching calls equals on the wire name, so a null or non-String argument never matches
		// and the result is null.
		for (ActionClass value : values()) {
			if (value.wireName.equals(wireName)) {
				return value;
			}
		}
		return null;
	}
}
