// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The text view of a {@link JediTermWidget}: a read-only, monospaced text area that shows the
 * output parsed by a {@link TerminalParser} and keeps the caret on the terminal cursor.
 */
public class TerminalPanel extends JTextArea {

    /**
     * JediTerm's own TerminalPanel paints a grid of styled character cells. This stub shows plain
     * text in a JTextArea instead, so colours and absolute cursor positioning never reach the
     * view.
     */
    private final TerminalParser parser;
    private final AtomicBoolean flushScheduled = new AtomicBoolean();
    /** Document offset where the editable screen rows begin; everything before is final. */
    private int screenStart;

    TerminalPanel(final int columns, final int rows, final SettingsProvider settings) {
        super(rows, columns);
        this.parser = new TerminalParser(columns, rows);
        setEditable(false);
        setLineWrap(false);
        setFont(settings.getTerminalFont());
        setForeground(settings.getDefaultForeground());
        setBackground(settings.getDefaultBackground());
        setCaretColor(settings.getDefaultForeground());
        setFocusTraversalKeysEnabled(false);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                getCaret().setVisible(true);
            }
        });
    }

    /** The title last set by the shell through OSC 0 or OSC 2, or {@code null}. Any thread. */
    public String getWindowTitle() {
        return parser.windowTitle();
    }

    /** Parses terminal output; any thread. The view is updated later on the EDT. */
    void append(final char[] buf, final int offset, final int length) {
        parser.process(buf, offset, length);
        if (flushScheduled.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(this::flush);
        }
    }

    /** The size in cells that fits {@code extent}, or {@code null} if it is too small (not laid out yet). */
    TermSize fittingSize(final Dimension extent) {
        final Insets insets = getInsets();
        final int columns = (extent.width - insets.left - insets.right) / getColumnWidth();
        final int rows = (extent.height - insets.top - insets.bottom) / getRowHeight();
        return columns < 1 || rows < 1 ? null : new TermSize(columns, rows);
    }

    void setTerminalSize(final TermSize size) {
        parser.setSize(size.getColumns(), size.getRows());
        setColumns(size.getColumns()); // the preferred width then fits the view: no horizontal scroll bar
    }

    private void flush() {
        flushScheduled.set(false);
        final TerminalParser.Update update = parser.drain();
        replaceRange(update.scrolledOff() + update.screen(), screenStart, getDocument().getLength());
        screenStart += update.scrolledOff().length();
        setCaretPosition(screenStart + update.caret());
        if (update.bell()) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
