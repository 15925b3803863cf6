/*
 * Builds a Guice injector by hand for file-panel tests. The constructor points brivezo.home at a
 * test folder, copies the fs-panel plugin into its plugins folder and binds the settings,
 * event-bus and plugin-context interfaces to the app's classes, with the shared services as
 * singletons. It then scans plugins and keeps the registry. controller() pairs a new
 * FilePanelController from that injector with a plugin instance the registry creates. The static
 * helpers build folder resources, run work on the Swing event thread and read a controller's entry
 * names.
 */
package dev.brivezo.commander.ui.filePanel;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import dev.brivezo.commander.TestHome;
import dev.brivezo.commander.common.ThemeSettingsStore;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.plugin.DefaultPluginContext;
import dev.brivezo.commander.plugin.DisabledPluginRegistry;
import dev.brivezo.commander.plugin.PluginEventBus;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.service.SettingsService;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

import tools.jackson.databind.ObjectMapper;

/** The app's plugin and panel classes joined as AppModule joins them, with the fs-panel plugin installed. */
final class FsPanelFixture {

	/**
	 * Used both as the folder name under plugins that the plugin is copied to and as the id passed
	 * to the registry.
	 */
	static final String FS_PLUGIN_ID = "dev.brivezo.plugin.core.panel.fs";

	final Injector injector;
	final PluginRegistry registry;

	FsPanelFixture(Path home) throws Exception {
		// Set before the injector is made, so the scan below already sees the test folder; the
		// property is JVM-wide and stays set after the fixture.
		System.setProperty("brivezo.home", home.toString());
		TestHome.copyFsPlugin(home.resolve("plugins").resolve(FS_PLUGIN_ID));
		injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(ObjectMapper.class).toInstance(new ObjectMapper());
				// A direct executor runs submitted work on the calling thread, so work the
				// injected classes hand to it is done before the call that handed it over returns.
				bind(Executor.class).toInstance(Runnable::run);
				bind(BrivezoSettings.class).to(SettingsService.class);
				bind(BrivezoEventBus.class).to(PluginEventBus.class);
				bind(BrivezoPluginContext.class).to(DefaultPluginContext.class);
				// Each of these is made once per injector, so every class that asks for one shares
				// the same instance. The interface bindings above link to these same singletons.
				for (Class<?> type : List.of(SettingsService.class, PluginEventBus.class, DefaultPluginContext.class,
						PluginRegistry.class, DisabledPluginRegistry.class, ThemeSettingsStore.class, ObjectEventBus.class)) {
					bind(type).in(Singleton.class);
				}
			}
		});
		// The scan has to run before controller() asks the registry for the plugin, or the copied
		// plugin would not be known.
		injector.getInstance(PluginScanner.class).scan();
		registry = injector.getInstance(PluginRegistry.class);
	}

	/** A panel controller over a fresh fs-panel plugin instance, as PluginWrapperFactory makes it. */
	FilePanelController controller() {
		FilePanelController controller = injector.getInstance(FilePanelController.class);
		FilePanelBrivezoPlugin plugin = registry.createFilePanelPlugin(FS_PLUGIN_ID);
		// init takes the plugin together with the registry's metadata for that same instance.
		controller.init(plugin, registry.getMetadata(plugin));
		return controller;
	}

	/**
	 * The path must have a file name, which rules out a filesystem root, because its last element
	 * becomes the resource name.
	 */
	static BrivezoResource folder(Path path) {
		BrivezoResource resource = new BrivezoResource(path);
		resource.setName(path.getFileName().toString());
		resource.setFolder(true);
		return resource;
	}

	/** Runs on the EDT and waits for what it queued there (a command relists, listings show through invokeLater). */
	static void edt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
		// invokeAndWait returns only after everything already queued ahead of it has run. Three
		// empty round trips therefore let tasks queued by the first task, and tasks those queue in
		// turn, finish before this returns.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	static List<String> names(FilePanelController controller) {
		// Names in the order getEntries gives them, so assertions see the panel's current sorting.
		return controller.getEntries().stream().map(BrivezoResource::getName).toList();
	}
}
