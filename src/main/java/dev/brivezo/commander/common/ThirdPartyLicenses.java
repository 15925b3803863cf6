/*
 * Loads a bundled text inventory of third-party libraries from the classpath and turns each
 * indented line into an Entry. loadEntries runs readResourceText and then parseEntries, and a
 * missing or unreadable resource comes out as an empty list rather than an error. collectUrls and
 * urlForLicence then look up each licence short name in a fixed table.
 */
package dev.brivezo.commander.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ThirdPartyLicenses {

	/**
	 * One inventory line: its licence short names in order of appearance, the display name, the
	 * group:artifact:version coordinates, and the text after the dash inside the final
	 * parentheses.
	 */
	@Value
	public static class Entry {
		List<String> licences;
		String name;
		String coordinates;
		String projectUrl;
	}

	/**
	 * Group 1 is one or more parenthesised licences, group 2 the lazily matched name, group 3
	 * coordinates with exactly two colons, and group 4 the text after " - " up to the closing
	 * parenthesis. For example " (MIT) (EPL-2.0) Foo Lib (org.foo:foo-lib:1.4 - homepage)" gives
	 * licences [MIT, EPL-2.0], name "Foo Lib", coordinates "org.foo:foo-lib:1.4" and "homepage".
	 */
	private static final Pattern entryPattern = Pattern.compile(
			"^\\s*((?:\\([^)]+\\)\\s*)+)(.*?)\\s*\\(([^:]+:[^:]+:[^\\s)]+)\\s*-\\s*([^)]*)\\)\\s*$");

	/**
	 * Applied only to group 1 of entryPattern, picking out each parenthesised licence name in
	 * turn.
	 */
	private static final Pattern licencePattern = Pattern.compile("\\(([^)]+)\\)");

	/**
	 * Lookups are exact and case-sensitive, so any spelling not listed here maps to null.
	 */
	private static final Map<String, String> licenseUrls = Map.ofEntries(
			Map.entry("Apache-2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
			Map.entry("BSD-2-Clause", "https://opensource.org/license/bsd-2-clause"),
			Map.entry("BSD-3-Clause", "https://opensource.org/license/bsd-3-clause"),
			Map.entry("MIT", "https://opensource.org/license/mit"),
			Map.entry("Public Domain", "https://creativecommons.org/publicdomain/mark/1.0/"),
			Map.entry("EPL-1.0", "https://www.eclipse.org/legal/epl-v10.html"),
			Map.entry("EPL-2.0", "https://www.eclipse.org/legal/epl-2.0/"),
			Map.entry("GPL-2.0-with-classpath-exception", "https://www.gnu.org/software/classpath/license.html"),
			Map.entry("LGPL-2.1", "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"),
			Map.entry("LGPL-2.1-or-later", "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"),
			Map.entry("LGPL-3.0", "https://www.gnu.org/licenses/lgpl-3.0.html")
	);

	private ThirdPartyLicenses() {
	}

	/**
	 * Loads the bundled third-party inventory from the classpath.
	 *
	 * @return the parsed entries, or an empty list when the resource cannot be read
	 */
	public static List<Entry> loadEntries() {
		return parseEntries(readResourceText());
	}

	/**
	 * Maps every licence short name of the entries to its known URL ({@code null} when unknown), in
	 * first-seen order.
	 */
	public static Map<String, String> collectUrls(List<Entry> entries) {
		// putIfAbsent keeps the first-seen order, and a LinkedHashMap accepts the null value
		// stored for an unknown licence.
		Map<String, String> urls = new LinkedHashMap<>();
		for (Entry entry : entries) {
			for (String licence : entry.getLicences()) {
				urls.putIfAbsent(licence, licenseUrls.get(licence));
			}
		}
		return urls;
	}

	/**
	 * Returns a known official license URL, or {@code null} when the short name is not recognized.
	 */
	public static String urlForLicence(String licence) {
		return licenseUrls.get(licence);
	}

	static List<Entry> parseEntries(String text) {
		List<Entry> entries = new ArrayList<>();
		if (text == null) {
			return entries;
		}
		// \R splits on any line terminator, so CRLF and LF files parse the same way.
		for (String line : text.split("\\R")) {
			// Only indented lines are entries; blank lines and unindented lines are skipped
			// without logging.
			if (line.isBlank() || !line.startsWith(" ")) {
				continue;
			}
			Matcher matcher = entryPattern.matcher(line);
			// A non-matching indented line is dropped and logged only at debug level, so one
			// malformed line never fails the whole load.
			if (!matcher.matches()) {
				log.debug("Unparsed third-party line: {}", line);
				continue;
			}
			List<String> licences = parseLicences(matcher.group(1));
			entries.add(new Entry(licences,
					matcher.group(2).trim(),
					matcher.group(3).trim(),
					matcher.group(4).trim()));
		}
		return entries;
	}

	private static List<String> parseLicences(String group) {
		List<String> licences = new ArrayList<>();
		Matcher matcher = licencePattern.matcher(group);
		while (matcher.find()) {
			licences.add(matcher.group(1).trim());
		}
		return licences;
	}

	/**
	 * Returns null when the resource is missing or unreadable; parseEntries turns that null into
	 * an empty list.
	 */
	static String readResourceText() {
		try (InputStream in = ThirdPartyLicenses.class.getResourceAsStream("/dev/brivezo/commander/third-party-licenses.txt")) {
			if (in == null) {
				log.warn("Third-party licence list is missing: {}", "/dev/brivezo/commander/third-party-licenses.txt");
				return null;
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException failure) {
			log.warn("Could not read the third-party licence list: {}", failure.toString());
			return null;
		}
	}
}
