/*
 * Runs a modal Swing dialog for listing, editing, previewing and managing themes held by
 * ThemeService. Choosing a list entry loads that scheme into the name, base theme, font and colour
 * fields, with the updating flag set. Any later edit goes through onEditorChanged to previewTheme,
 * which merges the fields into a new scheme and publishes it as a preview event. The shared state
 * is selectedId, colorOverrides and updating. List-changing actions call selectTheme to reload and
 * reselect, and closing the dialog republishes the service's active theme.
 */
package dev.brivezo.commander.ui.theme;

import com.google.inject.Inject;

import dev.brivezo.commander.common.FontSettings;
import dev.brivezo.commander.common.LookAndFeelSettings;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.platform.BrivezoThemeScheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.extern.slf4j.Slf4j;

/**
 * Each showThemes call builds a fresh ThemeEditor, so no editor state carries over from one
 * opening to the next.
 */
@Slf4j
public class ThemeManagerDialog {

    /**
     * These keys always come first in the Colors panel, in this order. A key gets a row only if
     * the scheme overrides it or UIManager holds a colour for it.
     */
    private static final List<String> COLOR_KEYS = List.of(
            "Panel.background",
            "Panel.foreground",
            "Table.background",
            "Table.foreground",
            "Table.selectionBackground",
            "Table.selectionForeground",
            "Table.gridColor",
            "TableHeader.background",
            "TableHeader.foreground",
            "List.background",
            "List.foreground",
            "List.selectionBackground",
            "List.selectionForeground",
            "MenuBar.background",
            "MenuBar.foreground",
            "TextField.background",
            "TextField.foreground",
            "Component.focusColor",
            "Component.linkColor"
    );

    @Inject
    private ThemeService themeService;

    @Inject
    private ObjectEventBus eventBus;

    /**
     * The dialog is modal, so this call blocks until the dialog is disposed.
     */
    public void showThemes(JFrame owner) {
        new ThemeEditor(owner).show();
    }

    private final class ThemeEditor {
        private final JFrame owner;
        private final JDialog dialog;
        private final DefaultListModel<ThemeService.ThemeSummary> themeListModel = new DefaultListModel<>();
        private final JList<ThemeService.ThemeSummary> themeList = new JList<>(themeListModel);
        private final JTextField nameField = new JTextField();
        /**
         * Maps display names to base class names. The keys fill the combo box in map order, and
         * selectBaseTheme searches the values to go back the other way.
         */
        private final LinkedHashMap<String, String> baseThemes = LookAndFeelSettings.defaultLafs();
        private final JComboBox<String> baseThemeBox = new JComboBox<>(baseThemes.keySet().toArray(String[]::new));
        private final JComboBox<String> fontBox = new JComboBox<>(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()
        );
        /**
         * Starts at 14 and steps by 1 between 8 and 32 until a theme's own size is loaded.
         */
        private final JSpinner fontSizeSpinner = new JSpinner(new SpinnerNumberModel(14, 8, 32, 1));
        private final JPanel colorsPanel = new JPanel();
        private final JButton duplicateButton = new JButton("Duplicate");
        private final JButton deleteButton = new JButton("Delete");
        private final JButton setActiveButton = new JButton("Set active");
        private final JButton saveButton = new JButton("Save");

        /**
         * Stays null until a list entry is chosen, and every action method returns early while it
         * is null.
         */
        private String selectedId;
        /**
         * Holds the scheme's UI defaults minus the font and base keys, plus colours picked in this
         * session, in insertion order.
         */
        private final Map<String, String> colorOverrides = new LinkedHashMap<>();
        // Set while loading a theme into the editor so that field updates do not trigger previews
        private boolean updating;

        /**
         * Only the modal dialog is created here; the components are built and wired in show.
         */
        private ThemeEditor(JFrame owner) {
            this.owner = owner;
            this.dialog = new JDialog(owner, "Themes", true);
        }

