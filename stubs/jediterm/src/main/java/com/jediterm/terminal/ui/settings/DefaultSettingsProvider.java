// Stand-in for JediTerm, written for Brivezo Commander.
package com.jediterm.terminal.ui.settings;

import java.awt.Color;
import java.awt.Font;

/** Plain defaults: 14 pt monospaced, black on white. Subclass to change them. */
public class DefaultSettingsProvider implements SettingsProvider {

    @Override
    public Font getTerminalFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 14);
    }

    @Override
    public Color getDefaultForeground() {
        return Color.BLACK;
    }

    @Override
    public Color getDefaultBackground() {
        return Color.WHITE;
    }
}
