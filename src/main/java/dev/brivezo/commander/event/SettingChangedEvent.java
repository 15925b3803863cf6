package dev.brivezo.commander.event;

/**
 * A setting was changed and saved.
 */
public record SettingChangedEvent(Object sender, String namespace, String key, Object value) {

	/**
	 * The event's own namespace and key must not be null; the arguments may be.
	 */
	public boolean matches(String namespace, String key) {
		return this.namespace.equals(namespace) && this.key.equals(key);
	}
}
