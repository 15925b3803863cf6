/*
 * Draws a small colored dot whose color and tooltip follow a three-state flag: null while not yet
 * checked, true for online, false for offline. Callers push the state through setConnected, which
 * updates the registered tooltip text and repaints. The tooltip shown on hover is rebuilt on each
 * request and adds the time from an optional supplier of the last check.
 */
package dev.brivezo.commander.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import javax.swing.JComponent;

/** Status indicator that shows whether Brivezo Commander can reach the internet. */
public final class ConnectionIndicator extends JComponent {

    private static final Color COLOR_ONLINE  = new Color(0x35B369);
    private static final Color COLOR_OFFLINE = new Color(0xE24B4B);
    private static final Color COLOR_UNKNOWN = new Color(0x9AA0A6);
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private Boolean connected; // null = not yet checked
    private Supplier<Instant> lastCheckedSupplier;

    public ConnectionIndicator() {
        // Starts in the unknown state, so the gray dot and the checking message are in place
        // before any result arrives.
        setConnected(null);
    }

    public void setLastCheckedSupplier(final Supplier<Instant> lastCheckedSupplier) {
        this.lastCheckedSupplier = lastCheckedSupplier;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(24, 20);
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * @param connected {@code true} = online, {@code false} = offline,
     *                  {@code null} = status not yet determined.
     */
    public void setConnected(final Boolean connected) {
        this.connected = connected;
        // Setting tooltip text registers the component for tooltips; the text actually shown on
        // hover comes from getToolTipText(MouseEvent).
        setToolTipText(statusText());
        repaint();
    }

    private String statusText() {
        if (connected == null) {
            return "Checking internet connection…";
        }
        return connected ? "Connected to the internet" : "No internet connection";
    }

    @Override
    public String getToolTipText(final MouseEvent event) {
        String tooltip = statusText();
        // The supplier is optional. Without it, or when it yields null, the tooltip carries only
        // the status text.
        final Instant lastChecked = lastCheckedSupplier != null ? lastCheckedSupplier.get() : null;
        if (lastChecked != null) {
            tooltip += " (last checked " + TIME_FORMAT.format(lastChecked) + ")";
        }
        return tooltip;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        // Paints on a copy of the Graphics so the antialiasing hint and color changes don't carry
        // over to other painting; the copy is disposed in finally.
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final Color fill = connected == null ? COLOR_UNKNOWN
                             : connected ? COLOR_ONLINE : COLOR_OFFLINE;
            final int diameter = 12;
            // Centers the 12-pixel dot. At the preferred 24x20 size this gives x = 6 and y = 4.
            final int x = (getWidth() - diameter) / 2;
            final int y = (getHeight() - diameter) / 2;
            g2.setColor(fill);
            g2.fillOval(x, y, diameter, diameter);
            g2.setColor(fill.darker());
            // The outline uses diameter - 1 because drawOval covers one pixel more than its width
            // and height, which keeps the ring on the filled area.
            g2.drawOval(x, y, diameter - 1, diameter - 1);
        } finally {
            g2.dispose();
        }
    }
}
