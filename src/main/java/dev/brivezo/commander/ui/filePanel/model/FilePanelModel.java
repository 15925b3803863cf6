/*
 * Holds the state behind one file panel: the table model, the mark set, the active plugin and its
 * metadata, the current directory, the loaded entries and the sort choice. The colour methods read
 * the panel table's colours through the controller, and each default they compute can be
 * overridden by a key in the active theme, so the controller's view and theme service must be
 * ready before they are called. getComparator turns the sort mode and the reverse flag into an
 * ordering that keeps ".." first and folders ahead of files. setTableData passes loaded entries to
 * the table model, which supplies the visible rows.
 */
package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.common.ExtensionThemeKeys;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Color;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.UIManager;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode
public class FilePanelModel {

	private FilePanelTableModel tableModel;
	/**
	 * Final, so listeners registered on this mark set stay attached for as long as the model
	 * exists.
	 */
	private final MarkSet marks = new MarkSet();
	@Setter
	private FilePanelBrivezoPlugin plugin;
	@Setter
	private PluginMetadata metadata;
	@Setter
	private BrivezoResource currentDirectory;
	@Setter
	private FilePanelBrivezoPlugin.BrivezoResourceData loadedEntries;
	/**
	 * Read together with sortReversed by getComparator; within this class setSortMode is the only
	 * method that changes either of them.
	 */
	private SortMode sortMode = SortMode.NAME;
	private boolean sortReversed = false;

	private FilePanelController controller;

	public FilePanelModel(FilePanelController controller) {
		this.controller = controller;
		tableModel = new FilePanelTableModel();
	}

	public int getRowCount() {
		return tableModel.getRowCount();
	}

	/**
	 * The checks run in a fixed order. The parent entry gets the table foreground. Hidden or
	 * system entries get grey, and this check comes before the folder check, so a hidden folder is
	 * also grey. Other folders get the foreground. Files look up a per-extension theme key, and
	 * fall back to executable red when metadata "is_executable" is true, or to the foreground
	 * otherwise.
	 */
	public Color getResourceColor(BrivezoResource resource) {
		Color fallback = controller.getView().getPanel().getTable().getForeground();
		if (FilePanel.isParentEntry(resource)) {
			return fallback;
		}

		BrivezoThemeScheme activeScheme = controller.getThemeService().getActiveTheme();
		if (resource.isHidden() || resource.isSystem()) {
			return activeScheme != null
					? activeScheme.color("file-hilight-hidden", new Color(120, 120, 120))
					: new Color(120, 120, 120);
		}

		if (resource.isFolder()) {
			return fallback;
		}

		// A name with no dot, or one ending in a dot, yields "", and that empty string is still
		// passed to themeKeyFor.
		String extension = extensionOf(resource.getName());
		Color defaultColor = resource.getMetadata("is_executable", false)
				? activeScheme != null
						? activeScheme.color("file-hilight-executable", new Color(231, 92, 92))
						: new Color(231, 92, 92)
				: fallback;
		return activeScheme != null
				? activeScheme.color(ExtensionThemeKeys.themeKeyFor(extension), defaultColor)
				: defaultColor;
	}

	/**
	 * The panel counts as dark when its average RGB is below 128. A background of (30,30,30)
	 * averages 30, so it is dark and gets bright amber (255,213,79); white averages 255, so it
	 * gets the darker (176,124,0). A null background counts as dark.
	 */
	public Color getMarkColor() {
		Color background = controller.getView().getPanel().getTable().getBackground();
		boolean darkPanel = background == null
				|| ((background.getRed() + background.getGreen() + background.getBlue()) / 3) < 128;
		Color defaultColor = darkPanel ? new Color(255, 213, 79) : new Color(176, 124, 0);
		BrivezoThemeScheme activeScheme = controller.getThemeService().getActiveTheme();
		return activeScheme != null ? activeScheme.color("file-mark", defaultColor) : defaultColor;
	}

	public Color getMarkBackground() {
		Color panelBackground = controller.getView().getPanel().getTable().getBackground();
		if (panelBackground == null) {
			panelBackground = Color.BLACK;
		}
		// Keeps 18% of the mark colour over the panel background. Bright amber over black gives
		// (46,38,14), since 255*0.18 rounds to 46, 213*0.18 to 38 and 79*0.18 to 14.
		Color defaultColor = blend(getMarkColor(), panelBackground, 0.18f);
		BrivezoThemeScheme activeScheme = controller.getThemeService().getActiveTheme();
		return activeScheme != null ? activeScheme.color("file-mark-background", defaultColor) : defaultColor;
	}

	/**
	 * A focused row uses the plain selection background, or 85% selection over the mark background
	 * when the row is marked. An unfocused row shows only 35% selection over the mark or table
	 * background, so an inactive selection looks muted. When the selection background is null, the
	 * table background is returned.
	 */
	public Color getSelectionColor(boolean focused, boolean marked) {
		JTable table = controller.getView().getPanel().getTable();
		Color selectionBackground = table.getSelectionBackground();
		if (selectionBackground == null) {
			return table.getBackground();
		}
		if (focused) {
			return marked ? blend(selectionBackground, getMarkBackground(), 0.85f) : selectionBackground;
		}
		Color baseBackground = marked ? getMarkBackground() : table.getBackground();
		return baseBackground == null ? selectionBackground : blend(selectionBackground, baseBackground, 0.35f);
	}

