package dev.brivezo.commander.workspace;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Exchanges workspace entry state with plugins through the attribute map of an action call.
 */
@Slf4j
public final class WorkspaceEntryProtocol {

	private final WorkspaceScope scope;

	public WorkspaceEntryProtocol(WorkspaceScope scope) {
		this.scope = scope;
	}

	// --------------------------------------------------------------------------------
	// Restore
	// --------------------------------------------------------------------------------

	/** How a restore came out. */
	public enum RestoreDisposition {
		/** No restore was made for the entry. */
		UNSUPPORTED,
		/** The entry was restored. */
		RESTORED,
		/** The plugin chose to skip the entry. */
		SKIP,
		/** Restoring the entry failed. */
		FAILED
	}

	/**
	 * The resource and selection are only set for {@link RestoreDisposition#RESTORED}.
	 */
	public record RestoreReply(RestoreDisposition disposition, BrivezoResource resource,
			BrivezoResource selection) {

		static RestoreReply of(RestoreDisposition disposition) {
			return new RestoreReply(disposition, null, null);
		}
	}

	/**
	 * Asks the plugin to restore an entry from its saved state and reads its answer.
	 */
	public RestoreReply restoreEntry(BaseBrivezoPlugin plugin, WorkspaceEntries.WorkspaceEntry entry) {
		// The map starts with the workspace id, name and entry id; the saved state and both
		// versions are added for the plugin to read.
		Map<String, Object> attributes = newEntryMap(entry.id());
		attributes.put("workspace.state", entry.state());
		attributes.put("workspace.state.version", entry.stateVersion());
		attributes.put("workspace.plugin.version", entry.pluginVersion());
		try {
			// The plugin answers by writing into this same map, so it is read only after act
			// returns.
			plugin.act(null, "workspace.restore.state", List.of(), null, attributes, null);
		} catch (RuntimeException | LinkageError e) {
			log.warn("Plugin [{}] failed to restore entry {} in workspace {}: {}",
					entry.pluginName(), entry.id(), scope.id(), e.toString());
			return RestoreReply.of(RestoreDisposition.FAILED);
		}
		Object disposition = attributes.get("workspace.restore.result");
		// No result key means the plugin does not handle restore, which is UNSUPPORTED rather than
		// FAILED.
		if (disposition == null) {
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
		if (disposition instanceof String result) {
			// Matching ignores case under Locale.ROOT, so "RESTORED" and "restored" match whatever
			// the default locale is.
			return switch (result.toLowerCase(Locale.ROOT)) {
				// A resource or selection of the wrong type becomes null instead of failing the
				// restore.
				case "restored" -> new RestoreReply(
						RestoreDisposition.RESTORED,
						attributes.get("workspace.restore.resource") instanceof BrivezoResource r ? r : null,
						attributes.get("workspace.restore.selection") instanceof BrivezoResource s ? s : null);
				case "skip" -> RestoreReply.of(RestoreDisposition.SKIP);
				case "failed" -> RestoreReply.of(RestoreDisposition.FAILED);
				default -> {
					log.warn("Plugin [{}] answered a restore with unknown result '{}'; treating it as failed",
							entry.pluginName(), result);
					yield RestoreReply.of(RestoreDisposition.FAILED);
				}
			};
		}
		// Any result that is not a String, such as an enum, is FAILED.
		log.warn("Plugin [{}] answered a restore with {}, which is not a result; treating it as failed",
				entry.pluginName(), disposition.getClass().getName());
		return RestoreReply.of(RestoreDisposition.FAILED);
	}

	/**
	 * Restores an entry by reopening the file recorded under its {@code location} attribute,
	 * as long as the file still exists and the plugin still accepts it.
	 */
	public static RestoreReply reopenEntry(BaseBrivezoPlugin plugin, WorkspaceEntries.WorkspaceEntry entry) {
		// Unlike restoreEntry, every outcome here other than RESTORED is UNSUPPORTED, never
		// FAILED.
		if (plugin == null || entry == null) {
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
		Object location = entry.attributes().get("location");
		if (!(location instanceof String path) || path.isBlank()) {
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
		try {
			// An unparsable path throws here and ends up UNSUPPORTED in the catch below.
			Path file = Path.of(path);
			// Directories and missing files are not reopened; symbolic links are followed.
			if (!Files.isRegularFile(file)) {
				log.info("Not reopening [{}] on {}: the file is no longer there", entry.pluginName(), path);
				return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
			}
			WorkspaceFileResource resource = WorkspaceFileResource.fromPath(file);
			if (!plugin.supports(resource)) {
				// The plugin may no longer accept the file.
				log.info("Not reopening [{}] on {}: the plugin no longer accepts it", entry.pluginName(), path);
				return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
			}
			// Reopening restores the file only and never a selection.
			return new RestoreReply(RestoreDisposition.RESTORED, resource, null);
		} catch (Exception | LinkageError e) {
			// Any failure to reopen leaves the entry unsupported.
			log.warn("Could not reopen [{}] on {}: {}", entry.pluginName(), path, e.toString());
			return RestoreReply.of(RestoreDisposition.UNSUPPORTED);
		}
	}

	// --------------------------------------------------------------------------------
	// Save
	// --------------------------------------------------------------------------------

	/** What an entry handed back when its state was captured. */
	public enum CaptureOutcome {
		/** The entry supplied a state that can be persisted. */
		CAPTURED,
		/** The entry supplied no state. */
		SILENT,
		/** The plugin failed, or the state it offered cannot be persisted. */
		REFUSED
	}

	/** The state and its version are only set for {@link CaptureOutcome#CAPTURED}. */
	public record CaptureReply(CaptureOutcome outcome, Object state, Integer stateVersion) {

		static CaptureReply of(CaptureOutcome outcome) {
			return new CaptureReply(outcome, null, null);
		}
	}

	/**
	 * The map holds only workspace and entry ids; the plugin puts its state under workspace.state
	 * and may add workspace.state.version.
	 */
	public CaptureReply saveEntry(BaseBrivezoPlugin plugin, String entryId, String pluginName) {
		Map<String, Object> attributes = newEntryMap(entryId);
		try {
			plugin.act(null, "workspace.save.state", List.of(), null, attributes, null);
		} catch (RuntimeException | LinkageError e) {
			log.warn("Plugin [{}] failed to save entry {} in workspace {}: {}",
					pluginName, entryId, scope.id(), e.toString());
			return CaptureReply.of(CaptureOutcome.REFUSED);
		}
		return toCaptureReply(attributes, pluginName);
	}

	// --------------------------------------------------------------------------------
	// State
	// --------------------------------------------------------------------------------

	/**
	 * Captures a state map handed over directly; a {@code null} map counts as silent.
	 */
	public static CaptureReply captureState(Map<String, Object> state, String pluginName) {
		// The given map is read with the same keys as an attribute map, so the state must sit
		// under workspace.state.
		return state == null ? CaptureReply.of(CaptureOutcome.SILENT) : toCaptureReply(state, pluginName);
	}

	/** Reads the state a plugin left in the attribute map; a state that cannot be persisted is refused. */
	private static CaptureReply toCaptureReply(Map<String, Object> attributes, String pluginName) {
		// The key's presence decides SILENT, so a key mapped to null is not SILENT and goes
		// through the persistable check.
		if (!attributes.containsKey("workspace.state")) {
			return CaptureReply.of(CaptureOutcome.SILENT);
		}
		Object state = attributes.get("workspace.state");
		if (!WorkspacePluginState.isPersistable(state)) {
			log.warn("Plugin [{}] offered workspace state of type {}, which cannot be persisted; "
					+ "keeping its previous state", pluginName, state.getClass().getName());
			return CaptureReply.of(CaptureOutcome.REFUSED);
		}
		// Any Number is accepted and truncated to int, so 2.9 becomes 2; a missing or non-numeric
		// version stays null.
		Integer stateVersion = attributes.get("workspace.state.version") instanceof Number n
				? n.intValue() : null;
		return new CaptureReply(CaptureOutcome.CAPTURED, WorkspaceEntries.copyState(state), stateVersion);
	}

	// --------------------------------------------------------------------------------
	// Shared
	// --------------------------------------------------------------------------------

	private Map<String, Object> newEntryMap(String entryId) {
		// A mutable map is needed because plugins write their answers into it.
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("workspace.id", scope.id());
		attributes.put("workspace.name", scope.name());
		attributes.put("workspace.entry.id", entryId);
		return attributes;
	}
}
