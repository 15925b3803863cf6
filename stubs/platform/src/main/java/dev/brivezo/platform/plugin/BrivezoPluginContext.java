// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;

/**
 * What the application hands a plugin.
 */
public interface BrivezoPluginContext {

	BrivezoSettings getSettings();

	BrivezoEventBus getEventBus();

	/** Secret storage for the plugin's own service name. */
	BrivezoCredentialStore getCredentialStore(String serviceName);
}
