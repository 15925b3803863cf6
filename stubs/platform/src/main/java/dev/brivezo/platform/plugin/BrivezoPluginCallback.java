// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import java.util.Map;

/**
 * Reports the progress and result of a plugin action or message.
 */
public interface BrivezoPluginCallback {

	default void onStart(String operationDescription) {
	}

	default void onProgress(long progress, long total) {
	}

	default void onOutput(String text) {
	}

	default void onResult(Map<String, Object> result) {
	}

	default void onComplete() {
	}

	default void onError(String errorMessage, Exception exception) {
	}

	default boolean isCancelled() {
		return false;
	}

	/** Asks the user; {@code false} unless the caller approves. */
	default boolean confirm(String question, String detailsPath, String detailsSummary) {
		return false;
	}
}
