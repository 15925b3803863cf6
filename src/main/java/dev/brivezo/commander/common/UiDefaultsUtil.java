package dev.brivezo.commander.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for the UI default maps of theme schemes.
 */
public final class UiDefaultsUtil {

	private UiDefaultsUtil() {
	}

	/** A sorted copy without blank keys or values, keys and values trimmed. */
	public static Map<String, String> normalize(Map<String, String> uiDefaults) {
		// A TreeMap, so two maps with the same entries always iterate in the same key order.
		Map<String, String> normalized = new TreeMap<>();
		if (uiDefaults != null) {
			uiDefaults.forEach((key, value) -> {
				if (key != null && value != null && !key.isBlank() && !value.isBlank()) {
					// Keys that differ only by surrounding spaces collapse into one; the later one
					// in iteration order wins.
					normalized.put(key.trim(), value.trim());
				}
			});
		}
		return normalized;
	}
}
