/*
 * Checks WorkspaceShortcuts against synthetic key presses. Ctrl+Tab is next; Ctrl+Shift+Tab is
 * previous and reserved; plain Tab is not next; Ctrl+W is not reserved.
 */
package dev.brivezo.commander.workspace;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class WorkspaceShortcutsTest {

	private static KeyEvent press(int modifiers, int code) {
		// A new JPanel serves as the non-null source every KeyEvent needs.
		return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	void ctrlTabSwitchesWorkspacesAndTheMenuLeavesItAlone() {
		assertTrue(WorkspaceShortcuts.isNext(press(CTRL_DOWN_MASK, KeyEvent.VK_TAB)));
		assertTrue(WorkspaceShortcuts.isPrevious(press(CTRL_DOWN_MASK | SHIFT_DOWN_MASK, KeyEvent.VK_TAB)));
		assertTrue(WorkspaceShortcuts.isReserved(press(CTRL_DOWN_MASK | SHIFT_DOWN_MASK, KeyEvent.VK_TAB)));
		assertFalse(WorkspaceShortcuts.isNext(press(0, KeyEvent.VK_TAB)));
		assertFalse(WorkspaceShortcuts.isReserved(press(CTRL_DOWN_MASK, KeyEvent.VK_W)));
	}
}
