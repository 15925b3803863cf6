package dev.brivezo.commander.workspace;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

import dev.brivezo.commander.config.LifecycleManager;

/**
 * The child-injector module of one workspace: its scope, its plugin states and the per-window objects.
 */
public final class WorkspaceModule extends AbstractModule {

	private final WorkspaceScope scope;
	private final WorkspacePluginState state;
	private final LifecycleManager lifecycle;

	public WorkspaceModule(WorkspaceScope scope, WorkspacePluginState state, LifecycleManager lifecycle) {
		this.scope = scope;
		this.state = state;
		this.lifecycle = lifecycle;
	}

	@Override
	protected void configure() {
		// Bound to the given instances, so every object in this child injector shares this
		// workspace's scope and states.
		bind(WorkspaceScope.class).toInstance(scope);
		bind(WorkspacePluginState.class).toInstance(state);
		// One protocol per module, built over this scope.
		bind(WorkspaceEntryProtocol.class).toInstance(new WorkspaceEntryProtocol(scope));
		// @PostConstruct/@PreDestroy for the window's objects; the root's listener reaches them too, and
		// LifecycleManager runs each instance's callbacks once.
		bindListener(Matchers.any(), lifecycle.createProvisionListener());
	}
}
