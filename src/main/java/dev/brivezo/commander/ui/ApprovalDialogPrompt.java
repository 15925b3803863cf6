/*
 * Implements ApprovalPrompt with a modal Swing dialog that describes a request and returns true
 * only when the user clicks Allow. approve is synchronized, so one instance of this singleton
 * shows at most one prompt at a time. It runs showDialog on the event dispatch thread, directly or
 * through invokeAndWait, and carries the answer back in an AtomicBoolean. showDialog stacks a
 * heading, labelled rows and optional monospaced argument, detail and coloured diff areas in a
 * scrollable column, then sizes the window in two layout passes. No screen, interruption, a
 * failing dialog, Deny, Escape and closing the window all yield false.
 */
package dev.brivezo.commander.ui;

import com.google.inject.Singleton;

import dev.brivezo.commander.actions.ActionDescriptor;
import dev.brivezo.commander.actions.ApprovalPrompt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import lombok.extern.slf4j.Slf4j;

/**
 * Asks the user, in a modal dialog, whether to allow a requested action.
 *
 * <p>The dialog is plain. It shows what is being asked, who asked it, and the
 * arguments as the request gave them.
 *
 * <p>The Allow choice is not the default, so a reflexive Enter denies.
 */
@Singleton
@Slf4j
public class ApprovalDialogPrompt implements ApprovalPrompt {

