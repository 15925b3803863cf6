package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.workspace.WorkspaceScope;
import dev.brivezo.platform.BrivezoSettings;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JFrame;

/**
 * Saves and restores a workspace window's bounds and maximized state in that workspace's
 * {@code MainWindow@<id>} namespace (the keys SettingsCatalog hides).
 */
public class WindowStateService {

	private static final String NAMESPACE = "MainWindow";

	@Inject
	private BrivezoSettings settings;

	/** Applies the saved bounds (when they are still on a screen) and the maximized state. */
	public void restore(Window window, WorkspaceScope scope) {
		String namespace = scope.namespace(NAMESPACE);
		Integer x = number(namespace, "windowX");
		Integer y = number(namespace, "windowY");
		Integer width = number(namespace, "windowWidth");
		Integer height = number(namespace, "windowHeight");
		// All four values must be stored and the size positive; otherwise the window keeps its own
		// size and place.
		if (x != null && y != null && width != null && height != null && width > 0 && height > 0) {
			Rectangle bounds = new Rectangle(x, y, width, height);
			// Bounds saved on a screen that is no longer attached keep their size but are centred
			// on the screen.
			if (isOnScreen(bounds)) {
				window.setBounds(bounds);
			} else {
				window.setSize(width, height);
				window.setLocationRelativeTo(null);
			}
		}
		Integer state = number(namespace, "extendedState");
		if (window instanceof Frame frame && state != null) {
			// Only the maximized bits are kept, so a window saved minimized never opens minimized:
			// a stored 7 restores as 6.
			frame.setExtendedState(state & Frame.MAXIMIZED_BOTH);
		}
	}

	/** Saves the maximized state, and the bounds while the window is not maximized. */
	public void save(JFrame window, WorkspaceScope scope) {
		String namespace = scope.namespace(NAMESPACE);
		int state = window.getExtendedState() & Frame.MAXIMIZED_BOTH;
		settings.set(namespace, "extendedState", state);
		// Bounds are saved only in the normal state, so a maximized size never replaces the size
		// the window restores to.
		if (state == Frame.NORMAL && window.getWidth() > 0 && window.getHeight() > 0) {
			settings.set(namespace, "windowX", window.getX());
			settings.set(namespace, "windowY", window.getY());
			settings.set(namespace, "windowWidth", window.getWidth());
			settings.set(namespace, "windowHeight", window.getHeight());
		}
	}

	private Integer number(String namespace, String key) {
		// JSON numbers may come back as Integer, Long or Double; a fraction is truncated, and a
		// non-number counts as missing.
		return settings.get(namespace, key) instanceof Number n ? n.intValue() : null;
	}

	private static boolean isOnScreen(Rectangle bounds) {
		// Without a display there are no screens to check against.
		if (GraphicsEnvironment.isHeadless()) {
			return true;
		}
		return Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
				.anyMatch(device -> device.getDefaultConfiguration().getBounds().intersects(bounds));
	}
}
