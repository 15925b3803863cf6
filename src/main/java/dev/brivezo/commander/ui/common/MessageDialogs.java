/*
 * Shows a JOptionPane message dialog later on the Swing event thread, so callers on any thread
 * return without waiting for it.
 */
package dev.brivezo.commander.ui.common;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class MessageDialogs {

    public static void showMessage(final Component parent, final Object message, final String title, final int messageType) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, title, messageType));
    }
}
