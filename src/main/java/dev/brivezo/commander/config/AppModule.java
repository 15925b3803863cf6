/*
 * Builds the Guice wiring for the whole application. Every provisioned object goes through the
 * LifecycleManager listener, which runs its lifecycle callbacks. Keys from app.properties become
 * named constants. Nearly every service and dialog is an eager singleton, so it is created when
 * the injector is built rather than on first use. Platform interfaces are linked to their
 * implementations so both keys share one instance, and one JSON mapper is provided for all users.
 */
package dev.brivezo.commander.config;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import dev.brivezo.commander.actions.ActionRunner;
import dev.brivezo.commander.actions.AgentEndpointListener;
import dev.brivezo.commander.actions.McpServer;
import dev.brivezo.commander.actions.PluginActions;
import dev.brivezo.commander.common.ThemeSettingsStore;
import dev.brivezo.commander.plugin.BlacklistService;
import dev.brivezo.commander.plugin.DefaultPluginContext;
import dev.brivezo.commander.plugin.DisabledPluginRegistry;
import dev.brivezo.commander.plugin.PluginEventBus;
import dev.brivezo.commander.plugin.PluginLoader;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.plugin.PluginService;
import dev.brivezo.commander.plugin.PluginStore;
import dev.brivezo.commander.plugin.PluginWrapperFactory;
import dev.brivezo.commander.plugin.QuickViewThumbnailHandler;
import dev.brivezo.commander.service.AnalyticsService;
import dev.brivezo.commander.service.ConnectivityMonitor;
import dev.brivezo.commander.service.CrashReporter;
import dev.brivezo.commander.service.CredentialService;
import dev.brivezo.commander.service.EulaService;
import dev.brivezo.commander.service.LocaleService;
import dev.brivezo.commander.service.NotificationService;
import dev.brivezo.commander.service.PluginUpdateService;
import dev.brivezo.commander.service.ScreenshotService;
import dev.brivezo.commander.service.SettingsCatalog;
import dev.brivezo.commander.service.SettingsService;
import dev.brivezo.commander.service.ShortcutService;
import dev.brivezo.commander.service.StartupService;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.commander.service.VersionInfo;
import dev.brivezo.commander.service.WindowStateService;
import dev.brivezo.commander.sound.SoundCatalog;
import dev.brivezo.commander.ui.AboutDialog;
import dev.brivezo.commander.ui.EulaViewer;
import dev.brivezo.commander.ui.MainFrame;
import dev.brivezo.commander.ui.pluginManagement.LocalPluginInstaller;
import dev.brivezo.commander.ui.pluginManagement.LocalPluginWarningDialog;
import dev.brivezo.commander.ui.pluginManagement.PluginManagerDialog;
import dev.brivezo.commander.ui.settings.SettingsDialog;
import dev.brivezo.commander.ui.theme.ThemeManagerDialog;
import dev.brivezo.commander.workspace.WorkspaceManager;
import dev.brivezo.commander.workspace.WorkspaceOpener;
import dev.brivezo.commander.workspace.WorkspaceStore;
import dev.brivezo.commander.workspace.WorkspaceWindowFactory;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Executor;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Central Guice application module.
 */
public final class AppModule extends AbstractModule {

	private final LifecycleManager lifecycleManager;

	public AppModule(LifecycleManager lifecycleManager) {
		this.lifecycleManager = lifecycleManager;
	}

