package dev.brivezo.commander.ui.pluginManagement;

import dev.brivezo.commander.plugin.LocalPluginCandidate;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.RiskWarning;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

/**
 * The developer-mode warning for installing a plugin from an arbitrary file.
 *
 * <h2>The two decisions are kept apart</h2>
 * Trusting a file is fatal or it is not: the install button stays disabled until
 * the warning has been read to the end and the understanding box ticked.
 * Trusting a developer across rebuilds is a convenience: that box is left free
 * and ticked by default.  One control does not carry both.
 */
public class LocalPluginWarningDialog {

    /**
     * This is the initial size. The minimum size below keeps the warning, the details and the
     * buttons usable when the dialog is shrunk.
     */
    private static final Dimension WINDOW_SIZE = new Dimension(880, 720);
    private static final Dimension MINIMUM_WINDOW_SIZE = new Dimension(600, 480);

    /**
     * @param accepted whether the developer chose to install at all
     * @param autoReload whether a rebuild of the same file may load
     * without stopping to ask again (see {@link LocalPluginCandidate}).
     * Meaningless when {@code accepted} is {@code false}.
     */
    public record Choice(boolean accepted, boolean autoReload) {

        /**
         * This is what show returns unless Install is pressed. Cancel, Escape and closing the
         * window all leave it in place.
         */
        static Choice cancelled() {
            return new Choice(false, false);
        }
    }

