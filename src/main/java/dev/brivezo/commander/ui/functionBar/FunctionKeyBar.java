/*
 * Builds a strip of twelve F-key buttons and keeps, per F-number, a current label and an optional
 * bound toolbar resource. init must run after injection to create the panel and buttons before any
 * other method touches them. setResources and setLabels rebuild labels, bindings and enabled state
 * on the Swing event thread, while the resources list is swapped at once so findResource sees it
 * right away. Clicking a button, pressKey or dispatchKey flashes the button and publishes a
 * FunctionKeyEvent on the injected bus. Colours come from look-and-feel keys, are blended into a
 * palette, and each button paints itself from it.
 */
package dev.brivezo.commander.ui.functionBar;

import com.google.inject.Inject;

import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.FunctionKeyEvent;
import dev.brivezo.platform.plugin.BrivezoMenuResource;

import jakarta.annotation.PostConstruct;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import lombok.Getter;

/**
 * Bottom function-key strip: one clickable button per F1–F12, the F-number
 * followed by the command name. Pressing a key publishes a
 * {@link FunctionKeyEvent} through the {@link ObjectEventBus} and flashes
 * the button briefly.
 * <p>
 * Labels come from toolbar resources
 * ({@link #setResources(List, boolean, boolean, boolean)}): a resource whose
 * function key matches is bound to that key. {@link #setLabels(Map)} is the
 * manual override.
 */
public class FunctionKeyBar {

    /** {@code (F-number, default label)} in display order (F9 → the menu). */
    private static final Item[] ITEMS = {
	    new Item(1, "Help"),
	    new Item(2, "User Commands"),
	    new Item(3, ""),
	    new Item(4, ""),
	    new Item(5, ""),
	    new Item(6, ""),
	    new Item(7, ""),
	    new Item(8, ""),
	    new Item(9, "Pull-Down Menu"),
	    new Item(10, "Quit"),
	    new Item(11, "Plugin"),
	    new Item(12, "Screen") };

    @Inject
    private ObjectEventBus eventBus;

    @Getter
    private JPanel panel;
    private final List<FunctionKeyButton> buttons = new ArrayList<>();
    /** Built-in fallback labels per F-number (used when no toolbar resource is bound). */
    private final Map<Integer, String> defaultLabels = new HashMap<>();
    /** Current labels per F-number — toolbar-resource names, or defaults, or manual overrides. */
    private final Map<Integer, String> labels = new HashMap<>();
    /** Toolbar resource bound to each F-number for the current modifier state. */
    private final Map<Integer, BrivezoMenuResource> resourcesByKey = new HashMap<>();
    /** Last toolbar resources installed. */
    private volatile List<BrivezoMenuResource> resources = List.of();

    @PostConstruct
    public void init() {
	// One row with a column per item, so every button gets the same width, with a 4px gap between
	// them.
	panel = new JPanel(new GridLayout(1, ITEMS.length, 4, 0));
	panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

	// The buttons list follows ITEMS order, so a button's index is its F-number minus one;
	// flashButton, setLabels and setResources rely on this.
	for (Item item : ITEMS) {
	    defaultLabels.put(item.number(), item.label());
	    labels.put(item.number(), item.label());
	    FunctionKeyButton button = createButton(item.number(), item.label());
	    buttons.add(button);
	    panel.add(button);
	}

	// Must come after the loop: it styles the buttons already added and falls back to the panel's
	// font.
	applyPalette();
    }

    /** Clicking an F-key button publishes a FunctionKeyEvent carrying F-number and label. */
    public void pressKey(int fKey) {
	// Uses the binding left by the last setResources call; after setLabels it is null and the
	// stored label is sent instead.
	dispatchKey(fKey, resourcesByKey.get(fKey));
    }

