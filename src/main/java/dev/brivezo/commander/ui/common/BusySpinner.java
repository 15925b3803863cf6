/*
 * Draws a ring of twelve dots in which one dot is fully opaque and the dots trailing it fade out,
 * suggesting rotation. A Swing timer advances a shared frame counter every 70 ms and repaints, so
 * one turn takes 12 × 70 = 840 ms. The timer starts when the component is added to a displayable
 * hierarchy and stops when it is removed; start and stop can also be called directly.
 */
package dev.brivezo.commander.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class BusySpinner extends JComponent {

    private static final int STEPS = 12;
    private final Timer timer;
    private final double dotRadius;
    private int frame;

    public BusySpinner() {
        this(40);
    }

    public BusySpinner(int size) {
        setOpaque(false);
        setPreferredSize(new Dimension(size, size));
        // Dot radius scales with size but never drops below 2 px; the default size of 40 gives
        // max(2, 3) = 3.
        dotRadius = Math.max(2d, size * 0.075d);
        timer = new Timer(70, event -> {
            // Runs on the event dispatch thread, so frame is only changed there and stays within 0
            // to 11.
            frame = (frame + 1) % STEPS;
            repaint();
        });
    }

    public void start() {
        // Only starts a stopped timer, so repeated calls from addNotify and callers are harmless.
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    public void stop() {
        timer.stop();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        repaint();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        start();
    }

    @Override
    public void removeNotify() {
        stop();
        super.removeNotify();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color accent = accentColor();
        double centerX = getWidth() / 2d;
        double centerY = getHeight() / 2d;
        // Keeps every dot, plus a 2 px margin, inside the smaller dimension; at 40×40 the ring
        // radius is 20 − 3 − 2 = 15.
        double radius = Math.min(getWidth(), getHeight()) / 2d - dotRadius - 2d;
        for (int i = 0; i < STEPS; i++) {
            // Dot 0 sits at the top; since screen y grows downward, increasing i moves clockwise.
            double angle = -Math.PI / 2d + 2d * Math.PI * i / STEPS;
            double x = centerX + radius * Math.cos(angle);
            double y = centerY + radius * Math.sin(angle);
            // How many steps dot i lags the lead dot: with frame 3, dot 3 gives 0, dot 2 gives 1
            // and dot 4 gives 11.
            int behind = (frame - i + STEPS) % STEPS;
            // Alpha falls linearly with lag and is floored at 0.12: lag 0 gives 255, lag 1 gives
            // 234, and lag 11 gives 1/12, which is raised to 0.12 and so to 31.
            float brightness = Math.max(0.12f, 1f - behind / (float) STEPS);
            g2.setColor(withAlpha(accent, Math.round(brightness * 255f)));
            g2.fill(new Ellipse2D.Double(x - dotRadius, y - dotRadius, dotRadius * 2d, dotRadius * 2d));
        }
        g2.dispose();
    }

    private static Color accentColor() {
        // Tries three look-and-feel keys in turn and uses a fixed colour only when none of them is
        // defined.
        Color color = UIManager.getColor("Component.accentColor");
        if (color == null) {
            color = UIManager.getColor("ProgressBar.foreground");
        }
        if (color == null) {
            color = UIManager.getColor("Component.focusColor");
        }
        return color != null ? color : new Color(0x589DF6);
    }

    private static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }
}
