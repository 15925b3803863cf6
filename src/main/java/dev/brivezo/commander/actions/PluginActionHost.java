/*
 * Presents the plugins known to PluginRegistry as ActionHost sources. sources() builds a fresh
 * list on each call that pairs each file-panel plugin with its metadata id and skips plugins with
 * null metadata. pluginFor resolves an id directly through the registry, and the registry is the
 * only state the class holds.
 */
package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ActionHost} backed by the {@link PluginRegistry}: one source per
 * registered plugin that has metadata.
 */
@Singleton
final class PluginActionHost implements ActionHost {

    private final PluginRegistry pluginRegistry;

    @Inject
    PluginActionHost(PluginRegistry pluginRegistry) {
        this.pluginRegistry = pluginRegistry;
    }

    @Override
    public List<Source> sources() {
        List<Source> sources = new ArrayList<>();
        // Order follows getFilePanelPlugins, and the list is rebuilt each call, so later
        // registrations appear on the next call.
        for (FilePanelBrivezoPlugin plugin : pluginRegistry.getFilePanelPlugins()) {
            PluginMetadata meta = pluginRegistry.getMetadata(plugin);
            if (meta != null) {
                sources.add(new Source(meta.id(), plugin));
            }
        }
        return sources;
    }

    @Override
    public FilePanelBrivezoPlugin pluginFor(String pluginId) {
        // Delegates without checking that the id was among those returned by sources().
        return pluginRegistry.getPluginById(pluginId);
    }
}
