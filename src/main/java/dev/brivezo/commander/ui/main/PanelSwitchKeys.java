/*
 * Defines and matches the keystrokes tied to the left and right panel sides: Alt+F1 or Alt+F2 on
 * Windows, Meta+Shift+1 or 2 on macOS, and Ctrl+Shift+1 or 2 elsewhere. matchesEvent compares a
 * pressed key with the primary keystroke and on Linux also accepts the Alt+F1 and Alt+F2 forms.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

final class PanelSwitchKeys {

    enum PanelSide {
        LEFT(KeyEvent.VK_F1, KeyEvent.VK_1),
        RIGHT(KeyEvent.VK_F2, KeyEvent.VK_2);

        private final int functionKeyCode;
        private final int digitKeyCode;

        PanelSide(int functionKeyCode, int digitKeyCode) {
            this.functionKeyCode = functionKeyCode;
            this.digitKeyCode = digitKeyCode;
        }
    }

    private PanelSwitchKeys() {
    }

    static KeyStroke primaryKeyStroke(PanelSide side) {
        if (Platform.isWindows()) {
            return altKeyStroke(side);
        }
        if (Platform.isMac()) {
            return KeyStroke.getKeyStroke(side.digitKeyCode,
                    InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        }
        return KeyStroke.getKeyStroke(side.digitKeyCode,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    }

    static boolean matchesEvent(KeyEvent event, PanelSide side) {
        if (event.getID() != KeyEvent.KEY_PRESSED) {
            return false;
        }
        KeyStroke pressed = KeyStroke.getKeyStrokeForEvent(event);
        // KeyStroke equality compares key code and modifiers, so the held modifiers must match
        // exactly; for example Shift+Alt+F1 does not match Alt+F1.
        return pressed.equals(primaryKeyStroke(side))
                || (Platform.isLinux() && pressed.equals(altKeyStroke(side)));
    }

    private static KeyStroke altKeyStroke(PanelSide side) {
        return KeyStroke.getKeyStroke(side.functionKeyCode, InputEvent.ALT_DOWN_MASK);
    }
}
