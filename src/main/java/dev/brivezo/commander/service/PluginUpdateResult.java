/*
 * Reports the outcome of updating one plugin, with versions and a message. updated() is true only
 * for UPDATED.
 */
package dev.brivezo.commander.service;

public record PluginUpdateResult(
        String pluginId,
        String pluginName,
        String currentVersion,
        String availableVersion,
        Status status,
        String message
) {
    public boolean updated() {
        return status == Status.UPDATED;
    }

    public enum Status {
        UPDATED,
        UP_TO_DATE,
        NOT_PUBLISHED,
        FAILED
    }
}
