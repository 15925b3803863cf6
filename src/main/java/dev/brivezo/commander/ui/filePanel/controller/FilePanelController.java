package dev.brivezo.commander.ui.filePanel.controller;

import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.model.FilePanelModel;
import dev.brivezo.commander.ui.filePanel.model.MarkSet;
import dev.brivezo.commander.ui.filePanel.model.SortDescriptor;
import dev.brivezo.commander.ui.filePanel.model.SortMode;
import dev.brivezo.commander.ui.filePanel.view.FilePanelView;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import com.google.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Drives one file panel: lists folders through its plugin, sorting, marks, the cursor.
 */
@Slf4j
public class FilePanelController {

	@Inject
	private ThemeService themeService;
	@Inject
	private Executor executor;

	private final FilePanelModel model = new FilePanelModel(this);
	private final FilePanelView view = new FilePanelView(this);

	private BiConsumer<BrivezoResource, BrivezoResource> openHandler;
	private final List<Consumer<BrivezoResource>> selectionListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<BrivezoResource>> directoryListeners = new CopyOnWriteArrayList<>();
	/**
	 * The flag of the latest load; each open replaces it, and each load keeps the flag it was
	 * started with.
	 */
	private AtomicBoolean loadCancelled = new AtomicBoolean();
	/** A message to show instead of the summary after the next listing (a command's error). */
	private String pendingStatus;

	public FilePanelController() {
		model.getMarks().addListener(this::showSummary);
	}

	public void init(FilePanelBrivezoPlugin plugin, PluginMetadata metadata) {
		model.setPlugin(plugin);
		model.setMetadata(metadata);
	}

	/** Applies the panel preferences saved with a workspace (JSON; may be null). */
	public void applyPreferences(String panelPreferencesJson) {
	}

	public FilePanelView getView() {
		return view;
	}

	public FilePanelModel getModel() {
		return model;
	}

	public ThemeService getThemeService() {
		return themeService;
	}

	/** Where folders are read, off the EDT. */
	public Executor getExecutor() {
		return executor;
	}

	public FilePanel getFilePanel() {
		return view.getPanel();
	}

	public FilePanelBrivezoPlugin getPlugin() {
		return model.getPlugin();
	}

	/** Lists {@code folder} through the plugin (off the EDT) and puts the cursor on {@code previous} if listed. */
	public void open(BrivezoResource folder, BrivezoResource previous) {
		FilePanelBrivezoPlugin plugin = getPlugin();
		if (folder == null || plugin == null) {
			return;
		}
		// Cancels the load in progress before a new flag is made, so an older listing that
		// finishes late is never shown over this one.
		loadCancelled.set(true);
		AtomicBoolean cancelled = new AtomicBoolean();
		loadCancelled = cancelled;
		executor.execute(() -> {
			try {
				FilePanelBrivezoPlugin.BrivezoResourceData data = plugin.read(folder, cancelled);
				// The flag is checked again on the EDT, because a newer open may start after read
				// returned but before this runs.
				SwingUtilities.invokeLater(() -> {
					if (!cancelled.get()) {
						show(folder, data, previous);
					}
				});
			} catch (Exception e) {
				// A folder that cannot be listed is expected in normal use, so it is logged at
				// info and shown in the status line.
				log.info("Cannot list {}: {}", folder, e.toString());
				SwingUtilities.invokeLater(() -> {
					if (!cancelled.get()) {
						view.showStatus("Cannot open " + describe(folder) + ": " + errorText(e));
					}
				});
			}
		});
	}

	public void refresh() {
		open(getCurrentDirectory(), getSelectedResource());
	}

	public BrivezoResource getCurrentDirectory() {
		return model.getCurrentDirectory();
	}

	/** The entry under the cursor, or null. */
	public BrivezoResource getSelectedResource() {
		int row = view.getPanel().getTable().getSelectedRow();
		// The selection can point past the model's rows while a new listing is being set, hence
		// the bounds check.
		return row >= 0 && row < model.getRowCount() ? model.getResource(row) : null;
	}

	/** The marked entries, else the one under the cursor (never "..") */
	public List<BrivezoResource> getMarkedOrSelected() {
		// Marks take precedence over the cursor; the cursor entry is used only when nothing is
		// marked.
		if (!model.getMarks().isEmpty()) {
			return model.getMarks().getMarked();
		}
		BrivezoResource selected = getSelectedResource();
		return selected == null || FilePanel.isParentEntry(selected) ? List.of() : List.of(selected);
	}

	/** The entries shown, in their order. */
	public List<BrivezoResource> getEntries() {
		// An unmodifiable copy, so callers cannot change what the table model holds.
		return List.copyOf(model.getTableModel().getEntries().getEntries());
	}

	/** Sorts by {@code mode}; the same mode again reverses the order. */
	public void sort(SortMode mode) {
		model.setSortMode(mode);
		// Before the first listing only the mode is stored; afterwards the unsorted loaded data is
		// sorted again, keeping the cursor entry.
		if (model.getLoadedEntries() != null) {
			show(getCurrentDirectory(), model.getLoadedEntries(), getSelectedResource());
		}
	}

