package dev.brivezo.commander.ui.filePanel.view;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.ui.filePanel.model.FilePanelModel;
import dev.brivezo.commander.ui.filePanel.model.FilePanelTableModel;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for every column of the panel table.
 * <p>
 * Colour roles come from {@link dev.brivezo.commander.ui.filePanel.model.FilePanelModel}
 * via {@link FilePanelController}. Marked resources and folders are drawn bold;
 * marked resources use the mark colours. The {@code Size} column is right-aligned.
 * In the focused panel the first cell of a selected row gets a left-edge stripe in
 * the cursor colour.
 */
public final class FileCellRenderer extends DefaultTableCellRenderer {

	private FilePanelController controller;
	private Border border;
	private Color stripeColor;
	private Font lastFont;
	private Font boldFont;
	private Font plainFont;

	public FileCellRenderer(FilePanelController controller) {
		this.controller = controller;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	                                               boolean hasFocus, int row, int col) {
		// Clears the stored unselected background first: the one label is reused for every cell,
		// so a mark colour set on an earlier row would otherwise carry over to this one.
		setBackground(null);
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		FilePanel         owner   = (FilePanel) SwingUtilities.getAncestorOfClass(FilePanel.class, table);
		BrivezoResource     res     = ((FilePanelTableModel) table.getModel())
				.getEntry(table.convertRowIndexToModel(row));
		FilePanelModel    model   = controller.getModel();
		boolean           marked  = model.getMarks().isMarked(res);

		// Fonts are cached in pickFont, so this makes no new Font per cell. Marked entries and
		// folders are bold.
		comp.setFont(pickFont(table.getFont(), marked || res.isFolder()));

		boolean active = owner != null && owner.isFocused();

		if (comp instanceof JLabel label) {
			label.setHorizontalAlignment("Size".equals(table.getColumnName(col)) ? JLabel.RIGHT : JLabel.LEFT);

			// Selection takes priority over mark shading.
			if (isSelected) {
				label.setBackground(model.getSelectionColor(active, marked));
			} else if (marked) {
				label.setBackground(model.getMarkBackground());
			}

			if (marked) {
				label.setForeground(model.getMarkColor());
			} else if (owner != null && !(isSelected && active)) {
				label.setForeground(model.getResourceColor(res));
			}
		}

		// Cursor stripe on the first column of the selected row in the focused panel.
		if (isSelected && active && col == 0 && comp instanceof JComponent c) {
			// Wraps the border the superclass set rather than replacing it. The stripe has zero
			// insets, so the text does not shift.
			c.setBorder(new CompoundBorder(stripeBorder(model.getCursorColor()), c.getBorder()));
		}

		return comp;
	}

	/**
	 * Compares by identity and derives new fonts only when the table font object changes.
	 */
	private Font pickFont(Font base, boolean bold) {
		if (base != lastFont) {
			lastFont = base;
			boldFont = base.deriveFont(Font.BOLD);
			plainFont = base.deriveFont(Font.PLAIN);
		}
		return bold ? boldFont : plainFont;
	}

	/**
	 * One border is shared by every cell and rebuilt only when the cursor colour changes.
	 */
	private Border stripeBorder(Color color) {
		if (border == null || !color.equals(stripeColor)) {
			stripeColor = color;
			border = new StripeBorder(color);
		}
		return border;
	}

	/**
	 * Paints over the cell content instead of taking space. It reports zero insets and is not
	 * opaque.
	 */
	private static final class StripeBorder implements Border {

		private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

		private final Color color;

		private StripeBorder(Color color) {
			this.color = color;
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return NO_INSETS;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			g.setColor(color);
			// Always 3 px wide at the left edge, at full cell height.
			g.fillRect(x, y, 3, height);
		}
	}
}
