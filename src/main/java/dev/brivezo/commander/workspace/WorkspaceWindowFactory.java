package dev.brivezo.commander.workspace;

import com.google.inject.Inject;
import com.google.inject.Injector;

import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.ui.main.MainScreen;

/**
 * Creates a workspace's main screen from a child injector bound to that workspace.
 */
public final class WorkspaceWindowFactory implements WorkspaceOpener {

	@Inject
	private Injector injector;

	@Inject
	private LifecycleManager lifecycle;

	@Override
	public WorkspaceView open(WorkspaceScope scope, WorkspacePluginState state) {
		WorkspaceModule module = new WorkspaceModule(scope, state, lifecycle);
		// Each call builds a fresh child injector from this scope and state; the screen comes from
		// it, not the parent injector.
		return injector.createChildInjector(module).getInstance(MainScreen.class);
	}
}
