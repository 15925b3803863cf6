package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppDirectories;
import dev.brivezo.platform.BrivezoSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Developer mode and the plugins installed from local files: inspect a .zip bundle, install it
 * into the plugins directory and load it; turning plugins on and off.
 */
@Slf4j
public class PluginService {

	private static final String WARNING_RESOURCE = "/dev/brivezo/commander/local-plugin-warning.txt";
	private static final String STAGING = ".staging";

	@Inject
	private BrivezoSettings settings;

	@Inject
	private PluginManifestParser parser;

	@Inject
	private PluginScanner scanner;

	@Inject
	private PluginRegistry registry;

	@Inject
	private PluginStore store;

	@Inject
	private DisabledPluginRegistry disabledPlugins;

	public boolean isDeveloperModeEnabled() {
		return settings.getOrDefault("system", "developerModeOn", false);
	}

	/** The warning shown before a local install (first line: the summary), or {@code null} when missing. */
	@SneakyThrows
	public RiskWarning riskWarning() {
		// A missing resource yields null, which callers must handle.
		try (InputStream in = PluginService.class.getResourceAsStream(WARNING_RESOURCE)) {
			if (in == null) {
				log.error("Local plugin risk warning is missing: {}", WARNING_RESOURCE);
				return null;
			}
			// Splits at the first line break of any kind: "Summary\nBody\nMore" gives summary
			// "Summary" and body "Body\nMore".
			String[] parts = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R", 2);
			return new RiskWarning(parts[0].strip(), parts.length > 1 ? parts[1].strip() : "");
		}
	}

	/** Reads a .zip bundle's plugin.json and checks it may be installed; nothing is written. */
	public LocalPluginCandidate inspectLocalBundle(Path bundle) throws LocalPluginException {
		String fileName = bundle.getFileName().toString();
		// The extension check ignores case, so "Tool.ZIP" is accepted.
		if (!Files.isRegularFile(bundle) || !fileName.toLowerCase().endsWith(".zip")) {
			throw new LocalPluginException(fileName + " is not a .zip plugin bundle.");
		}
		byte[] manifest;
		boolean hasJar;
		try (var zip = new ZipFile(bundle.toFile())) {
			// An entry named exactly plugin.json, so only one at the top level is found.
			var entry = zip.getEntry("plugin.json");
			if (entry == null) {
				throw new LocalPluginException(fileName + " has no plugin.json at its top level.");
			}
			try (InputStream in = zip.getInputStream(entry)) {
				manifest = in.readAllBytes();
			}
			// Only top-level jars count, because the loader lists only the folder's direct files.
			hasJar = zip.stream().anyMatch(e -> !e.isDirectory() && !e.getName().contains("/") && e.getName().endsWith(".jar"));
		} catch (IOException e) {
			throw new LocalPluginException(fileName + " could not be read as a zip file: " + e.getMessage());
		}
		if (!hasJar) {
			throw new LocalPluginException(fileName + " has no plugin jar at its top level.");
		}
		List<PluginMetadata> declarations;
		try {
			declarations = parser.parseManifest(manifest, Path.of(fileName));
		} catch (Exception e) {
			throw new LocalPluginException(e.getMessage());
		}
		String folder = PluginStore.folderFor(fileName);
		for (PluginMetadata metadata : declarations) {
			// Core and blacklisted ids are refused, so a local bundle cannot take their place.
			if (disabledPlugins.isCore(metadata.id()) || disabledPlugins.isBlacklisted(metadata.id())) {
				throw new LocalPluginException("The plugin id " + metadata.id() + " may not be installed from a file.");
			}
			// An id held by another folder is refused; the bundle's own folder, as on a reinstall,
			// may keep its ids.
			var owner = scanner.found().stream().filter(f -> f.metadata() != null
					&& f.metadata().id().equals(metadata.id()) && !f.folder().getFileName().toString().equals(folder)).findFirst();
			if (owner.isPresent()) {
				throw new LocalPluginException("The plugin id " + metadata.id() + " is already used by the plugin in "
						+ owner.get().folder().getFileName() + ".");
			}
		}
		// A bundle with the same file name is replaced, since the folder name is derived from the
		// file name.
		var replaces = store.localBundles().stream().filter(b -> b.fileName().equals(fileName)).findFirst().orElse(null);
		try {
			// This digest is checked again by installLocal before anything is written.
			return new LocalPluginCandidate(bundle.toAbsolutePath(), fileName, Files.size(bundle), sha256(bundle),
					declarations, replaces);
		} catch (IOException e) {
			throw new LocalPluginException(fileName + " could not be read: " + e.getMessage());
		}
	}

