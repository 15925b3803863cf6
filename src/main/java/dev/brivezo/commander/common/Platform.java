/*
 * Detects the operating system once, by substring checks on the os.name property.
 */
package dev.brivezo.commander.common;

import java.util.Locale;

/**
 * The operating system the program runs on.
 */
public final class Platform {

	/**
	 * Read once when the class loads, and lower-cased with the root locale so that the checks do
	 * not depend on the user's locale.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private Platform() {
	}

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isMac() {
		return OS.contains("mac") || OS.contains("darwin");
	}

	public static boolean isLinux() {
		return OS.contains("linux");
	}
}
