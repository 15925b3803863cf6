// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

/**
 * A plugin that previews the selected entry in the other panel.
 */
public interface QuickViewBrivezoPlugin extends BaseBrivezoPlugin {

	JComponent panel();

	boolean openResource(BrivezoResource resource, AtomicBoolean cancelled);

	/** A thumbnail that fits the bounds, or {@code null} when the plugin makes none. */
	default BufferedImage thumbnail(BrivezoResource resource, int maxWidth, int maxHeight, AtomicBoolean cancelled) {
		return null;
	}
}