	/** Clears what an interrupted install left behind. */
	public void prepareLocalInstall() {
		try {
			deleteTree(AppDirectories.resolve("plugins").resolve(STAGING));
		} catch (IOException e) {
			log.warn("Could not clear the plugin staging folder: {}", e.toString());
		}
	}

	/**
	 * Unpacks the approved bundle into its folder under the plugins directory (replacing an earlier copy),
	 * records it as a local, unverified bundle and loads it.
	 *
	 * @param autoReload whether a rebuild of the source file loads at the next start without asking
	 */
	public LocalPluginResult installLocal(LocalPluginCandidate candidate, boolean autoReload) {
		String fileName = candidate.fileName();
		Path plugins = AppDirectories.resolve("plugins");
		Path folder = plugins.resolve(PluginStore.folderFor(fileName));
		Path staging = plugins.resolve(STAGING);
		try {
			// Hashed again, so a file changed between approval and install is refused.
			if (!sha256(candidate.source()).equals(candidate.digest())) {
				return new LocalPluginResult(false, fileName + " changed after it was inspected; nothing was installed.");
			}
			// Unpacked to staging first, so a refused or broken bundle fails before the current
			// folder is touched.
			extract(candidate.source(), staging);
			// recorded first, so that no scan ever takes the folder for a verified one
			store.saveLocal(new PluginStore.LocalBundle(fileName, candidate.source().toString(), candidate.digest(),
					Instant.now().toString(), autoReload));
			// Unloaded and its class loader closed before deletion, so nothing still uses the old
			// jars.
			scanner.unloadFolder(folder);
			deleteTree(folder);
			Files.move(staging, folder);
			// The scan loads the new folder; the entries it records for that folder carry any load
			// errors.
			scanner.scan();
			var notLoaded = scanner.found().stream().filter(f -> f.folder().equals(folder) && f.error() != null)
					.map(f -> (f.metadata() != null ? f.metadata().name() : fileName) + ": " + f.error()).toList();
			log.info("Installed local plugin bundle [{}] into [{}]", fileName, folder);
			return new LocalPluginResult(true, notLoaded.isEmpty()
					? fileName + " was installed and loaded."
					: fileName + " was installed but not loaded:\n" + String.join("\n", notLoaded));
		} catch (Exception e) {
			log.error("Failed to install local plugin bundle [{}]: {}", fileName, e.toString(), e);
			return new LocalPluginResult(false, fileName + " could not be installed: " + e.getMessage());
		}
	}

	/** Turns a plugin on or off (kept across restarts) and loads or unloads it; false when nothing changed. */
	public boolean setEnabled(String pluginId, boolean enabled) {
		// False when the plugin was already in the requested state; nothing is loaded or unloaded
		// then.
		if (!disabledPlugins.setEnabled(pluginId, enabled)) {
			return false;
		}
		if (enabled) {
			// Enabling rescans, which loads only plugins not loaded yet.
			scanner.scan();
		} else {
			registry.unregister(pluginId);
		}
		return true;
	}

	/** The ids of the loaded plugins that were installed from local files. */
	public List<String> localPluginIds() {
		return scanner.found().stream()
				.filter(f -> f.trust().isUnverified() && f.metadata() != null && registry.isLoaded(f.metadata().id()))
				.map(f -> f.metadata().id()).toList();
	}

	static String sha256(Path file) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			var digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[65536];
			// Ends at end of stream (-1); with a 64 KiB buffer a read never returns 0.
			for (int n; (n = in.read(buffer)) > 0; ) {
				digest.update(buffer, 0, n);
			}
			// Lower-case hex, 64 characters, the form the stored digests use.
			return HexFormat.of().formatHex(digest.digest());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Unpacks {@code zip} into {@code folder}, which is emptied first; entries leaving the folder are refused. */
	static void extract(Path zip, Path folder) throws IOException {
		// Emptied first, so files of an earlier bundle do not linger.
		deleteTree(folder);
		Files.createDirectories(folder);
		try (var file = new ZipFile(zip.toFile())) {
			for (var entry : file.stream().toList()) {
				// normalize folds "..", so an entry such as "../x" resolves outside the folder and
				// is refused.
				Path target = folder.resolve(entry.getName()).normalize();
				if (!target.startsWith(folder)) {
					throw new IOException("Unsafe entry in bundle: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				// Parents are created even when the zip has no directory entries for them.
				Files.createDirectories(target.getParent());
				try (InputStream in = file.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void deleteTree(Path folder) throws IOException {
		// A missing folder is not an error.
		if (!Files.exists(folder)) {
			return;
		}
		try (var paths = Files.walk(folder)) {
			// Deepest paths first, so each directory is empty by the time it is deleted.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(path);
			}
		}
	}
}