    public void dispatchKey(int fKey, BrivezoMenuResource resource) {
	// A bound resource's name wins over the stored label; an F-number with no label gives an empty
	// string.
	String label = resource != null ? resource.getName() : labels.getOrDefault(fKey, "");
	flashButton(fKey);
	// Publishing happens on the calling thread, while the flash may be queued onto the event
	// thread.
	eventBus.publish(new FunctionKeyEvent(this, fKey, label, resource));
    }

    public BrivezoMenuResource findResource(int fKey, boolean shiftDown, boolean ctrlDown, boolean altDown) {
	// Neither this lookup nor setResources ever binds a resource to F9.
	if (fKey == 9) {
	    return null;
	}
	// Reads the volatile list, so this can run off the event thread; when several resources share
	// a binding, the first in list order wins.
	return resources.stream()
		.filter(r -> matches(r, fKey, shiftDown, ctrlDown, altDown))
		.findFirst()
		.orElse(null);
    }

    /** Briefly highlights button {@code fKey} (1–12) — keyboard feedback. */
    public void flashButton(int fKey) {
	runOnEdt(() -> {
	    // F-numbers are 1-based; values such as 0 or 13 fall outside the list and are ignored.
	    int index = fKey - 1;
	    if (index < 0 || index >= buttons.size()) {
		return;
	    }
	    FunctionKeyButton button = buttons.get(index);
	    // Buttons disabled for a blank label do not flash.
	    if (button.isEnabled()) {
		button.flash();
	    }
	});
    }

    /** Replaces all labels from a manual F-number → label map; blank disables the button. */
    public void setLabels(Map<Integer, String> newLabels) {
	// With the list emptied, findResource returns null for every key until setResources runs
	// again.
	resources = List.of();
	runOnEdt(() -> {
	    for (int i = 1; i <= ITEMS.length; i++) {
		// Keys missing from the map get a blank label, which disables their button; for example
		// {1: "Help"} leaves F2–F12 disabled.
		String label = newLabels.getOrDefault(i, "");
		labels.put(i, label);
		// Manual labels drop the resource binding, so pressKey then publishes the label with a
		// null resource.
		resourcesByKey.remove(i);
		FunctionKeyButton button = buttons.get(i - 1);
		button.setLabel(label);
		button.setEnabled(!label.isBlank());
	    }
	});
    }

    /**
     * Replaces all labels from toolbar resources: a resource whose function
     * key matches binds to that key's button. When no modifier is held,
     * unbound keys fall back to the built-in defaults.
     */
    public void setResources(List<BrivezoMenuResource> resources, boolean shiftDown, boolean ctrlDown,
	    boolean altDown) {
	// A null list is treated as empty.
	List<BrivezoMenuResource> current = resources != null ? resources : List.of();
	// Defaults fill unbound keys only when no modifier is held; with Shift held, F1 without a
	// Shift+F1 resource gets a blank label and is disabled.
	boolean useDefaults = !shiftDown && !ctrlDown && !altDown;
	// Set before the event-thread task so findResource sees the new list even while the button
	// update is still queued.
	this.resources = current;
	runOnEdt(() -> {
	    // Cleared first so no binding from the previous modifier state survives.
	    resourcesByKey.clear();
	    for (int i = 1; i <= ITEMS.length; i++) {
		final int fKey = i;
		final BrivezoMenuResource resource = fKey == 9
			? null
			: current.stream()
				.filter(r -> matches(r, fKey, shiftDown, ctrlDown, altDown))
				.findFirst()
				.orElse(null);
		// Unbound keys store null, making pressKey fall back to the stored label.
		resourcesByKey.put(i, resource);

		String label = resource != null
			? resource.getName()
			: useDefaults ? defaultLabels.getOrDefault(i, "") : "";
		labels.put(i, label);

		FunctionKeyButton button = buttons.get(i - 1);
		button.setLabel(label);
		button.setEnabled(!label.isBlank());
	    }
	});
    }

