/*
 * Builds, once when the class loads, an unmodifiable map with one scheme per bundled FlatLaf
 * IntelliJ theme. Each entry is keyed by the theme class's simple name and holds the theme's
 * display name and UI defaults containing only the base look-and-feel class, after
 * UiDefaultsUtil.normalize. All lookups read this shared map.
 */
package dev.brivezo.commander.common;

import com.formdev.flatlaf.intellijthemes.FlatAllIJThemes;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static theme schemes generated from the bundled FlatLaf IntelliJ themes.
 */
public final class ThemeSchemes {

    private ThemeSchemes() {
    }

    public static String defaultSchemeName() {
        // Given in the same simple-class-name form that simpleClassName produces for map keys.
        return "FlatNordIJTheme";
    }

    public static boolean hasScheme(String name) {
        return SCHEMES.containsKey(name);
    }

    public static Map<String, BrivezoThemeScheme> getSchemes() {
        return SCHEMES;
    }

    public static BrivezoThemeScheme getScheme(String name) {
        return SCHEMES.get(name);
    }

    private static Map<String, BrivezoThemeScheme> loadSchemes() {
        Map<String, BrivezoThemeScheme> schemes = new LinkedHashMap<>();
        for (FlatAllIJThemes.FlatIJLookAndFeelInfo info : FlatAllIJThemes.INFOS) {
            Map<String, String> uiDefaults = LookAndFeelSettings.withBaseLaf(Map.of(), info.getClassName());
            // Themes that share a simple class name overwrite each other, and the last one wins.
            schemes.put(simpleClassName(info.getClassName()), new BrivezoThemeScheme(
                    info.getName(),
                    UiDefaultsUtil.normalize(uiDefaults)
            ));
        }
        return Collections.unmodifiableMap(schemes);
    }

    private static String simpleClassName(String className) {
        int dotIndex = className.lastIndexOf('.');
        // For example, "com.formdev.flatlaf.intellijthemes.FlatNordIJTheme" gives
        // "FlatNordIJTheme", and a name without a dot is returned whole.
        return dotIndex >= 0 ? className.substring(dotIndex + 1) : className;
    }

    /**
     * Static initialisers run in textual order, and loadSchemes never reads SCHEMES, so declaring
     * it last still fills it before any lookup.
     */
    private static final Map<String, BrivezoThemeScheme> SCHEMES = loadSchemes();
}
