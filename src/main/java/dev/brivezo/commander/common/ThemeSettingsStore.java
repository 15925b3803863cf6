package dev.brivezo.commander.common;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppDirectories;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Read/write access to theme configuration in the {@link BrivezoSettings}
 * substrate ({@value #NAMESPACE} namespace, {@value #KEY_CONFIG} key).
 */
@Slf4j
public class ThemeSettingsStore {

    /** Settings namespace for theme data. */
    public static final String NAMESPACE = "themes";

    /** The single key holding the {@link ThemeSchemesConfig}. */
    public static final String KEY_CONFIG = "config";

    /** Former theme file, under the {@code config} directory. */
    private static final String LEGACY_FILE = "themes.json";

    @Inject
    private BrivezoSettings settings;

    @Inject
    private ObjectMapper mapper;

    /**
     * One-time startup migration: fold a former {@code themes.json} into the
     * settings substrate (only when the key is still absent), then archive the
     * file. A malformed legacy file is left untouched for inspection.
     */
    @PostConstruct
    void migrateLegacyFile() {
        Path legacy = AppDirectories.resolvePath("config", LEGACY_FILE);
        if (!Files.exists(legacy)) {
            return;
        }
        try {
            // An existing setting wins and the legacy content is ignored. The file is still
            // archived.
            if (settings.get(NAMESPACE, KEY_CONFIG) == null) {
                ThemeSchemesConfig config =
                        mapper.readValue(Files.readAllBytes(legacy), ThemeSchemesConfig.class);
                // Also fills the cache, since this runs before any getConfig call.
                saveConfig(config);
                log.info("Migrated legacy {} into the '{}' settings namespace", LEGACY_FILE, NAMESPACE);
            }
            archiveLegacyFile(legacy);
        } catch (IOException | JacksonException e) {
            // JSON exceptions are unchecked in Jackson 3 — catch alongside IOException
            // so a malformed legacy file stays on disk untouched for inspection.
            log.warn("Failed to migrate legacy {}: {}", LEGACY_FILE, e.toString());
        }
    }

    private void archiveLegacyFile(Path legacy) {
        // Renames to "themes.json.migrated" beside the original, replacing an earlier archive.
        Path archived = legacy.resolveSibling(LEGACY_FILE + ".migrated");
        try {
            Files.move(legacy, archived, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed move is only logged. The file then stays, and the next startup re-checks
            // it; because the key now exists, it is not imported again.
            log.warn("Failed to archive legacy {} to {}: {}", LEGACY_FILE, archived, e.toString());
        }
    }

    /**
     * Guarded by the synchronized methods. Only saveConfig replaces it after the first read, so
     * values set in the settings by other means are not seen.
     */
    private ThemeSchemesConfig cached;

    public synchronized ThemeSchemesConfig getConfig() {
        ThemeSchemesConfig config = this.cached;
        if (config == null) {
            // The default is returned and cached but not written to the settings.
            config = settings.getOrDefault(NAMESPACE, KEY_CONFIG, ThemeSchemesConfig.defaults());
            this.cached = config;
        }
        return config;
    }

    public synchronized void saveConfig(ThemeSchemesConfig config) {
        // Writes first, so the cache changes only if set does not throw.
        settings.set(NAMESPACE, KEY_CONFIG, config);
        this.cached = config;
    }
}
