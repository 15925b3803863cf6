/*
 * Recognises the go-to shortcut, a press of G with Shift and without Ctrl, plus Meta or Alt on
 * macOS and Alt without Meta elsewhere.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.KeyEvent;

final class GoToShortcut {

    private GoToShortcut() {
    }

    static boolean isGoToShortcut(KeyEvent event) {
        if (event.getID() != KeyEvent.KEY_PRESSED || event.getKeyCode() != KeyEvent.VK_G) {
            return false;
        }
        if (!event.isShiftDown() || event.isControlDown()) {
            return false;
        }
        if (Platform.isMac()) {
            return event.isMetaDown() || event.isAltDown();
        }
        // On platforms other than macOS, Shift+Alt+Meta+G is rejected.
        return event.isAltDown() && !event.isMetaDown();
    }
}
