// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.events;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.Map;

/**
 * Message bus between the application and its plugins.
 */
public interface BrivezoEventBus {

	void subscribe(BrivezoEventListener listener);

	void unsubscribe(BrivezoEventListener listener);

	/** Hands the message to every subscribed listener that supports it. */
	void publish(Object sender, String message, Map<String, Object> params, BrivezoPluginCallback callback);
}
