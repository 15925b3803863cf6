// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.terminal.ui.settings;

import java.awt.Color;
import java.awt.Font;

/** How a terminal view looks. */
public interface SettingsProvider {

    /** A monospaced font for the terminal text. */
    Font getTerminalFont();

    Color getDefaultForeground();

    Color getDefaultBackground();
}
