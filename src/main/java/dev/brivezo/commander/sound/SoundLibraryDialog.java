/*
 * Shows a modal sound picker and a window for managing the user's WAV library, using SoundLibrary
 * for data and SoundCatalog for preview playback. chooseSound loops: each pass rebuilds its list
 * from the library and shows an option dialog. It then returns the chosen id, returns null on
 * cancel, or opens manageSounds and shows a fresh picker, so that imports, renames and deletes
 * appear. manageSounds blocks in an application-modal window whose buttons call the library and
 * then reload the list. Preview playback is stopped after each dialog closes.
 */
package dev.brivezo.commander.sound;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Modal sound chooser and user-managed WAV library; the chooser returns the selected sound's id. */
final class SoundLibraryDialog {
    private final SoundLibrary library;
    /**
     * Used here only to start and stop previews and to release a sound before deletion.
     */
    private final SoundCatalog player;

    SoundLibraryDialog(SoundLibrary library, SoundCatalog player) {
        this.library = library;
        this.player = player;
    }

    /**
     * Returns the chosen id, or null on Cancel, on closing the window, or when nothing is
     * selected. With allowClear, choosing "No sound" returns "brivezo:silent", which
     * SoundLibrary.findEntry answers with null.
     */
    String chooseSound(Component owner, String title, String selectedId, boolean allowClear) {
        while (true) {
            List<SoundEntry> entries = new ArrayList<>(library.listEntries());
            if (allowClear) {
                // The synthetic silent entry goes at the top of the list, ahead of the built-ins.
                entries.addFirst(silentEntry());
            }
            JList<SoundEntry> list = createList(entries);
            // Matches by id because every pass builds new entry objects. Selecting the found
            // record then works through record equality.
            entries.stream()
                    .filter(entry -> entry.id().equals(selectedId))
                    .findFirst()
                    .ifPresent(entry -> list.setSelectedValue(entry, true));
            // Falls back to the first row when selectedId is null or no longer listed, for example
            // after that sound was deleted.
            if (list.getSelectedIndex() < 0 && !entries.isEmpty()) {
                list.setSelectedIndex(0);
            }
            JButton preview = new JButton("Preview");
            preview.addActionListener(event -> {
                SoundEntry selected = list.getSelectedValue();
                if (selected != null) {
                    player.preview(selected.id());
                }
            });
            JPanel content = new JPanel(new BorderLayout(8, 8));
            content.add(new JScrollPane(list), BorderLayout.CENTER);
            JPanel previewBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            previewBar.add(preview);
            content.add(previewBar, BorderLayout.SOUTH);
            content.setPreferredSize(new Dimension(430, 300));

            Object[] options = {"Select", "Manage Sounds...", "Cancel"};
            // Returns the index of the clicked option (0 Select, 1 Manage Sounds, 2 Cancel), or
            // CLOSED_OPTION (-1) when the window is closed. Anything other than 0 or 1 returns
            // null.
            int choice = JOptionPane.showOptionDialog(owner, content, title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            // Stops any preview whatever the outcome, before the method returns or loops.
            player.stopPreview();
            if (choice == 0) {
                SoundEntry selected = list.getSelectedValue();
                return selected == null ? null : selected.id();
            }
            if (choice != 1) {
                return null;
            }
            // After the manager closes, the loop builds a new list and preselects selectedId
            // again.
            manageSounds(owner);
        }
    }

    /**
     * A null owner gives an ownerless dialog. Because the dialog is modal, setVisible below blocks
     * until it is closed.
     */
    void manageSounds(Component owner) {
        JDialog dialog = new JDialog(owner == null ? null : SwingUtilities.getWindowAncestor(owner),
                "Sound Library", Dialog.ModalityType.APPLICATION_MODAL);
        DefaultListModel<SoundEntry> model = new DefaultListModel<>();
        JList<SoundEntry> list = new JList<>(model);
        list.setCellRenderer(createRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Reloads from the library and selects the first row, so any handler that wants another
        // row must select it after calling this.
        Runnable refresh = () -> {
            model.clear();
            library.listEntries().forEach(model::addElement);
            if (!model.isEmpty()) {
                list.setSelectedIndex(0);
            }
        };
        refresh.run();

        JButton preview = new JButton("Preview");
        preview.addActionListener(event -> previewSelected(list, entry -> player.preview(entry.id())));
        JButton imported = new JButton("Import WAV...");
        imported.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("WAV audio", "wav"));
            if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            try {
                // importWav validates and copies the file. On failure only the error message is
                // shown and the list is left unchanged.
                SoundEntry entry = library.importWav(chooser.getSelectedFile().toPath());
                refresh.run();
                list.setSelectedValue(entry, true);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(dialog, e.getMessage(), "Import Sound", JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton rename = new JButton("Rename");
        // Cancelling the input dialog returns null and a blank answer is skipped, so neither one
        // reaches the library.
        rename.addActionListener(event -> editSelected(list, dialog, entry -> {
            String result = JOptionPane.showInputDialog(dialog, "Sound name:", entry.name());
            if (result != null && !result.isBlank()) {
                library.rename(entry.id(), result);
                refresh.run();
            }
        }));
        JButton delete = new JButton("Delete");
        delete.addActionListener(event -> editSelected(list, dialog, entry -> {
            int confirm = JOptionPane.showConfirmDialog(dialog,
                    "Delete \u201c" + entry.name() + "\u201d?", "Delete Sound", JOptionPane.OK_CANCEL_OPTION);
            if (confirm != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                // The catalog is told first, so it releases the sound even if the library's delete
                // then throws.
                player.releaseSound(entry.id());
                library.delete(entry.id());
                refresh.run();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(dialog, e.getMessage(), "Delete Sound", JOptionPane.ERROR_MESSAGE);
            }
        }));
        JButton close = new JButton("Close");
        // Disposing ends the blocking setVisible call, as does closing the window through
        // DISPOSE_ON_CLOSE.
        close.addActionListener(event -> dialog.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(preview);
        buttons.add(imported);
        buttons.add(rename);
        buttons.add(delete);
        buttons.add(close);
        dialog.add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setMinimumSize(new Dimension(620, 380));
        dialog.setSize(680, 440);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        // Runs only after the modal dialog has been closed.
        player.stopPreview();
    }

    private static JList<SoundEntry> createList(List<SoundEntry> entries) {
        DefaultListModel<SoundEntry> model = new DefaultListModel<>();
        entries.forEach(model::addElement);
        JList<SoundEntry> list = new JList<>(model);
        list.setCellRenderer(createRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return list;
    }

    private static DefaultListCellRenderer createRenderer() {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean selected, boolean focused) {
                // The superclass sets up colors and selection, then the text is replaced with the
                // name plus a built-in marker. Values that are not SoundEntry keep the default
                // text.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
                if (value instanceof SoundEntry entry) {
                    label.setText(entry.name() + (entry.builtIn() ? "  \u00b7  Built in" : ""));
                }
                return label;
            }
        };
    }

    private static void previewSelected(JList<SoundEntry> list, Consumer<SoundEntry> action) {
        SoundEntry selected = list.getSelectedValue();
        if (selected != null) {
            action.accept(selected);
        }
    }

    /**
     * Does nothing without a selection and refuses built-ins with a message, so rename and delete
     * only ever receive user entries.
     */
    private static void editSelected(JList<SoundEntry> list, Component owner,
            Consumer<SoundEntry> action) {
        SoundEntry selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        if (selected.builtIn()) {
            JOptionPane.showMessageDialog(owner, "Built-in sounds cannot be changed here.",
                    "Sound Library", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        action.accept(selected);
    }

    private static SoundEntry silentEntry() {
        return new SoundEntry("brivezo:silent", "No sound", SILENT_FILE, true);
    }

    /**
     * A placeholder path that satisfies SoundEntry's non-null file rule for the silent entry.
     */
    private static final Path SILENT_FILE = Path.of(".");
}
