/*
 * Shows a modal list of the manager's workspaces, with buttons to switch, create, rename,
 * duplicate, close and reorder them. Most actions read the list's single selection and forward to
 * WorkspaceManager. Switch, new, duplicate and closing the active workspace dispose the dialog
 * before calling the manager. Rename, reorder and closing another workspace leave it open and
 * rebuild the list through refreshList. updateButtons reruns on every selection change, so
 * enablement follows the selection, the active workspace and the workspace count.
 */
package dev.brivezo.commander.workspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public final class WorkspaceDialog {

    /**
     * The source of the list contents and the target of every action; the dialog keeps no
     * workspace state beyond the list model.
     */
    private final WorkspaceManager manager;
    private final JDialog dialog;

    /**
     * A snapshot of manager.getWorkspaces() that refreshList rebuilds in full; moveSelected relies
     * on row indexes equalling the manager's order after each refresh.
     */
    private final DefaultListModel<Workspace> model = new DefaultListModel<>();
    private final JList<Workspace> list = new JList<>(model);

    private final JButton switchButton = new JButton("Switch to");
    private final JButton newButton = new JButton("New");
    private final JButton renameButton = new JButton("Rename…");
    private final JButton duplicateButton = new JButton("Duplicate");
    private final JButton closeButton = new JButton("Close");
    private final JButton moveUpButton = new JButton("Move up");
    private final JButton moveDownButton = new JButton("Move down");

    /**
     * Builds a new dialog on each call; because the JDialog is modal, setVisible blocks until
     * Done, Escape or an action disposes it.
     */
    public static void show(JFrame owner, WorkspaceManager manager) {
        WorkspaceDialog dialog = new WorkspaceDialog(owner, manager);
        dialog.dialog.setVisible(true);
    }

    private WorkspaceDialog(JFrame owner, WorkspaceManager manager) {
        this.manager = manager;
        // The third argument makes the dialog modal, so show() returns only after dispose().
        this.dialog = new JDialog(owner, "Manage Workspaces", true);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each row uses the numbered label shared with the menu, e.g. index 0 named "Main" gives
        // "1  Main", plus "   (current)" for the active workspace. The label is opaque so the
        // selection colours are painted.
        list.setCellRenderer((jList, value, index, selected, focused) -> {
            JLabel label = new JLabel(WorkspaceMenu.labelFor(index, value)
                    + (manager.isActive(value) ? "   (current)" : ""));
            label.setOpaque(true);
            label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            label.setBackground(selected ? jList.getSelectionBackground() : jList.getBackground());
            label.setForeground(selected ? jList.getSelectionForeground() : jList.getForeground());
            return label;
        });
        // Also fires for the selections refreshList makes in code, so the buttons stay in step
        // after every rebuild.
        list.addListSelectionListener(event -> updateButtons());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // A double-click takes the same path as Switch to, so it does nothing on the
                // active workspace.
                if (event.getClickCount() == 2) {
                    switchSelected();
                }
            }
        });

        switchButton.addActionListener(event -> switchSelected());
        newButton.addActionListener(event -> {
            // The dialog closes before the manager creates and switches to the new workspace, so
            // no refresh follows.
            dialog.dispose();
            manager.addNewWorkspace();
        });
        renameButton.addActionListener(event -> renameSelected());
        duplicateButton.addActionListener(event -> {
            Workspace selected = list.getSelectedValue();
            if (selected != null) {
                // The manager switches to the copy it creates, so the dialog closes first here as
                // well.
                dialog.dispose();
                manager.duplicateWorkspace(selected.getScopeId());
            }
        });
        closeButton.addActionListener(event -> closeSelected());
        // These are offsets in the list; moveSelected turns them into a target index for the
        // manager.
        moveUpButton.addActionListener(event -> moveSelected(-1));
        moveDownButton.addActionListener(event -> moveSelected(+1));

        dialog.setContentPane(buildContent());
        // Enter triggers Switch to, the same as a double-click.
        dialog.getRootPane().setDefaultButton(switchButton);
        // Bound at window level, so Escape closes the dialog whichever component has focus.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWorkspaceDialog");
        dialog.getRootPane().getActionMap().put("closeWorkspaceDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        });

        // Selects the active workspace at first; with none active, refreshList falls back to the
        // first row.
        refreshList(manager.getActiveWorkspace());
        dialog.pack();
        // Set after pack, so the packed size stands unless it is below 460x320; the window is then
        // enlarged to the minimum, which also limits later resizing.
        dialog.setMinimumSize(new Dimension(460, 320));
        dialog.setLocationRelativeTo(owner);
    }

    /**
     * Places the hint on top, the scrollable list in the centre, the buttons stacked on the right
     * and a single Done button at the bottom.
     */
    private JPanel buildContent() {
        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        root.add(new JLabel("Workspaces are numbered by their order; the numbers are the switch shortcuts."),
                BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(300, 220));
        root.add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        for (JButton button : new JButton[]{
                switchButton, newButton, renameButton, duplicateButton,
                closeButton, moveUpButton, moveDownButton}) {
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            // An unbounded width lets BoxLayout stretch every button to the column's widest, while
            // the height stays at its preferred value.
            button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
            buttons.add(button);
            buttons.add(Box.createVerticalStrut(6));
        }
        root.add(buttons, BorderLayout.EAST);

        JPanel footer = new JPanel(new GridLayout(1, 1));
        JButton done = new JButton("Done");
        done.addActionListener(event -> dialog.dispose());
        footer.add(done);
        root.add(footer, BorderLayout.SOUTH);

        return root;
    }

    /**
     * Rebuilds the model from the manager and reselects toSelect, so the row follows a workspace
     * after a rename or move. With toSelect null and rows present, the first row is selected. With
     * no rows nothing is selected, and updateButtons disables every selection-dependent button.
     */
    private void refreshList(Workspace toSelect) {
        model.clear();
        manager.getWorkspaces().forEach(model::addElement);
        if (toSelect != null) {
            list.setSelectedValue(toSelect, true);
        } else if (!model.isEmpty()) {
            list.setSelectedIndex(0);
        }
        updateButtons();
    }

    /**
     * Switch is off for the active workspace, where switching does nothing. Close needs two or
     * more workspaces, like the manager's check. Move up and down are off at the ends, e.g. with 3
     * rows, index 0 enables only down and index 2 only up.
     */
    private void updateButtons() {
        Workspace selected = list.getSelectedValue();
        boolean has = selected != null;
        switchButton.setEnabled(has && !manager.isActive(selected));
        renameButton.setEnabled(has);
        duplicateButton.setEnabled(has);
        closeButton.setEnabled(has && manager.getWorkspaceCount() > 1);
        moveUpButton.setEnabled(has && list.getSelectedIndex() > 0);
        moveDownButton.setEnabled(has && list.getSelectedIndex() < model.size() - 1);
    }

    private void switchSelected() {
        Workspace selected = list.getSelectedValue();
        if (selected == null || manager.isActive(selected)) {
            return;
        }
        dialog.dispose();
        manager.activateById(selected.getScopeId());
    }

    private void renameSelected() {
        Workspace selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        // Prefilled with the current name; a null result means cancel. A blank entry is passed on,
        // and the manager replaces it with a default name.
        Object input = JOptionPane.showInputDialog(dialog,
                "Workspace name:", "Rename Workspace", JOptionPane.PLAIN_MESSAGE,
                null, null, selected.getScopeName());
        if (input == null) {
            return;
        }
        manager.renameWorkspace(selected.getScopeId(), input.toString());
        // Reselecting the same object keeps the renamed row selected after the rebuild.
        refreshList(selected);
    }

    /**
     * Closes the selection after a yes/no confirmation. Closing the active workspace disposes the
     * dialog first, because the manager then activates another workspace. Closing any other one
     * keeps the dialog open and reselects the active workspace.
     */
    private void closeSelected() {
        Workspace selected = list.getSelectedValue();
        if (selected == null || manager.getWorkspaceCount() < 2) {
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(dialog,
                "Close workspace '" + selected.getScopeName() + "'?\n"
                        + "Its panels and layout are discarded.",
                "Close Workspace", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        // Read before closeWorkspace, which replaces the active workspace when the closed one was
        // active.
        boolean wasActive = manager.isActive(selected);
        if (wasActive) {
            dialog.dispose();
        }
        manager.closeWorkspace(selected.getScopeId());
        if (!wasActive) {
            refreshList(manager.getActiveWorkspace());
        }
    }

    /**
     * Uses the list index as the manager index. The manager clamps the target, so Move up on row 0
     * gives -1, clamped to 0, equal to the source: it returns false and no refresh happens.
     */
    private void moveSelected(int delta) {
        Workspace selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        if (manager.moveWorkspace(selected.getScopeId(), list.getSelectedIndex() + delta)) {
            refreshList(selected);
        }
    }
}
