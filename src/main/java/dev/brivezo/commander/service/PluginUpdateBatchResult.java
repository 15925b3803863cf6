/*
 * Wraps the results of one plugin update run and counts how many plugins were updated and how many
 * failed. The list is copied into an unmodifiable one.
 */
package dev.brivezo.commander.service;

import java.util.List;

public record PluginUpdateBatchResult(List<PluginUpdateResult> results) {
    public PluginUpdateBatchResult {
        results = List.copyOf(results);
    }

    public long updatedCount() {
        return results.stream().filter(PluginUpdateResult::updated).count();
    }

    public long failedCount() {
        return results.stream()
                .filter(result -> result.status() == PluginUpdateResult.Status.FAILED)
                .count();
    }
}
