/*
 * Stores a scheme's Swing look-and-feel class name under one UI-defaults key and lists the
 * look-and-feels bundled with FlatLaf. A missing or blank value resolves to the FlatDarculaLaf
 * class both on read and on write. defaultLafs maps display names to class names, with Darcula and
 * Light first and then every bundled IntelliJ theme in FlatAllIJThemes order.
 */
package dev.brivezo.commander.common;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.intellijthemes.FlatAllIJThemes;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LookAndFeelSettings {

    /** UI-defaults marker carrying the Java look-and-feel class for a scheme. */
    public static final String BASE_LAF_KEY = "brivezo.base.laf";

    private LookAndFeelSettings() {
    }

    public static boolean isBaseLafKey(String key) {
        return BASE_LAF_KEY.equals(key);
    }

    public static String getBaseLaf(BrivezoThemeScheme scheme) {
        String value = scheme == null ? null : scheme.getUiDefaults().get(BASE_LAF_KEY);
        return value == null || value.isBlank() ? FlatDarculaLaf.class.getName() : value;
    }

    public static Map<String, String> withBaseLaf(Map<String, String> uiDefaults, String baseLaf) {
        // Copies the map, so the caller's map stays unchanged; a null map counts as empty.
        Map<String, String> result = new LinkedHashMap<>(uiDefaults == null ? Map.of() : uiDefaults);
        result.put(BASE_LAF_KEY, baseLaf == null || baseLaf.isBlank() ? FlatDarculaLaf.class.getName() : baseLaf);
        return result;
    }

    public static LinkedHashMap<String, String> defaultLafs() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        result.put(FlatDarculaLaf.NAME, FlatDarculaLaf.class.getName());
        result.put(FlatLightLaf.NAME, FlatLightLaf.class.getName());
        for (FlatAllIJThemes.FlatIJLookAndFeelInfo info : FlatAllIJThemes.INFOS) {
            // A display name seen earlier keeps its first position, but its class is replaced by
            // the later one.
            result.put(info.getName(), info.getClassName());
        }
        return result;
    }
}
