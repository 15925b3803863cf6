// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A small terminal view: shows the output of a {@link TtyConnector} as text and sends typed keys
 * to it. {@link #start()} reads the connector on a daemon thread until the stream ends or
 * {@link #close()} is called.
 */
public class JediTermWidget extends JPanel {

    private final TerminalPanel terminalPanel;
    private final JScrollPane scrollPane;
    private final TermSize initialSize;
    private volatile TtyConnector connector;
    private volatile boolean closed;
    private Thread reader;
    private int reportedColumns;
    private int reportedRows;

    public JediTermWidget(final int columns, final int rows, final SettingsProvider settings) {
        super(new BorderLayout());
        this.initialSize = new TermSize(columns, rows);
        this.terminalPanel = new TerminalPanel(columns, rows, settings);
        this.scrollPane = new JScrollPane(terminalPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        setBackground(settings.getDefaultBackground());
        add(scrollPane, BorderLayout.CENTER);

        terminalPanel.addKeyListener(new KeyHandler());
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                reportSize();
            }
        });
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    public void setTtyConnector(final TtyConnector connector) {
        this.connector = connector;
    }

    /** Starts reading the connector and reports the terminal size to it. */
    public void start() {
        final TtyConnector ttyConnector = connector;
        if (ttyConnector == null || reader != null) {
            throw new IllegalStateException("No connector set, or already started");
        }
        reader = Thread.ofPlatform().daemon().name("terminal-reader").start(() -> readOutput(ttyConnector));
        reportSize();
    }

    /** Stops reading and closes the connector. */
    public void close() {
        closed = true;
        if (reader != null) {
            reader.interrupt();
        }
        final TtyConnector ttyConnector = connector;
        if (ttyConnector != null) {
            ttyConnector.close();
        }
    }

    @Override
    public void setBackground(final Color background) {
        super.setBackground(background);
        if (terminalPanel != null) { // null while JPanel's constructor installs its defaults
            terminalPanel.setBackground(background);
            scrollPane.getViewport().setBackground(background);
        }
    }

    @Override
    public void requestFocus() {
        terminalPanel.requestFocus();
    }

    @Override
    public boolean requestFocusInWindow() {
        return terminalPanel.requestFocusInWindow();
    }

    private void readOutput(final TtyConnector ttyConnector) {
        final char[] buf = new char[8192];
        try {
            int count;
            while (!closed && (count = ttyConnector.read(buf, 0, buf.length)) >= 0) {
                if (count > 0) {
                    terminalPanel.append(buf, 0, count);
                }
            }
        } catch (final IOException e) {
            // the connection ended or was closed
        }
    }

    /** Tells the connector the size that fits the visible area, if it changed. On the EDT. */
    private void reportSize() {
        final TtyConnector ttyConnector = connector;
        if (ttyConnector == null || reader == null || closed) {
            return;
        }
        TermSize size = terminalPanel.fittingSize(scrollPane.getViewport().getExtentSize());
        if (size == null) {
            size = initialSize;
        }
        if (size.getColumns() == reportedColumns && size.getRows() == reportedRows) {
            return;
        }
        reportedColumns = size.getColumns();
        reportedRows = size.getRows();
        terminalPanel.setTerminalSize(size);
        ttyConnector.resize(size);
    }

    private void send(final String text) {
        final TtyConnector ttyConnector = connector;
        if (ttyConnector == null || closed) {
            return;
        }
        try {
            ttyConnector.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            // the connection is gone; the owner learns that from waitFor()
        }
    }

    private final class KeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(final KeyEvent e) {
            final boolean plain = !e.isControlDown() && !e.isAltDown() && !e.isMetaDown();
            final boolean ctrlOnly = e.isControlDown() && !e.isAltDown() && !e.isMetaDown() && !e.isShiftDown();
            final String text = switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER -> plain ? "\r" : null;
                case KeyEvent.VK_BACK_SPACE -> plain ? "\u007f" : null;
                case KeyEvent.VK_TAB -> plain ? "\t" : null;
                case KeyEvent.VK_UP -> plain ? "\u001b[A" : null;
                case KeyEvent.VK_DOWN -> plain ? "\u001b[B" : null;
                case KeyEvent.VK_RIGHT -> plain ? "\u001b[C" : null;
                case KeyEvent.VK_LEFT -> plain ? "\u001b[D" : null;
                case KeyEvent.VK_C -> ctrlOnly ? "\u0003" : null;
                case KeyEvent.VK_D -> ctrlOnly ? "\u0004" : null;
                default -> null;
            };
            if (text != null) {
                send(text);
                e.consume();
            }
        }

        @Override
        public void keyTyped(final KeyEvent e) {
            final char ch = e.getKeyChar();
            // Ctrl+Alt together is AltGr on some layouts, so only one of them marks a shortcut
            final boolean shortcut = e.isControlDown() != e.isAltDown() || e.isMetaDown();
            if (ch >= 0x20 && ch != 0x7f && ch != KeyEvent.CHAR_UNDEFINED && !shortcut) {
                send(String.valueOf(ch));
                e.consume();
            }
        }
    }
}
