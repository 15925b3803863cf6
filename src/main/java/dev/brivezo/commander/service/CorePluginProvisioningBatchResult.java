/*
 * Collects the per-plugin outcomes of one core-plugin provisioning run together with the time the
 * batch object was created. Callers filter results by outcome, ask whether a restart is needed
 * (any plugin staged), and get one user-facing summary line chosen by a fixed priority.
 */
package dev.brivezo.commander.service;

import java.time.Instant;
import java.util.List;

public record CorePluginProvisioningBatchResult(
        List<CorePluginProvisioningResult> results,
        Instant completedAt
) {
    public CorePluginProvisioningBatchResult {
        // List.copyOf makes the list unmodifiable and throws on a null list or a null element.
        results = List.copyOf(results);
    }

    /**
     * Both factories stamp completedAt with the current time at construction.
     */
    public static CorePluginProvisioningBatchResult empty() {
        return new CorePluginProvisioningBatchResult(List.of(), Instant.now());
    }

    public static CorePluginProvisioningBatchResult of(CorePluginProvisioningResult result) {
        return new CorePluginProvisioningBatchResult(List.of(result), Instant.now());
    }

    public List<CorePluginProvisioningResult> staged() {
        return results.stream().filter(CorePluginProvisioningResult::staged).toList();
    }

    public List<CorePluginProvisioningResult> with(CorePluginProvisioningResult.Outcome outcome) {
        return results.stream().filter(result -> result.outcome() == outcome).toList();
    }

    /**
     * A restart is needed exactly when at least one plugin was staged.
     */
    public boolean restartRequired() {
        return !staged().isEmpty();
    }

    /**
     * Checks staged first, then deferred, blacklist unavailable, identity rejected and
     * incompatible, returning only the first match. One staged plus two deferred gives "Installed
     * <name> <version>; it loads after restart". Null is returned when no result falls in those
     * groups, for example only BLACKLISTED or FAILED results.
     */
    public String summary() {
        List<CorePluginProvisioningResult> installed = staged();
        if (!installed.isEmpty()) {
            return installed.size() == 1
                    ? "Installed " + installed.getFirst().name() + ' ' + installed.getFirst().version()
                    + "; it loads after restart"
                    : "Installed " + installed.size() + " new plugins; they load after restart";
        }

        List<CorePluginProvisioningResult> deferred = with(
                CorePluginProvisioningResult.Outcome.DEFERRED);
        if (!deferred.isEmpty()) {
            return deferred.size() + " new plugin(s) will be downloaded in the next hour";
        }
        if (!with(CorePluginProvisioningResult.Outcome.BLACKLIST_UNAVAILABLE).isEmpty()) {
            return "New plugins were not installed: the plugin blacklist could not be checked";
        }

        List<CorePluginProvisioningResult> refused = with(
                CorePluginProvisioningResult.Outcome.IDENTITY_REJECTED);
        if (!refused.isEmpty()) {
            return refused.size() + " new plugin(s) were refused: the download did not match the manifest";
        }
        List<CorePluginProvisioningResult> incompatible = with(
                CorePluginProvisioningResult.Outcome.INCOMPATIBLE);
        if (!incompatible.isEmpty()) {
            return incompatible.size() + " new plugin(s) need a newer version of Commander";
        }
        return null;
    }
}
