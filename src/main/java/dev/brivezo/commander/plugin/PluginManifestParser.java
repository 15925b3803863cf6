/*
 * Reads a plugin bundle's plugin.json and turns each entry of its "plugins" array into a
 * PluginMetadata record. readManifest returns an empty list when the file is absent. Otherwise
 * parseManifest delegates to parseBundle for schema and field checks, then rejects duplicate ids
 * or classes within the bundle. Every validation failure is an IOException naming only the file
 * name, rethrown unchecked through @SneakyThrows. Top-level "version" and "platformSdkVersion" are
 * required. Each entry inherits the bundle version unless it gives its own, and always takes the
 * bundle's SDK version.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

final class PluginManifestParser {

    private final ObjectMapper mapper;

    @Inject
    PluginManifestParser(final ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * A plugin.json that is a directory or missing counts as "no plugins", not as an error.
     */
    @SneakyThrows
    List<PluginMetadata> readManifest(final Path pluginDir) {
        final var manifest = pluginDir.resolve("plugin.json");
        if (!Files.isRegularFile(manifest)) {
            return List.of();
        }
        return parseManifest(Files.readAllBytes(manifest), manifest);
    }

    /**
     * Duplicates are checked only within this one manifest, not across bundles. The returned list
     * is unmodifiable.
     */
    @SneakyThrows
    List<PluginMetadata> parseManifest(final byte[] content, Path source) {
        final var metadata = new ArrayList<>(parseBundle(content, source));
        final var ids = new HashSet<String>();
        final var classes = new HashSet<String>();
        for (final var item : metadata) {
            if (!ids.add(item.id())) {
                throw new IOException("Duplicate plugin id in bundle: " + item.id());
            }
            if (!classes.add(item.className())) {
                throw new IOException("Duplicate plugin class in bundle: " + item.className());
            }
        }
        return List.copyOf(metadata);
    }

    /**
     * Returns at the first invalid field, so one bad entry rejects the whole bundle and none of
     * its plugins are returned.
     */
    @SneakyThrows
    private List<PluginMetadata> parseBundle(byte[] content, Path source) {
        final JsonNode root;
        try {
            root = mapper.readTree(content);
        } catch (JacksonException e) {
            throw new IOException("Invalid plugin.json in " + source.getFileName(), e);
        }
        if (root == null || !root.isObject()) {
            throw new IOException("plugin.json must contain a JSON object in " + source.getFileName());
        }
        // A missing or non-numeric schemaVersion falls back to -1 and is rejected along with any
        // value other than 1.
        if (root.path("schemaVersion").asInt(-1) != 1) {
            throw new IOException("Unsupported plugin manifest schema in " + source.getFileName());
        }

        final String version = requireString(root, "version", source);
        final String sdk = requireString(root, "platformSdkVersion", source);
        final JsonNode plugins = root.path("plugins");
        if (!plugins.isArray()) {
            throw new IOException("'plugins' must be an array in " + source.getFileName());
        }
        if (plugins.isEmpty()) {
            throw new IOException("plugin.json must declare at least one plugin in " + source.getFileName());
        }

        final var parsed = new ArrayList<PluginMetadata>();
        for (final JsonNode node : plugins) {
            if (!node.isObject()) {
                throw new IOException("Every plugins entry must be an object in " + source.getFileName());
            }
            // Enum names must match exactly after trimming; for example, "fullscreen" fails where
            // "Fullscreen" succeeds.
            final var type = parseEnum(BaseBrivezoPlugin.Type.class, requireString(node, "type", source), "type", source);
            final var developer = parseEnum(BaseBrivezoPlugin.Developer.class, requireString(node, "developer", source), "developer", source);
            // role is optional for other types, but if it is given and not blank it must still be
            // a valid Role name.
            final var role = parseEnumNode(FullscreenBrivezoPlugin.Role.class, node.path("role"), "role", source);
            if (type == BaseBrivezoPlugin.Type.Fullscreen && role == null) {
                throw new IOException("Fullscreen plugin is missing role in " + source.getFileName());
            }
            // With a bundle "version" of "2.0", an entry without its own version gets "2.0", and
            // an entry with " 2.1 " gets "2.1".
            final String entryVersion = Optional.ofNullable(optionalString(node, "version")).orElse(version);
            if (entryVersion == null) {
                throw new IOException("Missing or blank 'version' in " + source.getFileName());
            }
            // Defaults for omitted fields are singleton true and priority 0.
            parsed.add(new PluginMetadata(
                    requireString(node, "class", source),
                    type,
                    requireString(node, "id", source),
                    requireString(node, "name", source),
                    entryVersion,
                    optionalString(node, "description"),
                    requireString(node, "author", source),
                    requireString(node, "license", source),
                    optionalString(node, "website"),
                    optionalString(node, "pageUrl"),
                    optionalString(node, "docUrl"),
                    developer,
                    node.path("singleton").asBoolean(true),
                    node.path("priority").asInt(0),
                    role,
                    sdk));
        }
        return parsed;
    }

    @SneakyThrows
    private static String requireString(JsonNode node, String field, Path source) {
        return Optional.ofNullable(optionalString(node, field))
                .orElseThrow(() -> new IOException("Missing or blank '" + field + "' in " + source.getFileName()));
    }

    /**
     * Only JSON strings count. A number such as "version": 2 is treated as missing, as are blank
     * strings. Kept values are trimmed.
     */
    private static String optionalString(JsonNode node, String field) {
        final var value = node.path(field);
        return value.isTextual() && !value.asString().isBlank() ? value.asString().trim() : null;
    }

    @SneakyThrows
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, String field, Path source) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid '" + field + "' value '" + value + "' in " + source.getFileName(), e);
        }
    }

    /**
     * A missing, non-text or blank node yields null instead of an error, so required enums go
     * through requireString first.
     */
    private static <E extends Enum<E>> E parseEnumNode(Class<E> type, JsonNode node, String field, Path source) {
        return node.isTextual() && !node.asString().isBlank()
                ? parseEnum(type, node.asString().trim(), field, source)
                : null;
    }
}
