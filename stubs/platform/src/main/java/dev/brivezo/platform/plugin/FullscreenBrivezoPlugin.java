// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import javax.swing.JComponent;

/**
 * A plugin that takes the whole window.
 */
public interface FullscreenBrivezoPlugin extends BaseBrivezoPlugin {

	enum Role {
		Viewer, Editor
	}

	JComponent panel();
}
