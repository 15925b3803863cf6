/*
 * Turns loosely typed values into ordered, de-duplicated sets of absolute paths or non-blank
 * strings, and tests whether a resource's path is in such a set. Both conversions accept any
 * Iterable and return an empty set for anything else, including null. containsPath normalises the
 * resource path the same way toAbsolutePaths normalises its entries, so the two compare
 * consistently.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

final class PathSets {

    private PathSets() {
    }

    static Set<Path> toAbsolutePaths(Object value) {
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        if (value instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                try {
                    // Items that are not Paths are parsed from their string form; text the default
                    // file system cannot parse throws and is skipped by the catch below.
                    Path path = item instanceof Path candidate ? candidate : Path.of(String.valueOf(item));
                    if (!path.getFileSystem().equals(FileSystems.getDefault())) {
                        continue;
                    }
                    // Example: "docs/../a.txt" with working directory /work becomes /work/a.txt,
                    // so different spellings of one file collapse into a single entry.
                    paths.add(path.toAbsolutePath().normalize());
                } catch (RuntimeException ex) {
                    // Skip entries that are not valid paths.
                }
            }
        }
        return paths;
    }

    static Set<String> nonBlankStrings(Object value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (value instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                if (item == null) {
                    continue;
                }
                // Items are kept as their toString text; whitespace-only text is dropped, while
                // other text is stored untrimmed.
                String text = item.toString();
                if (!text.isBlank()) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    static boolean containsPath(BrivezoResource resource, Set<Path> selectedPaths) {
        // An empty selection returns false before any path conversion is attempted.
        if (resource == null || resource.getPath() == null || selectedPaths.isEmpty()) {
            return false;
        }
        try {
            Path path = resource.getPath();
            return path.getFileSystem().equals(FileSystems.getDefault())
                    && selectedPaths.contains(path.toAbsolutePath().normalize());
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