    /** Swing components must never be touched off the EDT. */
    private static void runOnEdt(Runnable task) {
	// Runs inline on the event thread so callers there see the change at once; from other threads
	// the task is queued.
	if (SwingUtilities.isEventDispatchThread()) {
	    task.run();
	} else {
	    SwingUtilities.invokeLater(task);
	}
    }

    /**
     * Puts the built-in default labels back.
     */
    public void refreshLabels() {
	// Going through setLabels also clears resource bindings and disables F3–F8, whose defaults are
	// blank.
	setLabels(defaultLabels);
    }

    /**
     * Resizes all F-key button labels to the current {@code Button.font} size.
     */
    public void applyFont() {
	runOnEdt(() -> {
	    Font font = UIManager.getFont("Button.font");
	    if (font == null) {
		font = panel.getFont();
	    }
	    // Height is the font's line height plus 10px of padding, never below 28; each button keeps
	    // its current preferred width.
	    int h = Math.max(28, panel.getFontMetrics(font).getHeight() + 10);
	    for (JButton button : buttons) {
		button.setFont(font);
		button.setPreferredSize(new Dimension(button.getPreferredSize().width, h));
	    }
	    panel.revalidate();
	    panel.repaint();
	});
    }

    private FunctionKeyButton createButton(int number, String label) {
	FunctionKeyButton button = new FunctionKeyButton(number, label);
	button.setFocusPainted(false);
	button.setOpaque(true);
	button.setRolloverEnabled(false);
	// Not focusable, so clicking never moves keyboard focus onto the bar.
	button.setFocusable(false);
	// Nothing is filled by the look and feel; paintComponent draws every background itself.
	button.setContentAreaFilled(false);
	button.setPreferredSize(new Dimension(108, 28));
	// Clicks go through pressKey so they use whatever binding is current at click time.
	button.addActionListener(e -> pressKey(number));
	return button;
    }

    /** Re-applies the palette and font from the current look and feel. */
    public void refresh() {
	runOnEdt(() -> {
	    applyPalette();
	    applyFont();
	});
    }

    private void applyPalette() {
	// Fallback colours apply when the look and feel defines no value for the key.
	Color barBackground = lookupColor("MenuBar.background", new Color(31, 37, 45));
	Color foreground = lookupColor("Label.foreground", new Color(220, 225, 232));
	// Without a disabled colour, uses a mix 55% of the way from foreground to bar background.
	Color disabledForeground = lookupColor("Label.disabledForeground",
		blend(foreground, barBackground, 0.55f));
	BarPalette palette = createPalette(barBackground, foreground, disabledForeground);
	Font font = UIManager.getFont("Button.font");
	if (font == null) {
	    font = panel.getFont();
	}
	panel.setBackground(palette.barBackground());
	for (FunctionKeyButton button : buttons) {
	    // By setPalette's parameter order, the palette's key foreground colours the command label
	    // and the gutter colour draws the F-number.
	    button.setPalette(palette.keyBackground(), palette.keyForeground(),
		    palette.barBackground(), palette.gutterForeground(), palette.disabledBackground(),
		    palette.disabledForeground());
	    button.setFont(font);
	    button.setMargin(new Insets(0, 0, 0, 0));
	}
    }

    static BarPalette createPalette(Color windowBackground, Color windowForeground, Color disabledForeground) {
	Color barBackground = windowBackground;
	// Key fill sits 12% toward the foreground; with the fallbacks (31,37,45) and (220,225,232)
	// that rounds to (54,60,67).
	Color keyBackground = blend(windowBackground, windowForeground, 0.12f);
	Color gutterForeground = blend(windowForeground, windowBackground, 0.25f);
	// Disabled keys move 65% from the key fill back toward the window background, so they fade
	// into the bar.
	Color disabledBackground = blend(keyBackground, windowBackground, 0.65f);
	return new BarPalette(barBackground, keyBackground, windowForeground, gutterForeground, disabledBackground,
		disabledForeground);
    }

