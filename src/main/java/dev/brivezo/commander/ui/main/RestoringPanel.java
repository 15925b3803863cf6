/*
 * Shows a bold, centred restoring message with an Esc hint and a button, and offers a single
 * show-panels callback. The callback can fire from the button, from Esc anywhere in the focused
 * window, or from an automatic timer that showPanels starts; invokeShowAction clears it before
 * running, so each assigned callback runs at most once. showPanels swaps in a new callback and
 * message and reveals the content at once, while cancel stops both timers and drops the callback
 * so no trigger does anything afterwards.
 */
package dev.brivezo.commander.ui.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Panel shown while a restore is in progress.
 * Its content appears only after a short delay, so fast restores do not
 * flash a visible control.
 */
final class RestoringPanel extends JPanel {

    private final JPanel contentPanel = new JPanel();
    private final JLabel messageLabel = new JLabel();
    private final JLabel hintLabel = new JLabel();
    private final JButton showPanelsButton = new JButton("Show panels");
    private final Timer showDelayTimer;

    /**
     * Null after the first run or after cancel, in which case every trigger is a no-op.
     */
    private Runnable onShowPanels;
    private Timer autoShowTimer;
    /**
     * Once set, updateRestoringMessage no longer overwrites the message given to showPanels.
     */
    private boolean panelsShown;

    RestoringPanel(String displayName, Runnable onShowPanels) {
        super(new GridBagLayout());
        this.onShowPanels = onShowPanels;
        setOpaque(true);
        setBackground(UIManager.getColor("Panel.background"));
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD,
                messageLabel.getFont().getSize2D() + 4f));
        messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        updateRestoringMessage(displayName);
        Color hintColor = UIManager.getColor("Label.disabledForeground");
        if (hintColor != null) {
            hintLabel.setForeground(hintColor);
        }
        hintLabel.setText("Press Esc to show the panels instead.");
        hintLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        showPanelsButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        showPanelsButton.addActionListener(e -> invokeShowAction());
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(messageLabel);
        contentPanel.add(Box.createVerticalStrut(8));
        contentPanel.add(hintLabel);
        contentPanel.add(Box.createVerticalStrut(16));
        contentPanel.add(showPanelsButton);
        contentPanel.setVisible(false);
        add(contentPanel);
        // WHEN_IN_FOCUSED_WINDOW makes Esc fire while focus is anywhere in the window, not only on
        // this panel.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "brivezo.restoring.showPanels");
        getActionMap().put("brivezo.restoring.showPanels", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                invokeShowAction();
            }
        });
        // One-shot: 250 ms after construction the content becomes visible unless showPanels or
        // cancel has stopped the timer first.
        showDelayTimer = new Timer(250, e -> contentPanel.setVisible(true));
        showDelayTimer.setRepeats(false);
        showDelayTimer.start();
    }

    void updateRestoringMessage(String displayName) {
        if (!panelsShown) {
            setMessage("Restoring " + displayName + "\u2026");
        }
    }

    private void setMessage(String message) {
        // The ampersand is replaced first so the entities added for angle brackets are not escaped
        // again; escaping makes "a<b" render literally inside the HTML label, and the fixed 560px
        // width lets long names wrap.
        String escaped = (message == null ? "" : message).replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;");
        messageLabel.setText(
                "<html><div style='text-align:center; width:560px'>" + escaped
                        + "</div></html>");
    }

    void showPanels(String panelMessage, Runnable showAction) {
        panelsShown = true;
        showDelayTimer.stop();
        onShowPanels = showAction;
        setMessage(panelMessage);
        hintLabel.setText("Showing the panels\u2026");
        contentPanel.setVisible(true);
        // A repeated showPanels call stops the earlier countdown so only one automatic run is
        // pending.
        if (autoShowTimer != null) {
            autoShowTimer.stop();
        }
        // After 2500 ms the current callback runs automatically unless the button or Esc has
        // already run it.
        autoShowTimer = new Timer(2500, e -> invokeShowAction());
        autoShowTimer.setRepeats(false);
        autoShowTimer.start();
    }

    void focusButton() {
        showPanelsButton.requestFocusInWindow();
    }

    void cancel() {
        showDelayTimer.stop();
        if (autoShowTimer != null) {
            autoShowTimer.stop();
        }
        onShowPanels = null;
    }

    private void invokeShowAction() {
        // Reading and clearing the field before running means a second trigger, such as the timer
        // firing after a button click, finds null and does nothing.
        Runnable action = onShowPanels;
        onShowPanels = null;
        if (action != null) {
            action.run();
        }
    }
}
