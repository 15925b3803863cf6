/*
 * Keeps a background HEAD probe of one URL running while a setting allows it, and publishes each
 * result both to fields that callers can poll and to listeners on the Swing event thread. start
 * subscribes to setting changes and then applies the current value, so switching the setting
 * starts or shuts down the single-thread scheduler through setEnabled. Each probe stores its
 * outcome in the volatile fields before it queues the listener calls. setEnabled and stop are
 * synchronized, so the scheduler field is created and cleared under the object's lock.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Probes the configured reachability endpoint every 20 seconds (any 2xx answer means online) while the
 * connection indicator setting ({@code connectivity.showIndicator}) is on.
 */
@Slf4j
public class ConnectivityMonitor {

	private static final long INTERVAL_SECONDS = 20;
	private static final Duration TIMEOUT = Duration.ofSeconds(5);

	private final URI probeUri;
	private final BrivezoSettings settings;
	private final ObjectEventBus eventBus;
	/**
	 * All probes share this one client; its connect timeout limits connecting only, while the
	 * request timeout set in probe limits the whole exchange.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
	private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Boxed so that null can mean no probe has finished yet; volatile because the probe thread
	 * writes it and other threads read it.
	 */
	private volatile Boolean connected;
	private volatile Instant lastChecked;
	private ScheduledExecutorService scheduler;

	@Inject
	public ConnectivityMonitor(@Named("connectivity.probe.url") String probeUrl,
			BrivezoSettings settings, ObjectEventBus eventBus) {
		// Surrounding whitespace in the injected value is dropped before parsing; a malformed URL
		// makes construction fail with IllegalArgumentException.
		this.probeUri = URI.create(probeUrl.strip());
		this.settings = settings;
		this.eventBus = eventBus;
	}

	@PostConstruct
	void start() {
		eventBus.subscribe(SettingChangedEvent.class, event -> {
			if (event.matches("connectivity", "showIndicator")) {
				applySetting();
			}
		});
		// Called once here as well, because the subscription only reacts to later changes.
		applySetting();
	}

	private void applySetting() {
		setEnabled(settings.getOrDefault("connectivity", "showIndicator", true));
	}

	/** {@code true} online, {@code false} offline, {@code null} not checked yet. */
	public Boolean isConnected() {
		return connected;
	}

	/** When the last probe finished, or {@code null} before the first. */
	public Instant lastChecked() {
		return lastChecked;
	}

	/** Adds a listener told every probe's result, on the Swing event thread. */
	public void addListener(Consumer<Boolean> listener) {
		listeners.add(listener);
	}

	/** Starts probing (at once, then every 20 seconds) or stops it. */
	public synchronized void setEnabled(boolean enabled) {
		// Enabling while a scheduler exists does nothing, so repeated true values never start a
		// second probe thread.
		if (enabled && scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(
					Thread.ofPlatform().daemon().name("connectivity-probe").factory());
			// The 20 seconds count from the end of each probe, so a slow probe of up to 5 seconds
			// delays the next one instead of overlapping it.
			scheduler.scheduleWithFixedDelay(this::probe, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
		} else if (!enabled) {
			stop();
		}
	}

	@PreDestroy
	synchronized void stop() {
		if (scheduler != null) {
			// shutdownNow interrupts a probe in flight, which then returns without recording a
			// result.
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	void probe() {
		boolean online;
		try {
			HttpRequest request = HttpRequest.newBuilder(probeUri).timeout(TIMEOUT)
					.method("HEAD", HttpRequest.BodyPublishers.noBody()).build();
			int status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
			// Only 2xx counts: 204 means online, while a 301 or a 404 means offline.
			online = status >= 200 && status < 300;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Leaves connected, lastChecked and the listeners untouched, so stopping the probe is
			// never reported as offline.
			return;
		} catch (Exception e) {
			log.debug("Connectivity probe of {} failed: {}", probeUri, e.toString());
			online = false;
		}
		connected = online;
		lastChecked = Instant.now();
		// online is assigned in several branches and so cannot be captured by the lambda; this
		// copy can.
		Boolean result = online;
		SwingUtilities.invokeLater(() -> listeners.forEach(listener -> listener.accept(result)));
	}
}
