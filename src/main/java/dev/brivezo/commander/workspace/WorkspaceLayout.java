package dev.brivezo.commander.workspace;

import java.util.Map;

import lombok.Data;

/**
 * The panels and layout of a workspace window, captured to seed a duplicate.
 */
@Data
public final class WorkspaceLayout {

	/**
	 * Plugin states by key; saveLayout writes null or an empty map as null.
	 */
	private Map<String, Object> pluginStates;
	/** The window's panel entries; {@code null} when none were captured. */
	private WorkspaceEntries entries;
	/** The split divider location; {@code null} when none was captured. */
	private Integer dividerLocation;
}
