// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.core.util;

/** The size of a terminal in character cells. */
public final class TermSize {

    private final int columns;
    private final int rows;

    public TermSize(final int columns, final int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    @Override
    public String toString() {
        return columns + "x" + rows;
    }
}
