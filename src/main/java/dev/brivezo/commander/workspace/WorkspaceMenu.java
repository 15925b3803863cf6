/*
 * Builds the Workspace menu for one workspace's window from the manager's current state. rebuild
 * clears and recreates every item, so labels, check marks and enablement are only as current as
 * the last rebuild; it must be called again after workspace changes. Items that act on this
 * window's workspace use the id of currentWorkspace, while numbered entries follow list indexes.
 * Every item is a Safe subclass that ignores key bindings for events WorkspaceShortcuts reserves.
 */
package dev.brivezo.commander.workspace;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import dev.brivezo.commander.common.Platform;

public final class WorkspaceMenu {

    private final WorkspaceManager manager;
    /**
     * The scope of the window that owns this menu; rename, duplicate, close and hide act on it
     * rather than on the active workspace.
     */
    private final WorkspaceScope currentWorkspace;
    /**
     * Asked for the parent frame each time a dialog opens.
     */
    private final Supplier<JFrame> frameSupplier;
    private final JMenu menu = new JMenu("Workspace");

    public WorkspaceMenu(WorkspaceManager manager,
            WorkspaceScope currentWorkspace,
            Supplier<JFrame> frameSupplier) {
        this.manager = manager;
        this.currentWorkspace = currentWorkspace;
        this.frameSupplier = frameSupplier;
        this.menu.setMnemonic(KeyEvent.VK_W);
        rebuild();
    }

    public JMenu getMenu() {
        return menu;
    }

    public void rebuild() {
        menu.removeAll();

        List<Workspace> workspaces = manager.getWorkspaces();
        // One radio item per workspace, and index i gets the switch accelerator for i. The items
        // share no ButtonGroup, so the check comes only from isActive. "(on screen)" marks
        // workspaces that are shown but not active.
        for (int i = 0; i < workspaces.size(); i++) {
            Workspace workspace = workspaces.get(i);
            JRadioButtonMenuItem item = new SafeRadioMenuItem(
                    labelForOnScreen(
                            i,
                            workspace,
                            manager.isShown(workspace) && !manager.isActive(workspace)));
            item.setSelected(manager.isActive(workspace));
            item.setAccelerator(WorkspaceShortcuts.switchStroke(i));
            String id = workspace.getScopeId();
            // Captures the id rather than the index, so the item still targets the same workspace
            // if the list is reordered before the next rebuild.
            item.addActionListener(event -> manager.activateById(id));
            menu.add(item);
        }

        menu.addSeparator();
        menu.add(createItem("New workspace",
                KeyStroke.getKeyStroke(KeyEvent.VK_N, WorkspaceShortcuts.menuShortcutMask()),
                true, event -> manager.addNewWorkspace()));
        menu.add(createItem("Rename workspace…", null, true, event -> renameCurrent()));
        menu.add(createItem("Duplicate workspace", WorkspaceShortcuts.duplicateStroke(), true,
                event -> manager.duplicateWorkspace(currentWorkspace.getId())));
        // Disabled with a single workspace, since closeWorkspace refuses the last one.
        menu.add(createItem("Close workspace",
                KeyStroke.getKeyStroke(KeyEvent.VK_W, WorkspaceShortcuts.menuShortcutMask()),
                manager.getWorkspaceCount() > 1,
                event -> manager.closeWorkspace(currentWorkspace.getId())));

        menu.addSeparator();
        JMenu showAlongside = new JMenu("Show alongside");
        // Lists only workspaces not on screen, under their usual numbers; the submenu is disabled
        // when it would be empty.
        for (int i = 0; i < workspaces.size(); i++) {
            Workspace workspace = workspaces.get(i);
            if (!manager.isShown(workspace)) {
                String id = workspace.getScopeId();
                showAlongside.add(createItem(labelForOnScreen(i, workspace, false),
                        null, true, event -> manager.showById(id)));
            }
        }
        showAlongside.setEnabled(showAlongside.getItemCount() > 0);
        menu.add(showAlongside);

        // Needs two or more shown workspaces, as hideById does.
        JMenuItem hideCurrent = createItem("Hide this workspace", null,
                manager.getShownCount() > 1,
                event -> manager.hideById(currentWorkspace.getId()));
        hideCurrent.setToolTipText(Platform.isMac()
                ? "Or close its window. The workspace is kept, and comes back from this menu."
                : "The workspace is kept, and comes back from this menu.");
        menu.add(hideCurrent);
        menu.add(createItem("Show all workspaces", null,
                manager.getShownCount() < workspaces.size(), event -> manager.showAll()));
        menu.add(createItem("Hide other workspaces", null,
                manager.getShownCount() > 1,
                event -> manager.hideOthers()));

        menu.addSeparator();
        // Switching and moving need a second workspace.
        boolean multiple = workspaces.size() > 1;
        JMenuItem previous = createItem("Previous workspace", WorkspaceShortcuts.previousStroke(),
                multiple, event -> manager.switchPrevious());
        previous.setToolTipText(Platform.isMac()
                ? "Also Ctrl+Shift+Tab / ⌘⇧["
                : "Also Ctrl+Shift+Tab");
        menu.add(previous);

        JMenuItem next = createItem("Next workspace", WorkspaceShortcuts.nextStroke(),
                multiple, event -> manager.switchNext());
        next.setToolTipText(Platform.isMac() ? "Also Ctrl+Tab / ⌘⇧]" : "Also Ctrl+Tab");
        menu.add(next);
        menu.add(createItem("Move workspace left", WorkspaceShortcuts.moveLeftStroke(),
                multiple, event -> manager.moveActiveBy(-1)));
        menu.add(createItem("Move workspace right", WorkspaceShortcuts.moveRightStroke(),
                multiple, event -> manager.moveActiveBy(+1)));

        menu.addSeparator();
        menu.add(createItem("Manage workspaces…",
                KeyStroke.getKeyStroke(KeyEvent.VK_W,
                        WorkspaceShortcuts.menuShortcutMask() | InputEvent.SHIFT_DOWN_MASK),
                true, event -> WorkspaceDialog.show(frameSupplier.get(), manager)));

        // Revalidates and repaints, so a menu that is already open shows the rebuilt items.
        menu.revalidate();
        menu.repaint();
    }

