/*
 * Keeps the active theme and the user theme catalog in ThemeSettingsStore, and applies the
 * selected scheme to Swing through FlatLaf. Methods that change the catalog read the stored
 * config, edit a copy of its scheme map and persist a new ThemeSchemesConfig. When the active
 * theme changes, they also publish a ThemeChangedEvent. The subscription made at startup turns
 * those events into applyTheme calls on the EDT. The catalog methods are synchronized on the
 * instance, so their read, change and save steps do not interleave. The font size comes from the
 * MainWindow.fontSize setting through SettingsCatalog, and a change to it re-applies the last
 * scheme that was applied.
 */
package dev.brivezo.commander.service;

import com.formdev.flatlaf.FlatLaf;
import com.google.inject.Inject;
import com.google.inject.Provider;

import dev.brivezo.commander.common.FontSettings;
import dev.brivezo.commander.common.LookAndFeelSettings;
import dev.brivezo.commander.common.SettingDescriptor;
import dev.brivezo.commander.common.ThemeSchemes;
import dev.brivezo.commander.common.ThemeSchemesConfig;
import dev.brivezo.commander.common.ThemeSettingsStore;
import dev.brivezo.commander.common.UiDefaultsUtil;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.workspace.WorkspaceView;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;

import jakarta.annotation.PostConstruct;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import lombok.extern.slf4j.Slf4j;

/**
 * Owns the persisted theme catalog and active-theme selection.
 * <p>
 * Built-in themes cannot be deleted. User themes are stored in {@link ThemeSchemesConfig} and may be
 * created, saved, activated, or removed.
 */
@Slf4j
public class ThemeService {

    /**
     * Source of truth for the active id and the user schemes; each method re-reads it through
     * getConfig.
     */
    @Inject
    private ThemeSettingsStore themeStore;
    @Inject
    private ObjectEventBus eventBus;
    /**
     * Used to read and write MainWindow.fontSize.
     */
    @Inject
    private SettingsCatalog settingsCatalog;
    /**
     * The registry is fetched through the Provider at apply time rather than held directly.
     */
    @Inject
    private Provider<PluginRegistry> pluginRegistry;

    /** The scheme last applied to the UI (the active one, or the one being previewed). */
    private volatile BrivezoThemeScheme applied;

    /**
     * Applies the active theme now and every {@link ThemeChangedEvent} (a preview too) from then on, and
     * re-applies the applied scheme when {@code MainWindow.fontSize} changes; all on the EDT.
     */
    @PostConstruct
    void startApplyingThemes() {
        // Events may be published from any thread, so the work is moved to the EDT.
        eventBus.subscribe(ThemeChangedEvent.class, event -> SwingUtilities.invokeLater(() -> applyTheme(event.scheme())));
        eventBus.subscribe(SettingChangedEvent.class, event -> {
            if (event.matches(FONT_SIZE.namespace(), FONT_SIZE.key())) {
                // Before any scheme has been applied, the stored active theme is used.
                SwingUtilities.invokeLater(() -> applyTheme(applied != null ? applied : getActiveTheme()));
            }
        });
        // No plugin is loaded yet at start: only the look is applied, without asking the registry.
        BrivezoThemeScheme active = getActiveTheme();
        // Calling invokeAndWait from the EDT itself throws an Error, so on the EDT the look is
        // applied directly.
        if (SwingUtilities.isEventDispatchThread()) {
            applyLook(active);
            return;
        }
        try {
            // Blocks startup until the look is in place.
            SwingUtilities.invokeAndWait(() -> applyLook(active));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that invokeAndWait cleared.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            log.warn("Could not apply the theme at start", e.getCause());
        }
    }

    /** Ctrl+Plus / Ctrl+Minus: changes the {@code MainWindow.fontSize} setting within its declared bounds. */
    public void adjustFontSize(int delta) {
        // The sum is computed as a long so an extreme delta cannot overflow before clamping. For
        // example, size 31 with delta +2 gives 33, which is clamped to 32.
        int size = Math.clamp(fontSize() + (long) delta, FONT_SIZE.min(), FONT_SIZE.max());
        // At a bound the size does not change, so nothing is written and no event is published.
        if (size != fontSize()) {
            settingsCatalog.setValue(FONT_SIZE, size);
        }
    }

