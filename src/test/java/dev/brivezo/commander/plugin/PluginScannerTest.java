package dev.brivezo.commander.plugin;

import static dev.brivezo.commander.plugin.PluginTestSupport.CORE_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginScannerTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		System.setProperty("brivezo.home", home.toString());
	}

	@AfterEach
	void clearHome() {
		System.clearProperty("brivezo.home");
	}

	@Test
	void corePluginFolderLoadsAndServesFolders() throws Exception {
		PluginTestSupport.installPlugin(home, CORE_ID);

		var registry = PluginTestSupport.startAndScan().getInstance(PluginRegistry.class);

		var registered = registry.getPluginById(CORE_ID);
		assertSame(registered, registry.findFilePanelPlugin(new BrivezoResource(home)));
		var forPanel = registry.createFilePanelPlugin(CORE_ID);
		assertNotSame(registered, forPanel);
		assertEquals(CORE_ID, registry.getMetadata(forPanel).id());
		assertEquals(2, registry.getAllPlugins().size());
	}

	@Test
	void disabledPluginIsNotLoaded() throws Exception {
		PluginTestSupport.installPlugin(home, CORE_ID);
		PluginTestSupport.installPlugin(home, "dev.example.other");
		PluginTestSupport.start("").getInstance(BrivezoSettings.class)
				.set("plugins", "disabled", List.of("dev.example.other"));

		var registry = PluginTestSupport.startAndScan().getInstance(PluginRegistry.class);

		assertNotNull(registry.getPluginById(CORE_ID));
		assertNull(registry.getPluginById("dev.example.other"));
	}

	@Test
	void brokenManifestIsRefusedWithTheParsersMessage() throws Exception {
		Path folder = PluginTestSupport.installPlugin(home, "dev.example.broken");
		Files.writeString(folder.resolve("plugin.json"), "{\"schemaVersion\": 2}");

		var injector = PluginTestSupport.startAndScan();

		var found = injector.getInstance(PluginScanner.class).found().getFirst();
		assertNull(found.metadata());
		assertEquals("Unsupported plugin manifest schema in plugin.json", found.error());
		assertEquals(List.of(), injector.getInstance(PluginRegistry.class).getAllMetadata());
	}
}
