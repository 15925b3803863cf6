/*
 * Describes whether one plugin has an update, with its current and available versions and an
 * optional message. Two checks report whether an update is available or a restart is pending.
 */
package dev.brivezo.commander.service;

public record PluginUpdateAvailability(
        String pluginId,
        String pluginName,
        String currentVersion,
        String availableVersion,
        Status status,
        String message
) {
    public boolean updateAvailable() {
        return status == Status.UPDATE_AVAILABLE;
    }

    public boolean pendingRestart() {
        return status == Status.PENDING_RESTART;
    }

    public enum Status {
        UPDATE_AVAILABLE,
        UP_TO_DATE,
        PENDING_RESTART,
        NOT_PUBLISHED,
        UNKNOWN
    }
}
