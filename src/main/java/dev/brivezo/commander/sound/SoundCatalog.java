package dev.brivezo.commander.sound;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppDirectories;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Plays the sounds asked for on the plugin event bus through Java Sound.
 * <p>
 * Message {@value #PLAY_MESSAGE} with params {@code {"sound": id, "popup": boolean}}: {@code id} is a
 * {@link BuiltInSound#id()} (played from the file its {@code sound.<settingKey>} setting names) or the id
 * of a sound-library entry; {@code popup} marks a popup sound. Nothing plays while {@code sound.enabled}
 * is off, popup sounds only while {@code sound.popupSoundsEnabled} is on, at {@code sound.volumePercent}.
 * The callback gets {@code onResult({"played": boolean})} and {@code onComplete()}, or {@code onError}
 * for an unknown sound.
 */
@Slf4j
public class SoundCatalog implements BrivezoEventListener {

    public static final String PLAY_MESSAGE = "sound.play";
    private static final String NAMESPACE = "sound";

    /** The sounds shipped with Commander. */
    public enum BuiltInSound {
        NOTIFICATION("Notification", "Played when a plugin asks for a notification sound.");

        private final String displayName;
        private final String description;

        BuiltInSound(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String id() {
            // NOTIFICATION gives the id "brivezo:notification", the setting key "notificationFile"
            // and the file "notification.wav".
            return "brivezo:" + name().toLowerCase();
        }

        public String displayName() {
            return displayName;
        }

        public String description() {
            return description;
        }

        /** Key of the {@code sound} setting naming the WAV file played for this sound. */
        public String settingKey() {
            return name().toLowerCase() + "File";
        }

        /** The shipped WAV, copied once from the resources to {@code <root>/sounds}. */
        public String filePath() {
            // Copied only when missing, so a file already at this path is kept.
            Path file = AppDirectories.resolve("sounds", name().toLowerCase() + ".wav");
            if (!Files.exists(file)) {
                // Without a leading slash the resource is looked up next to this class.
                try (InputStream in = SoundCatalog.class.getResourceAsStream(name().toLowerCase() + ".wav")) {
                    Files.copy(in, file);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not install the built-in sound " + file, e);
                }
            }
            return file.toString();
        }

        public String defaultFile() {
            return filePath();
        }
    }

    private final BrivezoSettings settings;
    private final BrivezoEventBus eventBus;
    private final SoundLibrary library;
    /**
     * The clips currently open, with the id of the sound each plays; the CLOSE event removes them.
     */
    private final Map<Clip, String> playing = new ConcurrentHashMap<>();
    private volatile Clip previewClip;

    @Inject
    public SoundCatalog(BrivezoSettings settings, BrivezoEventBus eventBus) {
        this.settings = settings;
        this.eventBus = eventBus;
        this.library = new SoundLibrary(settings);
    }

    @PostConstruct
    void subscribe() {
        eventBus.subscribe(this);
    }

    @PreDestroy
    void unsubscribe() {
        eventBus.unsubscribe(this);
        // Closing fires CLOSE, which removes the clip; the concurrent map allows that removal
        // while it is iterated.
        playing.keySet().forEach(Clip::close);
    }

    /** The sound library: choose the notification sound among the library's sounds, or manage them. */
    public void showLibrary(Window owner) {
        BuiltInSound sound = BuiltInSound.NOTIFICATION;
        Path current = resolve(sound.id());
        // Preselects the library entry whose file is the current notification file, else the
        // built-in id.
        String selectedId = library.listEntries().stream().filter(entry -> entry.file().equals(current))
                .map(SoundEntry::id).findFirst().orElse(sound.id());
        SoundEntry chosen = library.findEntry(
                new SoundLibraryDialog(library, this).chooseSound(owner, "Sound Library", selectedId, false));
        if (chosen != null) {
            // The setting stores the chosen entry's file path, not its id.
            settings.set(NAMESPACE, sound.settingKey(), chosen.file().toString());
        }
    }

    @Override
    public boolean isMessageSupported(String message) {
        return PLAY_MESSAGE.equals(message);
    }

    @Override
    public void handleMessage(Object sender, String message, Map<String, Object> params, BrivezoPluginCallback callback) {
        Object sound = params == null ? null : params.get("sound");
        // Only a Boolean true marks a popup sound; the string "true" does not.
        boolean popup = params != null && Boolean.TRUE.equals(params.get("popup"));
        // A message without a sound asks for the notification sound.
        String id = sound == null ? BuiltInSound.NOTIFICATION.id() : sound.toString();
        Path file = resolve(id);
        // "brivezo:silent" has no file but is not an error; it reports played=false.
        if (file == null && !"brivezo:silent".equals(id)) {
            if (callback != null) {
                callback.onError("Unknown sound: " + id, null);
            }
            return;
        }
        // Sounds are on by default; popup sounds are off until enabled.
        boolean play = file != null && settings.getOrDefault(NAMESPACE, "enabled", true)
                && (!popup || settings.getOrDefault(NAMESPACE, "popupSoundsEnabled", false));
        if (play) {
            play(id, file);
        }
        if (callback != null) {
            // True once playing was attempted, even when play() opened no clip because of zero
            // volume or an unplayable file.
            callback.onResult(Map.of("played", play));
            callback.onComplete();
        }
    }

    /** Plays a sound of the library whatever the enabled settings, replacing the previous preview. */
    public void preview(String id) {
        stopPreview();
        Path file = resolve(id);
        if (file != null) {
            // Stays null when the file could not be played.
            previewClip = play(id, file);
        }
    }

    public void stopPreview() {
        Clip clip = previewClip;
        previewClip = null;
        if (clip != null) {
            clip.close();
        }
    }

    /** Stops and closes every clip of the sound, so that its file can be deleted. */
    public void releaseSound(String id) {
        playing.forEach((clip, clipId) -> {
            if (clipId.equals(id)) {
                clip.close();
            }
        });
    }

    /** The WAV file of a built-in (as its setting names it) or library sound; null when unknown or silent. */
    Path resolve(String id) {
        for (BuiltInSound sound : BuiltInSound.values()) {
            if (sound.id().equals(id)) {
                // The default is evaluated eagerly, so the shipped file is installed on every
                // lookup. A setting naming a file that no longer exists falls back to the shipped
                // one.
                Path chosen = Path.of(settings.getOrDefault(NAMESPACE, sound.settingKey(), sound.defaultFile()));
                return Files.isRegularFile(chosen) ? chosen : Path.of(sound.filePath());
            }
        }
        SoundEntry entry = library.findEntry(id);
        return entry == null ? null : entry.file();
    }

    /** Starts the file at {@code sound.volumePercent}; null when muted or when Java Sound cannot play it. */
    Clip play(String id, Path file) {
        // Clamped to 0 to 100; 0 means muted, and no clip is opened.
        int volume = Math.clamp(settings.getOrDefault(NAMESPACE, "volumePercent", 35), 0, 100);
        if (volume == 0) {
            return null;
        }
        // Clip.open loads the whole stream, so the stream may close once open returns.
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(file.toFile())) {
            Clip clip = AudioSystem.getClip();
            clip.open(stream);
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                // Gain in decibels is 20·log10(volume/100): 100% is 0 dB, 35% is about -9.1 dB, 1%
                // is -40 dB, clamped to the control's range.
                gain.setValue(Math.clamp(20f * (float) Math.log10(volume / 100.0), gain.getMinimum(), gain.getMaximum()));
            }
            // STOP closes the clip when playback ends; CLOSE, whether from here, releaseSound or
            // stopPreview, drops it from the playing map.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                } else if (event.getType() == LineEvent.Type.CLOSE) {
                    playing.remove(clip);
                }
            });
            // Registered before start, so an early STOP or CLOSE finds the entry to remove.
            playing.put(clip, id);
            clip.start();
            return clip;
        } catch (Exception e) {
            // An unsupported format or an unavailable line is logged and plays nothing.
            log.warn("Could not play sound {} ({}): {}", id, file, e.toString());
            return null;
        }
    }
}
