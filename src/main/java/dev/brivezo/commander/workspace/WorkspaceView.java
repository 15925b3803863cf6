package dev.brivezo.commander.workspace;

/**
 * The window of one workspace, as {@link WorkspaceManager} drives it.
 */
public interface WorkspaceView {

	/** Shows the window for the first time after a start. */
	void showInitial();

	/**
	 * Shows the window again; the first showing after a start goes through showInitial.
	 */
	void showWindow();

	/**
	 * Hides the window without disposing it, unlike closeWindow.
	 */
	void hideWindow();

	/** Disposes the window for good: its workspace was closed. */
	void closeWindow();

	/**
	 * Brings this workspace's window to the front.
	 */
	void focus();

	/** Saves the window's panels and layout; {@code savePlugins} also asks the plugins for their state. */
	void persist(boolean savePlugins);

	/** Captures the panels and layout, to seed a duplicate workspace. */
	WorkspaceLayout captureLayout();

	/** Applies the current look and feel to the window. */
	void restyle();

	/** The list of workspaces, or one of their names, changed. */
	void workspacesChanged();

	/** Rebuilds what shows the workspaces (menu, title). */
	void refreshWorkspaceUi();
}