    private static Color lookupColor(String key, Color fallback) {
	Color color = UIManager.getColor(key);
	// Rebuilds the colour from its RGB channels, dropping any alpha.
	return color != null ? new Color(color.getRed(), color.getGreen(), color.getBlue()) : fallback;
    }

    /**
     * Linear per-channel mix: ratio 0 gives first, 1 gives second, each channel rounded.
     */
    private static Color blend(Color first, Color second, float ratio) {
	return new Color(
		Math.round(first.getRed() * (1f - ratio) + second.getRed() * ratio),
		Math.round(first.getGreen() * (1f - ratio) + second.getGreen() * ratio),
		Math.round(first.getBlue() * (1f - ratio) + second.getBlue() * ratio));
    }

    private static boolean matches(BrivezoMenuResource resource, int fKey, boolean shiftDown, boolean ctrlDown,
	    boolean altDown) {
	KeyBinding binding = parseBinding(resource.getFunctionKey());
	// Every modifier must match exactly, so "F5" does not match while Shift is held, and
	// "Shift+F5" does not match with no modifier.
	return binding != null && binding.functionKeyNumber() == fKey && binding.shiftDown() == shiftDown
		&& binding.ctrlDown() == ctrlDown && binding.altDown() == altDown;
    }

    private static KeyBinding parseBinding(String value) {
	if (value == null || value.isBlank()) {
	    return null;
	}

	boolean shift = false;
	boolean ctrl = false;
	boolean alt = false;
	Integer functionKey = null;
	// Tokens are split on '+', trimmed and upper-cased, so "ctrl + f5" reads as Ctrl+F5; unknown
	// tokens are skipped and, with several F tokens, the last wins.
	for (String part : value.split("\\+")) {
	    String token = part.trim().toUpperCase();
	    switch (token) {
		case "SHIFT" -> shift = true;
		case "CTRL", "CONTROL" -> ctrl = true;
		case "ALT" -> alt = true;
		default -> {
		    // Accepts only F1 to F12; F0 or F13 are ignored as unknown tokens.
		    if (token.matches("F(1[0-2]|[1-9])")) {
			functionKey = Integer.parseInt(token.substring(1));
		    }
		}
	    }
	}

	// Without an F-key token there is no binding, so matches returns false for that resource.
	return functionKey == null ? null : new KeyBinding(functionKey, shift, ctrl, alt);
    }

    private record KeyBinding(int functionKeyNumber, boolean shiftDown, boolean ctrlDown, boolean altDown) {
    }

    /**
     * The bar's colour roles.
     */
    record BarPalette(Color barBackground, Color keyBackground, Color keyForeground, Color gutterForeground,
            Color disabledBackground, Color disabledForeground) {
    }

    /** One function key: the F-number followed by a filled box with the command label. */
    private static final class FunctionKeyButton extends JButton {

	/** Keyboard-press feedback overlay. */
	private static final Color FLASH_COLOR = new Color(255, 255, 255, 110);

	private final int functionKey;
	private String label;
	/** {@link #label} reduced to a short key hint for display (see {@link FunctionKeyHints}). */
	private String displayText;
	/**
	 * These colours show only until applyPalette calls setPalette.
	 */
	private Color keyBackground = new Color(0, 128, 128);
	private Color labelForeground = Color.BLACK;
	private Color barBackground = Color.BLACK;
	private Color keyForeground = new Color(212, 212, 212);
	private Color disabledBackground = new Color(34, 79, 79);
	private Color disabledForeground = new Color(130, 130, 130);
	private boolean flashing;
	private Timer flashTimer;

	private FunctionKeyButton(int functionKey, String label) {
	    this.functionKey = functionKey;
	    this.label = label != null ? label : "";
	    // The key shows the short hint, while the tooltip uses the full label.
	    this.displayText = FunctionKeyHints.shortLabel(this.label);
	    setToolTipText(FunctionKeyHints.description(this.label));
	    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}

