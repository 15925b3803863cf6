package dev.brivezo.commander.ui.filePanel.common;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The theme key holding the colour of files with a given extension: {@code file-hilight-<group>}.
 */
public final class ExtensionThemeKeys {

	/**
	 * Each extension is listed in one group only, so the unspecified iteration order of Map.of
	 * never changes which key is returned.
	 */
	private static final Map<String, Set<String>> GROUPS = Map.of(
			"archive", Set.of("zip", "jar", "tar", "gz", "tgz", "bz2", "xz", "7z", "rar", "zst"),
			"image", Set.of("png", "jpg", "jpeg", "gif", "bmp", "svg", "webp", "ico", "tif", "tiff"),
			"media", Set.of("mp3", "wav", "flac", "ogg", "mp4", "mkv", "avi", "mov", "webm"),
			"document", Set.of("pdf", "doc", "docx", "odt", "xls", "xlsx", "ods", "ppt", "pptx", "txt", "md"),
			"source", Set.of("java", "c", "h", "cpp", "py", "js", "ts", "go", "rs", "kt", "sh", "json", "xml",
					"html", "css", "yml", "yaml"));

	private ExtensionThemeKeys() {
	}

	/** The key for the extension's group, or {@code null} when it belongs to none. */
	public static String themeKeyFor(String extension) {
		// Lower-cased with Locale.ROOT so "JPG" matches "jpg" whatever the default locale; a null
		// extension matches no group and gives null.
		String ext = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
		for (Map.Entry<String, Set<String>> group : GROUPS.entrySet()) {
			if (group.getValue().contains(ext)) {
				return "file-hilight-" + group.getKey();
			}
		}
		return null;
	}
}
