/*
 * Counts anonymous usage events in memory and periodically posts them as a JSON batch to the
 * configured analytics endpoint. Recording and uploading happen only while three things hold: the
 * build flag, a nonblank endpoint URL for the active profile, and a stored user consent of true. A
 * daemon scheduler hands each flush to the injected executor. Each flush drains up to 100 of each
 * event, posts them, and puts them back on retryable failures. Consent changes, whether from
 * setEnabled or from a settings event, re-run refreshSchedule, and disabling stops the scheduler
 * and clears counts. Shutdown waits for any running upload, records a close event and flushes one
 * final time on the calling thread.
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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;

/**
 * Sends coarse-grained anonymous usage counts to the configured analytics API.
 */
public final class AnalyticsService {

    private static final Logger log = LoggerFactory.getLogger(AnalyticsService.class);
    /**
     * The connect timeout is given to the HTTP client. The 5-second request timeout bounds each
     * POST and also bounds how long stop waits for an in-flight flush.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(3);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);

    private final ObjectMapper mapper;
    private final Executor executor;
    private final HttpClient httpClient;
    private final String appVersion;
    private final String endpointUrl;
    private final String profile;
    private final boolean enabled;
    private final BrivezoSettings settings;
    private final ObjectEventBus eventBus;
    /**
     * Pending counts per event that have not been uploaded yet. Every access goes through a
     * synchronized method, so this monitor guards the map. EnumMap iterates in enum order, so
     * batches list events in declaration order.
     */
    private final Map<AnalyticsEvent, Long> counts = new EnumMap<>(AnalyticsEvent.class);
    /**
     * Set while one flush drains and uploads, so overlapping flush calls return at once.
     * awaitFlushIdle polls this flag.
     */
    private final AtomicBoolean flushing = new AtomicBoolean();
    /**
     * Null while analytics is disabled or stopped. It is only replaced under the monitor, by
     * refreshSchedule and stopFlushScheduler.
     */
    private ScheduledExecutorService flushExecutor;