    /**
     * Show the warning for {@code candidate} and return the developer's choice.
     * Blocks until the dialog closes.
     */
    public Choice show(Window owner, RiskWarning warning, LocalPluginCandidate candidate) {

        // Application modality makes setVisible(true) block until dispose, which is what lets show
        // return the choice directly.
        JDialog dialog = new JDialog(owner, "Install an unverified plugin", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Shared between the buttons and the listeners that enable them.
        Choice[] choice = { Choice.cancelled() };

        JCheckBox understand = new JCheckBox("I understand the risks and take responsibility for this plugin");
        understand.setFont(understand.getFont().deriveFont(Font.BOLD));

        JCheckBox autoReload = new JCheckBox(
                "Reload this bundle automatically when the file changes (for a plugin you are building)");
        autoReload.setSelected(true);
        autoReload.setToolTipText("<html>With this on, a rebuild of the same file loads at the next start without asking again.<br>"
                + "With it off, any change to the file stops it loading until you approve the new contents.</html>");

        JButton install = new JButton("Install unverified plugin");
        // The button is enabled only through refreshInstallButton, once both conditions hold.
        install.setEnabled(false);
        install.addActionListener(e -> {
            // The auto-reload box is read when Install is clicked, not when the dialog was built.
            choice[0] = new Choice(true, autoReload.isSelected());
            dialog.dispose();
        });

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());

        // --- The warning itself, read to the end before anything unlocks -------
        JScrollPane warningScroll = buildWarningPane(warning);
        // A one-element array lets the lambdas change the flag. Once set it is never reset, so
        // scrolling back up does not relock, but unticking the box does.
        boolean[] readToEnd = { false };
        Runnable refreshInstallButton = () -> install.setEnabled(readToEnd[0] && understand.isSelected());

        understand.addActionListener(e -> refreshInstallButton.run());
        JScrollBar warningBar = warningScroll.getVerticalScrollBar();
        warningBar.addAdjustmentListener(e -> {
            // A few pixels of slack so that being *at* the bottom always counts.
            if (warningBar.getValue() + warningBar.getVisibleAmount() >= warningBar.getMaximum() - 4) {
                // For example, with a maximum of 1000 and a visible amount of 400, a value of 596
                // reaches 996 and counts as the end.
                readToEnd[0] = true;
                refreshInstallButton.run();
            }
        });

        // If the warning fits without scrolling there is nothing left to read.
        // Counted only once we know how large the dialog actually is.
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Start at the top, then unlock straight away if nothing needs scrolling.
                SwingUtilities.invokeLater(() -> {
                    // Resetting to the top also fires the adjustment listener. At the top it only
                    // unlocks when the whole text already fits.
                    warningScroll.getViewport().setViewPosition(new Point(0, 0));
                    // The visible amount covering the whole range means there is no scrolling left
                    // to do.
                    if (warningBar.getVisibleAmount() >= warningBar.getMaximum()) {
                        readToEnd[0] = true;
                        refreshInstallButton.run();
                    }
                });
            }
        });

        // --- Layout ------------------------------------------------------------
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
        content.add(buildHeader(warning, candidate), BorderLayout.NORTH);

        JPanel centre = new JPanel(new BorderLayout(0, 10));
        centre.setOpaque(false);
        centre.add(warningScroll, BorderLayout.CENTER);
        centre.add(buildDetailsPanel(candidate), BorderLayout.SOUTH);
        content.add(centre, BorderLayout.CENTER);

        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.setOpaque(false);
        south.add(understand);
        south.add(autoReload);

        // The check boxes sit beside the buttons they unlock.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(install);

        JPanel bottom = new JPanel(new BorderLayout(12, 8));
        bottom.setOpaque(false);
        bottom.add(south, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);
        content.add(bottom, BorderLayout.SOUTH);

        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus. It disposes the
        // dialog and keeps the cancelled choice.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cancel");
        dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        });
        // Enter presses Cancel, so a stray keypress can never install.
        dialog.getRootPane().setDefaultButton(cancel);

        dialog.setContentPane(content);
        // The size is set before setLocationRelativeTo, so centring uses the final size.
        dialog.setSize(WINDOW_SIZE);
        dialog.setMinimumSize(MINIMUM_WINDOW_SIZE);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        return choice[0];
    }

    // ---- Header -------------------------------------------------------------

    /**
     * A warning, not a reassurance.  The title takes the Look and Feel's warning
     * colour ({@code Component.warning.focusedBorderColor}) when it names one.
     */
    private JComponent buildHeader(RiskWarning warning, LocalPluginCandidate candidate) {
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);

        JLabel title = new JLabel("⚠  Install an unverified plugin");
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4f));
        // The title falls back to its own colour when the Look and Feel defines no warning colour.
        title.setForeground(warningColor(title.getForeground()));
        header.add(title, BorderLayout.NORTH);

        String path = candidate.isReplacement()
                ? "Replacing the locally installed " + candidate.fileName()
                : candidate.fileName();
        JLabel subtitle = new JLabel(path + " — " + warning.summary() + ", please read it in full.");
        header.add(subtitle, BorderLayout.CENTER);
        return header;
    }

    private JScrollPane buildWarningPane(RiskWarning warning) {
        // The text carries its own line breaks, so it is not wrapped again.
        JTextArea text = new JTextArea(warning.text());
        text.setEditable(false);
        text.setLineWrap(false);
        text.setFont(monospacedFont());
        text.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        // Read from the top.
        ((DefaultCaret) text.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        text.setCaretPosition(0);

        JScrollPane scroll = new JScrollPane(text);
        // Each wheel or arrow step scrolls 16 pixels, rather than the default increment.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    // ---- The file being installed ------------------------------------------

    private JComponent buildDetailsPanel(LocalPluginCandidate candidate) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("The file you are about to install"),
                BorderFactory.createEmptyBorder(4, 8, 8, 8)));

        int row = 0;
        // addRow returns the next free row index, which is threaded through each call.
        row = addRow(panel, row, "From:", createValueLabel(candidate.source().toString()));
        row = addRow(panel, row, "Stored as:", createValueLabel(candidate.fileName()));
        row = addRow(panel, row, "Size:", createValueLabel(formatSize(candidate.sizeBytes())));

        // Shown so that it can be compared with a published digest.
        JLabel digest = new JLabel(candidate.displayDigest());
        digest.setFont(monospacedFont());
        digest.setToolTipText("Compare this with the digest published by whoever gave you the file.");
        row = addRow(panel, row, "SHA-256:", digest);

        StringBuilder declarations = new StringBuilder("<html>");
        // Every bundle-declared value is escaped because the label renders HTML. Null fields show
        // as empty, except type, which String.valueOf shows as "null". With no declarations, only
        // the disclaimer line appears.
        for (PluginMetadata metadata : candidate.declarations()) {
            declarations.append("<b>").append(escapeHtml(metadata.name())).append("</b> ")
                    .append(escapeHtml(metadata.version()))
                    .append(" &nbsp;<i>").append(escapeHtml(metadata.id())).append("</i><br>")
                    .append("&nbsp;&nbsp;&nbsp;").append(escapeHtml(String.valueOf(metadata.type())))
                    .append(" • class ").append(escapeHtml(metadata.className()))
                    .append("<br>&nbsp;&nbsp;&nbsp;declares author ").append(escapeHtml(metadata.author()))
                    .append(", licence ").append(escapeHtml(metadata.license()))
                    .append("<br>");
        }
        declarations.append("<i>These details are declared by the bundle itself and are not verified.</i></html>");
        row = addRow(panel, row, "Declares:", new JLabel(declarations.toString()));

        if (candidate.isReplacement()) {
            // A replacement with no recorded approval time falls back to generic wording.
            String at = candidate.replaces().installedAt();
            // This is the last row, so its returned index is not needed.
            addRow(panel, row, "Replaces:", createValueLabel(
                    at == null ? "the copy already installed under this name" : "the copy approved on " + at));
        }
        return panel;
    }

    private static int addRow(JPanel panel, int row, String label, JComponent value) {
        GridBagConstraints keyConstraints = new GridBagConstraints();
        keyConstraints.gridx = 0;
        keyConstraints.gridy = row;
        keyConstraints.anchor = GridBagConstraints.NORTHWEST;
        keyConstraints.insets = new Insets(2, 0, 2, 10);
        JLabel key = new JLabel(label);
        key.setFont(key.getFont().deriveFont(Font.BOLD));
        panel.add(key, keyConstraints);

        GridBagConstraints valueConstraints = new GridBagConstraints();
        valueConstraints.gridx = 1;
        valueConstraints.gridy = row;
        valueConstraints.weightx = 1;
        valueConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueConstraints.anchor = GridBagConstraints.NORTHWEST;
        valueConstraints.insets = new Insets(2, 0, 2, 0);
        panel.add(value, valueConstraints);
        return row + 1;
    }

    private static JLabel createValueLabel(String text) {
        return new JLabel(text);
    }

    /**
     * For example, 1023 gives "1023 bytes", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice. Null
     * becomes an empty string.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The LAF's warning colour when it names one, else the given fallback. */
    private static Color warningColor(Color fallback) {
        // Only some Look and Feels define this key. Otherwise it is null and the fallback is used.
        Color color = UIManager.getColor("Component.warning.focusedBorderColor");
        return color != null ? color : fallback;
    }

    private static Font monospacedFont() {
        // The fallback order is "defaultFont", then "Label.font", then 13 points. Only the size is
        // taken, and the family is always monospaced.
        Font base = UIManager.getFont("defaultFont");
        if (base == null) {
            base = UIManager.getFont("Label.font");
        }
        int size = base == null ? 13 : base.getSize();
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }
}
