// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

/**
 * A menu or toolbar entry a plugin offers: its label, the event it raises and its function key.
 */
public class BrivezoMenuResource {

	private final String name;
	private final String eventType;
	private final String functionKey;

	public BrivezoMenuResource(String name, String eventType, String functionKey) {
		this.name = name;
		this.eventType = eventType;
		this.functionKey = functionKey;
	}

	public String getName() {
		return name;
	}

	public String getEventType() {
		return eventType;
	}

	/** Such as "F3" or "Shift+F4". */
	public String getFunctionKey() {
		return functionKey;
	}
}
