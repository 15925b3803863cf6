/*
 * Renders a single fixed fraction, computed once at construction, as a 96×96 ring with a segmented
 * coloured arc and a centred percentage. The fraction is used ÷ max capped at 1, or −1 when
 * unknown. Painting draws a faint full track first, then, only for a positive fraction, a
 * clockwise arc from the top whose colour runs from green through amber to red, round caps at both
 * ends, and finally the label.
 */
package dev.brivezo.commander.ui.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.UIManager;

final class DonutGauge extends JComponent {

    private static final Color okColor = new Color(0x28C876);
    private static final Color warnColor = new Color(0xF4C430);
    private static final Color critColor = new Color(0xF04F5F);
    private static final double warnStop = 0.55d;

    private final double fraction;

    DonutGauge(long used, long max) {
        fraction = ratio(used, max);
        setOpaque(false);
    }

    /** Used divided by max, clamped to at most 1; -1 when unknown. */
    static double ratio(long used, long max) {
        // Negative used or non-positive max yields −1: 3 of 4 gives 0.75, and 5 of 4 is capped to
        // 1.
        return (used < 0 || max <= 0) ? -1d : Math.min(1d, (double) used / max);
    }

    String percentText() {
        // Unknown shows a dash; 0.756 rounds to "76%".
        return fraction < 0 ? "—" : Math.round(fraction * 100.0d) + "%";
    }

    /** Green to amber to red as the fraction grows. */
    static Color colorFor(double fraction) {
        double f = Math.max(0d, Math.min(1d, fraction));
        // Piecewise interpolation with the amber stop at 0.55: 0.275 is halfway between green and
        // amber, and 0.775 gives (0.225 ÷ 0.45) = 0.5, halfway between amber and red.
        return f <= warnStop
                ? lerp(okColor, warnColor, f / warnStop)
                : lerp(warnColor, critColor, (f - warnStop) / (1d - warnStop));
    }

    private static Color lerp(Color from, Color to, double f) {
        f = Math.max(0d, Math.min(1d, f));
        return new Color(
                (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * f),
                (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * f),
                (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * f)
        );
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(96, 96);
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
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            double stroke = 11f;
            // Shrinks the ellipse by one stroke width so the stroke, centred on the path, stays
            // inside; at 96×96 the ellipse is 85 wide at offset 5.5.
            double size = Math.min(getWidth(), getHeight()) - stroke;
            double x = (getWidth() - size) / 2.0d;
            double y = (getHeight() - size) / 2.0d;

            drawTrack(g2, x, y, size, stroke);

            // Zero and unknown (−1) both leave only the track visible.
            if (fraction > 0) {
                drawProgress(g2, x, y, size, stroke);
            }

            drawLabel(g2);
        } finally {
            g2.dispose();
        }
    }

    private void drawTrack(Graphics2D g2, double x, double y, double size, double stroke) {
        g2.setStroke(new BasicStroke((float) stroke, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        // The track uses the foreground colour at a fixed low alpha of 38, so it follows the
        // theme.
        g2.setColor(new Color(foregroundColor().getRed(), foregroundColor().getGreen(), foregroundColor().getBlue(), 38));
        g2.draw(new Ellipse2D.Double(x, y, size, size));
    }

    private void drawProgress(Graphics2D g2, double x, double y, double size, double stroke) {
        g2.setStroke(new BasicStroke((float) stroke, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

        // About two segments per percent so the colour changes smoothly; fraction 0.5 gives 90
        // segments of 2 degrees each.
        int segments = Math.max(1, (int) Math.ceil(180.0d * fraction));
        double degreesPerUnit = 360.0d * fraction / segments;

        for (int i = 0; i < segments; i++) {
            // Java2D arc angles run counter-clockwise from three o'clock, so starting at 90 with a
            // negative extent sweeps clockwise from the top.
            double start = 90.0d - i * degreesPerUnit;
            // Each segment except the last reaches 0.35 degrees into the next so no seam shows
            // between butt-capped pieces.
            double extent = -(degreesPerUnit + (i < segments - 1 ? 0.35d : 0.0d));
            // Each segment is coloured by the fraction at its midpoint, so the colour at the arc's
            // end matches the fill level.
            g2.setColor(colorFor(fraction * (i + 0.5d) / segments));
            g2.draw(new Arc2D.Double(x, y, size, size, start, extent, Arc2D.OPEN));
        }

        // Dots of the stroke's width at the start and end round off the butt caps, each taking the
        // arc's colour at that point.
        drawDot(g2, x, y, size, 90.0d, colorFor(0.0d));
        drawDot(g2, x, y, size, 90.0d - 360.0d * fraction, colorFor(fraction));
    }

    private void drawDot(Graphics2D g2, double x, double y, double size, double angleDegrees, Color color) {
        double radius = size / 2.0d;
        double centerX = x + radius + radius * Math.cos(Math.toRadians(angleDegrees));
        // Subtracts the sine because screen y grows downward; at 90 degrees this puts the dot at
        // the top centre.
        double centerY = y + radius - radius * Math.sin(Math.toRadians(angleDegrees));
        g2.setColor(color);
        g2.fill(new Ellipse2D.Double(centerX - 5.5d, centerY - 5.5d, 11.0d, 11.0d));
    }

    private void drawLabel(Graphics2D g2) {
        Font font = getFont() != null ? getFont() : UIManager.getFont("ToolTip.font");
        if (font == null) {
            font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        }
        // Large bold label, at least 15 pt and 7 pt above the base font, so 12 pt becomes 19 pt.
        g2.setFont(font.deriveFont(Font.BOLD, Math.max(15f, font.getSize2D() + 7f)));

        String text = percentText();
        FontMetrics metrics = g2.getFontMetrics();
        int textX = (getWidth() - metrics.stringWidth(text)) / 2;
        int textY = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();

        g2.setColor(foregroundColor());
        g2.drawString(text, textX, textY);
    }

    private Color foregroundColor() {
        Color color = getForeground();
        if (color == null) {
            color = UIManager.getColor("ToolTip.foreground");
        }
        return color != null ? color : Color.WHITE;
    }
}
