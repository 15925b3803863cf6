/*
 * Shows JVM heap use and, when the platform reports it, physical RAM in a right-aligned clickable
 * label that refreshes every two seconds while it is visible and displayable. Each refresh takes a
 * Snapshot from the supplier, stores it in lastSnapshot, and rewrites the label and the plain
 * tooltip text. createToolTip and getPreferredSize read that stored snapshot to build donut gauges
 * and a width that does not shrink. A left click runs the GC action, refreshes, then runs the free
 * action, which by default briefly pops up a notice under the label.
 */
package dev.brivezo.commander.ui.common;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.sun.management.OperatingSystemMXBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Readout of the JVM's heap and the system's RAM usage with an on-click request to free memory; it shows
 * a short summary in the visible label and richer details in its hover tooltip.
 */
public final class MemoryIndicator extends JLabel {

    private final Supplier<Snapshot> snapshotSupplier;
    private final Runnable gcAction;
    private final Runnable freeAction;
    private final Timer refreshTimer;
    /**
     * The latest snapshot, shared with the tooltip and sizing code so they use the same figures as
     * the label. It can be null before the first refresh, which createToolTip and getPreferredSize
     * check for.
     */
    private transient Snapshot lastSnapshot;
    /**
     * The widest preferred width seen so far. It only grows, so the label keeps its width as the
     * figures change; setFont resets it to zero.
     */
    private transient int cachedWidth;

    public MemoryIndicator() {
        // Default wiring: a snapshot from the platform MXBeans, System.gc as the collection
        // request, and a null free action, which the main constructor turns into the popup notice.
        this(MemoryIndicator::takeSnapshot, System::gc, null);
    }

    /**
     * Package-private overloads that replace the snapshot supplier or GC action while keeping the
     * default popup notice.
     */
    MemoryIndicator(final Supplier<Snapshot> snapshotSupplier) {
        this(snapshotSupplier, System::gc, null);
    }

    MemoryIndicator(final Supplier<Snapshot> snapshotSupplier, final Runnable gcAction) {
        this(snapshotSupplier, gcAction, null);
    }

