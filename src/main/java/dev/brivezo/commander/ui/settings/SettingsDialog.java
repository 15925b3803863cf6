/*
 * Builds a modal settings window whose rows all come from the injected catalog: each search edit
 * or advanced-toggle click queries the catalog and rebuilds the whole result list, grouped under
 * category headers. Each row shows the setting's label, wrapped description and qualified key
 * beside a control chosen by the setting's type, and every control writes changes straight back to
 * the catalog. Description wrap widths are fixed into the label text when a row is built, so the
 * list is rebuilt when the viewport width changes noticeably. A custom scrollable panel keeps rows
 * at the visible width so the list only scrolls vertically.
 */
package dev.brivezo.commander.ui.settings;

import com.google.inject.Inject;

import dev.brivezo.commander.common.SettingDescriptor;
import dev.brivezo.commander.service.SettingsCatalog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * Search-driven settings dialog.
 *
 * <p>Nothing is hardcoded: all content comes from the {@link SettingsCatalog}.
 * The dialog renders a filtered, categorised list of settings with their
 * labels, descriptions and keys, each next to a control bound to its value.
 */
@Slf4j
public class SettingsDialog {

	@Inject
	private SettingsCatalog catalog;

	/**
	 * Entry point. Builds and displays the dialog as a {@link JDialog}.
	 */
	public void show(JFrame owner) {
		// A new window with fresh components is built on every call, so no search text or scroll
		// state carries over between openings.
		new SettingsWindow(owner).display();
	}

	// -------------------------------------------------------------------------
	// Implementation
	// -------------------------------------------------------------------------

	private final class SettingsWindow {

		private final JFrame owner;
		private final JDialog dialog;
		private final JTextField searchField = new JTextField();
		/**
		 * Starts selected; when hidden because the catalog has no advanced settings it stays
		 * selected, so every search still passes true.
		 */
		private final JCheckBox advancedToggle = new JCheckBox("Show advanced", true);
		private final JPanel resultsPanel = new ScrollablePanel();
		private final JLabel emptyLabel = new JLabel("No settings match your search.", SwingConstants.CENTER);

		/**
		 * Assigned in buildResultsPane; stays null until then, which availableWidth guards
		 * against.
		 */
		private JViewport viewport;
		/**
		 * Width used by the most recent rebuild, compared against on resize to decide whether
		 * descriptions need rewrapping.
		 */
		private int viewportWidth;

		private SettingsWindow(JFrame owner) {
			this.owner = owner;
			this.dialog = new JDialog(owner, "Settings", true);
		}

		private void display() {
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			final JPanel root = new JPanel(new BorderLayout(0, 10));
			root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			root.add(buildSearchBar(), BorderLayout.NORTH);
			root.add(buildResultsPane(), BorderLayout.CENTER);
			root.add(buildFooter(), BorderLayout.SOUTH);

			installEscapeKey(root);
			dialog.setContentPane(root);
			// The size must be set before refreshResults, because the first build runs before the
			// viewport is laid out and falls back to the dialog width: 820 - 28 = 792 px.
			dialog.setSize(820, 520);

			refreshResults();
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
			searchField.requestFocusInWindow();
		}

		private JComponent buildSearchBar() {
			final JPanel panel = new JPanel(new BorderLayout(8, 0));
			panel.add(new JLabel("Search"), BorderLayout.WEST);

			// Only look-and-feels that read this client property show the hint text.
			searchField.putClientProperty("JTextField.placeholderText",
					"Type a setting name or keyword…");
			// Any document change, including each typed or deleted character, triggers a full
			// rebuild of the result list.
			searchField.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { refreshResults(); }
				@Override public void removeUpdate(DocumentEvent e) { refreshResults(); }
				@Override public void changedUpdate(DocumentEvent e) { refreshResults(); }
			});
			panel.add(searchField, BorderLayout.CENTER);

			advancedToggle.setToolTipText("Include raw internal keys from the settings files");
			advancedToggle.addActionListener(e -> refreshResults());
			// The toggle is stored as a field, so later rebuilds read its state even while it is
			// hidden.
			advancedToggle.setVisible(catalog.hasAdvancedSettings());
			panel.add(advancedToggle, BorderLayout.EAST);

