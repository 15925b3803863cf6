/*
 * Lists the available sort orders; toString returns each constant's label, so converting a
 * constant to a string gives text such as "Sort by size" instead of "SIZE".
 */
package dev.brivezo.commander.ui.filePanel.model;

public enum SortMode {

	NAME("Sort by name"), EXTENSION("Sort by extension"), MODIFIED_DATE("Sort by write time"), SIZE("Sort by size"),
	UNSORTED("Unsort"), CREATED_DATE("Sort by creation time"), ACCESS_TIME("Sort by access time"),
	DESCRIPTION("Sort by description"), OWNER("Sort by owner");

	private final String label;

	private SortMode(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
