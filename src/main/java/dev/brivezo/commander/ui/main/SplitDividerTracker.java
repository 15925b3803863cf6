/*
 * Watches mouse presses and releases on a split pane's divider to know when the user is dragging
 * it, reports the divider location after each release, and skips a programmatic restore if the
 * user touched the divider in the meantime. install attaches the mouse listener now and again
 * whenever the pane's UI property changes. restoreDividerLocation defers the restore to the event
 * thread and compares a snapshot of the drag counter.
 */
package dev.brivezo.commander.ui.main;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.function.IntConsumer;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

final class SplitDividerTracker {

    private final JSplitPane splitPane;
    private final IntConsumer locationListener;
    private final MouseAdapter dividerMouseListener;
    private BasicSplitPaneDivider divider;
    private boolean dragging;
    /**
     * Incremented on every press and release, so any change since a snapshot shows that the user
     * interacted in between.
     */
    private long dragCounter;

    SplitDividerTracker(JSplitPane splitPane, IntConsumer locationListener) {
        this.splitPane = Objects.requireNonNull(splitPane);
        this.locationListener = Objects.requireNonNull(locationListener);
        this.dividerMouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragging = true;
                dragCounter++;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragging = false;
                dragCounter++;
                // The listener receives the location after every release, whether or not the
                // divider actually moved.
                SplitDividerTracker.this.locationListener.accept(splitPane.getDividerLocation());
            }
        };
    }

    void install() {
        // Attaches to the current divider now; later divider replacements are handled by the
        // property listener below.
        attachToDivider();
        // The divider component is replaced whenever the UI delegate changes.
        splitPane.addPropertyChangeListener(
                "UI",
                evt -> {
                    if (SwingUtilities.isEventDispatchThread()) {
                        attachToDivider();
                    } else {
                        SwingUtilities.invokeLater(this::attachToDivider);
                    }
                }
        );
    }

    void restoreDividerLocation(int location, Runnable afterRestore) {
        // Example: the snapshot is 4; if a press arrives before the queued task runs, the counter
        // is 5 and both the restore and afterRestore are skipped.
        long snapshot = dragCounter;
        SwingUtilities.invokeLater(() -> {
            if (dragging || dragCounter != snapshot) {
                return;
            }
            splitPane.setDividerLocation(location);
            if (afterRestore != null) {
                afterRestore.run();
            }
        });
    }

    private void attachToDivider() {
        BasicSplitPaneDivider current = findDivider();
        // Returning early for the same divider keeps the mouse listener from being registered on
        // it twice.
        if (current == divider) {
            return;
        }
        if (divider != null) {
            divider.removeMouseListener(dividerMouseListener);
        }
        divider = current;
        if (divider != null) {
            divider.addMouseListener(dividerMouseListener);
        }
    }

    private BasicSplitPaneDivider findDivider() {
        for (Component component : splitPane.getComponents()) {
            // The first divider child is used; with none, the result is null and no listener is
            // attached.
            if (component instanceof BasicSplitPaneDivider candidate) {
                return candidate;
            }
        }
        return null;
    }
}
