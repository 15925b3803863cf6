package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.common.ThemeSchemes;
import dev.brivezo.commander.common.ThemeSchemesConfig;
import dev.brivezo.commander.common.ThemeSettingsStore;
import dev.brivezo.commander.common.UiDefaultsUtil;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Owns the persisted theme catalog and active-theme selection.
 * <p>
 * Built-in themes cannot be deleted. User themes are stored in {@link ThemeSchemesConfig} and may be
 * created, saved, activated, or removed.
 */
@Slf4j
public class ThemeService {

    @Inject
    private ThemeSettingsStore themeStore;
    @Inject
    private ObjectEventBus eventBus;

    public synchronized List<ThemeSummary> listThemes() {
        ThemeSchemesConfig config = themeStore.getConfig();
        String activeThemeId = activeThemeId();
        List<ThemeSummary> summaries = new ArrayList<>();
        ThemeSchemes.getSchemes().forEach((id, scheme) -> summaries.add(new ThemeSummary(
                id,
                scheme.getName(),
                true,
                id.equals(activeThemeId))));
        config.schemes().forEach((id, scheme) -> summaries.add(new ThemeSummary(
                id,
                scheme.getName(),
                false,
                id.equals(activeThemeId))));
        return summaries;
    }

    public synchronized BrivezoThemeScheme getTheme(String themeId) {
        BrivezoThemeScheme builtIn = ThemeSchemes.getScheme(themeId);
        if (builtIn != null) {
            return builtIn;
        }
        return themeStore.getConfig().userScheme(themeId).orElse(null);
    }

    public synchronized String activeThemeId() {
        String active = themeStore.getConfig().activeScheme();
        return getTheme(active) != null ? active : ThemeSchemes.defaultSchemeName();
    }

    public synchronized BrivezoThemeScheme getActiveTheme() {
        BrivezoThemeScheme active = getTheme(themeStore.getConfig().activeScheme());
        return active != null ? active : ThemeSchemes.getScheme(ThemeSchemes.defaultSchemeName());
    }

    public boolean isBuiltIn(String themeId) {
        return ThemeSchemes.hasScheme(themeId);
    }

    public synchronized void activateTheme(String themeId) {
        ThemeSchemesConfig config = themeStore.getConfig();
        if (getTheme(themeId) == null) {
            throw new IllegalArgumentException("Unknown theme id: " + themeId);
        }
        persist(config.schemes(), themeId);
        eventBus.publish(new ThemeChangedEvent(this, getTheme(themeId)));
    }

    public synchronized String createFromDefault(String requestedName) {
        return duplicateTheme(ThemeSchemes.defaultSchemeName(), requestedName);
    }

    public synchronized String duplicateTheme(String sourceThemeId, String requestedName) {
        BrivezoThemeScheme source = getTheme(sourceThemeId);
        if (source == null) {
            throw new IllegalArgumentException("Unknown theme id: " + sourceThemeId);
        }
        ThemeSchemesConfig config = themeStore.getConfig();
        String baseName = requestedName == null || requestedName.isBlank()
                ? source.getName() + " copy"
                : requestedName;
        String newThemeId = uniqueThemeId(baseName, config.schemes());
        Map<String, BrivezoThemeScheme> schemes = new LinkedHashMap<>(config.schemes());
        schemes.put(newThemeId, new BrivezoThemeScheme(baseName, UiDefaultsUtil.normalize(source.getUiDefaults())));
        persist(schemes, config.activeScheme());
        return newThemeId;
    }

    public synchronized String saveTheme(String themeId, BrivezoThemeScheme scheme) {
        ThemeSchemesConfig config = themeStore.getConfig();
        BrivezoThemeScheme normalized = new BrivezoThemeScheme(scheme.getName(), UiDefaultsUtil.normalize(scheme.getUiDefaults()));
        String targetThemeId = themeId;
        Map<String, BrivezoThemeScheme> schemes = new LinkedHashMap<>(config.schemes());

        if (ThemeSchemes.hasScheme(themeId)) {
            targetThemeId = uniqueThemeId(normalized.getName(), schemes);
        }

        schemes.put(targetThemeId, normalized);
        boolean shouldActivate = targetThemeId.equals(config.activeScheme())
                || (ThemeSchemes.hasScheme(themeId) && themeId.equals(config.activeScheme()));
        persist(schemes, shouldActivate ? targetThemeId : config.activeScheme());
        if (shouldActivate) {
            eventBus.publish(new ThemeChangedEvent(this, normalized));
        }
        return targetThemeId;
    }

    public synchronized void deleteTheme(String themeId) {
        if (ThemeSchemes.hasScheme(themeId)) {
            throw new IllegalArgumentException("Built-in themes cannot be deleted: " + themeId);
        }
        ThemeSchemesConfig config = themeStore.getConfig();
        if (!config.schemes().containsKey(themeId)) {
            return;
        }
        Map<String, BrivezoThemeScheme> schemes = new LinkedHashMap<>(config.schemes());
        schemes.remove(themeId);
        boolean activeChanged = themeId.equals(config.activeScheme());
        persist(schemes, activeChanged ? ThemeSchemes.defaultSchemeName() : config.activeScheme());
        if (activeChanged) {
            eventBus.publish(new ThemeChangedEvent(this, getActiveTheme()));
        }
    }

    private void persist(Map<String, BrivezoThemeScheme> schemes, String activeScheme) {
        themeStore.saveConfig(new ThemeSchemesConfig(activeScheme, schemes));
    }

    private String uniqueThemeId(String requestedName, Map<String, BrivezoThemeScheme> existingSchemes) {
        String base = toThemeId(requestedName);
        String candidate = base;
        int suffix = 2;
        while (ThemeSchemes.hasScheme(candidate) || existingSchemes.containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private static String toThemeId(String requestedName) {
        String normalized = requestedName == null ? "" : requestedName.trim().toLowerCase(Locale.ROOT);
        normalized = normalized.replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+)|(-+$)", "");
        return normalized.isEmpty() ? "theme" : normalized;
    }

    /**
     * Lightweight view returned by {@link #listThemes()}.
     */
    public record ThemeSummary(String id, String name, boolean readOnly, boolean active) {
    }
}
