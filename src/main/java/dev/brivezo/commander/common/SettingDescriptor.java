/*
 * Immutable description of one setting. It holds the namespace and key, label, description,
 * category, value type, default, allowed options, integer bounds, search keywords and an advanced
 * flag. The factories fill in the parts each type needs: only integer sets min and max, only
 * enumeration and file take options, text and file turn a null default into "", and only
 * discovered marks a setting advanced. matches drives settings search by case-insensitive
 * substring over the text fields, the qualified key and the keywords.
 */
package dev.brivezo.commander.common;

import java.util.List;
import java.util.Locale;

public record SettingDescriptor(
        String namespace,
        String key,
        String label,
        String description,
        String category,
        SettingType type,
        Object defaultValue,
        List<String> options,
        Integer min,
        Integer max,
        List<String> keywords,
        boolean advanced
) {

    public SettingDescriptor {
        // Null lists become empty, and others are copied so later changes by the caller do not
        // leak in; a null element throws NullPointerException.
        options = options == null ? List.of() : List.copyOf(options);
        keywords = keywords == null ? List.of() : List.copyOf(keywords);
    }

    public static SettingDescriptor bool(String namespace, String key, String label, String description,
                                         String category, boolean defaultValue, String... keywords) {
        // The default is boxed to Boolean, and the varargs keywords go through List.of, which
        // rejects null entries.
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.BOOLEAN, defaultValue, List.of(), null, null, List.of(keywords), false);
    }

    public static SettingDescriptor integer(String namespace, String key, String label, String description,
                                            String category, int defaultValue, Integer min, Integer max,
                                            String... keywords) {
        // A null min or max leaves that side unbounded, and the default is not checked against the
        // bounds.
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.INTEGER, defaultValue, List.of(), min, max, List.of(keywords), false);
    }

    public static SettingDescriptor text(String namespace, String key, String label, String description,
                                         String category, String defaultValue, String... keywords) {
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.STRING, defaultValue == null ? "" : defaultValue, List.of(), null, null,
                List.of(keywords), false);
    }

    public static SettingDescriptor enumeration(String namespace, String key, String label, String description,
                                                String category, String defaultValue, List<String> options,
                                                String... keywords) {
        // The default is not checked against options; the constructor copies the options.
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.ENUM, defaultValue, options, null, null, List.of(keywords), false);
    }

    public static SettingDescriptor file(String namespace, String key, String label, String description,
                                         String category, String defaultValue, List<String> options,
                                         String... keywords) {
        return new SettingDescriptor(namespace, key, label, description, category,
                SettingType.FILE, defaultValue == null ? "" : defaultValue, options, null, null,
                List.of(keywords), false);
    }

    /**
     * Descriptor for a raw, namespace-scoped key without a declared descriptor: the
     * key doubles as label, the namespace as category, and it is marked advanced.
     */
    public static SettingDescriptor discovered(String namespace, String key, SettingType type, Object defaultValue) {
        // For example, ("ui", "gridLines", BOOLEAN, true) gives the label "gridLines", the
        // category "ui" and the qualified key "ui.gridLines".
        return new SettingDescriptor(namespace, key, key, "", namespace,
                type, defaultValue, List.of(), null, null, List.of(), true);
    }

    /**
     * For example, "themes" and "config" give "themes.config".
     */
    public String qualifiedKey() {
        return namespace + "." + key;
    }

    public boolean matches(String query) {
        // A blank query matches everything, so an empty search lists all settings.
        if (query == null || query.isBlank()) {
            return true;
        }
        // The query is lowercased and trimmed at both ends only, so " Font " becomes "font" and
        // matches a label "Font size".
        String normalized = query.toLowerCase(Locale.ROOT).trim();
        return contains(label, normalized)
                || contains(description, normalized)
                || contains(qualifiedKey(), normalized)
                || contains(category, normalized)
                || keywords.stream().anyMatch(keyword -> contains(keyword, normalized));
    }

    private static boolean contains(String value, String query) {
        // A null field, such as a missing description, never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }
}
