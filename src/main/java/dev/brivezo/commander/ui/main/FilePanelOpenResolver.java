/*
 * Decides how an attempt to open a resource in a file panel ends: with the id of a plugin that can
 * show it, as an access-denied case, or as unsupported. The public constructor wires the lookup to
 * the plugin registry and the denial check to a filesystem probe, while the package constructor
 * takes both functions directly. resolve asks the lookup first and consults the denial check only
 * when no usable id comes back.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public final class FilePanelOpenResolver {

    public enum Outcome {
        SUPPORTED,
        ACCESS_DENIED,
        UNSUPPORTED
    }

    /**
     * pluginId is set only for SUPPORTED, and that factory rejects null, so the other two outcomes
     * always carry null.
     */
    public record Resolution(Outcome outcome, String pluginId) {
        static Resolution supported(String pluginId) {
            return new Resolution(Outcome.SUPPORTED, Objects.requireNonNull(pluginId));
        }

        static Resolution accessDenied() {
            return new Resolution(Outcome.ACCESS_DENIED, null);
        }

        static Resolution unsupported() {
            return new Resolution(Outcome.UNSUPPORTED, null);
        }
    }

    private final Function<BrivezoResource, String> pluginIdLookup;
    private final Predicate<BrivezoResource> accessDeniedCheck;

    public FilePanelOpenResolver(PluginRegistry pluginRegistry) {
        this(resource -> {
            FilePanelBrivezoPlugin plugin = pluginRegistry.findFilePanelPlugin(resource);
            // Yields null when no plugin matches, which resolve then treats as either denied or
            // unsupported.
            return plugin != null ? pluginRegistry.getMetadata(plugin).id() : null;
        }, FilePanelOpenResolver::isInaccessibleDirectory);
    }

    FilePanelOpenResolver(
            Function<BrivezoResource, String> pluginIdLookup,
            Predicate<BrivezoResource> accessDeniedCheck
    ) {
        this.pluginIdLookup = Objects.requireNonNull(pluginIdLookup);
        this.accessDeniedCheck = Objects.requireNonNull(accessDeniedCheck);
    }

    public Resolution resolve(BrivezoResource resource) {
        String pluginId = pluginIdLookup.apply(resource);
        // A blank id such as "  " counts as no plugin, so it falls through to the access check
        // instead of producing a SUPPORTED result.
        if (pluginId != null && !pluginId.isBlank()) {
            return Resolution.supported(pluginId);
        }
        return accessDeniedCheck.test(resource)
                ? Resolution.accessDenied()
                : Resolution.unsupported();
    }

    private static boolean isInaccessibleDirectory(BrivezoResource resource) {
        if (resource == null) {
            return false;
        }

        try {
            Path path = resource.getPath();
            // Only paths on the default file system are probed, so resources from any other
            // provider are never reported as denied.
            if (path == null || path.getFileSystem() != FileSystems.getDefault()) {
                return false;
            }
            return Files.isDirectory(path) && !Files.isReadable(path);
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
