/*
 * Records what happened to one core plugin during provisioning. It can tell whether the plugin was
 * staged and whether the outcome is terminal.
 */
package dev.brivezo.commander.service;

public record CorePluginProvisioningResult(
        String family,
        String pluginId,
        String name,
        String version,
        Outcome outcome,
        String message
) {
    public boolean staged() {
        return outcome == Outcome.STAGED;
    }

    public boolean terminal() {
        return outcome.isTerminal();
    }

    public enum Outcome {
        STAGED,
        IDENTITY_REJECTED,
        INCOMPATIBLE,
        BLACKLISTED,
        DEFERRED,
        FAILED,
        BLACKLIST_UNAVAILABLE;

        /**
         * Only STAGED, IDENTITY_REJECTED and INCOMPATIBLE are terminal. The other four outcomes
         * are not.
         */
        public boolean isTerminal() {
            return this == STAGED || this == IDENTITY_REJECTED || this == INCOMPATIBLE;
        }
    }
}
