package dev.brivezo.commander.actions;

import com.google.inject.ImplementedBy;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.util.List;

/**
 * Supplies the panel-plugin templates that expose actions to the platform.
 */
@ImplementedBy(PluginActionHost.class)
public interface ActionHost {

    /** One plugin together with its loaded template. */
    record Source(String pluginId, FilePanelBrivezoPlugin template) {
    }

    /** All plugin templates currently contributing actions. */
    List<Source> sources();

    /** The loaded template for {@code pluginId}. */
    FilePanelBrivezoPlugin pluginFor(String pluginId);
}
