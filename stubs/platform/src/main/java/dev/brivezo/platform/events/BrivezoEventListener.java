// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.events;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.Map;

/**
 * Receives the messages of the plugin event bus that it supports.
 */
public interface BrivezoEventListener {

	boolean isMessageSupported(String message);

	void handleMessage(Object sender, String message, Map<String, Object> params, BrivezoPluginCallback callback);
}
