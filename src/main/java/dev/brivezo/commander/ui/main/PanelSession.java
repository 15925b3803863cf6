/*
 * Tracks one workspace panel entry through DORMANT, LOADING, LIVE and BROKEN, together with the
 * plugin bound to it. A load starts with beginLoad, which returns a generation number; its
 * completion should pass that number and plugin to matchesLoad before calling markLive.
 * markBroken, markDormant and invalidate each bump the generation, so any load pending at that
 * point no longer matches. The wrapped WorkspaceEntry receives the plugin version when the session
 * goes live and captured state through applyCapture.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.plugin.PluginWrapper;
import dev.brivezo.commander.workspace.WorkspaceEntries;
import dev.brivezo.commander.workspace.WorkspaceEntries.WorkspaceEntry;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol;
import dev.brivezo.platform.plugin.BrivezoResource;

/**
 * Runtime state of one workspace panel entry: its plugin binding and load state.
 * The generation counter lets stale load completions be recognised and ignored.
 */
final class PanelSession {

    enum SessionState {
        DORMANT,
        LOADING,
        LIVE,
        BROKEN
    }

    /**
     * The wrapped workspace record; path and title are read straight from it.
     */
    final WorkspaceEntry entry;
    PluginWrapper plugin;
    SessionState state;
    private long generation;
    BrivezoResource resource;
    boolean needsRefresh;
    String failureMessage;

    private PanelSession(WorkspaceEntry entry,
                         PluginWrapper plugin,
                         SessionState state) {
        this.entry = entry;
        this.plugin = plugin;
        this.state = state;
    }

    static PanelSession forPlugin(PluginWrapper plugin) {
        // A fresh entry id is created on each call, so every session made here gets its own entry
        // and starts LIVE with the plugin already bound.
        WorkspaceEntry entry = new WorkspaceEntry(WorkspaceEntries.newEntryId(), plugin.getId());
        if (plugin.getMetadata() != null) {
            entry.setPluginVersion(plugin.getMetadata().version());
        }
        return new PanelSession(entry, plugin, SessionState.LIVE);
    }

    static PanelSession dormant(WorkspaceEntry entry) {
        return new PanelSession(entry, null, SessionState.DORMANT);
    }

    String getPath() {
        return entry.getPath();
    }

    String getTitle() {
        return entry.getTitle();
    }

    /**
     * BROKEN and DORMANT sessions are never active, and neither is any session without a plugin.
     */
    boolean isActive() {
        return plugin != null
                && (state == SessionState.LIVE || state == SessionState.LOADING);
    }

    long beginLoad(PluginWrapper newPlugin) {
        plugin = newPlugin;
        state = SessionState.LOADING;
        failureMessage = null;
        // Example: generation 3 becomes 4 and 4 is returned; a later markBroken moves it to 5, so
        // a completion carrying 4 fails matchesLoad.
        return ++generation;
    }

    boolean matchesLoad(long expectedGeneration, PluginWrapper expectedPlugin) {
        // The plugin is compared by identity, so a reload with a different wrapper object also
        // rejects the older completion.
        return state == SessionState.LOADING
                && generation == expectedGeneration
                && plugin == expectedPlugin;
    }

    void markLive() {
        state = SessionState.LIVE;
        if (plugin != null && plugin.getMetadata() != null) {
            entry.setPluginVersion(plugin.getMetadata().version());
        }
    }

    void markBroken(String message) {
        plugin = null;
        state = SessionState.BROKEN;
        failureMessage = message;
        generation++;
    }

    void markDormant() {
        plugin = null;
        state = SessionState.DORMANT;
        failureMessage = null;
        generation++;
    }

    void invalidate() {
        generation++;
    }

    boolean ownsUuid(String uuid) {
        return uuid != null
                && plugin != null
                && plugin.getPlugin() != null
                && uuid.equals(plugin.getPlugin().uuid());
    }

    void applyCapture(WorkspaceEntryProtocol.CaptureReply reply) {
        // Any reply other than CAPTURED leaves the stored state and state version unchanged.
        if (reply == null
                || reply.outcome() != WorkspaceEntryProtocol.CaptureOutcome.CAPTURED) {
            return;
        }
        entry.setState(reply.state());
        entry.setStateVersion(reply.stateVersion());
    }
}
