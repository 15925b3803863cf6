package dev.brivezo.commander;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The program's home for a test: the fs panel plugin built for the tests installed, the URLs on this machine. */
public final class TestHome {

	/**
	 * These properties point the program's outside services at this machine, so a test reaches
	 * nothing beyond it.
	 */
	private static final Map<String, String> LOCAL_URLS = Map.of(
			"commander.analytics.url", "http://127.0.0.1:9/analytics",
			"plugin.blacklist.url", "http://127.0.0.1:9/blacklist",
			"connectivity.probe.url", "http://127.0.0.1:9/probe");
	/**
	 * commander.analytics.enabled is set by the tests, not by prepare, but it is cleared here as
	 * well.
	 */
	private static final List<String> SET_PROPERTIES = List.of("brivezo.home", "commander.analytics.enabled");

	private TestHome() {
	}

	/** Points the program at {@code home} and the URLs at this machine, with the fs panel plugin installed. */
	public static void prepare(Path home) throws IOException {
		System.setProperty("brivezo.home", home.toString());
		LOCAL_URLS.forEach(System::setProperty);
		// fs.plugin.dir must be set for the test run; Path.of throws NullPointerException on null.
		Path plugin = Path.of(System.getProperty("fs.plugin.dir"));
		// Installed under plugins/ with the same folder name as the built plugin.
		copyFsPlugin(home.resolve("plugins").resolve(plugin.getFileName()));
	}

	/** Clears what {@link #prepare} and the tests set (also {@code commander.analytics.enabled}). */
	public static void clear() {
		// Runs after each test, so no property carries over into a later test in the same JVM.
		SET_PROPERTIES.forEach(System::clearProperty);
		LOCAL_URLS.keySet().forEach(System::clearProperty);
	}

	/** Copies the files of the fs panel plugin folder into {@code folder}. */
	public static Path copyFsPlugin(Path folder) throws IOException {
		Files.createDirectories(folder);
		try (Stream<Path> files = Files.list(Path.of(System.getProperty("fs.plugin.dir")))) {
			for (Path file : files.toList()) {
				// Without options, the copy fails if a file already exists, so the target folder
				// must be fresh. The listing is not recursive: a subfolder is created empty.
				Files.copy(file, folder.resolve(file.getFileName()));
			}
		}
		return folder;
	}
}
