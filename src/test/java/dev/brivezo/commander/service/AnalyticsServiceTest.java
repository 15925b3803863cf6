package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.service.AnalyticsService.AnalyticsEvent;
import dev.brivezo.stubs.StubServers;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

class AnalyticsServiceTest {

	private final ObjectMapper mapper = JsonMapper.builder().build();
	private SettingsService settings;

	@BeforeEach
	void setUp(@TempDir Path home) {
		System.setProperty("brivezo.home", home.toString());
		settings = new SettingsService(mapper);
	}

	private AnalyticsService analytics(StubServers stub) {
		return new AnalyticsService(mapper, Runnable::run, "1.0.0", settings, new ObjectEventBus(), "prod",
				true, stub.url("/analytics"), null, HttpClient.newHttpClient());
	}

	@Test
	void withConsentSendsTheCounts() throws Exception {
		try (var stub = StubServers.start(0, Path.of("stubs/servers/blacklist.json"))) {
			AnalyticsService analytics = analytics(stub);
			analytics.setEnabled(true);
			analytics.recordEvent(AnalyticsEvent.ABOUT_OPENED);
			analytics.recordEvent(AnalyticsEvent.ABOUT_OPENED);
			analytics.flush();
			analytics.stop();

			List<String> bodies = stub.analyticsBodies();
			assertEquals(2, bodies.size());
			var batch = mapper.readTree(bodies.getFirst());
			assertEquals("1.0.0", batch.get("appVersion").asString());
			assertEquals("about_opened", batch.get("events").get(0).get("name").asString());
			assertEquals(2, batch.get("events").get(0).get("count").asInt());
			assertTrue(bodies.get(1).contains("app_closed"));
		}
	}

	@Test
	void withoutConsentSendsNothing() throws Exception {
		try (var stub = StubServers.start(0, Path.of("stubs/servers/blacklist.json"))) {
			AnalyticsService analytics = analytics(stub);
			assertTrue(analytics.isConsentUnset());
			analytics.setEnabled(false);
			assertFalse(analytics.isConsentUnset());
			analytics.recordEvent(AnalyticsEvent.ABOUT_OPENED);
			analytics.flush();
			analytics.stop();
			assertEquals(List.of(), stub.requests());
		}
	}
}
