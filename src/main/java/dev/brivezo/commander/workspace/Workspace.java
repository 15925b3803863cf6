package dev.brivezo.commander.workspace;

import lombok.Data;

/**
 * Lombok gives getters, a setter only for window, and equals/hashCode over all three fields.
 */
@Data
public final class Workspace {

	private final WorkspaceScope scope;
	private final WorkspacePluginState pluginState;
	/** The window of this workspace; {@code null} until one is set. */
	private WorkspaceView window;

	public String getScopeId() {
		return scope.id();
	}

	public String getScopeName() {
		return scope.name();
	}

	public WorkspaceDescriptor toDescriptor() {
		return new WorkspaceDescriptor(scope.id(), scope.name());
	}
}
