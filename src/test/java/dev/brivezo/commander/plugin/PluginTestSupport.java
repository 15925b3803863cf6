package dev.brivezo.commander.plugin;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import dev.brivezo.commander.TestHome;
import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.config.TaskExecutor;
import dev.brivezo.commander.service.CredentialService;
import dev.brivezo.commander.service.SettingsService;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** Joins the plugin classes as config.AppModule does, in a home of the test's own. */
final class PluginTestSupport {

	static final String CORE_ID = "dev.brivezo.plugin.core.panel.fs";

	private PluginTestSupport() {
	}

	/** The plugin part of the application, built by Guice with the program's classes. */
	static Injector start(String blacklistUrl) {
		var lifecycle = new LifecycleManager();
		return Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindListener(Matchers.any(), lifecycle.createProvisionListener());
				bindConstant().annotatedWith(Names.named("plugin.blacklist.url")).to(blacklistUrl);
				bind(Executor.class).to(TaskExecutor.class);
				bind(BrivezoSettings.class).to(SettingsService.class);
				bind(BrivezoEventBus.class).to(PluginEventBus.class);
				bind(BrivezoPluginContext.class).to(DefaultPluginContext.class);
				for (Class<?> type : new Class<?>[] { TaskExecutor.class, SettingsService.class, PluginEventBus.class,
						CredentialService.class, DefaultPluginContext.class, DisabledPluginRegistry.class, PluginLoader.class,
						PluginRegistry.class, PluginStore.class, PluginScanner.class, PluginService.class }) {
					bind(type).in(Singleton.class);
				}
			}

			@Provides
			@Singleton
			ObjectMapper mapper() {
				return JsonMapper.builder().build();
			}
		});
	}

	/** Starts the plugin part and waits for the first scan. */
	static Injector startAndScan() {
		var injector = start("");
		injector.getInstance(PluginScanner.class).initialScan().join();
		return injector;
	}

	/** Copies the fs-panel plugin into the plugins folder of {@code home} under {@code id}. */
	static Path installPlugin(Path home, String id) throws IOException {
		Path folder = TestHome.copyFsPlugin(home.resolve("plugins").resolve(id));
		Path manifest = folder.resolve("plugin.json");
		Files.writeString(manifest, Files.readString(manifest).replace(idLine(CORE_ID), idLine(id)));
		return folder;
	}

	/** A .zip bundle of the fs-panel plugin under {@code id}. */
	static Path zipPlugin(Path zip, String id) throws IOException {
		Path source = Path.of(System.getProperty("fs.plugin.dir"));
		try (var out = new ZipOutputStream(Files.newOutputStream(zip)); var files = Files.list(source)) {
			for (Path file : files.toList()) {
				out.putNextEntry(new ZipEntry(file.getFileName().toString()));
				byte[] bytes = Files.readAllBytes(file);
				if (file.getFileName().toString().equals("plugin.json")) {
					bytes = new String(bytes).replace(idLine(CORE_ID), idLine(id)).getBytes();
				}
				out.write(bytes);
				out.closeEntry();
			}
		}
		return zip;
	}

	private static String idLine(String id) {
		return "\"id\": \"" + id + "\"";
	}

	/** Waits for a showing dialog with {@code title}. */
	static JDialog awaitDialog(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
					return dialog;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog " + title);
	}

	/** The message of the option pane in {@code dialog}, after closing it. */
	static String closeMessage(JDialog dialog) {
		var pane = find(dialog, JOptionPane.class);
		dialog.dispose();
		return String.valueOf(pane.getMessage());
	}

	static <T> T find(Container container, Class<T> type) {
		for (var child : container.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container inner && find(inner, type) != null) {
				return find(inner, type);
			}
		}
		return null;
	}
}
