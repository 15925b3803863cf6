package dev.brivezo.commander.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPluginContextTest {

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
	void contextHandsOutSettingsAndTheEventBus() {
		var context = PluginTestSupport.start("").getInstance(BrivezoPluginContext.class);
		var heard = new ArrayList<Object>();
		context.getEventBus().subscribe(new BrivezoEventListener() {
			@Override
			public boolean isMessageSupported(String message) {
				return message.equals("test.ping");
			}

			@Override
			public void handleMessage(Object sender, String message, Map<String, Object> params,
					BrivezoPluginCallback callback) {
				heard.add(params.get("value"));
			}
		});

		context.getSettings().set("test", "key", "stored");
		context.getEventBus().publish(this, "test.ping", Map.of("value", 1), null);
		context.getEventBus().publish(this, "test.other", Map.of("value", 2), null);

		assertEquals("stored", context.getSettings().get("test", "key"));
		assertEquals(List.of(1), heard);
	}

	/** Needs a Secret Service: run under dbus-run-session with gnome-keyring-daemon unlocked. */
	@Test
	void secretIsStoredReadAndDeletedInTheKeyring() {
		assumeTrue(System.getenv("DBUS_SESSION_BUS_ADDRESS") != null, "no D-Bus session for the keyring");
		var store = PluginTestSupport.start("").getInstance(BrivezoPluginContext.class)
				.getCredentialStore("dev.example.secrets");

		store.set("token", "s3cret");
		assertEquals(Optional.of("s3cret"), store.get("token"));
		store.delete("token");
		assertEquals(Optional.empty(), store.get("token"));
	}
}