	@Override
	protected void configure() {
		// Matchers.any() covers every binding, including @Provides results, so each new object
		// gets its @PostConstruct run and is queued for @PreDestroy if it has one.
		bindListener(Matchers.any(), lifecycleManager.createProvisionListener());
		// Each property key becomes a constant binding that can be injected with @Named("key"). If
		// the resource is absent, loadAppProperties throws, so building the injector fails.
		Names.bindProperties(binder(), loadAppProperties());
		// Binds the caller's instance so components can inject the same manager that the listener
		// uses.
		bind(LifecycleManager.class).toInstance(lifecycleManager);
		bind(ObjectEventBus.class).asEagerSingleton();

		bind(TaskExecutor.class).asEagerSingleton();
		// Requests for Executor resolve to the single eager TaskExecutor, whose @PreDestroy
		// shutdown runs when the LifecycleManager is closed.
		bind(Executor.class).to(TaskExecutor.class);
		
		// platform
		bind(SettingsService.class).asEagerSingleton();
		// A linked binding: injecting BrivezoSettings returns the same SettingsService singleton,
		// not a second instance. The pairs below work the same way.
		bind(BrivezoSettings.class).to(SettingsService.class);
		bind(PluginEventBus.class).asEagerSingleton();
		bind(BrivezoEventBus.class).to(PluginEventBus.class);
		bind(CredentialService.class).asEagerSingleton();
		bind(DefaultPluginContext.class).asEagerSingleton();
		bind(BrivezoPluginContext.class).to(DefaultPluginContext.class);
		bindEager(ThemeSettingsStore.class);

		// infra		
		bindEager(PluginWrapperFactory.class);
		bindEager(PluginLoader.class);
		bindEager(PluginRegistry.class);
		bindEager(QuickViewThumbnailHandler.class);
		bindEager(PluginActions.class);
		bindEager(ActionRunner.class);
		bindEager(McpServer.class);
		bindEager(AgentEndpointListener.class);
		bindEager(SoundCatalog.class);
		bindEager(PluginService.class);		
		bindEager(PluginScanner.class);
		bindEager(PluginStore.class);
		bindEager(BlacklistService.class);
		bindEager(DisabledPluginRegistry.class);
		bindEager(VersionInfo.class);
		bindEager(ScreenshotService.class);
		bindEager(AnalyticsService.class);
		bindEager(ConnectivityMonitor.class);
		bindEager(CrashReporter.class);
		bindEager(EulaService.class);
		bindEager(StartupService.class);
		bindEager(LocaleService.class);
		bindEager(NotificationService.class);
		bindEager(PluginUpdateService.class);
		bindEager(SettingsCatalog.class);
		bindEager(ShortcutService.class);
		bindEager(ThemeService.class);
		bindEager(WindowStateService.class);

		bindEager(AboutDialog.class);
		bindEager(MainFrame.class);
		bindEager(EulaViewer.class);
		bindEager(LocalPluginWarningDialog.class);
		bindEager(LocalPluginInstaller.class);
		bindEager(PluginManagerDialog.class);
		bindEager(SettingsDialog.class);
		bindEager(ThemeManagerDialog.class);

		// Singleton scope on the WorkspaceOpener key without asEagerSingleton, so in Guice's
		// default stage the window factory is built on first injection.
		bind(WorkspaceOpener.class).to(WorkspaceWindowFactory.class).in(Singleton.class);
		bindEager(WorkspaceStore.class);
		bindEager(WorkspaceManager.class);
	}

	private <T> void bindEager(Class<T> type) {
		bind(type).asEagerSingleton();
	}

	@Provides
	@Singleton
	ObjectMapper provideObjectMapper() {
		return JsonMapper.builder()
				.disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
				.enable(SerializationFeature.INDENT_OUTPUT)
				.build();
	}

	private static Properties loadAppProperties() {
		Properties properties = new Properties();
		try (InputStream in = AppModule.class.getResourceAsStream("/dev/brivezo/commander/app.properties")) {
			if (in == null) {
				// A missing file is fatal here rather than surfacing later as unresolved @Named
				// injections.
				throw new IllegalStateException("Missing application properties: /dev/brivezo/commander/app.properties");
			}
			properties.load(in);
			// A system property of the same name overrides a value, e.g. to point a URL at this machine.
			properties.stringPropertyNames().forEach(key -> properties.setProperty(key, System.getProperty(key, properties.getProperty(key))));
			return properties;
		} catch (IOException ex) {
			throw new IllegalStateException("Could not load application properties", ex);
		}
	}
}