	public Color getCursorColor() {
		JTable table = controller.getView().getPanel().getTable();
		// Looks up "Component.focusColor" in the look-and-feel defaults first, then
		// "Table.selectionBackground", then falls back to a fixed blue.
		Color focusColor = getUiColor("Component.focusColor", getUiColor("Table.selectionBackground", new Color(76, 139, 255)));
		Color selectionBackground = table.getSelectionBackground();
		// When the cursor colour is within 90 summed RGB steps of the selection background, it is
		// pushed 45% toward white on a dark selection or toward black on a light one, so the two
		// stay distinct.
		if (selectionBackground != null && colorDistance(focusColor, selectionBackground) < 90) {
			Color overlay = isDark(selectionBackground) ? Color.WHITE : Color.BLACK;
			focusColor = blend(overlay, focusColor, 0.45f);
		}
		BrivezoThemeScheme activeScheme = controller.getThemeService().getActiveTheme();
		return activeScheme != null ? activeScheme.color("file-cursor-bar", focusColor) : focusColor;
	}

	private static Color getUiColor(String key, Color fallback) {
		Color color = UIManager.getColor(key);
		return color != null ? color : fallback;
	}

	private static boolean isDark(Color color) {
		// A weighted luminance in which green counts most. Pure green (0,255,0) scores about 182
		// and counts as light, while pure blue scores about 18 and counts as dark.
		return (0.2126 * color.getRed()) + (0.7152 * color.getGreen()) + (0.0722 * color.getBlue()) < 128;
	}

	/**
	 * Sum of the per-channel differences, from 0 for equal colours up to 765 for black against
	 * white.
	 */
	private static int colorDistance(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed())
				+ Math.abs(a.getGreen() - b.getGreen())
				+ Math.abs(a.getBlue() - b.getBlue());
	}

	/**
	 * Linear mix of the two colours, where amount 1 gives front and 0 gives back. With front 200,
	 * back 100 and amount 0.35, a channel becomes 100 + 35 = 135.
	 */
	private static Color blend(Color front, Color back, float amount) {
		return new Color(
				Math.round(back.getRed() + ((front.getRed() - back.getRed()) * amount)),
				Math.round(back.getGreen() + ((front.getGreen() - back.getGreen()) * amount)),
				Math.round(back.getBlue() + ((front.getBlue() - back.getBlue()) * amount)));
	}

	/**
	 * Returns the lower-cased text after the last dot, so "Archive.TAR.GZ" gives "gz".
	 */
	private static String extensionOf(String name) {
		int lastDot = name.lastIndexOf('.');
		if (lastDot < 0 || lastDot == name.length() - 1) {
			return "";
		}
		return name.substring(lastDot + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Picking the current mode again flips the direction, and picking another mode resets it to
	 * ascending. This method does not reorder any rows; it only changes the comparator that
	 * getComparator builds.
	 */
	public void setSortMode(SortMode sortMode) {
		if (this.sortMode == sortMode) {
			sortReversed = !sortReversed;
		} else {
			this.sortMode = sortMode;
			sortReversed = false;
		}
	}

	public BrivezoResource getResource(int selectedRow) {
		return getTableModel().getEntry(selectedRow);
	}

	public void setTableData(FilePanelBrivezoPlugin.BrivezoResourceData result) {
		tableModel.setData(result);
	}

	@Override
	public String toString() {
		return "Model{" + "currentDirectory=" + currentDirectory + ", loadedEntries=" + loadedEntries + ", sortMode="
				+ sortMode + ", sortReversed=" + sortReversed + '}';
	}

	/**
	 * Booleans sort false before true, so the ".." test puts ".." first and the folder test puts
	 * folders before files. Reversal applies only to the chosen key, so ".." and folders stay on
	 * top in either direction.
	 */
	public Comparator<BrivezoResource> getComparator() {
		Comparator<BrivezoResource> comparator = switch (sortMode) {

		case NAME -> Comparator.comparing(BrivezoResource::getName, String.CASE_INSENSITIVE_ORDER);

		case SIZE -> Comparator.comparingLong(BrivezoResource::getLength);

		// Times are compared as whole epoch seconds at UTC, so entries within the same second tie.
		case ACCESS_TIME -> Comparator.comparingLong(r -> r.getLastAccessDateTime().toEpochSecond(ZoneOffset.UTC));

		case MODIFIED_DATE -> Comparator.comparingLong(r -> r.getLastModifiedDateTime().toEpochSecond(ZoneOffset.UTC));

		case CREATED_DATE -> Comparator.comparingLong(r -> r.getCreatedDateTime().toEpochSecond(ZoneOffset.UTC));

		// Names without a dot get "", so in ascending order they come before names with any
		// extension.
		case EXTENSION -> Comparator.comparing(r -> {
			String n = r.getName();
			int dot = n.lastIndexOf('.');
			return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
		}, String.CASE_INSENSITIVE_ORDER);

		case DESCRIPTION -> Comparator.comparing(r -> r.getMetadata("Description", ""),
				String.CASE_INSENSITIVE_ORDER);

		case OWNER -> Comparator.comparing(r -> r.getMetadata("Owner", ""), String.CASE_INSENSITIVE_ORDER);

		// Every pair compares equal here, so only the ".." and folder keys take effect; a stable
		// sort keeps the loaded order within each group.
		case UNSORTED -> (a, b) -> 0;

		// Only reached if SortMode gains a constant that this switch does not handle.
		default -> throw new IllegalStateException("Unexpected sort mode: " + sortMode);

		};

		if (sortReversed) {
			comparator = comparator.reversed();
		}

		return Comparator

				// 1. ".." always first
				.comparing((BrivezoResource r) -> !"..".equals(r.getName()))

				// 2. folders before files
				.thenComparing(Comparator.comparing(r -> !r.isFolder()))

				// 3. selected sort
				.thenComparing(comparator);
	}


}
