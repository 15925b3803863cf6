/*
 * Reads and writes the font family and size stored as strings in a theme scheme's UI defaults. The
 * readers accept a null scheme or missing or bad values and fall back to "JetBrains Mono" at 14.
 * withFont returns a copy of the defaults with both keys set, using the same fallbacks so stored
 * values always read back unchanged.
 */
package dev.brivezo.commander.common;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FontSettings {

    public static final String FONT_FAMILY_KEY = "brivezo.font.family";
    public static final String FONT_SIZE_KEY = "brivezo.font.size";

    private static final String DEFAULT_FONT_FAMILY = "JetBrains Mono";
    private static final int DEFAULT_FONT_SIZE = 14;

    private FontSettings() {
    }

    public static boolean isFontKey(String key) {
        return FONT_FAMILY_KEY.equals(key) || FONT_SIZE_KEY.equals(key);
    }

    public static String getFontFamily(BrivezoThemeScheme scheme) {
        String value = scheme == null ? null : scheme.getUiDefaults().get(FONT_FAMILY_KEY);
        return value == null || value.isBlank() ? DEFAULT_FONT_FAMILY : value;
    }

    public static int getFontSize(BrivezoThemeScheme scheme) {
        String value = scheme == null ? null : scheme.getUiDefaults().get(FONT_SIZE_KEY);
        if (value == null) {
            return DEFAULT_FONT_SIZE;
        }
        try {
            int size = Integer.parseInt(value.trim());
            // The range is 8 to 32 inclusive, and values outside it reset to the default rather
            // than being clamped: "40" gives 14, and " 12 " gives 12 after trimming.
            return size >= 8 && size <= 32 ? size : DEFAULT_FONT_SIZE;
        } catch (NumberFormatException ignored) {
            return DEFAULT_FONT_SIZE;
        }
    }

    public static Map<String, String> withFont(Map<String, String> uiDefaults, String fontFamily, int fontSize) {
        // Copies the map, so the caller's map is not modified; null is treated as empty.
        Map<String, String> result = new LinkedHashMap<>(uiDefaults == null ? Map.of() : uiDefaults);
        result.put(FONT_FAMILY_KEY, fontFamily == null || fontFamily.isBlank() ? DEFAULT_FONT_FAMILY : fontFamily);
        // Uses the same range check as getFontSize, so 6 is stored as "14".
        result.put(FONT_SIZE_KEY, Integer.toString(fontSize >= 8 && fontSize <= 32 ? fontSize : DEFAULT_FONT_SIZE));
        return result;
    }
}
