/*
 * Shows system-wide CPU load as a fixed 88×20 capsule with a partial fill, a percentage label, a
 * tooltip and an accessible name. Every two seconds the refresh timer pulls a value from the load
 * source, normalises it to a fraction in [0, 1] or −1 for unknown, stores the fraction and its
 * text, and repaints. Painting reads only those stored fields. The timer runs only while the
 * component is both visible and displayable, and each time it resumes an immediate refresh happens
 * first so stale data is not shown.
 */
package dev.brivezo.commander.ui.common;

import com.sun.management.OperatingSystemMXBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.lang.management.ManagementFactory;
import java.util.function.DoubleSupplier;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class CpuMeter extends JComponent {

    private static final Color okColor = new Color(0x28C876);
    private static final Color warnColor = new Color(0xF4C430);
    private static final Color critColor = new Color(0xF04F5F);

    /**
     * Package-private constructor lets another load source be supplied; the public one reads the
     * platform bean.
     */
    private final DoubleSupplier cpuLoadSource;
    private final Timer refreshTimer;
    /**
     * Starts at −1 and "CPU --" so painting before any successful read shows the unknown state.
     */
    private double cpuLoad = -1d;
    private String cpuText = "CPU --";

    public CpuMeter() {
        this(CpuMeter::readCpuLoad);
    }

    CpuMeter(DoubleSupplier cpuLoadSource) {
        this.cpuLoadSource = cpuLoadSource;
        this.refreshTimer = new Timer(2_000, event -> refresh());
        // Coalescing merges queued ticks into one when the event thread falls behind.
        this.refreshTimer.setCoalesce(true);
        setOpaque(false);
        // Fills the label and tooltip at once, before the component is ever shown.
        refresh();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(88, 20);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        // Created lazily; refresh calls this from the constructor to set the accessible name.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleCpuMeter();
        }
        return accessibleContext;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        syncTimer();
    }

    @Override
    public void removeNotify() {
        refreshTimer.stop();
        super.removeNotify();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        syncTimer();
    }

    private void syncTimer() {
        // Returns early while refreshTimer has not yet been assigned.
        if (refreshTimer == null) {
            return;
        }
        if (isVisible() && isDisplayable()) {
            refresh();
            refreshTimer.start();
        } else {
            refreshTimer.stop();
        }
    }

    void refresh() {
        double load;
        try {
            load = cpuLoadSource.getAsDouble();
        } catch (RuntimeException | LinkageError ignored) {
            load = -1d;
        }
        cpuLoad = clampLoad(load);
        int percent = percentOf(cpuLoad);
        cpuText = percent < 0 ? "CPU --" : "CPU " + percent + "%";
        String spokenText = percent < 0
                ? "CPU utilisation unavailable"
                : "CPU utilisation: " + percent + "%";
        // Tooltip and accessible name share the same wording; only the tooltip adds the
        // system-wide note.
        setToolTipText(spokenText + " (system-wide)");
        getAccessibleContext().setAccessibleName(spokenText);
        repaint();
    }

    static int percentOf(double cpuLoad) {
        // NaN, infinities and negative values all mean unknown and give −1; the platform bean
        // reports a negative number when the load is unavailable.
        if (!Double.isFinite(cpuLoad) || cpuLoad < 0d) {
            return -1;
        }
        // Values above 1 are capped: 0.424 gives 42 and 1.3 gives 100.
        return (int) Math.round(Math.min(1d, cpuLoad) * 100d);
    }

    static double readCpuLoad() {
        // Only the com.sun.management extension of the bean exposes getCpuLoad; any other
        // implementation yields −1.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean bean) {
            return bean.getCpuLoad();
        }
        return -1d;
    }

    private static double clampLoad(double load) {
        // Shares percentOf's validity test so stored load and displayed text always agree on
        // unknown.
        return percentOf(load) < 0 ? -1d : Math.min(1d, load);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            );

            float x = 0.5f;
            // Centres a capsule up to 19 px tall vertically; at the preferred 88×20 it lands at y
            // 0.5 with width 87 and height 19, the half-pixel offset keeping the 1 px border on
            // pixel centres.
            float y = Math.max(.5f, (getHeight() - 20) / 2f + 0.5f);
            float width = Math.max(1f, getWidth() - 1f);
            float height = Math.min(19f, getHeight() - 1f);
            RoundRectangle2D.Float capsule =
                    new RoundRectangle2D.Float(x, y, width, height, height, height);

            Color chrome = UIManager.getColor("MenuBar.background");
            if (chrome == null) {
                chrome = new Color(0x2B2D30);
            }
            g2.setColor(blend(chrome, Color.BLACK, 0.34f));
            g2.fill(capsule);

            // With unknown load only the empty track, gloss, border and "CPU --" are drawn.
            if (cpuLoad >= 0d) {
                // The gradient spans the full capsule width, so the colour at the fill's edge
                // tracks the load: 0 is the ok colour, 0.55 the warning colour and 1 the critical
                // colour.
                LinearGradientPaint gradient = new LinearGradientPaint(
                        x,
                        y,
                        x + width,
                        y,
                        new float[]{0f, 0.55f, 1f},
                        new Color[]{okColor, warnColor, critColor}
                );
                Shape previousClip = g2.getClip();
                // Clipping to the capsule and then to a rectangle trims the fill to the load while
                // keeping rounded ends; load 0.42 at width 87 keeps ceil(36.54) = 37 px.
                g2.clip(capsule);
                g2.clipRect(
                        (int) x,
                        (int) y,
                        (int) Math.ceil(width * cpuLoad),
                        (int) Math.ceil(height)
                );
                g2.setPaint(gradient);
                g2.fill(capsule);
                // Restores the clip so the later layers cover the whole capsule.
                g2.setClip(previousClip);
            }

            Shape previousClip = g2.getClip();
            g2.clip(capsule);
            g2.setPaint(new LinearGradientPaint(
                    x,
                    y,
                    x,
                    y + height / 2f,
                    new float[]{0f, 1f},
                    new Color[]{new Color(255, 255, 255, 48), new Color(255, 255, 255, 0)}
            ));
            // Upper-half gloss that fades from translucent white to nothing.
            g2.fill(new RoundRectangle2D.Float(x, y, width, height / 2f, height, height));
            g2.setClip(previousClip);

            Color border = UIManager.getColor("Component.borderColor");
            g2.setColor(border != null ? border : new Color(255, 255, 255, 64));
            g2.setStroke(new BasicStroke(1f));
            g2.draw(capsule);

            Font font = UIManager.getFont("MenuBar.font");
            if (font == null) {
                font = getFont();
            }
            if (font != null) {
                // Bold, one point smaller than the menu bar font, never below 10 pt.
                g2.setFont(font.deriveFont(Font.BOLD, Math.max(10f, font.getSize2D() - 1f)));
            }
            FontMetrics metrics = g2.getFontMetrics();
            int textX = (getWidth() - metrics.stringWidth(cpuText)) / 2;
            int textY = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
            g2.setColor(new Color(0, 0, 0, 135));
            // Draws a translucent dark copy one pixel down and right first as a shadow behind the
            // white text.
            g2.drawString(cpuText, textX + 1, textY + 1);
            g2.setColor(Color.WHITE);
            g2.drawString(cpuText, textX, textY);
        } finally {
            g2.dispose();
        }
    }

    private static Color blend(Color from, Color to, float ratio) {
        // Clamps ratio to [0, 1]; ratio 0.34 toward black turns a channel of 100 into round(100 ×
        // 0.66) = 66.
        float clamped = Math.max(0f, Math.min(1f, ratio));
        float inverse = 1f - clamped;
        return new Color(
                Math.round(from.getRed() * inverse + to.getRed() * clamped),
                Math.round(from.getGreen() * inverse + to.getGreen() * clamped),
                Math.round(from.getBlue() * inverse + to.getBlue() * clamped)
        );
    }

    private final class AccessibleCpuMeter extends JComponent.AccessibleJComponent {

        @Override
        public AccessibleRole getAccessibleRole() {
            return AccessibleRole.PROGRESS_BAR;
        }
    }
}