        private void show() {
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            JPanel root = new JPanel(new BorderLayout(12, 12));
            root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            root.add(buildListPanel(), BorderLayout.WEST);
            root.add(buildEditorPanel(), BorderLayout.CENTER);
            root.add(buildButtonBar(), BorderLayout.SOUTH);

            // Must run before setVisible, because the modal call blocks. The selection fills the
            // editor and fires the first preview.
            selectTheme(themeService.activeThemeId());

            dialog.setContentPane(root);
            dialog.setSize(820, 560);
            dialog.setLocationRelativeTo(owner);
            // Escape disposes the dialog the same way the Close button does, so windowClosed still
            // runs.
            root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeThemes");
            root.getActionMap().put("closeThemes", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Uses the two-argument event, unlike previews, and carries the service's
                    // active theme. It runs on every dispose path: Close, Escape, the window frame
                    // and Set active.
                    eventBus.publish(new ThemeChangedEvent(ThemeManagerDialog.this, themeService.getActiveTheme()));
                }
            });
            dialog.setVisible(true);
        }

        private JPanel buildListPanel() {
            JPanel panel = new JPanel(new BorderLayout(0, 8));

            themeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Appends markers to the name, so a built-in active theme named Dark shows as "Dark
            // (built-in)  ★".
            themeList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value,
                                                              int index, boolean selected, boolean focused) {
                    super.getListCellRendererComponent(list, value, index, selected, focused);
                    ThemeService.ThemeSummary entry = (ThemeService.ThemeSummary) value;
                    String label = entry.name();
                    if (entry.readOnly()) label += "  (built-in)";
                    if (entry.active()) label += "  ★";
                    setText(label);
                    return this;
                }
            });
            themeList.addListSelectionListener(e -> {
                // Skips adjusting events so a theme is loaded once per selection change, not on
                // every intermediate step of a drag.
                if (!e.getValueIsAdjusting()) onThemeSelected();
            });

            panel.add(new JLabel("Themes"), BorderLayout.NORTH);
            panel.add(new JScrollPane(themeList), BorderLayout.CENTER);

            JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            JButton newButton = new JButton("New");
            newButton.addActionListener(e -> newTheme());
            duplicateButton.addActionListener(e -> duplicateTheme());
            deleteButton.addActionListener(e -> deleteTheme());
            listButtons.add(newButton);
            listButtons.add(duplicateButton);
            listButtons.add(deleteButton);
            panel.add(listButtons, BorderLayout.SOUTH);
            // Uses at least 240 pixels, or the button row's width if that is wider. The zero
            // height leaves the WEST slot to stretch vertically.
            panel.setPreferredSize(new Dimension(Math.max(240, listButtons.getPreferredSize().width), 0));
            return panel;
        }

        private JPanel buildEditorPanel() {
            JPanel panel = new JPanel(new BorderLayout(0, 10));

            JPanel top = new JPanel();
            top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

            JPanel namePanel = new JPanel(new BorderLayout(8, 0));
            namePanel.add(new JLabel("Name"), BorderLayout.WEST);
            // Each keystroke in the name previews the theme, unless a theme is being loaded.
            nameField.getDocument().addDocumentListener(new RunnableDocumentListener(this::onEditorChanged));
            namePanel.add(nameField, BorderLayout.CENTER);
            top.add(namePanel);
            top.add(Box.createVerticalStrut(8));

            JPanel lafPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            lafPanel.add(new JLabel("Base theme"));
            baseThemeBox.setPreferredSize(new Dimension(260, baseThemeBox.getPreferredSize().height));
            baseThemeBox.addActionListener(e -> onEditorChanged());
            lafPanel.add(baseThemeBox);
            top.add(lafPanel);

            JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            fontPanel.add(new JLabel("Font"));
            fontBox.setPreferredSize(new Dimension(220, fontBox.getPreferredSize().height));
            // Programmatic setSelectedItem also fires these listeners, which is why
            // onEditorChanged checks the updating flag.
            fontBox.addActionListener(e -> onEditorChanged());
            fontSizeSpinner.addChangeListener(e -> onEditorChanged());
            fontPanel.add(fontBox);
            fontPanel.add(new JLabel("Size"));
            fontPanel.add(fontSizeSpinner);
            top.add(fontPanel);

            panel.add(top, BorderLayout.NORTH);

            colorsPanel.setLayout(new BoxLayout(colorsPanel, BoxLayout.Y_AXIS));
            JScrollPane colorsScroll = new JScrollPane(colorsPanel);
            colorsScroll.setBorder(BorderFactory.createTitledBorder("Colors"));
            colorsScroll.getVerticalScrollBar().setUnitIncrement(16);
            panel.add(colorsScroll, BorderLayout.CENTER);

            return panel;
        }

        private JPanel buildButtonBar() {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            setActiveButton.addActionListener(e -> setActiveTheme());
            saveButton.addActionListener(e -> saveTheme());
            JButton closeButton = new JButton("Close");
            closeButton.addActionListener(e -> dialog.dispose());
            panel.add(setActiveButton);
            panel.add(saveButton);
            panel.add(closeButton);
            return panel;
        }

        /**
         * Rebuilds the list from the service and selects the entry with this id. If the id is
         * absent or null, index stays 0 and the first theme is selected. With no themes, nothing
         * is selected and the editor keeps its contents.
         */
        private void selectTheme(String id) {
            themeListModel.clear();
            int index = 0;
            List<ThemeService.ThemeSummary> entries = themeService.listThemes();
            for (int i = 0; i < entries.size(); i++) {
                themeListModel.addElement(entries.get(i));
                if (entries.get(i).id().equals(id)) {
                    index = i;
                }
            }
            if (!themeListModel.isEmpty()) {
                // Selecting fires the list listener, which loads the chosen theme through
                // onThemeSelected.
                themeList.setSelectedIndex(index);
            }
        }

        private void onThemeSelected() {
            ThemeService.ThemeSummary entry = themeList.getSelectedValue();
            if (entry == null) return;

            // selectedId is assigned before the null check on the scheme. If getTheme returns
            // null, the id moves but the fields still show the previous theme.
            selectedId = entry.id();
            BrivezoThemeScheme scheme = themeService.getTheme(selectedId);
            if (scheme == null) return;

            // Suppresses one preview per field setter. The finally block clears the flag even if a
            // setter throws, so later edits still preview.
            updating = true;
            try {
                nameField.setText(scheme.getName());
                selectBaseTheme(LookAndFeelSettings.getBaseLaf(scheme));
                selectFont(FontSettings.getFontFamily(scheme));
                fontSizeSpinner.setValue(FontSettings.getFontSize(scheme));

                colorOverrides.clear();
                // Keeps every key except font and base-theme keys, so a row can show a non-colour
                // value. parseColor draws such a value as gray.
                scheme.getUiDefaults().forEach((k, v) -> {
                    if (!FontSettings.isFontKey(k) && !LookAndFeelSettings.isBaseLafKey(k)) {
                        colorOverrides.put(k, v);
                    }
                });

                // Disables Delete for read-only entries. deleteTheme also checks isBuiltIn itself.
                deleteButton.setEnabled(!entry.readOnly());
            } finally {
                updating = false;
            }
            // A single preview covers the whole load, because the setters above were silenced.
            previewTheme();
            SwingUtilities.invokeLater(this::rebuildColorRows); // after the preview has set the scheme's colours
        }

        private void rebuildColorRows() {
            colorsPanel.removeAll();
            // The fixed keys come first, then the override keys sorted by name. The set drops keys
            // already listed, so an override of Panel.background keeps its place at the top.
            LinkedHashSet<String> keys = new LinkedHashSet<>(COLOR_KEYS);
            colorOverrides.keySet().stream().sorted().forEach(keys::add);

            for (String key : keys) {
                String value = colorOverrides.get(key);
                // A key with no override falls back to the current UIManager colour. If there is
                // none, the row is omitted rather than shown empty.
                if (value == null) {
                    value = defaultColorFor(key);
                }
                if (value != null) {
                    colorsPanel.add(colorRow(key, value));
                }
            }
            colorsPanel.revalidate();
            colorsPanel.repaint();
        }

        private String defaultColorFor(String key) {
            Color current = UIManager.getColor(key);
            return current == null ? null : toHex(current);
        }

        private JPanel colorRow(String key, String value) {
            JPanel row = new JPanel(new BorderLayout(8, 0));
            // The capped height stops the vertical BoxLayout from stretching a few rows to fill
            // the scroll pane.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            row.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            JLabel keyLabel = new JLabel(key);
            keyLabel.setPreferredSize(new Dimension(260, 24));
            row.add(keyLabel, BorderLayout.CENTER);

            JButton colorButton = new JButton(value);
            colorButton.setPreferredSize(new Dimension(120, 24));
            colorButton.setBackground(parseColor(value));
            colorButton.setOpaque(true);
            // The chooser starts from the button's current text. Cancelling returns null and
            // changes nothing. A chosen colour is stored as hex, shown on this button and
            // previewed without rebuilding the other rows.
            colorButton.addActionListener(e -> {
                Color initial = parseColor(colorButton.getText());
                Color chosen = JColorChooser.showDialog(dialog, "Choose color for " + key, initial);
                if (chosen != null) {
                    String hex = toHex(chosen);
                    colorOverrides.put(key, hex);
                    colorButton.setText(hex);
                    colorButton.setBackground(chosen);
                    onEditorChanged();
                }
            });
            row.add(colorButton, BorderLayout.EAST);
            return row;
        }

        private void onEditorChanged() {
            // Returns while onThemeSelected is copying a scheme into the fields.
            if (updating) return;
            previewTheme();
        }

        private void previewTheme() {
            eventBus.publish(new ThemeChangedEvent(ThemeManagerDialog.this, buildScheme(), true));
        }

        /**
         * The font is merged into the colour overrides first, and the base theme class is added to
         * that result. If the combo holds a name absent from baseThemes, get returns null for the
         * base.
         */
        private BrivezoThemeScheme buildScheme() {
            Map<String, String> merged = LookAndFeelSettings.withBaseLaf(
                    FontSettings.withFont(colorOverrides, (String) fontBox.getSelectedItem(),
                            (Integer) fontSizeSpinner.getValue()),
                    baseThemes.get(baseThemeBox.getSelectedItem()));
            // A blank name becomes "Unnamed", and "  Dark  " becomes "Dark".
            String name = nameField.getText().isBlank() ? "Unnamed" : nameField.getText().trim();
            return new BrivezoThemeScheme(name, merged);
        }

        private void newTheme() {
            String name = JOptionPane.showInputDialog(dialog, "New theme name:", "New theme",
                    JOptionPane.PLAIN_MESSAGE);
            // A cancelled (null) or blank input aborts; otherwise the trimmed name is passed on
            // and the returned id is selected.
            if (name == null || name.isBlank()) return;
            String id = themeService.createFromDefault(name.trim());
            selectTheme(id);
        }

        private void duplicateTheme() {
            if (selectedId == null) return;
            // For a theme named Dark, the suggested name is "Dark copy".
            String suggested = nameField.getText() + " copy";
            String name = JOptionPane.showInputDialog(dialog, "Duplicate as:", suggested);
            if (name == null || name.isBlank()) return;
            String id = themeService.duplicateTheme(selectedId, name.trim());
            selectTheme(id);
        }

        private void deleteTheme() {
            // Built-in themes are refused before any prompt appears. After a delete, the active
            // theme is reselected, or the first entry if it is not listed.
            if (selectedId == null || themeService.isBuiltIn(selectedId)) return;
            int result = JOptionPane.showConfirmDialog(dialog,
                    "Delete theme \"" + nameField.getText() + "\"?", "Delete theme",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                themeService.deleteTheme(selectedId);
                selectTheme(themeService.activeThemeId());
            }
        }

        private void setActiveTheme() {
            if (selectedId == null) return;
            themeService.activateTheme(selectedId);
            // Disposing makes the window listener publish the newly active theme.
            dialog.dispose();
        }

        private void saveTheme() {
            if (selectedId == null) return;
            // Asked before saveTheme, so the answer refers to the theme that was edited. The id
            // that comes back is the one reselected.
            boolean builtIn = themeService.isBuiltIn(selectedId);
            String id = themeService.saveTheme(selectedId, buildScheme());
            selectTheme(id);
            if (builtIn) {
                JOptionPane.showMessageDialog(dialog,
                        "Built-in themes are read-only. Your edits were saved as a new theme.",
                        "Saved as copy", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * A family missing from the installed fonts is inserted at the top. That keeps the
         * scheme's font selectable instead of silently switching to another.
         */
        private void selectFont(String family) {
            DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) fontBox.getModel();
            if (model.getIndexOf(family) < 0) {
                model.insertElementAt(family, 0);
            }
            fontBox.setSelectedItem(family);
        }

        /**
         * Finds the display name whose class matches. If nothing matches, the combo keeps its
         * current selection.
         */
        private void selectBaseTheme(String className) {
            for (Map.Entry<String, String> entry : baseThemes.entrySet()) {
                if (entry.getValue().equals(className)) {
                    baseThemeBox.setSelectedItem(entry.getKey());
                    return;
                }
            }
        }

        /**
         * Color.decode accepts forms such as "#ff8000". Anything it rejects with
         * NumberFormatException falls back to gray, so one bad value cannot stop the row from
         * drawing.
         */
        private Color parseColor(String value) {
            try {
                return Color.decode(value);
            } catch (NumberFormatException ex) {
                return Color.GRAY;
            }
        }

        /**
         * Gives lowercase two-digit channels and drops alpha, so Color(255, 128, 0) becomes
         * "#ff8000".
         */
        private String toHex(Color color) {
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        }
    }

    /**
     * Adapts a Runnable to DocumentListener, running the same callback for insert, remove and
     * attribute changes.
     */
    private static final class RunnableDocumentListener implements DocumentListener {
        private final Runnable callback;

        private RunnableDocumentListener(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            callback.run();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            callback.run();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            callback.run();
        }
    }

}
