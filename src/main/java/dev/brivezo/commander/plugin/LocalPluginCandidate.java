package dev.brivezo.commander.plugin;

import java.nio.file.Path;
import java.util.List;

/**
 * A local plugin bundle (.zip) as inspected before it is installed.
 *
 * @param source the file picked by the user
 * @param fileName the name it is stored under
 * @param digest SHA-256 of the file, lower-case hex
 * @param declarations the plugins its plugin.json declares (not verified)
 * @param replaces the locally installed bundle of the same name, or {@code null}
 */
public record LocalPluginCandidate(Path source, String fileName, long sizeBytes, String digest,
		List<PluginMetadata> declarations, PluginStore.LocalBundle replaces) {

	public boolean isReplacement() {
		return replaces != null;
	}

	/** The digest in groups of four characters, easier to compare by eye. */
	public String displayDigest() {
		// Four characters per group, with no space after the last group, e.g. "a1b2c3d4e5f6"
		// becomes "a1b2 c3d4 e5f6".
		return digest.replaceAll("(.{4})(?!$)", "$1 ");
	}
}
