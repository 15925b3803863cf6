// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform;

/**
 * Namespaced settings store shared by the application and its plugins.
 */
public interface BrivezoSettings {

	/** The raw stored value (map, list, string, number, boolean) or {@code null} when unset. */
	Object get(String namespace, String key);

	/** The stored value converted to the type of {@code defaultValue}, or {@code defaultValue} when unset. */
	<T> T getOrDefault(String namespace, String key, T defaultValue);

	void set(String namespace, String key, Object value);
}
