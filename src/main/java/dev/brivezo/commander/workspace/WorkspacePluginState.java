package dev.brivezo.commander.workspace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The plugin states of one workspace; only values that can be persisted as JSON are kept.
 */
@Slf4j
public final class WorkspacePluginState {

	private final WorkspaceScope scope;
	private final Map<String, Object> states = new LinkedHashMap<>();

	public WorkspacePluginState(WorkspaceScope scope) {
		this.scope = scope;
	}

	/** Replaces the states; entries whose value cannot be persisted are dropped. */
	public synchronized void setStates(Map<String, Object> newStates) {
		// Cleared first, so a null or empty map leaves no states at all.
		states.clear();
		if (newStates == null) {
			return;
		}
		newStates.forEach((key, value) -> {
			// A null key or a value that is not JSON is logged and skipped; kept values are
			// deep-copied, so later changes by the caller do not reach them.
			if (key != null && isPersistable(value)) {
				states.put(key, WorkspaceEntries.copyState(value));
			} else {
				log.warn("Dropping plugin state {} of workspace {}: it cannot be persisted", key, scope.id());
			}
		});
	}

	/** A copy of the states. */
	public synchronized Map<String, Object> getStates() {
		// Returns deep copies, so callers can change the stored states only through setStates.
		Map<String, Object> copy = new LinkedHashMap<>();
		states.forEach((key, value) -> copy.put(key, WorkspaceEntries.copyState(value)));
		return copy;
	}

	/** Whether {@code value} is JSON: null, a string, number or boolean, or lists and string-keyed maps of those. */
	public static boolean isPersistable(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return true;
		}
		if (value instanceof List<?> list) {
			// An empty list or map counts as persistable, because allMatch is true on an empty
			// stream.
			return list.stream().allMatch(WorkspacePluginState::isPersistable);
		}
		if (value instanceof Map<?, ?> map) {
			return map.entrySet().stream()
					.allMatch(entry -> entry.getKey() instanceof String && isPersistable(entry.getValue()));
		}
		return false;
	}
}
