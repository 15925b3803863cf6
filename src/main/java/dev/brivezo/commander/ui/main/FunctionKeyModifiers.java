/*
 * Maps raw Shift, Ctrl and Alt states to the modifiers a function key should act on, treating
 * Shift+Ctrl without Alt on Linux as Alt alone. Every isXEffective method derives from
 * isShiftControlChord, so the three answers stay consistent with each other.
 */
package dev.brivezo.commander.ui.main;

import dev.brivezo.commander.common.Platform;

import java.awt.event.KeyEvent;

final class FunctionKeyModifiers {

    private FunctionKeyModifiers() {
    }

    // On Linux, Shift+Ctrl stands in for Alt.
    static boolean isShiftControlChord(boolean shiftDown, boolean controlDown, boolean altDown) {
        return Platform.isLinux() && shiftDown && controlDown && !altDown;
    }

    /**
     * Example on Linux: Shift+Ctrl gives shift false, control false and alt true; on other
     * platforms the same keys keep shift and control true and alt false.
     */
    static boolean isShiftEffective(boolean shiftDown, boolean controlDown, boolean altDown) {
        return !isShiftControlChord(shiftDown, controlDown, altDown) && shiftDown;
    }

    static boolean isControlEffective(boolean shiftDown, boolean controlDown, boolean altDown) {
        return !isShiftControlChord(shiftDown, controlDown, altDown) && controlDown;
    }

    static boolean isAltEffective(boolean shiftDown, boolean controlDown, boolean altDown) {
        return isShiftControlChord(shiftDown, controlDown, altDown) || altDown;
    }

    /**
     * Only presses of F1 to F12 qualify; release and typed events return false.
     */
    static boolean isFunctionKeyChord(KeyEvent event) {
        return event.getID() == KeyEvent.KEY_PRESSED
                && isShiftControlChord(event.isShiftDown(), event.isControlDown(), event.isAltDown())
                && event.getKeyCode() >= KeyEvent.VK_F1
                && event.getKeyCode() <= KeyEvent.VK_F12;
    }
}
