package dev.brivezo.commander.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.commander.common.SemanticVersion;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Normalized view over the injected application version string.
 */
@Slf4j
public class VersionInfo {

    @Inject
    @Named("version")
    private String version;

    public String getVersion() {
        // Never null; a missing version reads as an empty string.
        return version == null ? "" : version.trim();
    }

    /**
     * User-facing version display.
     * <p>
     * A parsable version is shown as its tag; otherwise the raw version string is shown, or
     * {@code unknown} when no version is set.
     */
    public String getDisplayVersion() {
        return parseVersion()
                .map(SemanticVersion::toTag)
                .orElseGet(() -> getVersion().isEmpty() ? "unknown" : getVersion());
    }

    public Optional<SemanticVersion> parseVersion() {
        // The raw field is parsed, not the trimmed getVersion() value.
        Optional<SemanticVersion> parsed = SemanticVersion.parse(version);
        // The warning is logged on every call, including each call to getDisplayVersion, for as
        // long as the version is unparsable and non-empty.
        if (parsed.isEmpty() && !getVersion().isEmpty()) {
            log.warn("Application version [{}] is not a recognised version string", getVersion());
        }
        return parsed;
    }
}
