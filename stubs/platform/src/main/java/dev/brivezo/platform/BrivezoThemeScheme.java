// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform;

import java.awt.Color;
import java.util.Map;

/**
 * A named colour scheme: UI default keys mapped to colour strings such as {@code #RRGGBB}.
 */
public class BrivezoThemeScheme {

	private final String name;
	private final Map<String, String> uiDefaults;

	public BrivezoThemeScheme(String name, Map<String, String> uiDefaults) {
		this.name = name;
		this.uiDefaults = uiDefaults == null ? Map.of() : Map.copyOf(uiDefaults);
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getUiDefaults() {
		return uiDefaults;
	}

	/** The colour stored under {@code key}, or {@code fallback} when it is missing or not a colour. */
	public Color color(String key, Color fallback) {
		String value = key == null ? null : uiDefaults.get(key);
		if (value == null || value.isBlank()) {
			return fallback;
		}
		try {
			String hex = value.trim().startsWith("#") ? value.trim().substring(1) : value.trim();
			long rgba = Long.parseLong(hex, 16);
			return hex.length() == 8 ? new Color((int) (rgba >> 8), true) : new Color((int) rgba);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
