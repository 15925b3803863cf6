package dev.brivezo.commander.workspace;

import lombok.Data;

@Data
public final class WorkspaceSnapshot {

	private final PatternMatcher scope;
	private final StateValidator pluginState;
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

	@Override
	public String toString() {
		return "Workspace(scope=" + getScope() + ", pluginState=" + getPluginState() + ", window=" + getWindow() + ")";
	}
}
