/*
 * Record of the active scheme name and the user-defined schemes, normalized when it is built. A
 * null or blank active name falls back to the bundled default, and null scheme entries are
 * dropped. Each remaining scheme is rebuilt with its UI defaults passed through
 * UiDefaultsUtil.normalize, and the map becomes immutable. userScheme looks only among user
 * schemes; bundled ones live in ThemeSchemes.
 */
package dev.brivezo.commander.common;

import dev.brivezo.platform.BrivezoThemeScheme;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Persisted configuration for user theme schemes.
 *
 * @param activeScheme currently selected scheme name
 * @param schemes      user schemes by name
 */
public record ThemeSchemesConfig(
        String activeScheme,
        Map<String, BrivezoThemeScheme> schemes
) {

    public ThemeSchemesConfig {
        // The active name is not checked against either the user or the bundled schemes.
        activeScheme = activeScheme == null || activeScheme.isBlank()
                ? ThemeSchemes.defaultSchemeName()
                : activeScheme;
        schemes = normalizeSchemes(schemes);
    }

    public Optional<BrivezoThemeScheme> userScheme(String name) {
        // An unknown name gives an empty Optional rather than null.
        return Optional.ofNullable(schemes.get(name));
    }

    public static ThemeSchemesConfig defaults() {
        return new ThemeSchemesConfig(ThemeSchemes.defaultSchemeName(), Map.of());
    }

    private static Map<String, BrivezoThemeScheme> normalizeSchemes(Map<String, BrivezoThemeScheme> schemes) {
        if (schemes == null || schemes.isEmpty()) {
            return Map.of();
        }
        Map<String, BrivezoThemeScheme> normalized = new LinkedHashMap<>();
        schemes.forEach((name, scheme) -> {
            if (scheme != null) {
                normalized.put(name, normalizeScheme(scheme));
            }
        });
        // Map.copyOf rejects null keys, and its iteration order is unspecified, so the insertion
        // order of the LinkedHashMap is not kept.
        return Map.copyOf(normalized);
    }

    private static BrivezoThemeScheme normalizeScheme(BrivezoThemeScheme scheme) {
        return new BrivezoThemeScheme(
                scheme.getName(),
                UiDefaultsUtil.normalize(scheme.getUiDefaults())
        );
    }
}