    MemoryIndicator(
        final Supplier<Snapshot> snapshotSupplier,
        final Runnable gcAction,
        final Runnable freeAction
    ) {
        this.snapshotSupplier = snapshotSupplier;
        this.gcAction = gcAction;
        this.freeAction = freeAction == null ? this::showFreedNotice : freeAction;
        // Fires every 2000 ms once started. Coalescing merges queued ticks into one when the event
        // thread falls behind. The timer is started only by updateRefreshTimer, never here.
        this.refreshTimer = new Timer(2000, event -> refresh());
        this.refreshTimer.setCoalesce(true);
        setHorizontalAlignment(SwingConstants.RIGHT);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent event) {
                // Only the primary button frees memory; clicks with other buttons are ignored.
                if (event.getButton() == MouseEvent.BUTTON1) {
                    clickFreeMemory();
                }
            }
        });
        // Fills the text, tooltip and lastSnapshot right away so the first layout already has
        // figures to measure.
        refresh();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Starting here and stopping in removeNotify ties polling to the label being part of a
        // displayable hierarchy.
        updateRefreshTimer();
    }

    @Override
    public void removeNotify() {
        refreshTimer.stop();
        super.removeNotify();
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        updateRefreshTimer();
    }

    private void updateRefreshTimer() {
        // May be called from the superclass constructor before the timer exists.
        if (refreshTimer == null) {
            return;
        }
        // The timer runs only while the label is both visible and displayable. The immediate
        // refresh keeps the label from showing old figures until the first tick, two seconds
        // later.
        if (isVisible() && isDisplayable()) {
            refresh();
            refreshTimer.start();
        } else {
            refreshTimer.stop();
        }
    }

    void refresh() {
        final Snapshot snapshot = snapshotSupplier.get();
        lastSnapshot = snapshot;
        setText(summaryText(snapshot));
        setToolTipText(describeSnapshot(snapshot));
    }

    static String describeSnapshot(final Snapshot snapshot) {
        // Plain HTML tooltip text. Any negative figure, such as RAM the platform doesn't report,
        // prints as "unknown" through formatBytes.
        return "<html>"
            + "Heap: " + formatBytes(snapshot.usedHeap())
            + " used / " + formatBytes(snapshot.totalHeap()) + " total"
            + "<br>Maximum heap: " + formatBytes(snapshot.maximumHeap())
            + "<br>Physical RAM: " + formatBytes(snapshot.usedRam())
            + " used / " + formatBytes(snapshot.freeRam()) + " free"
            + " / " + formatBytes(snapshot.totalRam()) + " total"
            + "<br><br>Click to free memory"
            + "</html>";
    }

    @Override
    public JToolTip createToolTip() {
        // Reads the field once so the null check and the build use the same snapshot. Without a
        // snapshot the plain text tooltip is used.
        final Snapshot snapshot = lastSnapshot;
        if (snapshot == null) {
            return super.createToolTip();
        }
        final MemoryTooltip tooltip = new MemoryTooltip(buildTooltipPanel(snapshot));
        tooltip.setComponent(this);
        return tooltip;
    }

    /**
     * Builds the rich tooltip body: a donut gauge for the heap and, when known, one for system RAM,
     * each with its name and absolute figures beneath, followed by a subtle hint that clicking frees memory.
     */
    static JComponent buildTooltipPanel(final Snapshot snapshot) {
        final JPanel bars = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 0));
        bars.setOpaque(false);
        bars.add(buildUsageBar(
        "Heap",
        snapshot.usedHeap(),
        snapshot.maximumHeap(),
        formatBytes(snapshot.usedHeap()) + " of " + formatBytes(snapshot.maximumHeap())));
        // The RAM gauge is added only when both RAM figures are non-negative. The heap gauge is
        // always shown, measured against the maximum heap rather than the committed size.
        if (snapshot.totalRam() >= 0 && snapshot.freeRam() >= 0) {
            bars.add(buildUsageBar(
            "System RAM",
            snapshot.usedRam(),
            snapshot.totalRam(),
            formatBytes(snapshot.usedRam()) + " of " + formatBytes(snapshot.totalRam())));
        }

        final JLabel hint = new JLabel("Click to free memory", SwingConstants.CENTER);
        hint.setAlignmentX(Component.CENTER_ALIGNMENT);
        // One point below the base font size but never under 10 points; for example, a 12-point
        // font gives 11.
        hint.setFont(hint.getFont().deriveFont(
        Font.PLAIN, Math.max(10f, hint.getFont().getSize2D() - 1f)));
        hint.setForeground(toolTipTint(hint.getForeground()));
        hint.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        final JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
        bars.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(bars);
        content.add(hint);
        return content;
    }

    /** One donut gauge with its name and absolute figures below it. */
    private static JComponent buildUsageBar(
        final String label,
        final long used,
        final long total,
        final String detail
    ) {
        final JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));

        final DonutGauge gauge = new DonutGauge(used, total);
        gauge.setAlignmentX(Component.CENTER_ALIGNMENT);
        bar.add(gauge);

        final JLabel name = new JLabel(label, SwingConstants.CENTER);
        name.setAlignmentX(Component.CENTER_ALIGNMENT);
        name.setFont(name.getFont().deriveFont(Font.BOLD));
        name.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        bar.add(name);

        final JLabel value = new JLabel(detail, SwingConstants.CENTER);
        value.setAlignmentX(Component.CENTER_ALIGNMENT);
        value.setFont(value.getFont().deriveFont(
        Font.PLAIN, Math.max(10f, value.getFont().getSize2D() - 1f)));
        value.setForeground(toolTipTint(value.getForeground()));
        bar.add(value);
        return bar;
    }

    private static Color toolTipTint(final Color foreground) {
        // Uses the label's own foreground, then ToolTip.foreground, and plain gray when neither is
        // set.
        final Color base = foreground != null
            ? foreground
            : UIManager.getColor("ToolTip.foreground");
        if (base == null) {
            return Color.GRAY;
        }
        // Keeps the color at alpha 170 of 255, roughly two-thirds opacity, so secondary text looks
        // muted.
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), 170);
    }

    static String summaryText(final Snapshot snapshot) {
        final String heap = "Heap: " + formatBytes(snapshot.usedHeap());
        final String ram = formatUsage(snapshot.usedRam(), snapshot.totalRam());
        // The RAM part is left out when formatUsage returns null because a RAM figure is unknown.
        return ram == null ? heap : heap + " \u00b7 RAM: " + ram;
    }

    /**
     * Builds the widest labels the current snapshot could produce, so getPreferredSize can reserve
     * room for them before the heap grows into them.
     */
    static List<String> sampleLabels(final Snapshot snapshot) {
        // Widest RAM figure: used memory as large as the total.
        final String ram = formatUsage(snapshot.totalRam(), snapshot.totalRam());
        final ArrayList<String> heapWidths = new ArrayList<>();
        heapWidths.add(formatBytes(snapshot.maximumHeap()));
        // The widest value of each smaller unit the heap can pass through on its way to the maximum.
        for (final long breached : new long[]{1_024L, 1_048_576L, 1_073_741_824L}) {
            // Example: with a 4 GiB maximum, all three thresholds are passed, so the heap widths
            // are "4.0 GiB", "1023 B", "1024 KiB" and "1024 MiB". The last two come from rounding
            // 1,048,575 and 1,073,741,823 bytes with no decimals.
            if (snapshot.maximumHeap() >= breached) {
                heapWidths.add(formatBytes(breached - 1));
            }
        }
        final ArrayList<String> labels = new ArrayList<>();
        for (final String heap : heapWidths) {
            labels.add(ram == null
                ? "Heap: " + heap
                : "Heap: " + heap + " \u00b7 RAM: " + ram);
        }
        return labels;
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        final Snapshot snapshot = lastSnapshot;
        if (snapshot != null && getFont() != null) {
            final FontMetrics metrics = getFontMetrics(getFont());
            final Insets insets = getInsets();
            // Measures each sample label with the current font plus the left and right insets, and
            // keeps the widest.
            for (final String label : sampleLabels(snapshot)) {
                size.width = Math.max(
                size.width, metrics.stringWidth(label) + insets.left + insets.right);
            }
        }
        // The cached maximum keeps the width from shrinking between refreshes. Only setFont clears
        // it, since new font metrics can make every width different.
        cachedWidth = Math.max(cachedWidth, size.width);
        size.width = cachedWidth;
        return size;
    }

    @Override
    public void setFont(final Font font) {
        // Cleared before the font changes so the next size request measures from scratch with the
        // new metrics instead of keeping the old width.
        cachedWidth = 0;
        super.setFont(font);
    }

    private void clickFreeMemory() {
        // Order matters: the collection request runs first, then refresh so the label shows the
        // figures after it, then the notice. System.gc only requests a collection, so the figures
        // may not drop.
        gcAction.run();
        refresh();
        freeAction.run();
    }

    private void showFreedNotice() {
        // Skipped when the label isn't showing, because getLocationOnScreen below needs a showing
        // component.
        if (!isShowing()) {
            return;
        }
        Toolkit.getDefaultToolkit().beep();
        final FlatSVGIcon notice = new FlatSVGIcon("icons/info.svg", 16, 16);
        notice.setColorFilter(new FlatSVGIcon.ColorFilter(color -> UIManager.getColor("ToolTip.foreground")));
        final JLabel label = new JLabel("Memory freed", notice, SwingConstants.LEADING);
        label.setOpaque(true);
        label.setBackground(UIManager.getColor("ToolTip.background"));
        label.setForeground(UIManager.getColor("ToolTip.foreground"));
        label.setBorder(BorderFactory.createCompoundBorder(
        UIManager.getBorder("ToolTip.border"),
        BorderFactory.createEmptyBorder(6, 8, 6, 8)));

        final Point location = getLocationOnScreen();
        // Aligns the popup's right edge with the label's right edge and places it 4 pixels below
        // the label.
        final int x = location.x + getWidth() - label.getPreferredSize().width;
        final int y = location.y + getHeight() + 4;
        final Popup popup = PopupFactory.getSharedInstance().getPopup(this, label, x, y);
        popup.show();

        // A one-shot timer hides the popup after two seconds.
        final Timer dismissTimer = new Timer(2_000, event -> popup.hide());
        dismissTimer.setRepeats(false);
        dismissTimer.start();
    }

    static Snapshot takeSnapshot() {
        final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long totalRam = -1L;
        long freeRam = -1L;
        // Only the com.sun.management subtype exposes RAM sizes. When the platform bean is not
        // that type, both values stay -1, meaning unknown.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            totalRam = os.getTotalMemorySize();
            freeRam = os.getFreeMemorySize();
        }
        // getMax returns -1 when no maximum is defined; the committed size is then used as the
        // maximum so the gauge and labels still have an upper bound.
        final long maximumHeap = heap.getMax() >= 0L ? heap.getMax() : heap.getCommitted();
        return new Snapshot(heap.getUsed(), heap.getCommitted(), maximumHeap, totalRam, freeRam);
    }

    record Snapshot(
    long usedHeap,
    long totalHeap,
    long maximumHeap,
    long totalRam,
    long freeRam
    ) {

        long usedRam() {
            // Returns -1 when either figure is unknown. Example: 16 GiB total with 6 GiB free
            // gives 10 GiB used.
            return totalRam < 0 || freeRam < 0 ? -1L : totalRam - freeRam;
        }
    }

    /** {@code used}/{@code total}, or null when either figure is unknown. */
    static String formatUsage(final long used, final long total) {
        if (used < 0 || total < 0) {
            return null;
        }
        // The unit comes from the total so both numbers share it. Example: 512 MiB used of 2 GiB
        // total prints "0.5 / 2.0 GiB".
        if (total >= 1_073_741_824L) {
            return String.format(Locale.ROOT, "%.1f / %.1f GiB",
            used / 1_073_741_824d, total / 1_073_741_824d);
        }
        if (total >= 1_048_576L) {
            return String.format(Locale.ROOT, "%.0f / %.0f MiB",
            used / 1_048_576d, total / 1_048_576d);
        }
        if (total >= 1_024L) {
            return String.format(Locale.ROOT, "%.0f / %.0f KiB",
            used / 1_024d, total / 1_024d);
        }
        return used + " / " + total + " B";
    }

    /** Binary-unit formatting shared by label and tooltip. */
    static String formatBytes(final long bytes) {
        // Uses the largest unit the value reaches. GiB keep one decimal, while MiB and KiB are
        // rounded to whole numbers; for example, 1,500,000 bytes is about 1.43 MiB and prints "1
        // MiB".
        if (bytes < 0) {
            return "unknown";
        }
        if (bytes >= 1_073_741_824L) {
            return String.format(Locale.ROOT, "%.1f GiB", bytes / 1_073_741_824d);
        }
        if (bytes >= 1_048_576L) {
            return String.format(Locale.ROOT, "%.0f MiB", bytes / 1_048_576d);
        }
        if (bytes >= 1_024L) {
            return String.format(Locale.ROOT, "%.0f KiB", bytes / 1_024d);
        }
        return bytes + " B";
    }

    /** Tooltip that shows a prebuilt component instead of its text. */
    private static final class MemoryTooltip extends JToolTip {

        /**
         * Kept so getPreferredSize can size the tooltip from this component.
         */
        private final JComponent content;

        MemoryTooltip(final JComponent content) {
            this.content = content;
            setLayout(new BorderLayout());
            add(content, BorderLayout.CENTER);
        }

        @Override
        public void setTipText(final String text) {
            // The text is kept for accessibility only; the content component is what gets shown.
            super.setTipText("");
            getAccessibleContext().setAccessibleDescription(text);
        }

        @Override
        public Dimension getPreferredSize() {
            // Sizes the tooltip from its content plus the tooltip's own insets, because the empty
            // tip text gives the default sizing nothing to measure.
            final Dimension size = content.getPreferredSize();
            final Insets insets = getInsets();
            return new Dimension(
            size.width + insets.left + insets.right,
            size.height + insets.top + insets.bottom);
        }
    }
}