    /**
     * Only the first nine positions get a 1-based number, e.g. index 0 gives "1  Name" and index 9
     * gives just "Name".
     */
    static String labelFor(int index, Workspace workspace) {
        String prefix = index < 9
                ? (index + 1) + "  "
                : "";
        return prefix + workspace.getScopeName();
    }

    static String labelForOnScreen(int index, Workspace workspace, boolean shown) {
        return labelFor(index, workspace) + (shown ? "  (on screen)" : "");
    }

    /**
     * Looks the workspace up by id and does nothing if it no longer exists. Cancel returns null
     * and leaves the name alone.
     */
    private void renameCurrent() {
        Workspace current = manager.findWorkspace(currentWorkspace.getId());
        if (current == null) {
            return;
        }
        Object input = JOptionPane.showInputDialog(frameSupplier.get(),
                "Workspace name:",
                "Rename Workspace",
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                current.getScopeName());
        if (input != null) {
            manager.renameWorkspace(current.getScopeId(), input.toString());
        }
    }

    /**
     * A null accelerator leaves the item without a shortcut.
     */
    private static JMenuItem createItem(String text, KeyStroke accelerator,
            boolean enabled, ActionListener whenChosen) {
        JMenuItem item = new SafeMenuItem(text);
        item.setAccelerator(accelerator);
        item.setEnabled(enabled);
        item.addActionListener(whenChosen);
        return item;
    }

    // Skips key bindings for events the workspace shortcuts reserve.
    private static final class SafeMenuItem extends JMenuItem {

        SafeMenuItem(String text) {
            super(text);
        }

        @Override
        protected boolean processKeyBinding(KeyStroke stroke, KeyEvent event,
                int condition, boolean pressed) {
            // A false result for reserved events means this item neither fires nor consumes them.
            return !WorkspaceShortcuts.isReserved(event)
                    && super.processKeyBinding(stroke, event, condition, pressed);
        }
    }

    /**
     * Applies the same filtering as SafeMenuItem to the numbered radio items.
     */
    private static final class SafeRadioMenuItem extends JRadioButtonMenuItem {

        SafeRadioMenuItem(String text) {
            super(text);
        }

        @Override
        protected boolean processKeyBinding(KeyStroke stroke, KeyEvent event,
                int condition, boolean pressed) {
            return !WorkspaceShortcuts.isReserved(event)
                    && super.processKeyBinding(stroke, event, condition, pressed);
        }
    }
}
