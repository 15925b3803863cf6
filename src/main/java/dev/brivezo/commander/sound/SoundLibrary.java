/*
 * Builds the list of selectable sounds: the built-in sounds from SoundCatalog, followed by user
 * WAV files copied into a library directory. User entries are stored as a list of id/name/file
 * maps under the settings section "sound" and key "library". Each change reloads that list, edits
 * a copy and writes the whole list back, so nothing is cached between calls. Stored paths are
 * checked again on load, and entries whose file lies outside the library directory, whose id lacks
 * the "user:" prefix, or whose name is blank are dropped without notice.
 */
package dev.brivezo.commander.sound;

import dev.brivezo.commander.service.AppDirectories;
import dev.brivezo.platform.BrivezoSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class SoundLibrary {
    /**
     * May be null. In that case no user sounds load and saves do nothing, so only built-ins are
     * listed, and an import copies its file without recording it.
     */
    private final BrivezoSettings settings;
    private final Path libraryDir;

    SoundLibrary(BrivezoSettings settings) {
        this(settings, AppDirectories.subdirectory("sound-library"));
    }

    /**
     * Lets the caller supply the library directory directly instead of the default app
     * subdirectory.
     */
    SoundLibrary(BrivezoSettings settings, Path libraryDir) {
        this.settings = settings;
        this.libraryDir = libraryDir;
    }

    /**
     * Built-ins come first in catalog order, then user sounds sorted by name ignoring case. The
     * copy returned cannot be modified.
     */
    List<SoundEntry> listEntries() {
        List<SoundEntry> result = new ArrayList<>();
        for (SoundCatalog.BuiltInSound sound : SoundCatalog.BuiltInSound.values()) {
            result.add(new SoundEntry(sound.id(), sound.displayName(),
                    Path.of(sound.filePath()), true));
        }
        result.addAll(loadUserSounds());
        return List.copyOf(result);
    }

    SoundEntry findEntry(String id) {
        // Null, blank and the silent id all yield null without building the list.
        if (id == null || id.isBlank() || "brivezo:silent".equals(id)) {
            return null;
        }
        // Rebuilds the full list on every call. If ids repeat, the first match wins, so a built-in
        // beats a user entry.
        return listEntries().stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
    }

    SoundEntry importWav(Path sourceFile) throws IOException {
        // Validation runs before the directory is created or anything is copied, so a rejected
        // file leaves nothing on disk.
        validateWav(sourceFile);
        Files.createDirectories(libraryDir);
        // The file is named by the UUID alone, for example id "user:abc" gives "abc.wav". The
        // display name is therefore independent of the file, and a rename never touches disk.
        String id = "user:" + UUID.randomUUID();
        Path target = libraryDir.resolve(id.substring("user:".length()) + ".wav");
        Files.copy(sourceFile, target, StandardCopyOption.COPY_ATTRIBUTES);
        // The display name comes from the source file name without its extension, so "Bell.wav"
        // becomes "Bell".
        SoundEntry entry = new SoundEntry(id, stripExtension(sourceFile), target, false);
        List<SoundEntry> entries = new ArrayList<>(loadUserSounds());
        entries.add(entry);
        saveEntries(entries);
        return entry;
    }

    /**
     * A blank name is ignored. An unknown or built-in id matches nothing among the user entries
     * and changes nothing. The new name is saved stripped of surrounding whitespace.
     */
    void rename(String id, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        List<SoundEntry> entries = new ArrayList<>(loadUserSounds());
        for (int i = 0; i < entries.size(); i++) {
            SoundEntry entry = entries.get(i);
            if (entry.id().equals(id)) {
                entries.set(i, new SoundEntry(entry.id(), name.strip(), entry.file(), false));
                saveEntries(entries);
                return;
            }
        }
    }

    /**
     * The settings entry is saved as removed before the path check, so if the check throws, the
     * entry is already gone and the file stays on disk.
     */
    void delete(String id) throws IOException {
        List<SoundEntry> entries = new ArrayList<>(loadUserSounds());
        SoundEntry removed = entries.stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
        if (removed == null) {
            return;
        }
        entries.remove(removed);
        saveEntries(entries);
        Path file = resolveInLibrary(removed.file());
        if (file == null) {
            throw new IOException("The sound file is outside Commander's sound library.");
        }
        Files.deleteIfExists(file);
    }

    private void validateWav(Path path) throws IOException {
        if (path == null || !Files.isRegularFile(path)) {
            throw new IOException("Choose an existing WAV file.");
        }
        // The extension check ignores case, so "ALERT.WAV" passes.
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".wav")) {
            throw new IOException("Only WAV files playable by the JVM are supported.");
        }
        // Opening the stream makes Java Sound parse the header. Any exception, including an
        // unsupported format, becomes an IOException whose message the dialog shows.
        try (AudioInputStream ignored = AudioSystem.getAudioInputStream(path.toFile())) {
            // Reading the stream header is enough to reject unsupported files before saving.
        } catch (Exception e) {
            throw new IOException("This WAV file is not supported by Java Sound.", e);
        }
    }

    private List<SoundEntry> loadUserSounds() {
        Object rawEntries = settings == null ? null : settings.get("sound", "library");
        // A missing or non-list setting means there are no user sounds.
        if (!(rawEntries instanceof List<?> rawItems)) {
            return List.of();
        }
        List<SoundEntry> result = new ArrayList<>();
        for (Object rawItem : rawItems) {
            if (!(rawItem instanceof Map<?, ?> rawEntry)) {
                continue;
            }
            String id = toText(rawEntry.get("id"));
            String name = toText(rawEntry.get("name"));
            String file = toText(rawEntry.get("file"));
            try {
                // A blank path gives null and the entry is skipped. An invalid path string throws
                // an InvalidPathException, which the catch below turns into a skipped entry.
                Path absoluteFile = file.isBlank() ? null : resolveInLibrary(Path.of(file));
                if (id.startsWith("user:") && !name.isBlank() && absoluteFile != null) {
                    result.add(new SoundEntry(id, name, absoluteFile, false));
                }
            } catch (RuntimeException e) {
                log.debug("Ignoring malformed sound-library entry: {}", rawEntry);
            }
        }
        // Ignoring case puts "alarm" before "Bell".
        result.sort(Comparator.comparing(SoundEntry::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Replaces the whole stored list with the given entries. The order saved does not matter
     * because each load sorts again.
     */
    private void saveEntries(List<SoundEntry> entries) {
        if (settings == null) {
            return;
        }
        List<Map<String, String>> persisted = entries.stream()
                .map(entry -> {
                    Map<String, String> values = new LinkedHashMap<>();
                    values.put("id", entry.id());
                    values.put("name", entry.name());
                    values.put("file", entry.file().toString());
                    return values;
                })
                .toList();
        settings.set("sound", "library", persisted);
    }

    /**
     * Null becomes "" so that the blank checks in loadUserSounds cover missing keys.
     */
    private static String toText(Object value) {
        return value == null ? "" : value.toString().strip();
    }

    private static String stripExtension(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps names that start with a dot whole, so ".wav" stays ".wav", while
        // "a.b.wav" becomes "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Both paths are normalized and made absolute, so "lib/../x.wav" resolves outside the root and
     * yields null. Path.startsWith compares whole name elements, so a sibling "sound-library2"
     * does not count as inside "sound-library".
     */
    private Path resolveInLibrary(Path path) {
        Path root = libraryDir.toAbsolutePath().normalize();
        Path resolved = path.toAbsolutePath().normalize();
        return resolved.startsWith(root) ? resolved : null;
    }
}
