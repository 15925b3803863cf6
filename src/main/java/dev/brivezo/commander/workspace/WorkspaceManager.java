/*
 * Keeps the ordered workspace list, the active workspace and the set shown on screen, in step with
 * WorkspaceStore and the open windows. At startup restoreWorkspaces runs on the event thread. It
 * loads descriptors, opens and activates one window, then opens the rest one per Swing timer tick
 * and completes ready when done. Windows are opened only through ensureOpen, which drops a
 * workspace from the list when opening fails. Most mutating methods change the in-memory lists,
 * write descriptors and open ids to the store, then notify every open window through forEachUi.
 * While restoring is set, those store writes are skipped.
 */
package dev.brivezo.commander.workspace;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WorkspaceManager {

    /**
     * Passed with the closed workspace's scope to store.deleteWorkspace when a workspace is
     * closed.
     */
    private static final List<String> workspaceComponentPaths = List.of(
            "MainWindow",
            WorkspaceStore.LOCATIONS,
            WorkspaceStore.SPLIT_PANEL);

    @Inject
    private WorkspaceStore store;
    @Inject
    private WorkspaceOpener opener;

    /**
     * The user-visible order: index i is menu number i+1 and gets
     * WorkspaceShortcuts.switchStroke(i), and saveWorkspaces writes descriptors in this order.
     */
    private final List<Workspace> workspaces = new ArrayList<>();
    /**
     * Null until restore activates a workspace, when nothing could be opened, and briefly inside
     * closeWorkspace.
     */
    private Workspace activeWorkspace;

    /**
     * The workspaces whose windows are visible now; the active workspace is normally among them,
     * and focusActive covers the case where it is not.
     */
    private final Set<Workspace> shownWorkspaces = new LinkedHashSet<>();

    // While set, the workspace list and open ids are not written back to the store.
    private boolean restoring;

    /**
     * Non-null only while the windows left after restore are being opened.
     */
    private Timer openTimer;
    /**
     * Ids open in the last session whose windows are not yet shown; persistOpenIds still counts
     * them as open, so stopping before the timer finishes keeps them in the saved open list.
     */
    private final Set<String> pendingIds = new LinkedHashSet<>();

    /**
     * Completed once restore is over, whether or not any workspace opened.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    public void restoreWorkspaces() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::restoreWorkspaces);
            return;
        }
        // Suppresses saveWorkspaces and persistOpenIds during loading, including the saves
        // ensureOpen makes on failure, so a partly built list is not written to the store.
        restoring = true;
        Workspace target;
        try {
            List<WorkspaceDescriptor> descriptors = store.loadWorkspaces();
            // An empty store yields one default workspace with the id "default".
            if (descriptors.isEmpty()) {
                descriptors = List.of(new WorkspaceDescriptor("default", "First Default Workspace"));
            }

            for (WorkspaceDescriptor descriptor : descriptors) {
                addWorkspace(descriptor);
            }

            pendingIds.addAll(store.loadOpenIds());
            // findWorkspace returns null for an unknown or null stored id, and then the first
            // workspace is used.
            target = findWorkspace(store.loadActiveId());
            if (target == null) {
                target = workspaces.get(0);
            }

            if (!ensureOpen(target)) {
                target = null;
                // A failed ensureOpen has already removed the workspace from workspaces, so the
                // loop walks a copy and tries the others in order.
                for (Workspace candidate : List.copyOf(workspaces)) {
                    if (ensureOpen(candidate)) {
                        target = candidate;
                        break;
                    }
                }
            }
            // The last resort when every persisted workspace failed: a new default workspace.
            if (target == null) {
                log.error("No persisted workspace could be opened; falling back to a single new one");
                target = addWorkspace(new WorkspaceDescriptor("default", "First Default Workspace"));
                if (!ensureOpen(target)) {
                    target = null;
                }
            }
        } finally {
            // Cleared in finally, so later saves work even if loading throws.
            restoring = false;
        }
        if (target == null) {
            log.error("No workspace could be opened at all");
            ready.complete(null);
            return;
        }
        // The target is shown now by activateWorkspace, so the timer must not show it again.
        pendingIds.remove(target.getScopeId());
        activateWorkspace(target);

        // The first writes after restoring ends: the list without failed workspaces, and open ids
        // that still include the pending ones.
        saveWorkspaces();
        persistOpenIds();

        forEachUi(WorkspaceView::workspacesChanged);
        if (activeWorkspace != null && activeWorkspace.getWindow() != null) {
            activeWorkspace.getWindow().showInitial();
        }
        // The remaining windows are opened one per timer tick.
        if (workspaces.stream().anyMatch(workspace -> workspace.getWindow() == null)) {
            // The first tick comes after 100 ms and later ones every 50 ms; openNextPending stops
            // the timer itself.
            openTimer = new Timer(50, event -> openNextPending());
            openTimer.setInitialDelay(100);
            openTimer.start();
        } else {
            ready.complete(null);
        }
    }

    /**
     * Adds and opens in one step; returns null when opening failed, and by then ensureOpen has
     * removed the workspace again.
     */
    private Workspace openDescriptor(WorkspaceDescriptor descriptor) {
        Workspace workspace = addWorkspace(descriptor);
        return ensureOpen(workspace) ? workspace : null;
    }

    /**
     * Builds the scope and plugin state from the descriptor, loads the saved plugin states for
     * that id and appends the workspace. It neither opens a window nor saves.
     */
    private Workspace addWorkspace(WorkspaceDescriptor descriptor) {
        WorkspaceScope scope = new WorkspaceScope(descriptor.getId(), descriptor.getName());
        WorkspacePluginState state = new WorkspacePluginState(scope);
        state.setStates(store.loadPluginStates(scope.getId()));

        Workspace workspace = new Workspace(scope, state);
        workspaces.add(workspace);

        return workspace;
    }

    /**
     * Returns true at once when a window exists. On failure, including a LinkageError, the
     * workspace leaves workspaces and pendingIds, the list is saved (skipped while restoring) and
     * windows refresh. A false result therefore means the workspace is gone from the manager.
     */
    private boolean ensureOpen(Workspace workspace) {
        if (workspace.getWindow() != null) {
            return true;
        }
        try {
            workspace.setWindow(opener.open(workspace.getScope(), workspace.getPluginState()));
            return true;
        } catch (RuntimeException | LinkageError ex) {
            log.error("Could not open workspace '{}' [{}]: {}",
                    workspace.getScopeName(), workspace.getScopeId(), ex.toString(), ex);
            workspaces.remove(workspace);
            pendingIds.remove(workspace.getScopeId());
            saveWorkspaces();
            refreshWorkspaces();
            return false;
        }
    }

    /**
     * The timer callback. It opens the first workspace without a window, in list order. When none
     * is left it stops the timer, clears pendingIds, saves, notifies the windows and completes
     * ready.
     */
    private void openNextPending() {
        Workspace next = workspaces.stream()
                .filter(workspace -> workspace.getWindow() == null)
                .findFirst()
                .orElse(null);
        if (next == null) {
            openTimer.stop();
            openTimer = null;
            pendingIds.clear();
            saveWorkspaces();
            persistOpenIds();
            forEachUi(WorkspaceView::workspacesChanged);
            refreshWorkspaces();
            ready.complete(null);
            return;
        }
        if (ensureOpen(next)) {
            // Only workspaces open last session are shown; the rest are opened but stay hidden.
            // After each show, focus goes back to the active window.
            if (pendingIds.remove(next.getScopeId())) {
                showWorkspace(next);
                if (activeWorkspace != null && activeWorkspace.getWindow() != null) {
                    activeWorkspace.getWindow().focus();
                }
                persistOpenIds();
            }
        }
    }

    public List<Workspace> getWorkspaces() {
        // Returns an immutable copy, so callers can iterate while the manager changes its own
        // list.
        return List.copyOf(workspaces);
    }

    public Workspace getActiveWorkspace() {
        return activeWorkspace;
    }

    public int getWorkspaceCount() {
        return workspaces.size();
    }

    public boolean isActive(Workspace workspace) {
        // Compares by identity; null is never active.
        return workspace != null && workspace == activeWorkspace;
    }

    public boolean isShown(Workspace workspace) {
        return workspace != null && shownWorkspaces.contains(workspace);
    }

    public int getShownCount() {
        return shownWorkspaces.size();
    }

    /**
     * Searches by id in list order and returns -1 when there is no match.
     */
    public int indexOfWorkspace(String id) {
        for (int index = 0; index < workspaces.size(); index++) {
            if (workspaces.get(index).getScopeId().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    public Workspace findWorkspace(String id) {
        int index = indexOfWorkspace(id == null ? "" : id);
        return index < 0 ? null : workspaces.get(index);
    }

    public boolean activateById(String id) {
        return activateWorkspace(findWorkspace(id));
    }

    private boolean activateWorkspace(Workspace target) {
        return switchTo(target, true);
    }

    /**
     * Shared by activation and showById. Returns false for null, for the current active workspace,
     * or when opening fails. A target already on screen is only focused. Otherwise it is shown,
     * and with hideCurrent the previous active window is hidden, so switching replaces the window
     * while showById adds one beside it.
     */
    private boolean switchTo(Workspace target, boolean hideCurrent) {
        if (target == null || target == activeWorkspace) {
            return false;
        }
        if (!ensureOpen(target)) {
            return false;
        }
        pendingIds.remove(target.getScopeId());
        Workspace previous = setActiveWorkspace(target);
        if (shownWorkspaces.contains(target)) {
            if (target.getWindow() != null) {
                target.getWindow().focus();
            }
        } else {
            if (hideCurrent && previous != null) {
                hideWorkspace(previous);
            }
            showWorkspace(target);
        }
        persistOpenIds();
        refreshWorkspaces();
        return true;
    }

    public boolean showById(String id) {
        return switchTo(findWorkspace(id), false);
    }

    /**
     * Only marks a workspace that is already shown as active; no window is shown, hidden or
     * focused.
     */
    public void setActiveById(String id) {
        Workspace target = findWorkspace(id);
        if (target == null || target == activeWorkspace || !shownWorkspaces.contains(target)) {
            return;
        }
        setActiveWorkspace(target);
        refreshWorkspaces();
    }

    /**
     * Refuses to hide the last shown workspace. The layout is persisted before hiding. If the
     * hidden workspace was active, the next shown one after it in list order becomes active.
     */
    public boolean hideById(String id) {
        Workspace target = findWorkspace(id);
        if (target == null || !shownWorkspaces.contains(target) || shownWorkspaces.size() < 2) {
            return false;
        }
        persistWorkspace(target, false);
        Workspace successor = findNextShown(target);
        hideWorkspace(target);
        if (target == activeWorkspace) {
            setActiveWorkspace(successor);
            // With two or more shown and the target among them, findNextShown returns a different
            // workspace here.
            if (successor.getWindow() != null) {
                successor.getWindow().focus();
            }
        }
        persistOpenIds();
        refreshWorkspaces();
        return true;
    }

    public void focusActive() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::focusActive);
            return;
        }
        if (activeWorkspace == null || activeWorkspace.getWindow() == null) {
            return;
        }
        // An active workspace that was hidden is shown again before it gets focus.
        if (!shownWorkspaces.contains(activeWorkspace)) {
            pendingIds.remove(activeWorkspace.getScopeId());
            showWorkspace(activeWorkspace);
            persistOpenIds();
            refreshWorkspaces();
        }
        activeWorkspace.getWindow().focus();
    }

    /**
     * Shows every workspace not yet on screen. Returns false when nothing changed, e.g. all were
     * shown already or none could open.
     */
    public boolean showAll() {
        boolean changed = false;
        for (Workspace workspace : List.copyOf(workspaces)) {
            if (!shownWorkspaces.contains(workspace)) {
                pendingIds.remove(workspace.getScopeId());
                changed |= showWorkspace(workspace);
            }
        }
        if (!changed) {
            return false;
        }
        if (activeWorkspace != null && activeWorkspace.getWindow() != null) {
            activeWorkspace.getWindow().focus();
        }
        persistOpenIds();
        refreshWorkspaces();
        return true;
    }

    public boolean hideOthers() {
        // Clearing pending ids counts as a change: otherwise they would still be saved as open,
        // and openNextPending would show them.
        boolean changed = !pendingIds.isEmpty();
        pendingIds.clear();
        for (Workspace workspace : List.copyOf(shownWorkspaces)) {
            if (workspace != activeWorkspace) {
                persistWorkspace(workspace, false);
                hideWorkspace(workspace);
                changed = true;
            }
        }
        if (!changed) {
            return false;
        }
        persistOpenIds();
        refreshWorkspaces();
        return true;
    }

    /**
     * Persists the outgoing workspace's layout without plugin state, moves the active flag between
     * the scopes, and saves the new active id at once, even while restoring. Returns the previous
     * workspace for switchTo.
     */
    private Workspace setActiveWorkspace(Workspace target) {
        Workspace previous = activeWorkspace;
        if (previous != null && previous != target) {
            previous.getScope().setActive(false);
            persistWorkspace(previous, false);
        }
        activeWorkspace = target;
        target.getScope().setActive(true);
        store.saveActiveId(target.getScopeId());
        return previous;
    }

    /**
     * Opens the workspace if needed, then records it as shown and makes its window visible;
     * returns false only when opening failed.
     */
    private boolean showWorkspace(Workspace workspace) {
        if (!ensureOpen(workspace)) {
            return false;
        }
        shownWorkspaces.add(workspace);
        if (workspace.getWindow() != null) {
            workspace.getWindow().showWindow();
        }
        return true;
    }

    private void hideWorkspace(Workspace workspace) {
        shownWorkspaces.remove(workspace);
        if (workspace.getWindow() != null) {
            workspace.getWindow().hideWindow();
        }
    }

    /**
     * Walks forward cyclically from the index of from, e.g. with 4 workspaces and from at 2 it
     * checks 3, 0, 1, 2. Returns from when no other workspace is shown; an index of -1 is treated
     * as 0.
     */
    private Workspace findNextShown(Workspace from) {
        int fromIndex = Math.max(0, workspaces.indexOf(from));
        for (int step = 1; step <= workspaces.size(); step++) {
            Workspace candidate = workspaces.get((fromIndex + step) % workspaces.size());
            if (candidate != from && shownWorkspaces.contains(candidate)) {
                return candidate;
            }
        }
        return from;
    }

    /**
     * Saves, in list order, the ids that are shown or still pending; skipped while restoring.
     */
    private void persistOpenIds() {
        if (restoring) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Workspace workspace : workspaces) {
            if (shownWorkspaces.contains(workspace) || pendingIds.contains(workspace.getScopeId())) {
                ids.add(workspace.getScopeId());
            }
        }
        store.saveOpenIds(ids);
    }

    public boolean switchToIndex(int index) {
        if (index < 0 || index >= workspaces.size()) {
            return false;
        }
        return activateWorkspace(workspaces.get(index));
    }

    public boolean switchNext() {
        return switchByOffset(+1);
    }

    public boolean switchPrevious() {
        return switchByOffset(-1);
    }

    /**
     * floorMod wraps in both directions: with 3 workspaces, previous from index 0 gives
     * floorMod(-1, 3) = 2, and next from index 2 gives 0.
     */
    private boolean switchByOffset(int offset) {
        if (workspaces.size() < 2 || activeWorkspace == null) {
            return false;
        }
        int current = indexOfWorkspace(activeWorkspace.getScopeId());
        return switchToIndex(Math.floorMod(current + offset, workspaces.size()));
    }

    public Workspace addNewWorkspace() {
        return addNamedWorkspace(nextDefaultName());
    }

    public Workspace addNamedWorkspace(String name) {
        return createWorkspace(name, null);
    }

    /**
     * Creates and opens a workspace under a default name without activating or showing it.
     */
    public Workspace addHiddenWorkspace() {
        return createAndShow(nextDefaultName(), null, false);
    }

    private Workspace createWorkspace(String name, WorkspaceLayout layout) {
        return createAndShow(name, layout, true);
    }

    /**
     * The new id is a random UUID. A supplied layout is saved under that id before the window is
     * opened. If opening fails, null is returned and nothing is saved here.
     */
    private Workspace createAndShow(String name, WorkspaceLayout layout, boolean switchTo) {
        WorkspaceDescriptor descriptor = new WorkspaceDescriptor(UUID.randomUUID().toString(), normalizeName(name));
        if (layout != null) {
            store.saveLayout(new WorkspaceScope(
                    descriptor.getId(),
                    descriptor.getName()), layout);
        }
        Workspace created = openDescriptor(descriptor);
        if (created == null) {
            return null;
        }
        saveWorkspaces();

        if (switchTo) {
            activateWorkspace(created);
        }

        forEachUi(WorkspaceView::workspacesChanged);
        return created;
    }

    /**
     * Persists the source first, then captures its window layout; an empty layout is used when
     * there is no window or the capture returns null. Copies the plugin states in, then creates
     * and switches to a copy named by copyName.
     */
    public Workspace duplicateWorkspace(String id) {
        Workspace source = findWorkspace(id);
        if (source == null) {
            return null;
        }
        persistWorkspace(source, false);

        WorkspaceLayout layout = source.getWindow() == null
                ? new WorkspaceLayout()
                : source.getWindow().captureLayout();
        if (layout == null) {
            layout = new WorkspaceLayout();
        }
        layout.setPluginStates(source.getPluginState().getStates());

        return createWorkspace(copyName(source.getScopeName()), layout);
    }

    /**
     * Blank or null names become the next default name; an unchanged name returns false and saves
     * nothing.
     */
    public boolean renameWorkspace(String id, String requestedName) {
        Workspace workspace = findWorkspace(id);
        if (workspace == null) {
            return false;
        }
        String name = normalizeName(requestedName);
        if (name.equals(workspace.getScopeName())) {
            return false;
        }
        workspace.getScope().setName(name);
        saveWorkspaces();
        refreshWorkspaces();
        forEachUi(WorkspaceView::workspacesChanged);
        return true;
    }

    /**
     * Refuses to close the last workspace. The successor is picked before removal because
     * findNextShown needs the closed workspace's index. It is used only when another workspace is
     * on screen.
     */
    public boolean closeWorkspace(String id) {
        Workspace workspace = findWorkspace(id);
        if (workspace == null || workspaces.size() < 2) {
            return false;
        }
        pendingIds.remove(id);
        int oldIndex = indexOfWorkspace(id);
        Workspace successor = shownWorkspaces.size() > 1 && shownWorkspaces.contains(workspace)
                ? findNextShown(workspace)
                : null;
        workspaces.remove(workspace);
        shownWorkspaces.remove(workspace);

        if (workspace == activeWorkspace) {
            // Cleared first, so activateWorkspace sees no previous workspace and neither persists
            // nor hides the closed one.
            activeWorkspace = null;
            if (successor != null) {
                setActiveWorkspace(successor);
                if (successor.getWindow() != null) {
                    successor.getWindow().focus();
                }
            } else {
                // With no other workspace shown, this activates the one now at the closed index,
                // or the new last one, e.g. closing index 3 of 4 picks index 2.
                activateWorkspace(workspaces.get(Math.min(oldIndex, workspaces.size() - 1)));
            }
        }
        if (workspace.getWindow() != null) {
            // A failed close is logged and ignored, so the store cleanup below still runs.
            try {
                workspace.getWindow().closeWindow();
            } catch (RuntimeException ex) {
                log.warn("Failed to close the window of workspace {}: {}", id, ex.toString());
            }
        }
        store.deleteWorkspace(workspace.getScope(), workspaceComponentPaths);
        saveWorkspaces();
        persistOpenIds();
        refreshWorkspaces();
        forEachUi(WorkspaceView::workspacesChanged);
        return true;
    }

    public boolean moveWorkspace(String id, int targetIndex) {
        int from = indexOfWorkspace(id);
        if (from < 0) {
            return false;
        }
        // Clamps the target into the list, e.g. a move from 0 to -1 clamps to 0 and returns false.
        // Removing and then inserting at to leaves the workspace at index to in either direction.
        int to = Math.max(0, Math.min(workspaces.size() - 1, targetIndex));
        if (to == from) {
            return false;
        }
        workspaces.add(to, workspaces.remove(from));
        saveWorkspaces();
        refreshWorkspaces();
        return true;
    }

    public boolean moveActiveBy(int delta) {
        if (activeWorkspace == null) {
            return false;
        }
        return moveWorkspace(activeWorkspace.getScopeId(),
                indexOfWorkspace(activeWorkspace.getScopeId()) + delta);
    }

    public void saveWorkspaces() {
        if (restoring) {
            return;
        }
        ArrayList<WorkspaceDescriptor> descriptors = new ArrayList<>();
        workspaces.forEach(workspace -> descriptors.add(workspace.toDescriptor()));
        store.saveWorkspaces(descriptors);
        if (activeWorkspace != null) {
            store.saveActiveId(activeWorkspace.getScopeId());
        }
    }

    /**
     * Stops any pending opens, saves open ids, persists each workspace with plugin state and hides
     * its window. It then clears restoring, so the final save runs even if shutdown interrupts a
     * restore.
     */
    public void shutdown() {
        if (openTimer != null) {
            openTimer.stop();
            openTimer = null;
        }
        persistOpenIds();

        for (Workspace workspace : List.copyOf(workspaces)) {
            persistWorkspace(workspace, true);
            if (workspace.getWindow() != null) {
                try {
                    workspace.getWindow().hideWindow();
                } catch (RuntimeException ex) {
                    log.warn("Failed to hide workspace {} on shutdown: {}",
                            workspace.getScopeId(), ex.toString());
                }
            }
        }
        restoring = false;
        saveWorkspaces();
    }
    
    /**
     * Persist failures are logged, so one failing workspace does not abort the caller's loop.
     */
    private void persistWorkspace(Workspace workspace, boolean savePlugins) {
        if (workspace == null || workspace.getWindow() == null) {
            return;
        }
        try {
            workspace.getWindow().persist(savePlugins);
        } catch (RuntimeException ex) {
            log.warn("Could not persist workspace {}: {}",
                    workspace.getScopeId(), ex.toString());
        }
    }

    public void refreshWorkspaces() {
        forEachUi(WorkspaceView::refreshWorkspaceUi);
    }

    /**
     * Restyles each opened window except the active one; failures are logged per workspace.
     */
    public void restyleInactive() {
        for (Workspace workspace : List.copyOf(workspaces)) {
            if (workspace == activeWorkspace || workspace.getWindow() == null) {
                continue;
            }
            try {
                workspace.getWindow().restyle();
            } catch (RuntimeException ex) {
                log.warn("Could not restyle workspace {}: {}", workspace.getScopeId(), ex.toString());
            }
        }
    }

    /**
     * Walks a copy and catches each window's exceptions, so a callback that changes the list or
     * throws does not cut the broadcast short.
     */
    private void forEachUi(Consumer<WorkspaceView> action) {
        for (Workspace workspace : List.copyOf(workspaces)) {
            if (workspace.getWindow() == null) {
                continue;
            }
            try {
                action.accept(workspace.getWindow());
            } catch (RuntimeException ex) {
                log.warn("Workspace {} failed to handle a workspace-wide update: {}",
                        workspace.getScopeId(), ex.toString());
            }
        }
    }

    /**
     * Starts at count+1 and counts up past taken names, e.g. two workspaces named "Workspace 3"
     * and "Other" give "Workspace 4".
     */
    String nextDefaultName() {
        int number = workspaces.size() + 1;
        while (true) {
            String candidate = "Workspace " + number;
            if (!isNameTaken(candidate)) {
                return candidate;
            }
            number++;
        }
    }

    /**
     * Tries "base (copy)", then "base (copy 2)", "base (copy 3)" and so on until a name is free.
     */
    String copyName(String base) {
        String candidate = base + " (copy)";
        int number = 2;
        while (isNameTaken(candidate)) {
            candidate = base + " (copy " + number + ")";
            number++;
        }
        return candidate;
    }

    private boolean isNameTaken(String name) {
        return workspaces.stream().anyMatch(workspace -> name.equals(workspace.getScopeName()));
    }

    /**
     * Trims the name; null or blank input gets a default name.
     */
    private String normalizeName(String requestedName) {
        String name = requestedName == null ? "" : requestedName.trim();
        return name.isEmpty() ? nextDefaultName() : name;
    }
}
