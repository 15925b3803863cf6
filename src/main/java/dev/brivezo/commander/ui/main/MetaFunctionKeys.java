/*
 * Recognises a press of F1 to F12 with Shift and Meta held but neither Ctrl nor Alt; the chord can
 * match only on macOS, so everywhere else isFunctionKeyChord returns false.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.KeyEvent;

final class MetaFunctionKeys {

    private MetaFunctionKeys() {
    }

    static boolean isShiftMetaChord(boolean shiftDown, boolean controlDown, boolean altDown,
                                    boolean metaDown) {
        return Platform.isMac() && metaDown && shiftDown && !controlDown && !altDown;
    }

    static boolean isFunctionKeyChord(KeyEvent event) {
        return event.getID() == KeyEvent.KEY_PRESSED
                && isShiftMetaChord(event.isShiftDown(), event.isControlDown(),
                event.isAltDown(), event.isMetaDown())
                && event.getKeyCode() >= KeyEvent.VK_F1
                && event.getKeyCode() <= KeyEvent.VK_F12;
    }
}