	/** {@inheritDoc} */
	@Override
	public synchronized boolean approve(Request request) {
		// Without a display no dialog can be built, so the request is denied without any UI.
		if (GraphicsEnvironment.isHeadless()) {
			log.warn("No screen to ask on; denied: {}", request.heading());
			return false;
		}

		// Starts false so every path that never reaches the dialog answer reads as a denial;
		// invokeAndWait makes the value set on the event thread visible here.
		AtomicBoolean allowed = new AtomicBoolean(false);
		Runnable show = () -> allowed.set(showDialog(request));

		try {
			// Calling invokeAndWait from the event dispatch thread throws an Error, so the dialog
			// is run directly there. Its modal setVisible keeps events flowing through a nested
			// loop.
			if (SwingUtilities.isEventDispatchThread()) {
				show.run();
			} else {
				SwingUtilities.invokeAndWait(show);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption, and denies
			// the request.
			Thread.currentThread().interrupt();
			return false;
		} catch (InvocationTargetException e) {
			// The dialog itself failed; a request that could not be shown is denied.
			log.error("The approval prompt failed; denied: {}", e.getCause().toString(), e.getCause());
			return false;
		}
		return allowed.get();
	}

	private boolean showDialog(Request request) {
		// Owner is this application's active window and may be null when it has no focus; the
		// dialog is then ownerless and requestAttention does nothing.
		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		JDialog dialog = new JDialog(owner, "Approve - Brivezo Commander", JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Only the Allow listener ever sets this; every other way of closing leaves it false.
		AtomicBoolean allowed = new AtomicBoolean(false);

		ScrollableFormPanel content = new ScrollableFormPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));

		JTextArea heading = readOnlyArea(request.heading());
		heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize2D() + 3f));
		addFullWidth(content, heading);
		addComponent(content, Box.createVerticalStrut(8));

		addFullWidth(content, labeledRow("Requested by", request.caller()));
		ActionDescriptor action = request.action();
		if (action != null) {
			addFullWidth(content, labeledRow("Action", action.title() + "  (" + action.id() + ")"));
			// A switch expression over the three action classes; adding a new constant stops this
			// compiling until a line is written for it.
			String can = switch (action.actionClass()) {
				case READ -> "only read; it changes nothing";
				case WRITE -> "change what the arguments below name";
				case UNRESTRICTED -> "do anything the account it runs as can";
			};
			addFullWidth(content, labeledRow("Can", can));
		}
		// Optional parts are skipped: null purpose or risk, null or empty arguments, and null or
		// blank details or diff.
		if (request.purpose() != null) {
			addFullWidth(content, labeledRow("Agent's reason", request.purpose()));
		}
		if (request.risk() != null) {
			addFullWidth(content, labeledRow("Agent's risk rating", request.risk()));
		}

		if (request.arguments() != null && !request.arguments().isEmpty()) {
			addComponent(content, Box.createVerticalStrut(6));
			// Arguments are capped at eight visible lines and details at six; longer text scrolls
			// inside its own area.
			addFullWidth(content, monospacedArea(formatArguments(request.arguments()), 8));
		}
		if (request.details() != null && !request.details().isBlank()) {
			addComponent(content, Box.createVerticalStrut(6));
			addFullWidth(content, monospacedArea(request.details(), 6));
		}
		if (request.diff() != null && !request.diff().isBlank()) {
			addComponent(content, Box.createVerticalStrut(6));
			addFullWidth(content, diffView(request.diff()));
		}

		// Deny is what the default button and Escape do, so an instinctive
		// keypress is always the safe one.
		JButton allow = new JButton("Allow");
		// Alt+A is the only keyboard shortcut to Allow; otherwise the user must tab to it or
		// click.
		allow.setMnemonic(KeyEvent.VK_A);
		JButton deny = new JButton("Deny");
		allow.addActionListener(e -> { allowed.set(true); dialog.dispose(); });
		deny.addActionListener(e -> dialog.dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// Deny is added first, so it sits left of Allow in the right-aligned row.
		buttons.add(deny);
		buttons.add(allow);

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(new JScrollPane(content,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(deny);
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke("ESCAPE"), "deny");
		dialog.getRootPane().getActionMap().put("deny", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent event) { dialog.dispose(); }
		});
		// Moving focus to Deny when the window opens means Space, which presses the focused
		// button, also denies.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				deny.requestFocusInWindow();
			}
		});

		dialog.pack();
		// The packed width is clamped to 560 to 760 pixels; for example a packed width of 900
		// becomes 760 and 400 becomes 560.
		int width = Math.min(Math.max(dialog.getWidth(), 560), 760);
		// Laying out once at the final width lets the wrapping text areas compute their real
		// height for that width.
		dialog.setSize(width, 720);
		dialog.validate();
		// Wrapped text heights depend on width, so every component is invalidated to be
		// re-measured at the new width.
		invalidateTree(dialog.getContentPane());
		// The second pass shrinks the height to the re-measured preferred height, never above 720;
		// a short request gets a short window.
		dialog.setSize(width, Math.min(dialog.getPreferredSize().height, 720));
		dialog.validate();
		dialog.setLocationRelativeTo(owner);

		requestAttention(owner);
		dialog.setVisible(true); // blocks: the prompt is modal
		// Read after setVisible returns, when the dialog has been disposed and the listener has
		// run.
		return allowed.get();
	}

	/**
	 * Invalidates a component and all its descendants so the next layout
	 * re-measures them.
	 */
	private static void invalidateTree(Component component) {
		// Recurses depth-first through every descendant container.
		component.invalidate();
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				invalidateTree(child);
			}
		}
	}

	/**
	 * Bounce the dock or taskbar entry so a background prompt is noticed.
	 *
	 * <p>Runtime failures are logged and ignored.
	 */
	private static void requestAttention(Window owner) {
		// Skipped when there is no owner window or the platform lacks the feature; runtime errors
		// such as an unsupported operation are logged only at debug.
		try {
			if (owner != null && Taskbar.isTaskbarSupported()
					&& Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
				Taskbar.getTaskbar().requestWindowUserAttention(owner);
			}
		} catch (RuntimeException e) {
			log.debug("Could not request attention: {}", e.toString());
		}
	}

	private static void addFullWidth(JPanel panel, JComponent component) {
		// BoxLayout on the Y axis aligns children by alignmentX, so every child gets the same left
		// alignment to avoid mixed offsets.
		component.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(component);
	}

	private static void addComponent(JPanel panel, Component component) {
		// Vertical struts are Box.Filler, a JComponent, so they are left-aligned too; any other
		// component is added unchanged.
		if (component instanceof JComponent c) {
			addFullWidth(panel, c);
		} else {
			panel.add(component);
		}
	}

	private static JComponent labeledRow(String label, String value) {
		// For example ("Can", "only read; it changes nothing") becomes "Can:  only read; it
		// changes nothing"; a null value shows as "null".
		return readOnlyArea(label + ":  " + value);
	}

	private static JTextArea readOnlyArea(String text) {
		// A transparent, uneditable JTextArea in the label font looks like a label but wraps long
		// text at word boundaries.
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		area.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		area.setFont(UIManager.getFont("Label.font"));
		return area;
	}

	/** Lists each argument by name, truncating very long values. */
	private static String formatArguments(Map<String, Object> arguments) {
		StringBuilder out = new StringBuilder();
		// Entries follow the map's iteration order. A 2500-character value keeps its first 2000
		// characters plus "... (500 more characters)". A multi-line value starts on the next line
		// with every line indented two spaces.
		arguments.forEach((name, value) -> {
			String text = String.valueOf(value);
			if (text.length() > 2000) {
				text = text.substring(0, 2000) + "\n... (" + (text.length() - 2000) + " more characters)";
			}
			out.append(name).append(": ").append(text.contains("\n") ? "\n  " + text.replace("\n", "\n  ") : text)
					.append('\n');
		});
		// Removes the newline after the last entry so no blank line shows at the bottom.
		return out.toString().stripTrailing();
	}

	/**
	 * A read-only, monospaced, wrapping area that occupies at most {@code maxLines} lines,
	 * clamping both the preferred <em>and</em> maximum size so a {@link BoxLayout} column
	 * cannot let it grow and swallow the dialog's buttons. Long content scrolls within.
	 */
	private static JComponent monospacedArea(String text, int maxLines) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		// Uses Label.font's size, so that key must be defined or this throws NullPointerException.
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, UIManager.getFont("Label.font").getSize()));
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setCaretPosition(0); // show the start of the string for a viewport, not the end

		return new JScrollPane(area,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
			@Override public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				int lineHeight = area.getFontMetrics(area.getFont()).getHeight();
				Insets innerInsets = getInsets();
				Insets areaInsets = area.getInsets();
				// With a 17-pixel line and eight lines, the cap is 136 pixels plus the area's and
				// the scroll pane's top and bottom insets.
				int capped = maxLines * lineHeight + areaInsets.top + areaInsets.bottom + innerInsets.top + innerInsets.bottom;
				// Shorter content keeps its smaller natural height; only longer content is capped.
				d.height = Math.min(d.height, capped); // scroll rather than grow without bound
				return d;
			}
			@Override public Dimension getMaximumSize() {
				// Cap the maximum height: in a BoxLayout column this area would otherwise grow to
				// absorb all spare space and crowd the Allow/Deny row out of view.
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
	}

	private static JComponent diffView(String text) {
		JTextPane pane = new JTextPane();
		pane.setEditable(false);
		pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, UIManager.getFont("Label.font").getSize()));
		StyledDocument document = pane.getStyledDocument();

		Color add = new Color(0x2e, 0x9e, 0x4f);
		Color remove = new Color(0xd0, 0x3b, 0x3b);
		Color muted = UIManager.getColor("Label.disabledForeground");
		// Splitting with -1 keeps trailing empty lines. Header prefixes (+++, --- and @@) are
		// tested before single + and -, so "--- a" is muted rather than red. Header lines keep the
		// default colour when the look-and-feel has no disabled foreground.
		for (String line : text.split("\n", -1)) {
			SimpleAttributeSet style = new SimpleAttributeSet();
			if (line.startsWith("+++") || line.startsWith("---") || line.startsWith("@@")) {
				if (muted != null) {
					StyleConstants.setForeground(style, muted);
				}
			} else if (line.startsWith("+")) {
				StyleConstants.setForeground(style, add);
			} else if (line.startsWith("-")) {
				StyleConstants.setForeground(style, remove);
			}
			try {
				document.insertString(document.getLength(), line + "\n", style);
			} catch (BadLocationException e) {
				// Inserting at the document's current length is always a valid offset, so this
				// exception is treated as an impossible state.
				throw new IllegalStateException(e);
			}
		}
		pane.setCaretPosition(0);

		JScrollPane scroll = new JScrollPane(pane);
		// The height is 18 pixels per line plus one line, capped at 360; for example ten lines
		// give 198. This split drops trailing empty lines, unlike the one above.
		scroll.setPreferredSize(new Dimension(640, Math.min(360, 18 * (text.split("\n").length + 1))));
		return scroll;
	}

	/**
	 * As the scroll pane's view, this panel tracks the viewport width, so text rewraps to the
	 * dialog width and no horizontal scrollbar appears. It does not track the height, so a tall
	 * form scrolls vertically in 16-pixel steps or one visible page per block.
	 */
	private static final class ScrollableFormPanel extends JPanel implements Scrollable {

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
}