    /**
     * Boolean.parseBoolean treats anything other than "true" (in any case) as disabled. The HTTP
     * client refuses redirects, so a 3xx reply ends up in flush's drop branch.
     */
    @Inject
    public AnalyticsService(
            ObjectMapper mapper,
            Executor executor,
            VersionInfo versionInfo,
            BrivezoSettings settings,
            ObjectEventBus eventBus,
            @Named("commander.profile") String profile,
            @Named("commander.analytics.enabled") String analyticsEnabled,
            @Named("commander.analytics.url") String url,
            @Named("commander.analytics.local.url") String localUrl) {
        this(mapper, executor, versionInfo.getVersion(), settings, eventBus, profile,
                Boolean.parseBoolean(analyticsEnabled), url, localUrl,
                HttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT)
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build());
    }

    /**
     * A system property named commander.profile overrides the injected profile, and a null profile
     * becomes "prod". Local profiles select localUrl. A blank chosen URL becomes null, which keeps
     * isEnabled false whatever the consent is.
     */
    AnalyticsService(
            ObjectMapper mapper,
            Executor executor,
            String appVersion,
            BrivezoSettings settings,
            ObjectEventBus eventBus,
            String profile,
            boolean enabled,
            String productionUrl,
            String localUrl,
            HttpClient httpClient) {
        this.mapper = mapper;
        this.executor = executor;
        this.httpClient = httpClient;
        this.appVersion = normalizeVersion(appVersion);
        this.settings = settings;
        this.eventBus = eventBus;
        String configuredProfile = System.getProperty("commander.profile", profile);
        this.profile = configuredProfile == null
                ? "prod"
                : configuredProfile.strip();
        boolean localDevelopment = isLocalProfile(this.profile);
        this.enabled = enabled;
        this.endpointUrl = blankToNull(localDevelopment ? localUrl : productionUrl);
    }

    /**
     * Subscribing before the first refresh means a consent change made later still starts or stops
     * the schedule.
     */
    @PostConstruct
    void start() {
        eventBus.subscribe(SettingChangedEvent.class, this::onSettingChanged);
        refreshSchedule();
    }

    /**
     * True only when analytics could run but no consent answer is stored yet. Once either true or
     * false is saved, this returns false.
     */
    public boolean isConsentUnset() {
        return enabled && endpointUrl != null && settings.get("analytics", "enabled") == null;
    }

    /**
     * Stores the choice and then reapplies the schedule directly. If the settings event also
     * triggers a refresh, the second call keeps the live scheduler instead of adding another.
     */
    public void setEnabled(boolean enabled) {
        settings.set("analytics", "enabled", enabled);
        refreshSchedule();
    }

    /**
     * A missing consent setting counts as false, so nothing is recorded before the user opts in.
     */
    public boolean isEnabled() {
        return enabled && endpointUrl != null && settings.getOrDefault("analytics", "enabled", false);
    }

    /**
     * Null events, and any event while disabled, are ignored. Each call adds one, so three calls
     * for the same event leave a count of 3.
     */
    public synchronized void recordEvent(AnalyticsEvent event) {
        if (isEnabled() && event != null) {
            counts.merge(event, 1L, Long::sum);
        }
    }

    /**
     * Runs on the scheduler thread and passes the HTTP work to the shared executor, so a slow
     * upload does not delay the scheduler.
     */
    private void submitFlush() {
        if (isEnabled()) {
            executor.execute(this::flush);
        }
    }

    /**
     * compareAndSet lets only one caller proceed. When nothing was drained, the flag is cleared
     * here because the finally block below is not reached.
     */
    void flush() {
        if (!isEnabled() || !flushing.compareAndSet(false, true)) {
            return;
        }
        List<EventCount> events = drainCounts();
        if (events.isEmpty()) {
            flushing.set(false);
            return;
        }
        try {
            // If consent was withdrawn after draining, the drained counts are discarded and the
            // finally block still clears the flag.
            if (!isEnabled()) {
                return;
            }
            // The batch holds schema version 1, the normalized app version, the OS and CPU
            // buckets, and the drained counts.
            AnalyticsBatch batch = new AnalyticsBatch(
                    1,
                    appVersion,
                    platformName(),
                    architectureName(),
                    events);
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpointUrl))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            mapper.writeValueAsString(batch), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<Void> response = httpClient.send(
                    request, HttpResponse.BodyHandlers.discarding());
            // 408, 429 and any 5xx status are treated as temporary, so the counts go back for the
            // next scheduled flush. 2xx means accepted. Any other status, such as 400 or a
            // redirect, drops the batch.
            if (response.statusCode() == 408 || response.statusCode() == 429 || response.statusCode() >= 500) {
                restoreCounts(events);
                log.debug("Analytics batch rejected with HTTP {}", response.statusCode());
            } else if (response.statusCode() >= 200 && response.statusCode() < 300) {
                log.debug("Analytics batch accepted by {} with HTTP {}",
                        endpointUrl, response.statusCode());
            } else {
                log.warn("Dropping analytics batch: {} returned HTTP {}",
                        endpointUrl, response.statusCode());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the executor thread can see the interruption, and
            // the counts are kept for a later attempt.
            Thread.currentThread().interrupt();
            restoreCounts(events);
        } catch (Exception e) {
            restoreCounts(events);
            log.debug("Could not send analytics batch: {}", e.toString());
        } finally {
            flushing.set(false);
        }
    }

    /**
     * Caps each event at 100 per batch and keeps the rest for later flushes. For example, a count
     * of 250 sends 100 and keeps 150, then 100 and keeps 50, then 50.
     */
    private synchronized List<EventCount> drainCounts() {
        List<EventCount> events = new ArrayList<>(counts.size());
        EnumMap<AnalyticsEvent, Long> remaining = new EnumMap<>(AnalyticsEvent.class);
        counts.forEach((event, count) -> {
            long uploaded = Math.min(count, 100L);
            events.add(new EventCount(event.getWireName(), uploaded));
            if (count > uploaded) {
                remaining.put(event, count - uploaded);
            }
        });
        counts.clear();
        counts.putAll(remaining);
        return events;
    }

    /**
     * Maps wire names back to enum constants with a linear scan and adds them to anything recorded
     * since the drain, so 100 restored plus 3 new gives 103. Nothing is restored while disabled.
     */
    private synchronized void restoreCounts(List<EventCount> events) {
        if (!isEnabled()) {
            return;
        }
        for (EventCount evt : events) {
            for (AnalyticsEvent event : AnalyticsEvent.values()) {
                if (event.getWireName().equals(evt.name())) {
                    counts.merge(event, evt.count(), Long::sum);
                    break;
                }
            }
        }
    }

    /**
     * The scheduler is stopped first so no new flush gets submitted. The wait is needed because a
     * busy flag would make the final flush return without sending the close event. The final flush
     * sends at most 100 per event, and whatever remains is then cleared.
     */
    @PreDestroy
    void stop() {
        stopFlushScheduler();
        if (isEnabled()) {
            awaitFlushIdle();
            recordEvent(AnalyticsEvent.APP_CLOSED);
            flush();
        }
        clearCounts();
    }

    /**
     * Only the analytics consent setting triggers a refresh. Other setting changes are ignored.
     */
    private void onSettingChanged(SettingChangedEvent event) {
        if (event != null && event.matches("analytics", "enabled")) {
            refreshSchedule();
        }
    }

    /**
     * When disabled, stops the scheduler and drops pending counts. When enabled, creates a
     * scheduler only if none is alive, so repeated calls do not stack schedules. The first
     * submission runs after 10 seconds, then 60 seconds after each previous submission returns.
     */
    private synchronized void refreshSchedule() {
        if (!isEnabled()) {
            stopFlushScheduler();
            counts.clear();
            log.info("Anonymous analytics disabled");
            return;
        }
        if (flushExecutor == null || flushExecutor.isShutdown()) {
            // A daemon thread does not keep the JVM alive on exit.
            flushExecutor = Executors.newSingleThreadScheduledExecutor(
                    Thread.ofPlatform().daemon().name("analytics-flush").factory());
            flushExecutor.scheduleWithFixedDelay(
                    this::submitFlush, 10, 60, TimeUnit.SECONDS);
        }
        log.info("Anonymous analytics enabled for profile {} using {}",
                profile, endpointUrl);
    }

    private synchronized void stopFlushScheduler() {
        if (flushExecutor != null) {
            // shutdownNow interrupts only the scheduler thread. An upload already handed to the
            // injected executor keeps running.
            flushExecutor.shutdownNow();
            flushExecutor = null;
        }
    }

    private synchronized void clearCounts() {
        counts.clear();
    }

    /**
     * Polls every 10 ms for up to the 5-second request timeout. On interrupt it restores the flag
     * and returns early.
     */
    private void awaitFlushIdle() {
        long deadline = System.nanoTime() + REQUEST_TIMEOUT.toNanos();
        while (flushing.get() && System.nanoTime() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Matching ignores case and surrounding whitespace, so " Dev " counts as local. Null is not
     * local.
     */
    static boolean isLocalProfile(String value) {
        if (value != null) {
            return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "local", "dev", "development" -> true;
            default -> false;
            };
        } else {
            return false;
        }
    }

    /**
     * Reduces os.name to one of four buckets by substring matching. For example, "Mac OS X" gives
     * "macos", and a missing property gives "other".
     */
    static String platformName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return "macos";
        }
        if (os.contains("linux")) {
            return "linux";
        }
        return "other";
    }

    /**
     * Folds common JVM architecture names together. For example, "amd64" and "x86_64" both give
     * "x86_64", and unknown or missing names give "other".
     */
    static String architectureName() {
        return switch (System.getProperty("os.arch", "").strip().toLowerCase(Locale.ROOT)) {
            case "amd64", "x86_64" -> "x86_64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            default -> "other";
        };
    }

    /**
     * A null or blank version becomes "unknown". Longer values are cut to their first 64
     * characters.
     */
    private static String normalizeVersion(String value) {
        String version = value == null ? "" : value.strip();
        return version.isEmpty() ? "unknown" : version.substring(0, Math.min(version.length(), 64));
    }

    private static String blankToNull(String value) {
        String stripped = value == null ? "" : value.strip();
        return stripped.isEmpty() ? null : stripped;
    }

    /**
     * One entry of the upload. The name is the event's wire name, and the count is at most 100.
     */
    record EventCount(String name, long count) {
    }

    /**
     * The JSON body of one upload, serialized by the injected mapper.
     */
    record AnalyticsBatch(
            int schemaVersion,
            String appVersion,
            String platform,
            String architecture,
            List<EventCount> events) {
    }

    /**
     * Wire names are what gets sent, and restoreCounts maps them back. Each name must therefore
     * stay distinct to be restored to the right constant.
     */
    public enum AnalyticsEvent {
        APP_STARTED("app_started"),
        APP_CLOSED("app_closed"),
        PLUGIN_MANAGEMENT_OPENED("plugin_management_opened"),
        PANEL_CONSOLE_TOGGLED("panel_console_toggled"),
        SYSTEM_CONSOLE_OPENED("system_console_opened"),
        COMPUTER_INFORMATION_OPENED("computer_information_opened"),
        THEMES_OPENED("themes_opened"),
        SETTINGS_OPENED("settings_opened"),
        FEEDBACK_OPENED("feedback_opened"),
        LOGS_OPENED("logs_opened"),
        UPDATE_CHECK_REQUESTED("update_check_requested"),
        ABOUT_OPENED("about_opened"),
        EULA_OPENED("eula_opened");

        private final String wireName;

        AnalyticsEvent(String wireName) {
            this.wireName = wireName;
        }

        String getWireName() {
            return wireName;
        }
    }
}
