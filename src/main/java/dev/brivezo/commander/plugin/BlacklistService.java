/*
 * Downloads a remote list of plugin ids, checks its signature against a bundled certificate, and
 * applies the list to the plugin registry. On startup, if a URL is configured, it waits for the
 * initial plugin scan to finish and then runs refresh on the injected executor. refresh fetches
 * the list over HTTP, verifies the x-brivezo-signature header, parses the JSON into ids, passes
 * them to the registry, and shows a warning dialog naming any plugins that were newly disabled.
 * The outcome of the latest attempt is kept in a volatile status field. getStatus runs refresh
 * again whenever the last outcome was FAILED or no outcome has been recorded yet.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import dev.brivezo.commander.ui.common.MessageDialogs;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Slf4j
public class BlacklistService {

    private static final Duration connectTimeout = Duration.ofSeconds(10);
    private static final Duration requestTimeout = Duration.ofSeconds(15);

    @Inject
    private Executor executor;

    @Inject
    private ObjectMapper mapper;

    @Inject
    private PluginRegistry registry;

    @Inject
    private PluginScanner pluginScanner;

    @Inject
    @Named("plugin.blacklist.url")
    private String blacklistUrl;

    /**
     * Redirect.NORMAL follows redirects but not from HTTPS to HTTP.
     */
    private HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Loaded lazily by loadCertificate and then reused for every later refresh.
     */
    private byte[] certificate;
    /**
     * Stays null until init or refresh assigns it, so an early getStatus call triggers a refresh.
     */
    private volatile Status status;

    public enum Status {
        REFRESHED,
        FAILED,
        NOT_CONFIGURED
    }

    @PostConstruct
    public void init() {
        if (!isConfigured()) {
            log.info("Plugin blacklist URL is not configured");
            status = Status.NOT_CONFIGURED;
            return;
        }

        // The refresh runs whether the scan succeeded or failed, so one failed scan does not skip
        // the blacklist check.
        pluginScanner.initialScan().whenCompleteAsync((v, error) -> {
            if (error != null) {
                log.warn("Initial plugin scan did not complete successfully; checking blacklist anyway");
            }
            refresh();
        }, executor);
    }

    private boolean isConfigured() {
        return blacklistUrl != null && !blacklistUrl.isBlank();
    }

    /**
     * Only REFRESHED and NOT_CONFIGURED are returned as cached; FAILED or null makes the caller's
     * thread perform a full network refresh.
     */
    public Status getStatus() {
        return status == Status.REFRESHED || status == Status.NOT_CONFIGURED ? status : refresh();
    }

    private boolean loadCertificate() {
        if (certificate != null) {
            return true;
        }

        // On a successful read the bytes are cached in certificate, so the resource is read at
        // most once; a failed read is retried on the next refresh.
        try (var input = getClass().getResourceAsStream("/dev/brivezo/key/brivezo-cert.pem")) {
            if (input == null) {
                log.error("Plugin blacklist certificate is missing: /dev/brivezo/key/brivezo-cert.pem");
                return false;
            }
            certificate = input.readAllBytes();
            return true;
        } catch (final IOException e) {
            log.error("Failed to load plugin blacklist certificate: {}", e.getMessage(), e);
            return false;
        }
    }

    Status refresh() {
        // A missing certificate is reported as NOT_CONFIGURED rather than FAILED, so getStatus
        // will not retry it.
        if (!isConfigured() || !loadCertificate()) {
            return updateStatus(Status.NOT_CONFIGURED);
        }

        try {
            var request = HttpRequest.newBuilder(URI.create(blacklistUrl.trim()))
                    .timeout(requestTimeout)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

            // Only 2xx codes are accepted; for example, 304 or 404 ends the attempt as FAILED
            // without touching the registry.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                log.warn("Plugin blacklist request returned HTTP {}", response.statusCode());
                return updateStatus(Status.FAILED);
            }

            // Both a missing header and a bad signature throw SecurityException, which the generic
            // catch below turns into FAILED, so an unsigned list is never applied.
            var signature = response.headers()
                    .firstValue("x-brivezo-signature")
                    .orElseThrow(() -> new SecurityException("Plugin blacklist response is missing x-brivezo-signature"));

            if (!verifySignature(response.body(), signature, certificate)) {
                throw new SecurityException("Plugin blacklist response signature is invalid");
            }

            // The body is parsed only after verification, and the same bytes that were verified
            // are the ones that get parsed.
            var blacklist = parseBlacklist(mapper.readTree(response.body()));
            var newlyDisabled = registry.applyBlacklist(blacklist);
            log.info("Applied remote plugin blacklist containing {} plugin(s)", blacklist.size());

            if (!newlyDisabled.isEmpty()) {
                MessageDialogs.showMessage(
                        null,
                        buildWarningMessage(newlyDisabled),
                        "Plugin Security Warning",
                        JOptionPane.WARNING_MESSAGE);
            }
            return updateStatus(Status.REFRESHED);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Plugin blacklist request was interrupted");
            return updateStatus(Status.FAILED);
        } catch (final Exception e) {
            log.warn("Failed to refresh plugin blacklist from [{}]: {}", blacklistUrl, e.getMessage());
            return updateStatus(Status.FAILED);
        }
    }

    private Status updateStatus(Status newStatus) {
        status = newStatus;
        return newStatus;
    }

    /**
     * The header is trimmed and then decoded as standard Base64. Invalid Base64 throws
     * IllegalArgumentException before SignatureVerifier is reached.
     */
    static boolean verifySignature(byte[] data, String signature, byte[] certBytes) {
        return SignatureVerifier.verifyBytes(data, Base64.getDecoder().decode(signature.trim()), certBytes);
    }

    /**
     * Ids are sorted and put one per line with a bullet; for example, {"b","a"} gives the heading
     * followed by "• a" and "• b".
     */
    static String buildWarningMessage(Set<String> ids) {
        return "The following plugin(s) were disabled because they are blacklisted:\n\n"
                + ids.stream()
                .sorted()
                .map(id -> "• " + id)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Accepts either a bare array or an object holding one under "entries", "plugins" or
     * "blacklist", checked in that order. Each entry is either a string or an object with
     * "pluginId" (preferred) or "id". For example, {"plugins":["a",{"id":" b "},5,""]} yields
     * {"a","b"}. Non-text and blank ids are dropped, and the declared IOException is rethrown
     * unchecked.
     */
    @SneakyThrows
    static Set<String> parseBlacklist(JsonNode node) {
        if (node == null || node.isNull()) {
            throw new IOException("Plugin blacklist response is empty");
        }

        JsonNode entries = node;
        if (node.isObject()) {
            entries = node.has("entries") ? node.get("entries")
                    : node.has("plugins") ? node.get("plugins")
                    : node.get("blacklist");
        }

        if (entries == null || !entries.isArray()) {
            throw new IOException("Plugin blacklist must be an array or contain an entries/plugins/blacklist array");
        }

        var ids = new LinkedHashSet<String>();
        for (var entry : entries) {
            var idNode = entry.isObject()
                    ? entry.has("pluginId") ? entry.get("pluginId") : entry.get("id")
                    : entry;

            if (idNode != null && idNode.isTextual() && !idNode.textValue().isBlank()) {
                ids.add(idNode.textValue().trim());
            }
        }

        // Set.copyOf returns an unmodifiable set whose iteration order is unspecified, so the
        // LinkedHashSet's insertion order is not kept.
        return Set.copyOf(ids);
    }
}
