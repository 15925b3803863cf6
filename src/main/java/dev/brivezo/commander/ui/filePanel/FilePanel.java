/*
 * Lays out a file table and a shell holder as two cards of one content panel above a status label,
 * and passes user input on to the controller. Selection changes, double-clicks on a row and key
 * bindings on the focused table each call a controller method. The active flag sets the border
 * colours and decides whether showing or hiding the shell takes keyboard focus. The shell field
 * follows the card shown: showShell sets it and switches to the shell, hideShell clears it and
 * goes back to the table, and requestContentFocus focuses whichever is showing. navigateTo turns a
 * typed path into a folder resource and hands it to the controller.
 */
package dev.brivezo.commander.ui.filePanel;

import com.jediterm.terminal.ui.JediTermWidget;

import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.ui.filePanel.view.FileCellRenderer;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * One file panel: the table of entries, a status line, and the shell view that can replace the table.
 */
public class FilePanel extends JPanel {

	/**
	 * These names link the components added in the constructor to the cards.show calls.
	 */
	private static final String TABLE_CARD = "table";
	private static final String SHELL_CARD = "shell";

	private final FilePanelController controller;
	private final JTable table = new JTable();
	private final CardLayout cards = new CardLayout();
	private final JPanel content = new JPanel(cards);
	private final JPanel shellHolder = new JPanel(new BorderLayout());
	private final JLabel status = new JLabel(" ");
	/**
	 * Non-null exactly while the shell card is shown; isShellShown and requestContentFocus rely on
	 * that.
	 */
	private JediTermWidget shell;
	private boolean active;

	public FilePanel(FilePanelController controller) {
		super(new BorderLayout());
		this.controller = controller;
		table.setModel(controller.getModel().getTableModel());
		table.setDefaultRenderer(Object.class, new FileCellRenderer(controller));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setFillsViewportHeight(true);
		table.getTableHeader().setReorderingAllowed(false);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Fires only after a selection change settles, so dragging across rows gives one
			// selectionChanged call rather than one per row.
			if (!e.getValueIsAdjusting()) {
				controller.selectionChanged();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint gives -1 below the last row of the table, which fills the viewport,
				// so a double-click on empty space opens nothing.
				if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
					controller.openSelected();
				}
			}
		});
		bindKeys();

		content.add(new JScrollPane(table), TABLE_CARD);
		content.add(shellHolder, SHELL_CARD);
		status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		add(content, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		// Draws the inactive border at construction without taking focus.
		updateActive(false, false);
	}

	private void bindKeys() {
		// In the WHEN_FOCUSED map the keys work only while the table has focus, never while the
		// shell is shown.
		InputMap keys = table.getInputMap(JComponent.WHEN_FOCUSED);
		bind(keys, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open", controller::openSelected);
		bind(keys, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "up", controller::goUp);
		bind(keys, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "mark", controller::toggleMarkAndMoveDown);
		bind(keys, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "markSpace", controller::toggleMarkAndMoveDown);
		bind(keys, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "markAll",
				() -> controller.markAll(true));
		bind(keys, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), "markNone",
				() -> controller.markAll(false));
		bind(keys, KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), "markInvert", controller::invertMarks);
	}

	private void bind(InputMap keys, KeyStroke stroke, String name, Runnable action) {
		keys.put(stroke, name);
		// The name is the key in both the input map and the action map, so binding a name again
		// replaces its earlier action.
		table.getActionMap().put(name, new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
	}

	public FilePanelController getController() {
		return controller;
	}

	public JTable getTable() {
		return table;
	}

	/** Whether this is the parent entry "..". */
	public static boolean isParentEntry(BrivezoResource resource) {
		// Judged by the name alone, whatever the resource's path.
		return resource != null && "..".equals(resource.getName());
	}

	/** Whether this panel is the window's active panel. */
	public boolean isFocused() {
		return active;
	}

	public void setActive(boolean active) {
		updateActive(active, active);
	}

	public void updateActive(boolean active, boolean requestFocus) {
		this.active = active;
		Color focus = UIManager.getColor("Component.focusColor");
		Color idle = UIManager.getColor("Component.borderColor");
		// Fixed colours stand in when the look and feel defines neither key.
		Color color = active ? (focus != null ? focus : new Color(76, 139, 255)) : (idle != null ? idle : Color.GRAY);
		// An inactive panel keeps its 2-pixel frame in its own background colour, so the layout
		// does not shift when the panel becomes active; an active panel draws the frame in the
		// focus colour and drops the inner line border.
		setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, active ? color : getBackground()));
		content.setBorder(active ? null : BorderFactory.createLineBorder(color));
		table.repaint();
		if (requestFocus) {
			requestContentFocus();
		}
	}

	public void requestContentFocus() {
		if (shell != null) {
			shell.getTerminalPanel().requestFocusInWindow();
		} else {
			table.requestFocusInWindow();
		}
	}

	public void showStatus(String message) {
		// A single space keeps the label one text line high, since an empty label would collapse.
		status.setText(message == null || message.isEmpty() ? " " : message);
	}

	/** The text of the status line. */
	public String getStatus() {
		return status.getText();
	}

	public void showShell(JediTermWidget widget) {
		shell = widget;
		// The holder keeps at most one widget; the previous one is only removed from the holder
		// here.
		shellHolder.removeAll();
		shellHolder.add(widget, BorderLayout.CENTER);
		cards.show(content, SHELL_CARD);
		revalidate();
		if (active) {
			requestContentFocus();
		}
	}

	public void hideShell(JediTermWidget widget) {
		// A null widget still switches back to the table and clears the shell.
		if (widget != null) {
			shellHolder.remove(widget);
		}
		shell = null;
		cards.show(content, TABLE_CARD);
		revalidate();
		if (active) {
			requestContentFocus();
		}
	}

	/** Whether the shell view is shown instead of the table. */
	public boolean isShellShown() {
		return shell != null;
	}

	/** Lists the folder at {@code path} in this panel; a null or blank path lists the current folder again. */
	public void navigateTo(String path) {
		// Null or blank refreshes the current listing instead of opening anything.
		if (path == null || path.isBlank()) {
			controller.refresh();
			return;
		}
		try {
			// A relative path resolves against the process's working directory, not this panel's
			// folder, so "docs" becomes the folder docs in the working directory; normalize drops
			// "." and ".." segments.
			Path folder = Path.of(path).toAbsolutePath().normalize();
			BrivezoResource resource = new BrivezoResource(folder);
			// A root such as "/" has no file name, so its full path serves as the name.
			resource.setName(folder.getFileName() != null ? folder.getFileName().toString() : folder.toString());
			resource.setFullPath(folder.toString());
			resource.setFolder(true);
			// Whether the folder exists is not checked here; the controller gets the resource
			// together with the folder being left.
			controller.open(resource, controller.getCurrentDirectory());
		} catch (InvalidPathException e) {
			// A string the file system cannot parse as a path is reported on the status line
			// instead of being thrown.
			showStatus("Not a path: " + path);
		}
	}
}
