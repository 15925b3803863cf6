/*
 * Checks that SoundCatalog plays or skips requests arriving on the plugin event bus according to
 * the sound settings, and that SoundLibrary imports, renames and deletes user WAV files. Each test
 * gets a fresh SettingsService under a temporary home and a catalog whose play method only records
 * the file it was given, so the played list shows what would have sounded. Requests are published
 * with PLAY_MESSAGE and a map holding the sound id and a popup flag.
 */
package dev.brivezo.commander.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.brivezo.commander.plugin.PluginEventBus;
import dev.brivezo.commander.service.SettingsService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.Clip;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.json.JsonMapper;

class SoundCatalogTest {

    @TempDir
    Path home;

    private SettingsService settings;
    private PluginEventBus bus;
    /**
     * Recorded in order of play; JUnit makes a new instance per test, so each test starts with an
     * empty list.
     */
    private final List<Path> played = new ArrayList<>();

    @BeforeEach
    void start() {
        System.setProperty("brivezo.home", home.toString());
        settings = new SettingsService(JsonMapper.builder().build());
        bus = new PluginEventBus();
        // Java Sound has no output device under Xvfb here: the seam records what would be played.
        new SoundCatalog(settings, bus) {
            @Override
            Clip play(String id, Path file) {
                played.add(file);
                // Returning no clip is enough because nothing here uses it.
                return null;
            }
        }.subscribe();
    }

    private void request(String id, boolean popup) {
        // The map carries the two keys the catalog reads: the sound id and whether the request
        // comes from a popup.
        bus.publish(this, SoundCatalog.PLAY_MESSAGE, Map.of("sound", id, "popup", popup), null);
    }

    @Test
    void playRequestPlaysTheBuiltInSoundOnlyWhileSoundsAreEnabled() {
        String id = SoundCatalog.BuiltInSound.NOTIFICATION.id();
        request(id, false);
        // The first request plays because sounds are on by default; after switching them off the
        // second is dropped, leaving exactly one path.
        settings.set("sound", "enabled", false);
        request(id, false);

        assertEquals(List.of(Path.of(SoundCatalog.BuiltInSound.NOTIFICATION.filePath())), played);
    }

    @Test
    void popupSoundsPlayOnlyWhenPopupSoundsAreOn() {
        String id = SoundCatalog.BuiltInSound.NOTIFICATION.id();
        // Popup sounds start off, so only the request made after enabling them plays, giving a
        // size of 1.
        request(id, true);
        settings.set("sound", "popupSoundsEnabled", true);
        request(id, true);

        assertEquals(1, played.size());
    }

    @Test
    void libraryImportsRenamesPlaysAndDeletesAWav() throws IOException {
        SoundLibrary library = new SoundLibrary(settings);
        Path wav = Path.of(SoundCatalog.BuiltInSound.NOTIFICATION.filePath());

        // The built-in notification WAV serves as a valid file to import; the entry's own file is
        // what the catalog plays and what delete removes.
        SoundEntry entry = library.importWav(wav);
        library.rename(entry.id(), "Ding");
        request(entry.id(), false);

        // A second library over the same settings sees the new name, so rename is stored and not
        // only held in memory.
        assertEquals("Ding", new SoundLibrary(settings).findEntry(entry.id()).name());
        assertEquals(List.of(entry.file()), played);
        library.delete(entry.id());
        assertFalse(Files.exists(entry.file()));
        assertEquals(null, library.findEntry(entry.id()));
    }

    @Test
    void unsupportedFilesAreRefusedWithTheLibrarysMessage() throws IOException {
        SoundLibrary library = new SoundLibrary(settings);
        // Two refusal routes with different messages: a wrong extension, and a .wav name whose
        // content Java Sound cannot read.
        Path text = Files.writeString(home.resolve("notes.txt"), "x");
        Path fake = Files.writeString(home.resolve("fake.wav"), "not audio");

        assertEquals("Only WAV files playable by the JVM are supported.",
                assertThrows(IOException.class, () -> library.importWav(text)).getMessage());
        assertEquals("This WAV file is not supported by Java Sound.",
                assertThrows(IOException.class, () -> library.importWav(fake)).getMessage());
    }
}
