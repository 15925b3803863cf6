package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds plugin ids that were turned off. Persisted through
 * {@link BrivezoSettings} so the choice survives restarts.
 */
@Slf4j
public class DisabledPluginRegistry {

    private static final String SECTION = "plugins";
    private static final String KEY = "disabled";

    /** The core plugin is always on and cannot be disabled. */
    private static final String CORE_PLUGIN_ID = "dev.brivezo.plugin.core.panel.fs";

    @Inject
    private BrivezoSettings settings;

    /**
     * User choices are persisted; blacklist entries live only in memory. Concurrent sets allow
     * lock-free reads while writers synchronize.
     */
    private final Set<String> persistedDisabled = ConcurrentHashMap.newKeySet();
    private final Set<String> blacklisted = ConcurrentHashMap.newKeySet();

    @PostConstruct
    public void loadDisabled() {
        try {
            Object value = settings.get(SECTION, KEY);
            // Only a Collection value is used. Entries are stored via toString and nulls are
            // dropped. On a load failure the set stays empty, so every plugin starts enabled.
            if (value instanceof Collection<?> collection) {
                for (Object entry : collection) {
                    if (entry != null) {
                        persistedDisabled.add(entry.toString());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed to load disabled plugin ids: {}", e.getMessage());
        }
        // The core plugin must never end up disabled.
        persistedDisabled.remove(CORE_PLUGIN_ID);
        log.info("Disabled plugin ids on startup: {}", persistedDisabled);
    }

    /** Returns {@code true} for the built-in core plugin that cannot be toggled. */
    public boolean isCore(String pluginId) {
        return CORE_PLUGIN_ID.equals(pluginId);
    }

    /**
     * Effective disabled state, including non-persistent blacklist entries.
     */
    public boolean isDisabled(String pluginId) {
        if (isCore(pluginId)) {
            return false;
        }
        return persistedDisabled.contains(pluginId) || blacklisted.contains(pluginId);
    }

    public boolean isBlacklisted(String pluginId) {
        // The null check comes before contains because concurrent key sets reject null lookups.
        return !isCore(pluginId) && pluginId != null && blacklisted.contains(pluginId);
    }

    /**
     * Replaces the blacklisted ids. Blacklist entries are not persisted and
     * the persisted disabled ids stay unchanged.
     */
    public synchronized void setBlacklist(Collection<String> pluginIds) {
        // A null argument leaves the blacklist empty. Ids are trimmed, and the core id is never
        // blacklisted.
        blacklisted.clear();
        if (pluginIds == null) {
            return;
        }
        pluginIds.stream()
                .filter(id -> id != null && !id.isBlank())
                .map(String::trim)
                .filter(id -> !isCore(id))
                .forEach(blacklisted::add);
    }

    /** Returns {@code true} if the plugin is allowed to load normally. */
    public boolean isEnabled(String pluginId) {
        return !isDisabled(pluginId);
    }

    /**
     * Sets the enabled state of a plugin and persists the decision.
     * Has no effect for the core plugin; blacklisted plugins cannot be enabled.
     *
     * @return {@code true} if the state changed
     */
    public synchronized boolean setEnabled(String pluginId, boolean enabled) {
        // The blacklist is checked first, and persistedDisabled is left unchanged. Disabling a
        // blacklisted plugin is still recorded and persisted.
        if (enabled && isBlacklisted(pluginId)) {
            log.warn("Refusing to enable blacklisted plugin [{}]", pluginId);
            return false;
        }

        if (isCore(pluginId)) {
            if (!enabled) {
                log.warn("Refusing to disable core plugin [{}]", pluginId);
            }
            return false;
        }

        // The return value of add or remove is the change flag, so settings are written only on a
        // real change.
        boolean changed = enabled
                ? persistedDisabled.remove(pluginId)
                : persistedDisabled.add(pluginId);
        if (changed) {
            persist();
        }
        return changed;
    }

    private void persist() {
        try {
            // Persists a snapshot copy. If saving fails, the in-memory state keeps the change
            // anyway.
            settings.set(SECTION, KEY, new ArrayList<>(persistedDisabled));
        } catch (Exception e) {
            log.error("Failed to persist disabled plugin ids: {}", e.getMessage(), e);
        }
    }
}
