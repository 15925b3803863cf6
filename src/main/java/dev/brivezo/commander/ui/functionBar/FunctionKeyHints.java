package dev.brivezo.commander.ui.functionBar;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps command labels to a short key hint plus a plain-English description
 * of what the key does.
 * <p>
 * The function bar shows {@link #shortLabel(String)} inside a key and uses
 * {@link #description(String)} as its tooltip. Lookup ignores case and
 * surrounding whitespace.
 */
final class FunctionKeyHints {

    private FunctionKeyHints() {
    }

    /** Short text shown inside a function key; the label itself when unknown. */
    static String shortLabel(String label) {
	HintEntry entry = lookup(label);
	// Unknown labels are shown as they are; null becomes "".
	return entry != null ? entry.shortLabel : (label != null ? label : "");
    }

    /**
     * Tooltip shown on hover: the command name and what the key does, in
     * plain English. Returns {@code null} only when no command is bound.
     */
    static String description(String label) {
	if (label == null || label.isBlank()) {
	    return null;
	}
	HintEntry entry = lookup(label);
	// The tooltip keeps the caller's original text, not the normalized key.
	return entry != null ? label + " — " + entry.description : label;
    }

    private static HintEntry lookup(String label) {
	// Trimmed and lower-cased with Locale.ROOT, so " HELP " finds "Help".
	return label != null ? HINTS.get(label.trim().toLowerCase(Locale.ROOT)) : null;
    }

    /** Short key hint + description for one command label. */
    private record HintEntry(String shortLabel, String description) {
    }

    /**
     * Must stay above the static block, because static initializers run in textual order and the
     * block writes to this map.
     */
    private static final Map<String, HintEntry> HINTS = new LinkedHashMap<>();

    private static void register(String label, String shortLabel, String description) {
	// Keys are lower-cased but not trimmed. Registering the same label again overwrites the
	// earlier entry, and several aliases share one short label, such as "Move" and "Rename/Move".
	HINTS.put(label.toLowerCase(Locale.ROOT), new HintEntry(shortLabel, description));
    }

    static {
	register("Help", "Help", "Show help");
	register("User Commands", "Menu", "Open the user commands menu");
	register("View", "View", "View the file under the cursor");
	register("Edit", "Edit", "Edit the file under the cursor");
	register("Copy", "Copy", "Copy the selection to the other panel");
	register("Rename/Move", "RenMov",
		"Rename the file under the cursor, or move the selection to the other panel");
	register("Move", "RenMov", "Move the selection to the other panel");
	register("Make Folder", "Mkdir", "Create a new folder in the current panel");
	register("Delete", "Delete", "Delete the selection");
	register("Pull-Down Menu", "PullDn", "Open the pull-down menu bar");
	register("Quit", "Quit", "Quit Brivezo Commander");
	register("Plugin", "Plugin", "Manage installed plugins");
	register("Plugins", "Plugin", "Manage installed plugins");
	register("Screen", "Screen", "Toggle full-screen mode");
	register("Delete Permanently", "DelPrm", "Delete the selection without using the recycle bin");
	register("Create file", "MkFile", "Create a new empty file in the current panel");
	register("Go to path", "GoTo", "Jump to a path typed by hand");
	register("Go to Folder", "GoTo", "Jump to a folder typed by hand");
	register("Folders history", "Hist", "Show recently visited folders");
	register("Folder History", "Hist", "Show recently visited folders");
	register("View History", "VwHist", "Show recently viewed files");
	register("History", "CmdHist", "Show the command history");
	register("Fullscreen", "FulScr", "Toggle full-screen mode");
	register("Left Panel", "Left", "Change the drive shown in the left panel");
	register("Right Panel", "Right", "Change the drive shown in the right panel");
	register("Hide Left", "HideL", "Hide the left panel");
	register("Hide Right", "HideR", "Hide the right panel");
	register("Create Project", "MkProj", "Create a new project");
	register("Create bucket", "MkBckt", "Create a new bucket");
	register("Create secret", "MkSecr", "Create a new secret");
	register("Create topic", "MkTopic", "Create a new topic");
	register("Drive Information", "DrvInf", "Show information about the current drive");
	register("View Resources", "View", "View the selected resources");
	register("New Server", "NewSrv", "Add a server connection");
	register("Edit Server", "EdtSrv", "Edit the selected server connection");
	register("Remove Server", "DelSrv", "Remove the selected server connection");
	register("New profile", "NewPrf", "Add a connection profile");
	register("Edit profile", "EdtPrf", "Edit the selected connection profile");
	register("Remove profile", "DelPrf", "Remove the selected connection profile");
	register("Toggle Ovr", "Ovr", "Switch between insert and overwrite");
	register("Extension", "Ext", "Sort by extension");
    }
}
