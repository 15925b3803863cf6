package dev.brivezo.commander.plugin;

import static dev.brivezo.commander.plugin.PluginTestSupport.CORE_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.ui.pluginManagement.LocalPluginInstaller;
import dev.brivezo.platform.BrivezoSettings;

import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginServiceTest {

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
	void localBundleInstallsInDeveloperModeAndStopsLoadingWithoutIt() throws Exception {
		PluginTestSupport.installPlugin(home, CORE_ID);
		Path zip = PluginTestSupport.zipPlugin(home.resolve("mine.zip"), "dev.example.mine");
		var injector = PluginTestSupport.startAndScan();
		var service = injector.getInstance(PluginService.class);
		var settings = injector.getInstance(BrivezoSettings.class);

		SwingUtilities.invokeLater(() -> injector.getInstance(LocalPluginInstaller.class).install(null, null));
		var message = PluginTestSupport.closeMessage(PluginTestSupport.awaitDialog("Developer Mode Required"));
		assertTrue(message.startsWith("Installing plugins from local files requires developer mode."));

		settings.set("system", "developerModeOn", true);
		assertNotNull(service.riskWarning().text());
		var candidate = service.inspectLocalBundle(zip);
		assertEquals("dev.example.mine", candidate.declarations().getFirst().id());
		assertFalse(candidate.isReplacement());
		service.prepareLocalInstall();
		var result = service.installLocal(candidate, true);

		assertTrue(result.succeeded(), result.message());
		assertEquals(List.of("dev.example.mine"), service.localPluginIds());
		assertTrue(service.inspectLocalBundle(zip).isReplacement());

		settings.set("system", "developerModeOn", false);
		var restarted = PluginTestSupport.startAndScan().getInstance(PluginRegistry.class);
		assertNull(restarted.getPluginById("dev.example.mine"));
		assertNotNull(restarted.getPluginById(CORE_ID));
	}

	@Test
	void bundleClaimingAnInstalledPluginsIdIsRefused() throws Exception {
		PluginTestSupport.installPlugin(home, CORE_ID);
		Path zip = PluginTestSupport.zipPlugin(home.resolve("fake.zip"), CORE_ID);

		var service = PluginTestSupport.startAndScan().getInstance(PluginService.class);

		var refused = assertThrows(LocalPluginException.class, () -> service.inspectLocalBundle(zip));
		assertEquals("The plugin id " + CORE_ID + " may not be installed from a file.", refused.getMessage());
	}
}
