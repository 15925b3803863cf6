/*
 * Checks which values WorkspacePluginState treats as persistable and that copyState copies deeply.
 * Maps with string keys, lists, numbers, booleans, strings and null pass. Any other object fails,
 * as do a non-string key and an unknown object nested in a list, and setStates keeps only the
 * persistable entries.
 */
package dev.brivezo.commander.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WorkspacePluginStateTest {

	@Test
	void onlyJsonValuesArePersistable() {
		assertTrue(WorkspacePluginState.isPersistable(Map.of("a", List.of(1, 2.5, true, "x"))));
		assertTrue(WorkspacePluginState.isPersistable(null));
		assertFalse(WorkspacePluginState.isPersistable(new File("x")));
		assertFalse(WorkspacePluginState.isPersistable(Map.of(1, "numeric key")));
		assertFalse(WorkspacePluginState.isPersistable(List.of(Map.of("deep", new Object()))));

		Map<String, Object> states = new HashMap<>();
		states.put("kept", "yes");
		states.put("dropped", new Object());
		WorkspacePluginState state = new WorkspacePluginState(new WorkspaceScope("w", "W"));
		state.setStates(states);
		assertEquals(Map.of("kept", "yes"), state.getStates());
	}

	@Test
	void copyStateIsDeep() {
		// The original list and map are changed after copying; the copy must not show either
		// change, which proves both levels were copied.
		List<Object> inner = new ArrayList<>(List.of("a"));
		Map<String, Object> state = new LinkedHashMap<>(Map.of("list", inner));
		Object copy = WorkspaceEntries.copyState(state);
		inner.add("b");
		state.put("more", 1);
		assertEquals(Map.of("list", List.of("a")), copy);
	}
}
