package dev.brivezo.commander.workspace;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppDirectories;
import dev.brivezo.platform.BrivezoSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Persists the workspaces through {@link BrivezoSettings}: the list, active and open ids in the
 * {@code Workspaces} namespace, each workspace's plugin states in {@code Workspaces.<id>}, and its
 * window's panels and divider in the {@code <component path>@<id>} namespaces that SettingsCatalog hides.
 */
@Slf4j
public class WorkspaceStore {

	/**
	 * Holds the workspace list and the active and open ids; each workspace's plugin states go in
	 * "Workspaces.<id>".
	 */
	static final String NAMESPACE = "Workspaces";
	/**
	 * The component path whose "<path>@<id>" copy holds a workspace's panel entries.
	 */
	static final String LOCATIONS = "MainWindow.SplitPanel.fileSystemLocations";
	static final String SPLIT_PANEL = "MainWindow.SplitPanel.splitPanel";

	/**
	 * A LinkedHashMap keeps the key order of the file.
	 */
	private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() {};

	@Inject
	private BrivezoSettings settings;
	@Inject
	private ObjectMapper mapper;

	public List<WorkspaceDescriptor> loadWorkspaces() {
		List<WorkspaceDescriptor> descriptors = new ArrayList<>();
		if (settings.get(NAMESPACE, "workspaces") instanceof List<?> list) {
			for (Object item : list) {
				// Items without a non-blank string id are skipped; a missing name becomes the
				// string "null".
				if (item instanceof Map<?, ?> map && map.get("id") instanceof String id && !id.isBlank()) {
					descriptors.add(new WorkspaceDescriptor(id, String.valueOf(map.get("name"))));
				}
			}
		}
		return descriptors;
	}

	public void saveWorkspaces(List<WorkspaceDescriptor> descriptors) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (WorkspaceDescriptor descriptor : descriptors) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", descriptor.getId());
			item.put("name", descriptor.getName());
			list.add(item);
		}
		settings.set(NAMESPACE, "workspaces", list);
	}

	public String loadActiveId() {
		return settings.get(NAMESPACE, "activeId") instanceof String id ? id : null;
	}

	public void saveActiveId(String id) {
		settings.set(NAMESPACE, "activeId", id);
	}

	public List<String> loadOpenIds() {
		List<String> ids = new ArrayList<>();
		if (settings.get(NAMESPACE, "openIds") instanceof List<?> list) {
			// Values that are not strings are dropped.
			list.stream().filter(String.class::isInstance).map(String.class::cast).forEach(ids::add);
		}
		return ids;
	}

	public void saveOpenIds(List<String> ids) {
		// Stored as a copy, so later changes to the caller's list do not reach the settings.
		settings.set(NAMESPACE, "openIds", new ArrayList<>(ids));
	}

	public Map<String, Object> loadPluginStates(String id) {
		Map<String, Object> states = new LinkedHashMap<>();
		if (settings.get(pluginStatesNamespace(id), "pluginStates") instanceof Map<?, ?> map) {
			// Keys are turned into strings; values are kept as read, without copying.
			map.forEach((key, value) -> states.put(String.valueOf(key), value));
		}
		return states;
	}

	public void savePluginStates(String id, Map<String, Object> states) {
		// An empty or null map is stored as null rather than as an empty map.
		settings.set(pluginStatesNamespace(id), "pluginStates", states == null || states.isEmpty() ? null : states);
	}

	public WorkspaceEntries loadEntries(WorkspaceScope scope) {
		return WorkspaceEntries.fromJson(settings.get(scope.namespace(LOCATIONS), "entries"));
	}

	public void saveEntries(WorkspaceScope scope, WorkspaceEntries entries) {
		settings.set(scope.namespace(LOCATIONS), "entries", entries == null ? null : entries.toJson());
	}

	/** The saved split divider location, or {@code null}. */
	public Integer loadDividerLocation(WorkspaceScope scope) {
		// Any Number is narrowed, e.g. 250.0 gives 250; a value of any other type gives null.
		return settings.get(scope.namespace(SPLIT_PANEL), "dividerLocation") instanceof Number n ? n.intValue() : null;
	}

	public void saveDividerLocation(WorkspaceScope scope, Integer location) {
		settings.set(scope.namespace(SPLIT_PANEL), "dividerLocation", location);
	}

	/** Seeds a new workspace with the panels, divider and plugin states captured from another. */
	public void saveLayout(WorkspaceScope scope, WorkspaceLayout layout) {
		// With no captured entries or divider, whatever is already saved for this scope stays. The
		// plugin states are always written.
		if (layout.getEntries() != null) {
			WorkspaceEntries copy = new WorkspaceEntries();
			for (WorkspaceEntries.WorkspaceEntry entry : layout.getEntries().getEntries()) {
				// A duplicate's entries are its own: fresh ids, same plugin, folder and state.
				copy.getEntries().add(WorkspaceEntries.WorkspaceEntry.fromJson(
						WorkspaceEntries.newEntryId(), entry.pluginName(), entry.toJson()));
			}
			saveEntries(scope, copy);
		}
		if (layout.getDividerLocation() != null) {
			saveDividerLocation(scope, layout.getDividerLocation());
		}
		savePluginStates(scope.id(), layout.getPluginStates());
	}

	/**
	 * Removes what a closed workspace left: its plugin states and its copy ({@code <path>@<id>}) of each of
	 * the component paths whose state is kept per workspace.
	 */
	public void deleteWorkspace(WorkspaceScope scope, List<String> componentPaths) {
		deleteNamespace(pluginStatesNamespace(scope.id()));
		// Each path is deleted in its per-workspace form, "<path>@<id>"; the base namespace is
		// untouched.
		for (String path : componentPaths) {
			deleteNamespace(scope.namespace(path));
		}
	}

	private void deleteNamespace(String namespace) {
		Path folder = AppDirectories.resolvePath("config", namespace);
		Path file = folder.resolve("settings.json");
		// With no settings file, there is nothing to remove.
		if (!Files.isRegularFile(file)) {
			return;
		}
		try {
			// Through the settings first, so that no cached value outlives the file.
			Map<String, Object> values = mapper.readValue(Files.readAllBytes(file), MAP_TYPE);
			if (values != null) {
				// Setting each key to null goes through the settings before the file is removed.
				values.keySet().forEach(key -> settings.set(namespace, key, null));
			}
			Files.deleteIfExists(file);
			// The folder is deleted only when empty; otherwise this throws
			// DirectoryNotEmptyException, which is logged below.
			Files.deleteIfExists(folder);
		} catch (IOException | JacksonException e) {
			log.warn("Could not delete the workspace settings {}: {}", namespace, e.toString());
		}
	}

	private static String pluginStatesNamespace(String id) {
		// For example, id "x1" gives "Workspaces.x1".
		return NAMESPACE + "." + id;
	}
}
