/*
 * Holds the result of one plugin update check: per-plugin availability, the time of the check, and
 * an error text that marks the whole check as failed.
 */
package dev.brivezo.commander.service;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

public record PluginUpdateCheckResult(
        List<PluginUpdateAvailability> plugins,
        Instant checkedAt,
        String error
) {
    public PluginUpdateCheckResult {
        // A null list becomes empty, so the stream methods below always have a list to work on.
        plugins = plugins == null ? List.of() : List.copyOf(plugins);
    }

    /**
     * A failed check carries no plugins, and its checkedAt is the time of failure.
     */
    static PluginUpdateCheckResult failed(String error) {
        return new PluginUpdateCheckResult(List.of(), Instant.now(), error);
    }

    static PluginUpdateCheckResult of(List<PluginUpdateAvailability> plugins) {
        return new PluginUpdateCheckResult(plugins, Instant.now(), null);
    }

    public boolean failed() {
        return error != null;
    }

    public List<PluginUpdateAvailability> available() {
        return plugins.stream().filter(PluginUpdateAvailability::updateAvailable).toList();
    }

    public long availableCount() {
        return plugins.stream().filter(PluginUpdateAvailability::updateAvailable).count();
    }

    /**
     * Returns the first entry with an equal id. A null id matches nothing and gives an empty
     * result.
     */
    public Optional<PluginUpdateAvailability> forPlugin(String pluginId) {
        return plugins.stream()
                .filter(plugin -> pluginId != null && pluginId.equals(plugin.pluginId()))
                .findFirst();
    }
}
