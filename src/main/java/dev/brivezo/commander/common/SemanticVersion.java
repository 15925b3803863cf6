package dev.brivezo.commander.common;

import java.util.Optional;

import lombok.Value;

/**
 * A simplified immutable representation of a semantic version: {@code major.minor.patch} with an optional pre-release tag ({@code 1.2.3-rc}).
 *
 * <p>A pre-release version always sorts <b>before</b> the matching release version: any version WITH a pre-release suffix is treated as LESS THAN the same {@code major.minor.patch} without one. Two pre-release
 * strings are compared lexicographically by dot-separated identifiers (numeric identifiers compare numerically, otherwise case-insensitive string comparison).</p>
 */
@Value
public class SemanticVersion implements Comparable<SemanticVersion> {

	/** major component */
	int	major;
	int minor;
	int patch;
	/** pre-release tag without leading dash (e.g. {@code "rc"}), empty when release */
	String preRelease;

	/**
	 * A null pre-release becomes "" and the tag is trimmed, so a blank tag makes a release
	 * version.
	 */
	public SemanticVersion(int major, int minor, int patch, String preRelease) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.preRelease = preRelease == null ? "" : preRelease.trim();
	}

	/**
	 * Parses a version such as {@code 1.2.3}, {@code 1.2.3-rc} or {@code v1.2.3-rc+build.42}.
	 *
	 * @param raw a version string, with or without the optional {@code v} prefix and {@code -preRelease}/{@code +build} suffixes
	 * @return the parsed version or {@link Optional#empty()} when the input is not a valid version
	 */
	public static Optional<SemanticVersion> parse(String raw) {
		if (raw == null) {
			return Optional.empty();
		}
		String value = raw.trim();
		if (value.isEmpty()) {
			return Optional.empty();
		}
		if (value.charAt(0) == 'v' || value.charAt(0) == 'V') {
			value = value.substring(1);
		}
		// Build metadata is cut before the dash search, so a dash inside it is not read as a
		// pre-release: "1.2.3+build-5" parses as release 1.2.3.
		int buildMeta = value.indexOf('+');
		if (buildMeta >= 0) {
			value = value.substring(0, buildMeta);
		}
		String preRelease = "";
		// Only the first dash splits, so "1.2.3-rc-1" keeps "rc-1" as its pre-release tag.
		int dash = value.indexOf('-');
		if (dash >= 0) {
			preRelease = value.substring(dash + 1);
			value = value.substring(0, dash);
		}
		String[] parts = value.split("\\.", -1);
		if (parts.length == 0 || parts.length > 3) {
			return Optional.empty();
		}
		int[] numbers = new int[3];
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isEmpty()) {
				return Optional.empty();
			}
			try {
				numbers[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException ex) {
				return Optional.empty();
			}
			if (numbers[i] < 0) {
				return Optional.empty();
			}
		}
		return Optional.of(new SemanticVersion(numbers[0], numbers[1], numbers[2], preRelease));
	}

	/** True when this version is strictly higher than {@code other}; false for {@code null}. */
	public boolean isNewerThan(SemanticVersion other) {
		return other != null && compareVersions(other) > 0;
	}

	/** The version as a tag, always prefixed with {@code v}. */
	public String toTag() {
		// Gives e.g. "v1.2.3-rc"; a parsed "v" prefix or "+build" suffix is not kept.
		return "v" + this;
	}

	/**
	 * Fields are compared in order major, minor, patch, then pre-release. A null argument throws
	 * NullPointerException.
	 */
	public int compareVersions(SemanticVersion other) {
		int cmp = Integer.compare(major, other.major);
		if (cmp != 0)
			return cmp;
		cmp = Integer.compare(minor, other.minor);
		if (cmp != 0)
			return cmp;
		cmp = Integer.compare(patch, other.patch);
		if (cmp != 0)
			return cmp;
		return comparePreRelease(preRelease, other.preRelease);
	}

	@Override
	public String toString() {
		String base = major + "." + minor + "." + patch;
		return preRelease.isEmpty() ? base : base + "-" + preRelease;
	}

	/** Pre-release ordering: a release (empty pre-release) is greater than any pre-release. */
	private static int comparePreRelease(String a, String b) {
		if (a.isEmpty() && b.isEmpty()) {
			return 0;
		}
		if (a.isEmpty()) {
			return 1;
		}
		if (b.isEmpty()) {
			return -1;
		}
		// When all shared identifiers match, the tag with more identifiers sorts higher: "rc" <
		// "rc.1".
		String[] aIds = a.split("\\.", -1);
		String[] bIds = b.split("\\.", -1);
		for (int i = 0; i < Math.min(aIds.length, bIds.length); i++) {
			int cmp = compareIdentifiers(aIds[i], bIds[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return Integer.compare(aIds.length, bIds.length);
	}

	/**
	 * Numeric identifiers are compared by length first, then digit by digit, so no overflow occurs
	 * and "10" > "9". This only holds because numeric identifiers never have leading zeros.
	 */
	private static int compareIdentifiers(String a, String b) {
		boolean aNum = isNumericIdentifier(a);
		boolean bNum = isNumericIdentifier(b);
		if (aNum && bNum) {
			if (a.length() != b.length()) {
				return Integer.compare(a.length(), b.length());
			}
			return a.compareTo(b);
		}
		if (aNum != bNum) {
			// numeric identifiers always sort lower than textual identifiers
			return aNum ? -1 : 1;
		}
		return a.compareToIgnoreCase(b);
	}

	private static boolean isNumericIdentifier(String id) {
		// "0" is numeric, but "01" is treated as text.
		if (id.isEmpty() || (id.length() > 1 && id.charAt(0) == '0')) {
			return false;
		}
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	@Override
	public int compareTo(SemanticVersion other) {
		return compareVersions(other);
	}

}
