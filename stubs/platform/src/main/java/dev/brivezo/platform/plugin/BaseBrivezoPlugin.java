// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.List;
import java.util.Map;

/**
 * What every plugin offers the application.
 */
public interface BaseBrivezoPlugin {

	/** The kind of plugin, as plugin.json names it. */
	enum Type {
		FilePanel, QuickView, Fullscreen
	}

	/** Who made the plugin, as plugin.json names it. */
	enum Developer {
		Brivezo, ThirdParty
	}

	/** Hands the plugin its context before {@link #init()}. */
	void preinit(BrivezoPluginContext context);

	BrivezoPluginContext getContext();

	void init();

	void unload();

	boolean supports(BrivezoResource resource);

	BrivezoResource getCurrentResource();

	void closeResource();

	void updateTheme(BrivezoThemeScheme scheme);

	String uuid();

	boolean isFocused();

	boolean onFocusGained();

	void onFocusLost();

	/** Runs a named action; results are handed back through {@code properties} or {@code callback}. */
	void act(BaseBrivezoPlugin pluginFrom, String action, List<BrivezoResource> resources, BrivezoResource target,
			Map<String, Object> properties, BrivezoPluginCallback callback);
}
