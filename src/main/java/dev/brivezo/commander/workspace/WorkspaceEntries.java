/*
 * Holds a workspace window's panel entries and converts them to and from plain maps and lists for
 * JSON persistence. toJson turns each entry, in order, into one map, and fromJson rebuilds entries
 * from such a list. fromJson keeps only items that are maps with a String id and a String
 * pluginName and skips the rest without error. copyState is the deep-copy helper used in both
 * directions, so the stored JSON and a live entry share no map or list. newEntryId supplies a
 * random UUID string for each new entry.
 */
package dev.brivezo.commander.workspace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The panel entries of a workspace window, in panel order, as they are persisted.
 */
public final class WorkspaceEntries {

	/**
	 * The list is handed out as is, so callers change the entries by adding to or removing from it
	 * directly.
	 */
	@Getter
	private final List<WorkspaceEntry> entries = new ArrayList<>();

	public static String newEntryId() {
		return UUID.randomUUID().toString();
	}

	/** A deep copy of a persistable value (maps and lists copied, scalars shared). */
	public static Object copyState(Object state) {
		// Keys become strings through String.valueOf: an Integer key 1 becomes "1" and a null key
		// becomes "null". Keys that map to the same string collapse, and the later one wins; the
		// LinkedHashMap keeps the source's order.
		if (state instanceof Map<?, ?> map) {
			Map<String, Object> copy = new LinkedHashMap<>();
			map.forEach((key, value) -> copy.put(String.valueOf(key), copyState(value)));
			return copy;
		}
		if (state instanceof List<?> list) {
			List<Object> copy = new ArrayList<>();
			list.forEach(value -> copy.add(copyState(value)));
			return copy;
		}
		// Strings, numbers and any other objects are returned as the same instance, not copied.
		return state;
	}

	/** The entries as JSON values. */
	public List<Map<String, Object>> toJson() {
		List<Map<String, Object>> json = new ArrayList<>();
		entries.forEach(entry -> json.add(entry.toJson()));
		return json;
	}

	/** The entries read back from {@link #toJson()}; values that are not entries are skipped. */
	public static WorkspaceEntries fromJson(Object json) {
		WorkspaceEntries result = new WorkspaceEntries();
		// Anything that is not a list, null included, yields an empty set of entries.
		if (json instanceof List<?> list) {
			for (Object item : list) {
				// A blank id still passes; only a missing or non-string id or pluginName skips the
				// item.
				if (item instanceof Map<?, ?> map && map.get("id") instanceof String id
						&& map.get("pluginName") instanceof String pluginName) {
					result.entries.add(WorkspaceEntry.fromJson(id, pluginName, map));
				}
			}
		}
		return result;
	}

	/** One panel: its plugin, folder, title and the plugin's own state. */
	@Setter
	public static final class WorkspaceEntry {

		private final String id;
		private final String pluginName;
		private String pluginVersion;
		private Object state;
		private Integer stateVersion;
		/**
		 * Changed only through the live map that attributes() returns.
		 */
		private final Map<String, Object> attributes = new LinkedHashMap<>();
		@Getter
		private String path;
		@Getter
		private String title;

		public WorkspaceEntry(String id, String pluginName) {
			this.id = id;
			this.pluginName = pluginName;
		}

		public String id() {
			return id;
		}

		public String pluginName() {
			return pluginName;
		}

		public String pluginVersion() {
			return pluginVersion;
		}

		public Object state() {
			return state;
		}

		public Integer stateVersion() {
			return stateVersion;
		}

		public Map<String, Object> attributes() {
			return attributes;
		}

		/**
		 * Every key is written even when its value is null, and state and attributes are
		 * deep-copied, so later changes to the entry leave the returned map unchanged.
		 */
		Map<String, Object> toJson() {
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("id", id);
			json.put("pluginName", pluginName);
			json.put("pluginVersion", pluginVersion);
			json.put("path", path);
			json.put("title", title);
			json.put("state", copyState(state));
			json.put("stateVersion", stateVersion);
			json.put("attributes", copyState(attributes));
			return json;
		}

		static WorkspaceEntry fromJson(String id, String pluginName, Map<?, ?> json) {
			WorkspaceEntry entry = new WorkspaceEntry(id, pluginName);
			// A value of the wrong type becomes null rather than raising an exception; the same
			// holds for path and title.
			entry.pluginVersion = json.get("pluginVersion") instanceof String v ? v : null;
			entry.path = json.get("path") instanceof String p ? p : null;
			entry.title = json.get("title") instanceof String t ? t : null;
			entry.state = copyState(json.get("state"));
			// intValue truncates, so a stored 3.7 becomes 3; a parser's Long 3 becomes Integer 3.
			entry.stateVersion = json.get("stateVersion") instanceof Number n ? n.intValue() : null;
			if (json.get("attributes") instanceof Map<?, ?> attributes) {
				attributes.forEach((key, value) -> entry.attributes.put(String.valueOf(key), copyState(value)));
			}
			return entry;
		}
	}
}