	/** Runs a plugin menu/toolbar resource: a sort, or the plugin's own command through act. */
	public boolean runMenuResource(BrivezoMenuResource resource) {
		if (resource == null || getPlugin() == null) {
			return false;
		}
		// Null for resources that are not sorts. A cancelled sort dialog gives a null mode:
		// nothing is sorted, but the resource still counts as handled.
		SortDescriptor sort = SortDescriptor.from(resource);
		if (sort != null) {
			SortMode mode = sort.dialog() ? chooseSortMode() : sort.mode();
			if (mode != null) {
				sort(mode);
			}
			return true;
		}
		FilePanelBrivezoPlugin plugin = getPlugin();
		// Marks, cursor and folder are read here on the EDT, before the command moves to the
		// executor.
		List<BrivezoResource> resources = getMarkedOrSelected();
		BrivezoResource directory = getCurrentDirectory();
		executor.execute(() -> {
			try {
				// Runs off the EDT; PanelCallback posts its results back to it.
				plugin.act(null, resource.getEventType(), resources, directory, new HashMap<>(), new PanelCallback());
			} catch (RuntimeException e) {
				log.warn("{} failed: {}", resource.getEventType(), e.toString());
				SwingUtilities.invokeLater(() -> view.showStatus(resource.getName() + " failed: " + errorText(e)));
				return;
			}
			// Only a command that returns normally triggers a refresh, so the listing shows its
			// effect; a failed one leaves the listing as it was.
			SwingUtilities.invokeLater(this::refresh);
		});
		return true;
	}

	/** Opens the entry under the cursor as Enter does. */
	public void openSelected() {
		BrivezoResource selected = getSelectedResource();
		if (selected != null) {
			openEntry(selected);
		}
	}

	/** Goes to the parent folder through the ".." entry, if there is one. */
	public void goUp() {
		List<BrivezoResource> entries = getEntries();
		// Only the first entry is checked, so nothing happens unless ".." is at the top.
		if (!entries.isEmpty() && FilePanel.isParentEntry(entries.getFirst())) {
			openEntry(entries.getFirst());
		}
	}

	/** Marks or unmarks the entry under the cursor and moves the cursor down. */
	public void toggleMarkAndMoveDown() {
		BrivezoResource selected = getSelectedResource();
		if (selected == null) {
			return;
		}
		// The mark is toggled before the cursor moves; on the last row the cursor stays where it
		// is.
		model.getMarks().toggle(selected);
		int row = view.getPanel().getTable().getSelectedRow();
		if (row + 1 < model.getRowCount()) {
			selectRow(row + 1);
		}
		view.getPanel().getTable().repaint();
	}

	/** Marks every entry ({@code true}) or none. */
	public void markAll(boolean mark) {
		if (mark) {
			model.getMarks().setMarked(getEntries(), true);
		} else {
			model.getMarks().clear();
		}
		view.getPanel().getTable().repaint();
	}

	/** Inverts the marks. */
	public void invertMarks() {
		model.getMarks().toggleAll(getEntries());
		view.getPanel().getTable().repaint();
	}

	/** Called when the user opens an entry (Enter, double click): (entry, folder it was opened from). */
	public void setOpenHandler(BiConsumer<BrivezoResource, BrivezoResource> handler) {
		this.openHandler = handler;
	}

	/** Called with the entry under the cursor whenever it changes. */
	public void addSelectionListener(Consumer<BrivezoResource> listener) {
		selectionListeners.add(listener);
	}

	/** Called with the folder whenever a listing has been shown. */
	public void addDirectoryListener(Consumer<BrivezoResource> listener) {
		directoryListeners.add(listener);
	}

	/** Called by the panel when the cursor moves. */
	public void selectionChanged() {
		BrivezoResource selected = getSelectedResource();
		selectionListeners.forEach(listener -> listener.accept(selected));
	}

	/** The status line for what is shown: folder, counts, marked count and size. */
	public String statusText() {
		int folders = 0;
		int files = 0;
		for (BrivezoResource entry : getEntries()) {
			// ".." counts as neither a folder nor a file.
			if (FilePanel.isParentEntry(entry)) {
				continue;
			}
			if (entry.isFolder()) {
				folders++;
			} else {
				files++;
			}
		}
		StringBuilder text = new StringBuilder(describe(getCurrentDirectory()))
				.append("  \u2014  ").append(folders).append(folders == 1 ? " folder, " : " folders, ")
				.append(files).append(files == 1 ? " file" : " files");
		MarkSet marks = model.getMarks();
		if (!marks.isEmpty()) {
			// %,d groups digits in the default locale, e.g. 1234567 bytes gives "1,234,567 bytes".
			text.append(String.format("  \u2014  marked %d (%,d bytes)", marks.size(), marks.totalLength()));
		}
		return text.toString();
	}

