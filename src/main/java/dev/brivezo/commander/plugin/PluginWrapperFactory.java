/*
 * Builds a PluginWrapper whose UI component depends on the plugin's kind. Quick view and
 * fullscreen plugins supply their own panel. File panel plugins get a controller from the injected
 * provider, and that controller's view panel becomes the component. Any other kind is logged and
 * rejected with IllegalArgumentException.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;

import javax.swing.JComponent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PluginWrapperFactory {

	@Inject
	private Provider<FilePanelController> controllerProvider;

	public PluginWrapper create(BaseBrivezoPlugin plugin, PluginMetadata metadata, String panelPreferencesJson) {

		PluginWrapper wrapper = new PluginWrapper();
		wrapper.setPlugin(plugin);
		wrapper.setMetadata(metadata);
		
		JComponent ui;

		// The first matching check wins, so a plugin that implements several of these interfaces
		// is treated as quick view before fullscreen, and fullscreen before file panel.
		if (plugin instanceof QuickViewBrivezoPlugin quickViewBrivezoPlugin) {
			ui = quickViewBrivezoPlugin.panel();
		} else if (plugin instanceof FullscreenBrivezoPlugin fullscreenPlugin) {
			ui = fullscreenPlugin.panel();
		} else if (plugin instanceof FilePanelBrivezoPlugin filePanelPlugin) {
			var controller = controllerProvider.get();
			// Preferences are applied before init, and the view panel is read only after init.
			controller.applyPreferences(panelPreferencesJson);
			controller.init(filePanelPlugin, metadata);

			// Only file panel plugins use panelPreferencesJson; the other branches ignore it.
			ui = controller.getView().getPanel();
		} else {
			log.error("Unsupported plugin type for UI component: {}", plugin.getClass().getName());
			throw new IllegalArgumentException(
					"Unsupported plugin type for UI component: " + plugin.getClass().getName());
		}
		
		wrapper.setPanel(ui);
		
		return wrapper;
	}

}
