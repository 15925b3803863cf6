package dev.brivezo.commander.workspace;

/**
 * Opens the window of a workspace.
 */
public interface WorkspaceOpener {

	/**
	 * Opens a window over the given scope and plugin states and returns its view.
	 */
	WorkspaceView open(WorkspaceScope scope, WorkspacePluginState state);
}
