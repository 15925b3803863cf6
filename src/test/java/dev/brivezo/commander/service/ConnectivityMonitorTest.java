package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.stubs.StubServers;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.json.JsonMapper;

class ConnectivityMonitorTest {

	private final ObjectEventBus bus = new ObjectEventBus();
	private SettingsService settings;

	@BeforeEach
	void setUp(@TempDir Path home) {
		System.setProperty("brivezo.home", home.toString());
		settings = new SettingsService(JsonMapper.builder().build());
	}

	@Test
	void probesTheEndpointUntilItStopsAnswering() throws Exception {
		var stub = StubServers.start(0, Path.of("stubs/servers/blacklist.json"));
		var monitor = new ConnectivityMonitor(stub.url("/probe"), settings, bus);
		try {
			monitor.start();
			await(() -> Boolean.TRUE.equals(monitor.isConnected()));
			assertNotNull(monitor.lastChecked());
			assertEquals(List.of("HEAD /probe"), stub.requests());

			stub.close();
			monitor.probe();
			assertFalse(monitor.isConnected());
		} finally {
			monitor.stop();
			stub.close();
		}
	}

	@Test
	void theIndicatorSettingStopsAndStartsProbing() throws Exception {
		settings.set("connectivity", "showIndicator", false);
		try (var stub = StubServers.start(0, Path.of("stubs/servers/blacklist.json"))) {
			var monitor = new ConnectivityMonitor(stub.url("/probe"), settings, bus);
			monitor.start();
			Thread.sleep(300);
			assertEquals(List.of(), stub.requests());
			assertNull(monitor.isConnected());

			settings.set("connectivity", "showIndicator", true);
			bus.publish(new SettingChangedEvent(this, "connectivity", "showIndicator", true));
			await(() -> Boolean.TRUE.equals(monitor.isConnected()));
			monitor.stop();
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertEquals(true, condition.getAsBoolean());
	}
}
