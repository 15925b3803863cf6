package dev.brivezo.commander.plugin;

import static dev.brivezo.commander.plugin.PluginTestSupport.CORE_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.brivezo.stubs.StubServers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlacklistServiceTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() throws Exception {
		System.setProperty("brivezo.home", home.toString());
		PluginTestSupport.installPlugin(home, CORE_ID);
		PluginTestSupport.installPlugin(home, "dev.example.bad");
		Files.writeString(home.resolve("blacklist.json"), "{\"plugins\": [\"dev.example.bad\", \"" + CORE_ID + "\"]}");
	}

	@AfterEach
	void clearHome() {
		System.clearProperty("brivezo.home");
	}

	@Test
	void listedPluginIsUnloadedWithAWarning() throws Exception {
		try (var stubs = StubServers.start(0, home.resolve("blacklist.json"))) {
			var injector = PluginTestSupport.start(stubs.url("/blacklist"));
			var blacklist = injector.getInstance(BlacklistService.class);
			injector.getInstance(PluginScanner.class).initialScan().join();

			assertEquals(BlacklistService.Status.REFRESHED, blacklist.refresh());

			var registry = injector.getInstance(PluginRegistry.class);
			assertNull(registry.getPluginById("dev.example.bad"));
			assertNotNull(registry.getPluginById(CORE_ID));
			var warning = PluginTestSupport.closeMessage(PluginTestSupport.awaitDialog("Plugin Security Warning"));
			assertEquals(BlacklistService.buildWarningMessage(java.util.Set.of("dev.example.bad")), warning);
		}
	}

	@Test
	void listSignedWithAnotherKeyChangesNothing() throws Exception {
		var generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Path otherKey = Files.writeString(home.resolve("other-key.pem"), "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n");
		try (var stubs = StubServers.start(0, home.resolve("blacklist.json"), otherKey)) {
			var injector = PluginTestSupport.start(stubs.url("/blacklist"));
			var blacklist = injector.getInstance(BlacklistService.class);
			injector.getInstance(PluginScanner.class).initialScan().join();

			assertEquals(BlacklistService.Status.FAILED, blacklist.refresh());

			assertNotNull(injector.getInstance(PluginRegistry.class).getPluginById("dev.example.bad"));
		}
	}
}
