/*
 * Presents a loaded BrivezoResourceData as a read-only Swing table: rows are its entries, and each
 * cell is the entry's metadata value under the column name, or "-" when that key is missing. The
 * visible columns are the requested names that the data offers, kept in requested order, and they
 * are cached per column-name list instance. Both setters compare the columns before and after the
 * change and fire a structure change only when the columns differ, so the JTable rebuilds its
 * columns only then.
 */
package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
public final class FilePanelTableModel extends AbstractTableModel {

	@Getter
	private FilePanelBrivezoPlugin.BrivezoResourceData entries = new FilePanelBrivezoPlugin.BrivezoResourceData();
	private List<String> visibleColumnNames = List.of();
	@ToString.Exclude
	private transient List<String> cachedColumns;
	@ToString.Exclude
	private transient List<String> cachedColumnsSource;

	public void setData(FilePanelBrivezoPlugin.BrivezoResourceData next) {
		List<String> before = resolveColumns();
		// A null argument is replaced with empty data, so the row and column methods need no null
		// checks.
		entries = next != null ? next : new FilePanelBrivezoPlugin.BrivezoResourceData();
		clearColumnCache();
		if (!before.equals(resolveColumns())) {
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}

	public void setVisibleColumnNames(List<String> columnNames) {
		List<String> before = resolveColumns();
		// List.copyOf takes a snapshot, so later changes to the caller's list have no effect; it
		// rejects null elements.
		visibleColumnNames = columnNames != null ? List.copyOf(columnNames) : List.of();
		// Changing the visible names does not change the source list, so without this clear the
		// identity check would keep serving the old columns.
		clearColumnCache();
		if (!before.equals(resolveColumns())) {
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}

	public List<String> getVisibleColumnNames() {
		return resolveColumns();
	}

	public BrivezoResource getEntry(int rowIndex) {
		return entries.getEntryAt(rowIndex);
	}

	@Override
	public int getRowCount() {
		return entries.getEntriesCount();
	}

	@Override
	public int getColumnCount() {
		return resolveColumns().size();
	}

	@Override
	public String getColumnName(int column) {
		return resolveColumns().get(column);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The column's display name doubles as the metadata key.
		return entries.getEntryAt(rowIndex).getMetadata().getOrDefault(getColumnName(columnIndex), "-");
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	private void clearColumnCache() {
		cachedColumns = null;
		cachedColumnsSource = null;
	}

	private List<String> resolveColumns() {
		List<String> source = entries.getColumnNames();
		// Compares by reference, not equals, so a new list holding the same names still triggers a
		// recompute.
		if (cachedColumns == null || cachedColumnsSource != source) {
			cachedColumns = computeColumns();
			cachedColumnsSource = source;
		}
		return cachedColumns;
	}

	/**
	 * With visible [Name, Size, Owner] and available [Name, Size, Date] the result is [Name,
	 * Size]. When none of the names overlap, all available columns are shown rather than none.
	 */
	private List<String> computeColumns() {
		if (visibleColumnNames.isEmpty()) {
			return entries.getColumnNames();
		}
		List<String> available = entries.getColumnNames();
		if (available == null || available.isEmpty()) {
			// No columns loaded yet: fall back to the requested set.
			return visibleColumnNames;
		}
		ArrayList<String> filtered = new ArrayList<>();
		for (String name : visibleColumnNames) {
			if (available.contains(name)) {
				filtered.add(name);
			}
		}
		return filtered.isEmpty() ? entries.getColumnNames() : filtered;
	}
}
