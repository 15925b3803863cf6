package dev.brivezo.commander.sound;

import java.nio.file.Path;

/** One selectable sound. User entries have random IDs that stay the same when they are renamed. */
public record SoundEntry(String id, String name, Path file, boolean builtIn) {
    /**
     * Rejects a null or blank id or name and a null file; builtIn is unchecked, so any entry can
     * be built-in.
     */
    public SoundEntry {
        if (id == null || id.isBlank() || name == null || name.isBlank() || file == null) {
            throw new IllegalArgumentException("A sound needs an id, name and file");
        }
    }
}
