/*
 * Pairs a loaded plugin with its UI component and metadata, and passes visibility, focus, open and
 * unload calls to the plugin and, when the component is a FilePanel, to that panel too. The
 * wrapper is filled through setters after construction, so getId and getName need metadata to be
 * set first. Lombok's equals and hashCode cover every field, including the random uuid and the
 * mutable visible flag.
 */
package dev.brivezo.commander.plugin;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@EqualsAndHashCode
@ToString
public class PluginWrapper {

	@Setter
	private Component panel;

	@Setter
	private BaseBrivezoPlugin plugin;
	@Setter
	private PluginMetadata metadata;

	/**
	 * Set once per instance and never replaced, since it has no setter.
	 */
	private String uuid = UUID.randomUUID().toString();

	private boolean visible;
	
	
	public void setVisible(boolean visible) {
		// The plugin is told only about real changes; setting the same value twice sends nothing.
		if(this.visible == visible)
			return;
		this.visible = visible;
		if (plugin instanceof FilePanelBrivezoPlugin) {
			// Only file panel plugins get the visibility message, with the new value under the
			// "visible" key.
			this.plugin.act(null, "filepanel.visibility.changed", List.of(), null, Map.of("visible", visible), null);
		}
	}

	public FilePanel getFilePanel() {
		// Callers must only use this when the panel is a FilePanel; otherwise the cast throws
		// ClassCastException.
		return (FilePanel) panel;
	}

	public void unload() {
		log.info("Unloading plugin: {}", plugin.getClass().getName());
		plugin.unload();
	}

	public boolean open(BrivezoResource resource, AtomicBoolean cancelled) {
		return open(resource, cancelled, null);
	}

	/**
	 * Open a resource in plugin.
	 *
	 * @return true if the plugin is a file panel plugin, false otherwise.
	 */
	public boolean open(BrivezoResource resource, AtomicBoolean cancelled, BrivezoResource previousResource) {
		log.info("Opening resource in plugin {}: {}", plugin.getClass().getName(), resource);
		if (plugin instanceof FilePanelBrivezoPlugin) {
			// Goes through the panel's controller, so a file panel plugin's component must be a
			// FilePanel, as PluginWrapperFactory sets it up.
			getFilePanel().getController().open(resource, previousResource);
			return true;
		}
		return false;
	}

	public void gainFocus() {
		this.plugin.onFocusGained();
		if (panel instanceof FilePanel filePanel) {
			filePanel.setActive(true);
			// The nested invokeLater defers the focus request by two event-queue turns, so it runs
			// after events queued before and during the first turn.
			SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(filePanel::requestContentFocus));

		}
	}

	public void gainFocusSilently() {
		this.plugin.onFocusGained();
		if (panel instanceof FilePanel filePanel) {
			// Unlike gainFocus, this queues no content focus request.
			filePanel.updateActive(true, false);
		}
	}

	public boolean isFocused() {
		return this.plugin.isFocused();
	}

	public void loseFocus() {
		this.plugin.onFocusLost();
		if (panel instanceof FilePanel filePanel) {
			filePanel.setActive(false);
		}
	}

	public BrivezoResource getCurrentResource() {
		return plugin.getCurrentResource();
	}

	public String getId() {
		return metadata.id();
	}
	
	public String getName() {
		return metadata.name();
	}

}
