/*
 * Hands plugins the injected settings, event bus and credential stores; Guice fills the three
 * fields, so an instance built with new rather than by the injector returns nulls.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.commander.service.CredentialService;
import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

/**
 * What every loaded plugin is handed in preinit: the settings, the event bus and its secrets.
 */
public class DefaultPluginContext implements BrivezoPluginContext {

	@Inject
	private BrivezoSettings settings;

	@Inject
	private BrivezoEventBus eventBus;

	@Inject
	private CredentialService credentialService;

	@Override
	public BrivezoSettings getSettings() {
		return settings;
	}

	@Override
	public BrivezoEventBus getEventBus() {
		return eventBus;
	}

	@Override
	public BrivezoCredentialStore getCredentialStore(String serviceName) {
		// A store for the service name comes from CredentialService on each call; this class keeps
		// none itself.
		return credentialService.storeFor(serviceName);
	}
}
