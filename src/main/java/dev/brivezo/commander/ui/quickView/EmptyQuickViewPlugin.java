/*
 * Fallback quick-view plugin that accepts every resource and shows only its path in the injected
 * preview panel, which also serves as its view component; it needs no initialisation.
 */
package dev.brivezo.commander.ui.quickView;

import com.google.inject.Inject;

import dev.brivezo.platform.plugin.BrivezoResource;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

public class EmptyQuickViewPlugin extends BaseQuickViewPlugin {

	@Inject
	private ResourcePreviewPanel previewPanel;

	@Override
	public boolean supports(BrivezoResource resource) {
		return true;
	}

	@Override
	public boolean openResource(BrivezoResource resource, AtomicBoolean cancelled) {
		// A null resource sends a null path and is still stored as current; success is reported
		// without reading the cancel flag.
		previewPanel.showPath(resource == null ? null : resource.getPath());
		currentResource = resource;
		return true;
	}

	@Override
	protected String pluginName() {
		return "NoQuickViewAvailablePlugin";
	}

	@Override
	public JComponent panel() {
		return previewPanel;
	}

	@Override
	public void init() {
	}

}
