package dev.brivezo.commander.workspace;

import dev.brivezo.commander.common.Platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The keystrokes of the workspace menu. Previous/next also answer to Ctrl+Shift+Tab / Ctrl+Tab (and
 * Cmd+Shift+[ / ] on macOS), which Swing keeps for focus traversal and a focused table keeps for itself:
 * the window's key dispatcher handles the navigation strokes ({@link #isReserved}), so menu items skip them.
 */
public final class WorkspaceShortcuts {

	/**
	 * Static methods only; no instances.
	 */
	private WorkspaceShortcuts() {
	}

	/** Cmd on macOS, Ctrl elsewhere. */
	public static int menuShortcutMask() {
		return Platform.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
	}

	/** Ctrl/Cmd+1..9 for the first nine workspaces; {@code null} for the rest. */
	public static KeyStroke switchStroke(int index) {
		// VK_1 to VK_9 are consecutive codes, so index 0 gives 1 and index 8 gives 9. A null
		// stroke leaves the menu item without an accelerator.
		return index >= 0 && index < 9 ? KeyStroke.getKeyStroke(KeyEvent.VK_1 + index, menuShortcutMask()) : null;
	}

	public static KeyStroke duplicateStroke() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_D, menuShortcutMask() | InputEvent.SHIFT_DOWN_MASK);
	}

	public static KeyStroke previousStroke() {
		// Cmd+Alt+Left on macOS and Ctrl+PageUp elsewhere; moveLeftStroke adds Shift to this.
		return Platform.isMac()
				? KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)
				: KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK);
	}

	public static KeyStroke nextStroke() {
		return Platform.isMac()
				? KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)
				: KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK);
	}

	public static KeyStroke moveLeftStroke() {
		// Same key as previous with Shift added, e.g. Ctrl+Shift+PageUp outside macOS.
		return withShift(previousStroke());
	}

	public static KeyStroke moveRightStroke() {
		return withShift(nextStroke());
	}

	/** Whether the event is Ctrl+Shift+Tab (or Cmd+Shift+[ on macOS), or the previous stroke. */
	public static boolean isPrevious(KeyEvent event) {
		return matches(event, previousStroke())
				|| matches(event, KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
						InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK))
				|| Platform.isMac() && matches(event, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET,
						InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
	}

	/** Whether the event is Ctrl+Tab (or Cmd+Shift+] on macOS), or the next stroke. */
	public static boolean isNext(KeyEvent event) {
		return matches(event, nextStroke())
				|| matches(event, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK))
				|| Platform.isMac() && matches(event, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET,
						InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
	}

	/** The navigation strokes the window's key dispatcher handles; the menu must not act on them again. */
	public static boolean isReserved(KeyEvent event) {
		// The move strokes are reserved too, since they share keys with previous and next.
		return isPrevious(event) || isNext(event)
				|| matches(event, moveLeftStroke()) || matches(event, moveRightStroke());
	}

	private static boolean matches(KeyEvent event, KeyStroke stroke) {
		// Only KEY_PRESSED counts, so the matching typed and released events of one keystroke do
		// not act again. A null event never matches.
		return event != null && event.getID() == KeyEvent.KEY_PRESSED
				&& KeyStroke.getKeyStrokeForEvent(event).equals(stroke);
	}

	private static KeyStroke withShift(KeyStroke stroke) {
		// Keeps the key code and adds Shift to whatever modifiers were there.
		return KeyStroke.getKeyStroke(stroke.getKeyCode(), stroke.getModifiers() | InputEvent.SHIFT_DOWN_MASK);
	}
}
