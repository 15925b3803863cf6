package dev.brivezo.commander.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The application's own directory (the system property {@code brivezo.home}, else
 * {@code ~/.brivezo-commander}) and the paths under it.
 */
public final class AppDirectories {

	private AppDirectories() {
	}

	/**
	 * Read on every call, so a later change of brivezo.home moves every path built afterwards; a
	 * blank property counts as unset.
	 */
	public static Path root() {
		String home = System.getProperty("brivezo.home");
		return home != null && !home.isBlank()
				? Path.of(home).toAbsolutePath()
				: Path.of(System.getProperty("user.home"), ".brivezo-commander");
	}

	/** A directory under the root, created when missing. */
	public static Path resolve(String directory) {
		return subdirectory(directory);
	}

	/** A file in a directory under the root; the directory is created when missing. */
	public static Path resolve(String directory, String file) {
		return subdirectory(directory).resolve(file);
	}

	/** A path under the root; nothing is created. */
	public static Path resolvePath(String directory, String file) {
		return root().resolve(directory).resolve(file);
	}

	/**
	 * Creating a directory that already exists succeeds, so this can run on every lookup.
	 */
	public static Path subdirectory(String name) {
		Path directory = root().resolve(name);
		try {
			return Files.createDirectories(directory);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not create " + directory, e);
		}
	}
}
