package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Loads the plugin classes of a plugin folder from its jars, in one class loader per folder whose
 * parent is the application's (so the SDK classes are shared), and starts instances of them.
 */
@Slf4j
public class PluginLoader {

	@Inject
	private BrivezoPluginContext context;

	/**
	 * Keyed by absolute path, so relative and absolute forms of one folder share a loader.
	 */
	private final Map<Path, URLClassLoader> loaders = new ConcurrentHashMap<>();

	/** A new instance of the plugin declared by {@code metadata}, after preinit(context) and init(). */
	@SneakyThrows
	public BaseBrivezoPlugin load(Path folder, PluginMetadata metadata) {
		// Initializing now runs the plugin class's static initializers here, inside the plugin's
		// loader.
		Class<?> type = Class.forName(metadata.className(), true, classLoaderFor(folder));
		if (!BaseBrivezoPlugin.class.isAssignableFrom(type)) {
			throw new IOException(metadata.className() + " is not a Brivezo plugin");
		}
		// The plugin class needs a no-argument constructor.
		var plugin = (BaseBrivezoPlugin) type.getDeclaredConstructor().newInstance();
		// preinit comes before init, so the plugin already has its context when init runs.
		plugin.preinit(context);
		plugin.init();
		return plugin;
	}

	/** Closes the class loader of the folder, after its plugins were unloaded. */
	public void close(Path folder) {
		// After this the next load builds a fresh loader that reads the jars again, which is how a
		// re-extracted folder gets its new classes.
		var loader = loaders.remove(folder.toAbsolutePath());
		if (loader != null) {
			try {
				loader.close();
			} catch (IOException e) {
				log.warn("Could not close the class loader of [{}]: {}", folder, e.toString());
			}
		}
	}

	private URLClassLoader classLoaderFor(Path folder) {
		return loaders.computeIfAbsent(folder.toAbsolutePath(), PluginLoader::createClassLoader);
	}

	@SneakyThrows
	private static URLClassLoader createClassLoader(Path folder) {
		URL[] jars;
		try (var files = Files.list(folder)) {
			// Sorted, so the jar search order, and which jar wins when two hold the same class, is
			// the same on every run.
			jars = files.filter(f -> f.getFileName().toString().endsWith(".jar")).sorted()
					.map(PluginLoader::toUrl).toArray(URL[]::new);
		}
		if (jars.length == 0) {
			// computeIfAbsent stores nothing when this throws, so a later load tries the folder
			// again.
			throw new IOException("No plugin jar in " + folder.getFileName());
		}
		// The application loader as parent makes the SDK types shared, which the isAssignableFrom
		// check in load relies on.
		return new URLClassLoader("plugin:" + folder.getFileName(), jars, PluginLoader.class.getClassLoader());
	}

	@SneakyThrows
	private static URL toUrl(Path jar) {
		return jar.toUri().toURL();
	}
}