			return panel;
		}

		private JComponent buildResultsPane() {
			resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.Y_AXIS));
			final JScrollPane scroll = new JScrollPane(resultsPanel,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.getVerticalScrollBar().setUnitIncrement(16);
			viewport = scroll.getViewport();
			viewport.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					final int newWidth = viewport.getWidth();
					// Rebuilds only on a width change of at least 16 px: from 600, a resize to 610
					// is ignored while 620 rewraps descriptions; a zero width during layout is
					// skipped.
					if (newWidth > 0 && Math.abs(newWidth - viewportWidth) >= 16) {
						refreshResults();
					}
				}
			});
			return scroll;
		}

		private void installEscapeKey(JComponent root) {
			final String actionName = "closeSettings";
			// Bound on the root for when-ancestor-of-focus, so Escape closes the dialog whichever
			// child control holds focus.
			root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionName);
			root.getActionMap().put(actionName, new AbstractAction() {
				@Override public void actionPerformed(ActionEvent e) { dialog.dispose(); }
			});
		}

		private JComponent buildFooter() {
			final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
			final JButton close = new JButton("Close");
			close.addActionListener(e -> dialog.dispose());
			panel.add(close);
			return panel;
		}

		private void refreshResults() {
			// Everything is discarded and rebuilt, so controls are recreated and re-read their
			// current values from the catalog on each refresh.
			resultsPanel.removeAll();
			// Recorded before rows are built so the resize listener compares against the width
			// these rows were wrapped for.
			viewportWidth = availableWidth();

			final List<SettingDescriptor> visible = catalog.findSettings(
					searchField.getText(), advancedToggle.isSelected());

			if (visible.isEmpty()) {
				emptyLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
				resultsPanel.add(Box.createVerticalStrut(24));
				resultsPanel.add(emptyLabel);
			} else {
				String lastCategory = null;
				for (SettingDescriptor s : visible) {
					// A header is added whenever the category differs from the previous row's, so
					// a category appears as one group only if the catalog returns its settings
					// together.
					if (!s.category().equals(lastCategory)) {
						lastCategory = s.category();
						resultsPanel.add(buildCategoryHeader(lastCategory));
					}
					resultsPanel.add(buildSettingRow(s));
				}
			}
			// Glue takes up leftover height so rows stay packed at the top when the list is
			// shorter than the viewport.
			resultsPanel.add(Box.createVerticalGlue());
			resultsPanel.revalidate();
			resultsPanel.repaint();
		}

		private JComponent buildCategoryHeader(String category) {
			final JLabel header = new JLabel(category);
			header.setFont(header.getFont().deriveFont(Font.BOLD));
			header.setBorder(BorderFactory.createEmptyBorder(10, 2, 4, 2));
			header.setAlignmentX(Component.LEFT_ALIGNMENT);
			final JPanel wrap = new JPanel(new BorderLayout());
			// Caps the height at the label's preferred height plus 14 so BoxLayout cannot stretch
			// the header vertically, while the width may fill the row.
			wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, header.getPreferredSize().height + 14));
			wrap.add(header, BorderLayout.WEST);
			wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
			return wrap;
		}

		private JComponent buildSettingRow(SettingDescriptor setting) {
			final JPanel row = new JPanel(new BorderLayout(12, 0)) {
				// Preferred height as maximum keeps BoxLayout from spreading rows apart when there
				// are few results; unlimited width lets rows fill the panel.
				@Override public Dimension getMaximumSize() {
					return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
				}
			};
			row.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			row.setAlignmentX(Component.LEFT_ALIGNMENT);

			final JComponent control = buildControl(setting);

			// The control is built first because its width decides how much room the description
			// gets.
			final int descriptionWidth = descriptionWidth(control.getPreferredSize().width);

			final JPanel text = new JPanel();
			text.setOpaque(false);
			text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));

			final JLabel name = new JLabel(setting.label());
			name.setFont(name.getFont().deriveFont(Font.BOLD));
			name.setAlignmentX(Component.LEFT_ALIGNMENT);
			text.add(name);

			// Null or blank descriptions add no label, so the row then shows only name and key.
			if (setting.description() != null && !setting.description().isBlank()) {
				final JLabel description = new JLabel(htmlWrap(setting.description(), descriptionWidth));
				description.setForeground(dimmedForeground());
				description.setAlignmentX(Component.LEFT_ALIGNMENT);
				text.add(description);
			}

			final JLabel key = new JLabel(setting.qualifiedKey());
			key.setForeground(dimmedForeground());
			// One point smaller than the default label font.
			key.setFont(key.getFont().deriveFont(key.getFont().getSize2D() - 1f));
			key.setAlignmentX(Component.LEFT_ALIGNMENT);
			text.add(key);

			row.add(text, BorderLayout.CENTER);

			final JPanel controlWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			controlWrap.setOpaque(false);
			controlWrap.add(control);
			row.add(controlWrap, BorderLayout.EAST);

			return row;
		}

		private int descriptionWidth(int controlWidth) {
			// Leaves room for the control plus 44 px of border and gap, with a 220 px floor:
			// viewport 800 and control 200 give 556; viewport 300 and control 220 would give 36,
			// raised to 220.
			return Math.max(220, availableWidth() - controlWidth - 44);
		}

		private int availableWidth() {
			if (viewport != null && viewport.getWidth() > 0) {
				return viewport.getWidth();
			}
			// Fallback used before the viewport has a width, never below 220.
			return Math.max(220, dialog.getWidth() - 28);
		}

		private static String htmlWrap(String text, int width) {
			// JLabel renders HTML, and the fixed body width makes the text wrap at that many
			// pixels instead of widening the row.
			return "<html><body style='width:" + width + "px'>"
					+ escapeHtml(text)
					+ "</body></html>";
		}

		private static String escapeHtml(String text) {
			return text
					.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;");
		}

		/** Renders a control matching the setting's type and binds its change handler. */
		private JComponent buildControl(SettingDescriptor setting) {
			final Object current = catalog.getValue(setting);
			// Each setting type maps to one builder; every builder takes the current value read
			// once here.
			return switch (setting.type()) {
				case BOOLEAN -> buildCheckBox(setting, current);
				case INTEGER -> buildSpinner(setting, current);
				case ENUM -> buildComboBox(setting, current);
				case STRING -> buildTextField(setting, current);
				case FILE -> buildFileField(setting, current);
			};
		}

		private JComponent buildCheckBox(SettingDescriptor setting, Object current) {
			final JCheckBox cb = new JCheckBox();
			// Only Boolean.TRUE checks the box; null or any other value leaves it unchecked.
			cb.setSelected(Boolean.TRUE.equals(current));
			// setSelected above runs before this listener exists, so the initial state is not
			// written back.
			cb.addActionListener(e -> catalog.setValue(setting, cb.isSelected()));
			return cb;
		}

		private JComponent buildSpinner(SettingDescriptor setting, Object current) {
			// A non-numeric current value falls back to the default, which must then be a Number.
			final int value = current instanceof Number n ? n.intValue()
					: ((Number) setting.defaultValue()).intValue();
			final Integer min = setting.min();
			final Integer max = setting.max();
			// Null min or max means no bound on that side; the starting value must lie within any
			// given bounds or the model constructor throws IllegalArgumentException.
			final SpinnerNumberModel model = new SpinnerNumberModel(Integer.valueOf(value),
					min, max, Integer.valueOf(1));
			final JSpinner spinner = new JSpinner(model);
			spinner.setPreferredSize(new Dimension(80, spinner.getPreferredSize().height));
			// Fires on every step, so clicking through values stores each intermediate value.
			spinner.addChangeListener(e -> catalog.setValue(setting, model.getNumber().intValue()));
			return spinner;
		}

		private JComponent buildComboBox(SettingDescriptor setting, Object current) {
			final JComboBox<String> combo = new JComboBox<>(setting.options().toArray(new String[0]));
			// The selection is set before the listener is attached, so it is not written back; a
			// value not among the options leaves the combo's default selection.
			combo.setSelectedItem(current == null ? setting.defaultValue() : current.toString());
			combo.addActionListener(e -> catalog.setValue(setting, combo.getSelectedItem()));
			return combo;
		}

		private JComponent buildTextField(SettingDescriptor setting, Object current) {
			final JTextField field = new JTextField(current == null ? "" : current.toString());
			field.setPreferredSize(new Dimension(200, field.getPreferredSize().height));
			// Commits on Enter and again on focus loss, so the same text may be stored twice.
			final Runnable commit = () -> catalog.setValue(setting, field.getText());
			field.addActionListener(e -> commit.run());
			field.addFocusListener(new FocusAdapter() {
				@Override public void focusLost(FocusEvent e) { commit.run(); }
			});
			return field;
		}

		/**
		 * Builds a path field with a Browse button that opens a file chooser
		 * restricted to the extensions declared on the setting. The field is
		 * editable so users can paste a path directly; on commit we validate
		 * the extension matches before storing the value.
		 */
		private JComponent buildFileField(SettingDescriptor setting, Object current) {
			final List<String> allowedExtensions = setting.options();

			final JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
			row.setOpaque(false);

			final JTextField field = new JTextField(current == null ? "" : current.toString());
			field.setPreferredSize(new Dimension(220, field.getPreferredSize().height));
			row.add(field);

			final Runnable commit = () -> {
				final String path = field.getText().trim();
				if (path.isEmpty()) {
					// A blank entry is not stored; the field is reset to the catalog's value,
					// shown via String.valueOf.
					field.setText(String.valueOf(catalog.getValue(setting)));
					return;
				}
				// A wrong extension restores the stored value before the warning so the rejected
				// text is not left visible.
				if (!matchesExtension(path, allowedExtensions)) {
					field.setText(String.valueOf(catalog.getValue(setting)));
					JOptionPane.showMessageDialog(dialog,
							"Please choose a " + describeExtensions(allowedExtensions) + " file.",
							"Invalid file",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				catalog.setValue(setting, path);
			};
			field.addActionListener(e -> commit.run());
			field.addFocusListener(new FocusAdapter() {
				@Override public void focusLost(FocusEvent e) { commit.run(); }
			});

			final JButton browse = new JButton("Browse…");
			browse.addActionListener(e -> {
				final JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// With no declared extensions all files are offered; otherwise the "all files"
				// filter is removed.
				if (!allowedExtensions.isEmpty()) {
					chooser.setAcceptAllFileFilterUsed(false);
					chooser.setFileFilter(new FileNameExtensionFilter(
							describeExtensions(allowedExtensions) + " files",
							allowedExtensions.toArray(new String[0])));
				}
				// Preselects the typed file if it exists, else opens in its parent directory when
				// that exists.
				final File existing = new File(field.getText().trim());
				if (existing.isFile()) {
					chooser.setSelectedFile(existing);
				} else if (existing.getParentFile() != null && existing.getParentFile().isDirectory()) {
					chooser.setCurrentDirectory(existing.getParentFile());
				}
				if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
					field.setText(chooser.getSelectedFile().getAbsolutePath());
					// Chosen files go through the same commit, so the extension check applies to
					// them too.
					commit.run();
				}
			});
			row.add(browse);

			return row;
		}

		private static boolean matchesExtension(String path, List<String> allowed) {
			// An empty allowed list accepts any path.
			if (allowed.isEmpty()) return true;
			final int dot = path.lastIndexOf('.');
			// The extension is the text after the last dot: "/tmp/cfg.JSON" gives "json"; with no
			// dot it is empty and matches no listed extension.
			final String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
			return allowed.stream().anyMatch(a -> a.equalsIgnoreCase(ext));
		}

		private static String describeExtensions(List<String> allowed) {
			// ["json", "yaml"] gives ".json/.yaml"; an empty list gives "any".
			return allowed.stream()
					.map(a -> "." + a)
					.reduce((a, b) -> a + "/" + b)
					.orElse("any");
		}

		private Color dimmedForeground() {
			// Reads the look-and-feel's default label colour from a fresh label and keeps it at
			// alpha 160 of 255, a partly transparent version of that colour.
			final Color c = new JLabel().getForeground();
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), 160);
		}

		/**
		 * A panel that tracks the viewport width (via
		 * {@link Scrollable#getScrollableTracksViewportWidth()}) so rows are
		 * laid out to the visible width and only scroll vertically.
		 */
		private final class ScrollablePanel extends JPanel implements Scrollable {

			@Override public Dimension getPreferredScrollableViewportSize() {
				return getPreferredSize();
			}

			@Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
				// Matches the scroll bar's 16 px unit increment set in buildResultsPane.
				return 16;
			}

			@Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
				// A block scroll moves one visible page in the scrolled direction.
				return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
			}

			@Override public boolean getScrollableTracksViewportWidth() {
				// Forces the panel to the viewport's width, so wide rows shrink instead of
				// scrolling horizontally.
				return true;
			}

			@Override public boolean getScrollableTracksViewportHeight() {
				// Height is not tracked, so the panel can grow taller than the viewport and scroll
				// vertically.
				return false;
			}
		}
	}
}
