package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppDirectories;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Finds the plugin folders (plugin.json plus jars) in the plugins directory and loads the plugins that
 * may run: not disabled or blacklisted, and, for bundles installed from local files, only in
 * developer mode.
 */
@Slf4j
public class PluginScanner {

	@Inject
	private PluginManifestParser parser;

	@Inject
	private PluginLoader loader;

	@Inject
	private PluginRegistry registry;

	@Inject
	private DisabledPluginRegistry disabledPlugins;

	@Inject
	private PluginStore store;

	@Inject
	private BrivezoSettings settings;

	@Inject
	private Executor executor;

	/**
	 * A plugin found in a folder, or (metadata null) a folder whose plugin.json was refused;
	 * {@code error} says why it did not load.
	 */
	public record Found(Path folder, PluginMetadata metadata, PluginTrustLevel trust, String error) {
	}

	/**
	 * Separate from this object's monitor, so initialScan() does not wait behind a running scan.
	 */
	private final Object scanLock = new Object();
	private CompletableFuture<Void> initialScan;
	/**
	 * Replaced whole at the end of each scan; readers see the complete list of the last finished
	 * scan.
	 */
	private volatile List<Found> found = List.of();

	@PostConstruct
	void start() {
		initialScan();
	}

	/** The first scan, started once, on the executor. */
	public synchronized CompletableFuture<Void> initialScan() {
		if (initialScan == null) {
			// An exception from scan completes this future exceptionally instead of reaching the
			// caller.
			initialScan = CompletableFuture.runAsync(this::scan, executor);
		}
		return initialScan;
	}

	/** What the last scan found, in folder order. */
	public List<Found> found() {
		return found;
	}

	/** Scans the plugins directory and loads every plugin that may run and is not loaded yet. */
	@SneakyThrows
	public void scan() {
		synchronized (scanLock) {
			scanFolders();
		}
	}

	private void scanFolders() throws IOException {
		Path directory = AppDirectories.resolve("plugins");
		boolean developerMode = settings.getOrDefault("system", "developerModeOn", false);
		List<Path> folders;
		try (var files = Files.list(directory)) {
			// Dot-prefixed folders are skipped, which keeps the install staging folder out of the
			// scan.
			folders = files.filter(Files::isDirectory).filter(f -> !f.getFileName().toString().startsWith("."))
					.sorted().toList();
		}
		var result = new ArrayList<Found>();
		for (Path folder : folders) {
			var local = store.findByFolder(folder.getFileName().toString());
			// Trust comes only from the store; installLocal records a bundle before its folder is
			// moved in.
			var trust = local != null ? PluginTrustLevel.LOCAL_UNVERIFIED : PluginTrustLevel.VERIFIED;
			// Without developer mode a local folder is refused and its source file is not checked.
			String localRefusal = local == null ? null : !developerMode ? "Needs developer mode" : refreshLocal(local, folder);
			List<PluginMetadata> declared;
			try {
				declared = parser.readManifest(folder);
			} catch (Exception e) {
				log.warn("Refused plugin folder [{}]: {}", folder.getFileName(), e.getMessage());
				result.add(new Found(folder, null, trust, e.getMessage()));
				continue;
			}
			for (PluginMetadata metadata : declared) {
				result.add(new Found(folder, metadata, trust, load(folder, metadata, localRefusal)));
			}
		}
		// Published only after every folder is done; if listing the directory fails, the previous
		// list stays.
		found = List.copyOf(result);
		registry.fireChanged();
	}

	/** Unloads the plugins of a folder and closes its class loader. */
	public void unloadFolder(Path folder) {
		synchronized (scanLock) {
			found.stream().filter(f -> f.folder().equals(folder) && f.metadata() != null)
					.forEach(f -> registry.unregister(f.metadata().id()));
			loader.close(folder);
		}
	}

	/** Loads the plugin unless it is loaded already or may not run; returns why it is not loaded, or null. */
	private String load(Path folder, PluginMetadata metadata, String localRefusal) {
		String id = metadata.id();
		// A plugin already loaded is kept as it is and reported as loaded, even when it would now
		// be refused.
		if (registry.isLoaded(id)) {
			return null;
		}
		// Blacklisted wins over disabled, which wins over a local refusal.
		String refusal = disabledPlugins.isBlacklisted(id) ? "Blacklisted"
				: disabledPlugins.isDisabled(id) ? "Disabled" : localRefusal;
		if (refusal != null) {
			log.info("Plugin [{}] not loaded: {}", id, refusal);
			return refusal;
		}
		try {
			var plugin = loader.load(folder, metadata);
			// The factory loads from the same folder, so panel instances share the registered
			// instance's class loader.
			registry.register(metadata, plugin, () -> loader.load(folder, metadata));
			return null;
		} catch (Exception | LinkageError e) {
			log.error("Failed to load plugin [{}] from [{}]: {}", id, folder.getFileName(), e.toString(), e);
			return "Failed to load: " + e;
		}
	}

	/**
	 * Follows a rebuild of a local bundle's source file: extracted again when the developer allowed
	 * automatic reloads, else the bundle stays off until approved again. Returns the refusal or null.
	 */
	private String refreshLocal(PluginStore.LocalBundle local, Path folder) {
		Path source = local.source() == null ? null : Path.of(local.source());
		// While any plugin of the folder is loaded, the source is not checked, so its class loader
		// is never closed under a running plugin.
		boolean running = found.stream().anyMatch(f -> f.folder().equals(folder) && f.metadata() != null
				&& registry.isLoaded(f.metadata().id()));
		if (running || source == null || !Files.isRegularFile(source)) {
			return null;
		}
		try {
			String digest = PluginService.sha256(source);
			if (digest.equals(local.digest())) {
				return null;
			}
			if (!local.autoReload()) {
				log.warn("Local plugin bundle [{}] changed since it was approved; not loaded", local.fileName());
				return "Changed since it was approved: install it again";
			}
			// The loader is closed before the jars are overwritten, so the next load reads the new
			// ones.
			loader.close(folder);
			PluginService.extract(source, folder);
			// installedAt is kept; only the digest changes.
			store.saveLocal(new PluginStore.LocalBundle(local.fileName(), local.source(), digest,
					local.installedAt(), true));
			log.info("Reloaded rebuilt local plugin bundle [{}]", local.fileName());
			return null;
		} catch (Exception e) {
			log.warn("Could not check local plugin bundle [{}]: {}", local.fileName(), e.toString());
			return null;
		}
	}
}
