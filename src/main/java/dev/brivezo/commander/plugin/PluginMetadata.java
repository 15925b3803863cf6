package dev.brivezo.commander.plugin;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

/**
 * One plugin entry of a plugin.json.
 */
public record PluginMetadata(
		String className,
		BaseBrivezoPlugin.Type type,
		String id,
		String name,
		String version,
		String description,
		String author,
		String license,
		String website,
		String pageUrl,
		String docUrl,
		BaseBrivezoPlugin.Developer developer,
		boolean singleton,
		int priority,
		FullscreenBrivezoPlugin.Role role,
		String platformSdkVersion) {
}
