/*
 * Tracks marked resources keyed by UUID and notifies the registered listeners after changes. Only
 * non-null, non-parent resources that have a UUID can be marked. The bulk methods notify at most
 * once per call and only when something changed, while toggle notifies on every call that reaches
 * a markable resource. retainMarked prunes the marks to a new listing and stores that listing's
 * objects in listing order.
 */
package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class MarkSet {

    public interface MarksListener {
        void marksChanged();
    }

    /**
     * Keyed by UUID, so two resource objects with the same UUID count as one mark; a later put
     * replaces the stored object but keeps its place in iteration order.
     */
    private final Map<String, BrivezoResource> marked = new LinkedHashMap<>();
    private final List<MarksListener> listeners = new ArrayList<>();

    public void addListener(MarksListener listener) {
        listeners.add(listener);
    }

    private static String keyOf(BrivezoResource resource) {
        // A null resource or a missing UUID gives null, which isMarkable treats as unmarkable and
        // isMarked as unmarked.
        return resource == null ? null : resource.getUuid();
    }

    public boolean isMarkable(BrivezoResource resource) {
        return resource != null && !FilePanel.isParentEntry(resource) && keyOf(resource) != null;
    }

    public boolean isMarked(BrivezoResource resource) {
        String key = keyOf(resource);
        return key != null && marked.containsKey(key);
    }

    public boolean isEmpty() {
        return marked.isEmpty();
    }

    public int size() {
        return marked.size();
    }

    /**
     * Adds up getLength of the stored objects, which after retainMarked are the objects from the
     * latest listing.
     */
    public long totalLength() {
        long length = 0;
        for (BrivezoResource resource : marked.values()) {
            length += resource.getLength();
        }
        return length;
    }

    public List<BrivezoResource> getMarked() {
        // Returns a new list, so the caller may change it, and it does not follow later marking.
        return new ArrayList<>(marked.values());
    }

    /** Marks or unmarks a single entry; returns whether it is now marked. */
    public boolean toggle(BrivezoResource resource) {
        // Unmarkable input returns false without notifying the listeners.
        if (!isMarkable(resource)) {
            return false;
        }
        String key = keyOf(resource);
        boolean nowMarked;
        if (marked.containsKey(key)) {
            marked.remove(key);
            nowMarked = false;
        } else {
            marked.put(key, resource);
            nowMarked = true;
        }
        notifyListeners();
        return nowMarked;
    }

    public void setMarked(Collection<BrivezoResource> resources, boolean mark) {
        setMarkedWhere(resources, ignored -> true, mark);
    }

    public void setMarkedWhere(Collection<BrivezoResource> resources, Predicate<BrivezoResource> filter, boolean mark) {
        boolean changed = false;
        for (BrivezoResource resource : resources) {
            // The filter is never called for unmarkable resources.
            if (!isMarkable(resource) || !filter.test(resource)) {
                continue;
            }
            String key = keyOf(resource);
            boolean wasMarked = marked.containsKey(key);
            if (mark) {
                // Marking an entry that is already marked replaces the stored object but does not
                // count as a change.
                marked.put(key, resource);
            } else {
                marked.remove(key);
            }
            if (wasMarked != mark) {
                changed = true;
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    /**
     * Each markable entry flips on its own, so with A marked and B not, toggleAll([A, B]) leaves
     * only B marked.
     */
    public void toggleAll(Collection<BrivezoResource> resources) {
        boolean changed = false;
        for (BrivezoResource resource : resources) {
            if (!isMarkable(resource)) {
                continue;
            }
            String key = keyOf(resource);
            if (marked.containsKey(key)) {
                marked.remove(key);
            } else {
                marked.put(key, resource);
            }
            changed = true;
        }
        if (changed) {
            notifyListeners();
        }
    }

    public void clear() {
        if (marked.isEmpty()) {
            return;
        }
        marked.clear();
        notifyListeners();
    }

    /** Keeps only marked entries that are present in the given collection. */
    public void retainMarked(Collection<BrivezoResource> currentEntries) {
        if (marked.isEmpty()) {
            return;
        }
        // The map is rebuilt in listing order from the listing's own objects, so stored resources
        // refresh to the new instances.
        Map<String, BrivezoResource> retained = new LinkedHashMap<>();
        for (BrivezoResource resource : currentEntries) {
            String key = keyOf(resource);
            if (key != null && marked.containsKey(key)) {
                retained.put(key, resource);
            }
        }
        // Retained keys are always a subset of the marked keys, so equal sizes mean the key set is
        // unchanged; refreshing the objects alone does not notify.
        boolean changed = retained.size() != marked.size();
        marked.clear();
        marked.putAll(retained);
        if (changed) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (MarksListener listener : listeners) {
            listener.marksChanged();
        }
    }
}