    private int fontSize() {
        // A missing or non-numeric stored value falls back to 14.
        return settingsCatalog.getValue(FONT_SIZE) instanceof Number size ? size.intValue() : DEFAULT_FONT_SIZE;
    }

    /**
     * Sets the scheme's FlatLaf look with its UI defaults and font on every window, then tells the plugins.
     * The font size is the {@code MainWindow.fontSize} setting, moved by the scheme's own size relative to 14.
     */
    void applyTheme(BrivezoThemeScheme scheme) {
        // A null scheme leaves the current look and the plugins unchanged.
        if (scheme == null) {
            return;
        }
        applyLook(scheme);
        // One plugin's failure is logged and does not stop the others from being updated.
        for (BaseBrivezoPlugin plugin : pluginRegistry.get().getAllPlugins()) {
            try {
                plugin.updateTheme(scheme);
            } catch (RuntimeException | LinkageError e) {
                log.warn("Plugin {} failed to update its theme: {}", plugin.getClass().getName(), e.toString());
            }
        }
    }

    private void applyLook(BrivezoThemeScheme scheme) {
        // Recorded before the look-and-feel calls, so a later font-size change re-applies this
        // scheme even if setting the look failed.
        applied = scheme;
        Map<String, String> extras = new LinkedHashMap<>();
        scheme.getUiDefaults().forEach((key, value) -> {
            // Font keys and base look-and-feel keys are left out of the extras because they are
            // applied separately below.
            if (!FontSettings.isFontKey(key) && !LookAndFeelSettings.isBaseLafKey(key)) {
                extras.put(key, value);
            }
        });
        try {
            FlatLaf.setGlobalExtraDefaults(extras);
            UIManager.setLookAndFeel(LookAndFeelSettings.getBaseLaf(scheme));
        } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException | RuntimeException e) {
            log.warn("Could not set the look and feel of theme {}: {}", scheme.getName(), e.toString());
        }
        // The scheme's size acts as an offset from 14. For example, setting 16 with a scheme size
        // of 12 gives 16 + 12 - 14 = 14, which is then clamped to the 8 to 32 range.
        int size = Math.clamp(fontSize() + FontSettings.getFontSize(scheme) - (long) DEFAULT_FONT_SIZE, FONT_SIZE.min(), FONT_SIZE.max());
        String family = FontSettings.getFontFamily(scheme);
        Font base = UIManager.getFont("defaultFont");
        // If the scheme's family is installed, or no default font exists yet, the font is built
        // from the family. Otherwise the current default font is resized and keeps its own family.
        boolean installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
                .contains(family);
        UIManager.put("defaultFont", installed || base == null
                ? new FontUIResource(family, Font.PLAIN, size)
                : new FontUIResource(base.deriveFont((float) size)));
        // Workspace views restyle themselves; every other window gets a standard Swing UI tree
        // refresh.
        for (Window window : Window.getWindows()) {
            if (window instanceof WorkspaceView view) {
                view.restyle(); // also the function key bar's own palette
            } else {
                SwingUtilities.updateComponentTreeUI(window);
            }
        }
    }

    /**
     * Built-in themes come first, then user themes. The active flag uses activeThemeId, so a stale
     * stored id marks the default theme as active.
     */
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
        // A built-in id takes precedence over a user scheme stored under the same id.
        BrivezoThemeScheme builtIn = ThemeSchemes.getScheme(themeId);
        if (builtIn != null) {
            return builtIn;
        }
        return themeStore.getConfig().userScheme(themeId).orElse(null);
    }

    public synchronized String activeThemeId() {
        String active = themeStore.getConfig().activeScheme();
        // A stored id that no longer resolves reports the default scheme's name instead.
        return getTheme(active) != null ? active : ThemeSchemes.defaultSchemeName();
    }

    public synchronized BrivezoThemeScheme getActiveTheme() {
        BrivezoThemeScheme active = getTheme(themeStore.getConfig().activeScheme());
        return active != null ? active : ThemeSchemes.getScheme(ThemeSchemes.defaultSchemeName());
    }

    /**
     * Checks only the built-in catalog, so it needs no lock.
     */
    public boolean isBuiltIn(String themeId) {
        return ThemeSchemes.hasScheme(themeId);
    }

    public synchronized void activateTheme(String themeId) {
        ThemeSchemesConfig config = themeStore.getConfig();
        // Validated before persisting, so an unknown id leaves the stored config unchanged.
        if (getTheme(themeId) == null) {
            throw new IllegalArgumentException("Unknown theme id: " + themeId);
        }
        persist(config.schemes(), themeId);
        // The event carries the resolved scheme, which could be built-in or a user theme.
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
        // A blank or null name becomes the source name plus " copy"; for example, "Dark" becomes
        // "Dark copy" with id "dark-copy".
        String baseName = requestedName == null || requestedName.isBlank()
                ? source.getName() + " copy"
                : requestedName;
        String newThemeId = uniqueThemeId(baseName, config.schemes());
        Map<String, BrivezoThemeScheme> schemes = new LinkedHashMap<>(config.schemes());
        // The copy gets normalized UI defaults; the active theme stays as it was.
        schemes.put(newThemeId, new BrivezoThemeScheme(baseName, UiDefaultsUtil.normalize(source.getUiDefaults())));
        persist(schemes, config.activeScheme());
        return newThemeId;
    }

    public synchronized String saveTheme(String themeId, BrivezoThemeScheme scheme) {
        ThemeSchemesConfig config = themeStore.getConfig();
        BrivezoThemeScheme normalized = new BrivezoThemeScheme(scheme.getName(), UiDefaultsUtil.normalize(scheme.getUiDefaults()));
        String targetThemeId = themeId;
        Map<String, BrivezoThemeScheme> schemes = new LinkedHashMap<>(config.schemes());

        // Saving under a built-in id never overwrites it; the scheme is stored as a new user theme
        // whose id comes from its name.
        if (ThemeSchemes.hasScheme(themeId)) {
            targetThemeId = uniqueThemeId(normalized.getName(), schemes);
        }

        schemes.put(targetThemeId, normalized);
        // Activates when the saved id is already the active one. It also activates when the active
        // built-in theme was the one edited, so the new copy replaces it as active.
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
        // Deleting an id that is not stored is a silent no-op.
        if (!config.schemes().containsKey(themeId)) {
            return;
        }
        Map<String, BrivezoThemeScheme> schemes = new LinkedHashMap<>(config.schemes());
        schemes.remove(themeId);
        boolean activeChanged = themeId.equals(config.activeScheme());
        // Deleting the active theme resets the selection to the default scheme.
        persist(schemes, activeChanged ? ThemeSchemes.defaultSchemeName() : config.activeScheme());
        if (activeChanged) {
            eventBus.publish(new ThemeChangedEvent(this, getActiveTheme()));
        }
    }

    private void persist(Map<String, BrivezoThemeScheme> schemes, String activeScheme) {
        themeStore.saveConfig(new ThemeSchemesConfig(activeScheme, schemes));
    }

    /**
     * The id becomes unique by adding a counter: if "dark" is taken it tries "dark-2", then
     * "dark-3", and so on, checking both built-in and user ids.
     */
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
        // Each run of characters other than a-z and 0-9 becomes one dash, and leading or trailing
        // dashes are removed. For example, "  My Theme!! " becomes "my-theme", and a name with
        // only symbols becomes "theme".
        normalized = normalized.replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+)|(-+$)", "");
        return normalized.isEmpty() ? "theme" : normalized;
    }

    /**
     * The base against which a scheme's own font size is taken as an offset; it also matches
     * SettingsCatalog's fontSize default.
     */
    private static final int DEFAULT_FONT_SIZE = 14;
    /** As SettingsCatalog declares it; its namespace, key, default and bounds are what is used here. */
    private static final SettingDescriptor FONT_SIZE = SettingDescriptor.integer(
            "MainWindow", "fontSize", "Font size", "", "Appearance", DEFAULT_FONT_SIZE, 8, 32);

    /**
     * Lightweight view returned by {@link #listThemes()}.
     */
    public record ThemeSummary(String id, String name, boolean readOnly, boolean active) {
    }
}
