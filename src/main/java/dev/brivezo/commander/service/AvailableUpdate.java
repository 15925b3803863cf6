package dev.brivezo.commander.service;

import dev.brivezo.commander.common.SemanticVersion;

import java.nio.file.Path;
import java.time.Instant;

import lombok.Value;

/**
 * A discovered Commander release, with its downloaded installer or the reason the download failed.
 * Immutable.
 */
@Value
public class AvailableUpdate {

    /** The discovered release's version. */
    SemanticVersion version;

    /** The release's download URL. */
    String downloadUrl;

    /** The downloaded installer, or {@code null} when there is none. */
    Path file;

    /** Why the installer could not be downloaded, or {@code null}. */
    String downloadError;

    /** When the release was discovered. */
    Instant foundAt;

    /** Whether this update carries an installer file. */
    public boolean hasFile() {
        // Only the file decides: an update that records a downloadError but still has a non-null
        // file reports true here.
        return file != null;
    }
}
