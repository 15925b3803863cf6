// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A plugin that lists the entries of a location in a file panel.
 */
public interface FilePanelBrivezoPlugin extends BaseBrivezoPlugin {

	/** Reads the entries of {@code folder}, the parent entry ".." first when there is one. */
	BrivezoResourceData read(BrivezoResource folder, AtomicBoolean cancelled) throws Exception;

	/** Menu and toolbar resources: sorts ({@code filepanel.sort:*}) and the plugin's own commands. */
	List<BrivezoMenuResource> getMenuResources();

	/** The actions.json document declaring the actions an agent may call, or {@code null}. */
	default String getActionsJson() {
		return null;
	}

	/** The entries of one location with the columns to show. */
	class BrivezoResourceData {

		private final List<String> columnNames;
		private final List<BrivezoResource> entries;

		public BrivezoResourceData() {
			this(List.of(), List.of());
		}

		public BrivezoResourceData(List<String> columnNames, List<BrivezoResource> entries) {
			this.columnNames = List.copyOf(columnNames);
			this.entries = new ArrayList<>(entries);
		}

		public List<String> getColumnNames() {
			return columnNames;
		}

		public List<BrivezoResource> getEntries() {
			return entries;
		}

		public int getEntriesCount() {
			return entries.size();
		}

		public BrivezoResource getEntryAt(int index) {
			return entries.get(index);
		}
	}
}
