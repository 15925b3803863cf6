// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.terminal.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the character stream of a terminal connection into plain text. It keeps the bottom
 * {@code rows} rows of output editable (the "screen"), wraps at {@code columns}, and applies only
 * what a shell's line editor needs: CR, LF, backspace, tab, bell, cursor up/down/forward/back
 * within the screen and erase-in-line. Other escape sequences are dropped; OSC 0 and OSC 2 set the
 * window title. Rows that scroll off the screen become final text. Thread-safe.
 */
final class TerminalParser {

    /** What changed since the last {@link #drain()}: final text to append, the new screen text and the caret offset in it. */
    record Update(String scrolledOff, String screen, int caret, boolean bell) {}

    private enum State { TEXT, ESCAPE, ESCAPE_INTERMEDIATE, CSI, STRING, STRING_ESCAPE }

    private static final char ESC = 0x1b;
    private static final char BEL = 0x07;
    private static final int MAX_SEQUENCE_LENGTH = 4096;

    private final List<StringBuilder> screen = new ArrayList<>();
    private final StringBuilder scrolledOff = new StringBuilder();
    private final StringBuilder sequence = new StringBuilder();
    private State state = State.TEXT;
    private boolean titleString;
    private int columns;
    private int rows;
    private int row;
    private int column;
    private boolean bell;
    private volatile String windowTitle;

    TerminalParser(final int columns, final int rows) {
        setSize(columns, rows);
        screen.add(new StringBuilder());
    }

    synchronized void setSize(final int columns, final int rows) {
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
    }

    /** The last title set by OSC 0 or OSC 2, or {@code null}. */
    String windowTitle() {
        return windowTitle;
    }

    synchronized void process(final char[] buf, final int offset, final int length) {
        for (int i = offset; i < offset + length; i++) {
            process(buf[i]);
        }
    }

    synchronized Update drain() {
        final StringBuilder text = new StringBuilder();
        int caret = 0;
        for (int i = 0; i < screen.size(); i++) {
            if (i > 0) {
                text.append('\n');
            }
            if (i == row) {
                caret = text.length() + Math.min(column, screen.get(i).length());
            }
            text.append(screen.get(i));
        }
        final Update update = new Update(scrolledOff.toString(), text.toString(), caret, bell);
        scrolledOff.setLength(0);
        bell = false;
        return update;
    }

    private void process(final char ch) {
        switch (state) {
            case TEXT -> text(ch);
            case ESCAPE -> escape(ch);
            case ESCAPE_INTERMEDIATE -> {
                if (ch < 0x20 || ch > 0x2f) {
                    state = State.TEXT;
                }
            }
            case CSI -> csi(ch);
            case STRING -> {
                if (ch == BEL) {
                    endString();
                } else if (ch == ESC) {
                    state = State.STRING_ESCAPE;
                } else if (sequence.length() < MAX_SEQUENCE_LENGTH) {
                    sequence.append(ch);
                }
            }
            case STRING_ESCAPE -> {
                endString();
                if (ch != '\\') {
                    escape(ch);
                }
            }
        }
    }

    private void text(final char ch) {
        switch (ch) {
            case ESC -> state = State.ESCAPE;
            case '\r' -> column = 0;
            case '\n', 0x0b, 0x0c -> lineFeed();
            case '\b' -> column = Math.max(0, Math.min(column, columns - 1) - 1);
            case '\t' -> column = Math.min(columns - 1, (column / 8 + 1) * 8);
            case BEL -> bell = true;
            default -> {
                if (ch >= 0x20 && ch != 0x7f && (ch < 0x80 || ch > 0x9f)) {
                    print(ch);
                }
            }
        }
    }

    private void escape(final char ch) {
        sequence.setLength(0);
        switch (ch) {
            case '[' -> state = State.CSI;
            case ']', 'P', 'X', '^', '_' -> {
                titleString = ch == ']';
                state = State.STRING;
            }
            case ESC -> state = State.ESCAPE;
            default -> state = ch >= 0x20 && ch <= 0x2f ? State.ESCAPE_INTERMEDIATE : State.TEXT;
        }
    }

    private void csi(final char ch) {
        if (ch == ESC) {
            state = State.ESCAPE;
        } else if (ch == 0x18 || ch == 0x1a) {
            state = State.TEXT;
        } else if (ch < 0x20) {
            text(ch);
        } else if (ch >= 0x40 && ch <= 0x7e) {
            state = State.TEXT;
            applyCsi(ch, sequence.toString());
        } else if (sequence.length() < MAX_SEQUENCE_LENGTH) {
            sequence.append(ch);
        }
    }

    private void applyCsi(final char command, final String parameters) {
        if (!parameters.isEmpty() && !Character.isDigit(parameters.charAt(0))) {
            return; // private modes such as bracketed paste (?2004h)
        }
        int n = 0;
        for (int i = 0; i < parameters.length() && Character.isDigit(parameters.charAt(i)) && n < 10_000; i++) {
            n = n * 10 + parameters.charAt(i) - '0';
        }
        final int count = Math.max(1, n);
        switch (command) {
            case 'A' -> row = Math.max(0, row - count);
            case 'B' -> {
                row = Math.min(rows - 1, row + count);
                while (screen.size() <= row) {
                    screen.add(new StringBuilder());
                }
            }
            case 'C' -> column = Math.min(columns - 1, column + count);
            case 'D' -> column = Math.max(0, Math.min(column, columns - 1) - count);
            case 'K' -> {
                final StringBuilder line = screen.get(row);
                if (n == 0) {
                    line.setLength(Math.min(column, line.length()));
                } else if (n == 2) {
                    line.setLength(0);
                }
            }
            default -> {
                // other sequences (colours, positioning, modes) are not applied
            }
        }
    }

    private void endString() {
        state = State.TEXT;
        if (!titleString) {
            return;
        }
        final String osc = sequence.toString();
        final int separator = osc.indexOf(';');
        if (separator > 0) {
            final String command = osc.substring(0, separator);
            if (command.equals("0") || command.equals("2")) {
                windowTitle = osc.substring(separator + 1);
            }
        }
    }

    private void print(final char ch) {
        if (column >= columns) {
            column = 0;
            lineFeed();
        }
        final StringBuilder line = screen.get(row);
        while (line.length() < column) {
            line.append(' ');
        }
        if (column < line.length()) {
            line.setCharAt(column, ch);
        } else {
            line.append(ch);
        }
        column++;
    }

    /** Moves to the start of the next row: LF is taken as CR LF, as most streams without a PTY expect. */
    private void lineFeed() {
        column = 0;
        row++;
        if (row == screen.size()) {
            screen.add(new StringBuilder());
        }
        while (screen.size() > rows && row > 0) {
            scrolledOff.append(screen.removeFirst()).append('\n');
            row--;
        }
    }
}
