/*
 * Caches each namespace's map after its first read from disk and serves get and set from that
 * cache under the instance lock. load reads a namespace's file on first use, and a missing or
 * unreadable file becomes an empty map. set copies the cached map, applies the change, writes the
 * copy to disk and only then replaces the cache entry. getOrDefault converts stored JSON values
 * toward the class of the caller's default. file checks the namespace name before any path is
 * built from it.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.platform.BrivezoSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * {@link BrivezoSettings} over one JSON object per namespace in {@code config/<namespace>/settings.json}
 * under {@link AppDirectories#root()} (the files {@link SettingsCatalog} discovers). Values are kept as
 * plain JSON values (maps, lists, strings, numbers, booleans); each change rewrites its file atomically.
 */
@Slf4j
public class SettingsService implements BrivezoSettings {

    /**
     * LinkedHashMap keeps the file's key order, and set writes the keys back in that order.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final ObjectMapper mapper;
    /**
     * Namespaces already read; a plain HashMap, guarded by the synchronized get and set.
     */
    private final Map<String, Map<String, Object>> namespaces = new HashMap<>();

    @Inject
    public SettingsService(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public synchronized Object get(String namespace, String key) {
        // A missing key and a missing file both give null.
        return load(namespace).get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(String namespace, String key, T defaultValue) {
        Object value = get(namespace, key);
        // A null stored value gives the default; a null default, or a value already of the
        // default's class, is returned as stored.
        if (value == null || defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return value == null ? defaultValue : (T) value;
        }
        // JSON maps and lists are returned as they are, without checking their elements, since a
        // JSON map or list is rarely of the default's exact class.
        if (defaultValue instanceof Map<?, ?> && value instanceof Map<?, ?>
                || defaultValue instanceof Iterable<?> && value instanceof Iterable<?>) {
            return (T) value;
        }
        try {
            // Other mismatches go through Jackson: an Integer 35 stored where a Long default is
            // given comes back as 35L. When the conversion fails, the default is returned with a
            // warning.
            return (T) mapper.convertValue(value, defaultValue.getClass());
        } catch (JacksonException | IllegalArgumentException e) {
            log.warn("Setting {}.{} holds {} where a {} is expected; using the default",
                    namespace, key, value, defaultValue.getClass().getSimpleName());
            return defaultValue;
        }
    }

    @Override
    public synchronized void set(String namespace, String key, Object value) {
        // Working on a copy means the cache is replaced only after write succeeds; if write
        // throws, get still returns the old values.
        Map<String, Object> values = new LinkedHashMap<>(load(namespace));
        if (value == null) {
            values.remove(key);
        } else {
            // Converting to Object turns beans and records into plain maps, lists and scalars, the
            // same shapes a later read from disk would give.
            values.put(key, mapper.convertValue(value, Object.class));
        }
        write(file(namespace), values);
        namespaces.put(namespace, values);
    }

    private Map<String, Object> load(String namespace) {
        // Runs only on a namespace's first access; the empty map made for a missing or unreadable
        // file is cached like any other.
        return namespaces.computeIfAbsent(namespace, ns -> {
            Path file = file(ns);
            if (!Files.exists(file)) {
                return new LinkedHashMap<>();
            }
            try {
                Map<String, Object> values = mapper.readValue(Files.readAllBytes(file), MAP_TYPE);
                // A file holding JSON null is read as null, which becomes an empty map here.
                return values == null ? new LinkedHashMap<>() : values;
            } catch (IOException | JacksonException e) {
                log.warn("Could not read settings file {}: {}", file, e.toString());
                return new LinkedHashMap<>();
            }
        });
    }

    private static Path file(String namespace) {
        // Separators and a leading dot are rejected, which also rules out "." and "..", so a
        // namespace cannot name a path outside its own folder under config.
        if (namespace == null || namespace.isBlank() || namespace.contains("/") || namespace.contains("\\")
                || namespace.startsWith(".")) {
            throw new IllegalArgumentException("Invalid settings namespace: " + namespace);
        }
        // AppDirectories.resolve creates the config directory; the namespace's own directory is
        // only created by write.
        return AppDirectories.resolve("config").resolve(namespace).resolve("settings.json");
    }

    private void write(Path file, Map<String, Object> values) {
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits in the target's directory so that the move stays on one file
            // system.
            Path temp = Files.createTempFile(file.getParent(), "settings", ".tmp");
            try {
                Files.write(temp, mapper.writeValueAsBytes(values));
                try {
                    // With an atomic replace, a reader sees either the old file or the new one,
                    // never a half-written file; a plain replace is the fallback where atomic
                    // moves are not supported.
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary file is already gone, so this only cleans
                // up after a failure.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write settings file " + file, e);
        }
    }
}