	private void flash() {
	    flashing = true;
	    repaint();
	    // The timer is created once and reused; restart pushes the end back, so repeated presses
	    // keep the overlay on until 140ms after the last one.
	    if (flashTimer == null) {
		flashTimer = new Timer(140, e -> {
		    flashing = false;
		    repaint();
		});
		flashTimer.setRepeats(false);
	    }
	    flashTimer.restart();
	}

	public void setLabel(String label) {
	    this.label = label != null ? label : "";
	    this.displayText = FunctionKeyHints.shortLabel(this.label);
	    setToolTipText(FunctionKeyHints.description(this.label));
	    repaint();
	}

	private void setPalette(Color keyBackground, Color labelForeground, Color barBackground,
	        Color keyForeground, Color disabledBackground, Color disabledForeground) {
	    this.keyBackground = keyBackground;
	    this.labelForeground = labelForeground;
	    this.barBackground = barBackground;
	    this.keyForeground = keyForeground;
	    this.disabledBackground = disabledBackground;
	    this.disabledForeground = disabledForeground;
	    repaint();
	}

	/** Trims so the full text fits {@code maxWidth}, appending an ellipsis when cut. */
	private static String truncate(String text, FontMetrics fontMetrics, int maxWidth) {
	    if (maxWidth <= 0) {
		return "";
	    }
	    if (fontMetrics.stringWidth(text) <= maxWidth) {
		return text;
	    }
	    String ellipsis = "\u2026";
	    // The ellipsis width is reserved first so the cut text plus the ellipsis still fits.
	    int available = maxWidth - fontMetrics.stringWidth(ellipsis);
	    if (available <= 0) {
		return "";
	    }
	    int cut = text.length();
	    // Drops one character at a time from the end until the prefix fits; if nothing fits, an
	    // empty string is returned rather than a lone ellipsis.
	    while (cut > 0 && fontMetrics.stringWidth(text.substring(0, cut)) > available) {
		cut--;
	    }
	    return cut == 0 ? "" : text.substring(0, cut).stripTrailing() + ellipsis;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
	    // Draws on a copy so the rendering hints do not leak to the caller's Graphics; the copy is
	    // disposed in finally.
	    Graphics2D g = (Graphics2D) graphics.create();
	    try {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		int width = getWidth();
		int height = getHeight();
		String keyHint = "F" + functionKey;
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		// The F-number gutter is its text width plus 3px; the label box takes the rest of the
		// width.
		int keyBoxWidth = fm.stringWidth(keyHint) + 3;
		int labelWidth = Math.max(0, width - keyBoxWidth);
		// The whole button follows the flat bar background.
		g.setColor(barBackground);
		g.fillRect(0, 0, width, height);
		Color key = isEnabled() ? keyBackground : disabledBackground;
		Color labelColor = isEnabled() ? labelForeground : disabledForeground;
		g.setColor(key);
		// The box is inset 1px top and bottom, leaving thin lines of bar background.
		g.fillRect(keyBoxWidth, 1, labelWidth, Math.max(0, height - 2));

		// Centres the text vertically: height 28, line height 16 and ascent 12 give a baseline of
		// (28−16)/2+12 = 18.
		int baseline = (height - fm.getHeight()) / 2 + fm.getAscent();
		// Plain F-number.
		g.setColor(isEnabled() ? keyForeground : disabledForeground);
		g.drawString(keyHint, 0, baseline);
		if (!displayText.isBlank()) {
		    g.setColor(labelColor);
		    // 6px is kept back: 3px before the text and 3px after it.
		    String shown = truncate(displayText, fm, labelWidth - 6);
		    g.drawString(shown, keyBoxWidth + 3, baseline);
		}
		if (flashing) {
		    g.setColor(FLASH_COLOR);
		    // The translucent overlay covers only the label box, never the F-number.
		    g.fillRect(keyBoxWidth, 1, labelWidth, Math.max(0, height - 2));
		}
	    } finally {
		g.dispose();
	    }
	}
    }

    private record Item(int number, String label) {
    }
}
