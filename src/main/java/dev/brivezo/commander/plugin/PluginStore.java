package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.BrivezoSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Remembers the plugin bundles installed from local files (settings namespace "plugins", key "local"),
 * so that they are known as unverified and their source file can be watched.
 */
@Slf4j
public class PluginStore {

	private static final String SECTION = "plugins";
	private static final String KEY = "local";

	@Inject
	private BrivezoSettings settings;

	/**
	 * One approved local bundle.
	 *
	 * @param fileName the .zip name it was installed from
	 * @param source where the .zip was picked, watched for rebuilds
	 * @param digest SHA-256 of the approved contents
	 * @param installedAt when it was approved (ISO-8601)
	 * @param autoReload whether a rebuild of the source loads without asking again
	 */
	public record LocalBundle(String fileName, String source, String digest, String installedAt, boolean autoReload) {

		/** The folder under the plugins directory that holds the bundle. */
		public String folder() {
			return folderFor(fileName);
		}
	}

	/** The folder under the plugins directory for a bundle installed from {@code fileName}. */
	static String folderFor(String fileName) {
		// "Tool.zip" and "Tool.ZIP" both give "local-Tool"; a name without .zip is used whole.
		return "local-" + (fileName.toLowerCase().endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName);
	}

	public synchronized List<LocalBundle> localBundles() {
		var bundles = new ArrayList<LocalBundle>();
		// A missing or non-collection value reads as no bundles; entries without a fileName are
		// skipped.
		if (settings.get(SECTION, KEY) instanceof Collection<?> entries) {
			for (Object entry : entries) {
				if (entry instanceof Map<?, ?> map && map.get("fileName") != null) {
					bundles.add(new LocalBundle(String.valueOf(map.get("fileName")), (String) map.get("source"),
							(String) map.get("digest"), (String) map.get("installedAt"),
							Boolean.parseBoolean(String.valueOf(map.get("autoReload")))));
				}
			}
		}
		return bundles;
	}

	/** The local bundle installed in {@code folder}, or {@code null} when the folder is not a local one. */
	public LocalBundle findByFolder(String folder) {
		return localBundles().stream().filter(b -> b.folder().equals(folder)).findFirst().orElse(null);
	}

	/** Adds the bundle, replacing the one of the same file name. */
	public synchronized void saveLocal(LocalBundle bundle) {
		var entries = new ArrayList<Map<String, String>>();
		for (LocalBundle b : localBundles()) {
			// A bundle with the same file name is dropped, so the saved one moves to the end.
			if (!b.fileName().equals(bundle.fileName())) {
				entries.add(toMap(b));
			}
		}
		entries.add(toMap(bundle));
		// Stored as a list of string maps, the form localBundles reads back.
		settings.set(SECTION, KEY, entries);
		log.info("Recorded local plugin bundle [{}]", bundle.fileName());
	}

	private static Map<String, String> toMap(LocalBundle b) {
		var map = new LinkedHashMap<String, String>();
		map.put("fileName", b.fileName());
		map.put("source", b.source());
		map.put("digest", b.digest());
		map.put("installedAt", b.installedAt());
		map.put("autoReload", String.valueOf(b.autoReload()));
		return map;
	}
}