	private void openEntry(BrivezoResource entry) {
		BrivezoResource from = getCurrentDirectory();
		// A handler, when set, decides what opening means; without one only folders open here and
		// files are ignored.
		if (openHandler != null) {
			openHandler.accept(entry, from);
		} else if (entry.isFolder()) {
			open(entry, from);
		}
	}

	private void show(BrivezoResource folder, FilePanelBrivezoPlugin.BrivezoResourceData data, BrivezoResource previous) {
		// Sorting works on a copy: the unsorted data is kept as the loaded entries so a later sort
		// starts from it.
		List<BrivezoResource> sorted = new ArrayList<>(data.getEntries());
		sorted.sort(model.getComparator());
		model.setCurrentDirectory(folder);
		model.setLoadedEntries(data);
		model.setTableData(new FilePanelBrivezoPlugin.BrivezoResourceData(data.getColumnNames(), sorted));
		// Marks on entries that are no longer listed are dropped.
		model.getMarks().retainMarked(sorted);
		// The cursor goes to the first row unless the previous entry is found; an empty listing
		// selects nothing.
		int row = sorted.isEmpty() ? -1 : 0;
		for (int i = 0; previous != null && i < sorted.size(); i++) {
			if (sameEntry(sorted.get(i), previous)) {
				row = i;
				break;
			}
		}
		if (row >= 0) {
			selectRow(row);
		}
		showSummary();
		// Runs after showSummary so a command's error replaces the summary. It is cleared so it
		// shows only once.
		if (pendingStatus != null) {
			view.showStatus(pendingStatus);
			pendingStatus = null;
		}
		directoryListeners.forEach(listener -> listener.accept(folder));
	}

	private void selectRow(int row) {
		var table = view.getPanel().getTable();
		table.getSelectionModel().setSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}

	private void showSummary() {
		if (getCurrentDirectory() != null) {
			view.showStatus(statusText());
		}
		view.getPanel().getTable().repaint();
	}

	private static boolean sameEntry(BrivezoResource a, BrivezoResource b) {
		if (FilePanel.isParentEntry(a)) { // b may be the ".." entry just left, whose path is that folder
			return false;
		}
		if (a.getPath() != null && b.getPath() != null) {
			// Both sides are normalized, so "a/./b" and "a/b" count as the same entry.
			return a.getPath().toAbsolutePath().normalize().equals(b.getPath().toAbsolutePath().normalize());
		}
		// Entries without paths are matched by UUID; two null UUIDs never match.
		return a.getUuid() != null && Objects.equals(a.getUuid(), b.getUuid());
	}

	private static String describe(BrivezoResource folder) {
		if (folder == null) {
			return "";
		}
		Path path = folder.getPath();
		// Prefers the full path, then the path, then the name.
		return folder.getFullPath() != null ? folder.getFullPath() : path != null ? path.toString() : folder.getName();
	}

	private static String errorText(Exception e) {
		// Common file system errors get short texts; anything else gives its message, or its class
		// name when there is none.
		return e instanceof java.nio.file.AccessDeniedException ? "access denied"
				: e instanceof java.nio.file.NoSuchFileException || e instanceof java.nio.file.NotDirectoryException
						? "no such folder"
				: e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}

	private SortMode chooseSortMode() {
		return (SortMode) JOptionPane.showInputDialog(view.getPanel(), "Sort by", "Sort",
				JOptionPane.PLAIN_MESSAGE, null, SortMode.values(), model.getSortMode());
	}

	/** Reports a plugin command back to the panel: errors in the status line, questions in a dialog. */
	private final class PanelCallback implements BrivezoPluginCallback {

		@Override
		public void onResult(Map<String, Object> result) {
			// Only a String under "message" is shown; other results are ignored.
			if (result != null && result.get("message") instanceof String message) {
				SwingUtilities.invokeLater(() -> view.showStatus(message));
			}
		}

		@Override
		public void onError(String errorMessage, Exception exception) {
			SwingUtilities.invokeLater(() -> {
				// An error reported during act is queued on the EDT before the refresh that
				// follows act, so this keeps the error in place of the summary of that listing.
				pendingStatus = errorMessage;
				view.showStatus(errorMessage);
			});
		}

		@Override
		public boolean confirm(String question, String detailsPath, String detailsSummary) {
			// An array, so the lambda can write the answer; it stays false (no) if the dialog is
			// interrupted or fails.
			boolean[] answer = {false};
			Runnable ask = () -> answer[0] = JOptionPane.showConfirmDialog(view.getPanel(),
					detailsSummary == null ? question : question + "\n" + detailsSummary, "Confirm",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			try {
				// invokeAndWait cannot be called from the EDT itself, so the dialog runs directly
				// there.
				if (SwingUtilities.isEventDispatchThread()) {
					ask.run();
				} else {
					SwingUtilities.invokeAndWait(ask);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the question is answered no.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				log.warn("Confirmation failed: {}", e.toString());
			}
			return answer[0];
		}
	}
}
