package dev.brivezo.commander.event;

import dev.brivezo.platform.BrivezoThemeScheme;

/**
 * The active theme changed; a preview is applied without being saved.
 */
public record ThemeChangedEvent(Object sender, BrivezoThemeScheme scheme, boolean preview) {

	/**
	 * A change that is not a preview.
	 */
	public ThemeChangedEvent(Object sender, BrivezoThemeScheme scheme) {
		this(sender, scheme, false);
	}
}
