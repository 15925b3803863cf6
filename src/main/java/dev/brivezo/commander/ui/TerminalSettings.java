package dev.brivezo.commander.ui;

import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * The look of the panel shell: the terminal follows the current look and feel's text-area colours
 * and font size, in a monospaced font.
 */
public final class TerminalSettings {

	private TerminalSettings() {
	}

	/** Settings for a new terminal widget, read from the UI defaults of the current theme. */
	public static SettingsProvider settingsProvider() {
		// Each getter reads the UI defaults at call time, not when the provider is created.
		return new DefaultSettingsProvider() {
			@Override
			public Font getTerminalFont() {
				final Font base = UIManager.getFont("TextArea.font");
				// Keeps the theme's font size but uses a monospaced face, since terminal columns
				// need a fixed width.
				return base == null ? super.getTerminalFont() : new Font(Font.MONOSPACED, Font.PLAIN, base.getSize());
			}

			@Override
			public Color getDefaultForeground() {
				return color("TextArea.foreground", "Panel.foreground", super.getDefaultForeground());
			}

			@Override
			public Color getDefaultBackground() {
				return background();
			}
		};
	}

	/** The terminal's background colour. */
	public static Color background() {
		return color("TextArea.background", "Panel.background", Color.WHITE);
	}

	/**
	 * Tries key, then fallbackKey, then fallback: a theme without TextArea.background uses
	 * Panel.background, else white.
	 */
	private static Color color(final String key, final String fallbackKey, final Color fallback) {
		final Color color = UIManager.getColor(key);
		final Color other = color != null ? color : UIManager.getColor(fallbackKey);
		return other != null ? other : fallback;
	}
}
