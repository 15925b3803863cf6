package dev.brivezo.commander.actions;

import com.google.inject.Singleton;

import dev.brivezo.commander.service.AppDirectories;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * Append-only audit trail of action invocations.
 *
 * <p>One JSON object per line. String arguments with a secret-looking name (containing
 * {@code password}, {@code secret}, {@code token}, {@code key}, {@code content}) or longer than
 * 200 characters are replaced by their length and a SHA-256 digest prefix; maps and lists are
 * replaced by their type name. The file rolls over at 10 MiB.
 */
@Slf4j
@Singleton
public class AgentActionLog {

    /**
     * 10 MiB = 10,485,760 bytes. The size is checked before each write, so the file can pass the
     * limit by one entry before it rolls over.
     */
    private static final long maxBytes = 10 * 1024 * 1024;

    private final Path logFile;
    private final ObjectMapper mapper = new ObjectMapper();

    public AgentActionLog() {
        this(AppDirectories.resolve("logs", "agent-actions.jsonl"));
    }

    AgentActionLog(Path logFile) {
        this.logFile = logFile;
    }

    /**
     * Records one action invocation.
     *
     * @param decision how the permission check decided
     * @param outcome  how the call ended
     */
    public synchronized void logAction(
            ActionCaller caller,
            String actionId,
            String pluginId,
            Map<String, Object> arguments,
            String decision,
            ActionOutcome outcome,
            long durationMs) {
        // The method is synchronized, so lines from concurrent calls never interleave and a
        // rollover cannot race a write from this instance. Insertion order fixes the key order of
        // each JSON line.
        LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
        entry.put("time", Instant.now().toString());
        entry.put("caller", caller.label());
        entry.put("session", caller.sessionId());
        // A user caller is logged with mode "user" rather than its permission mode.
        entry.put("mode", caller.isAgent() ? caller.mode().getLabel() : "user");
        entry.put("action", actionId);
        entry.put("plugin", pluginId);
        entry.put("arguments", redact(arguments));
        entry.put("decision", decision);
        entry.put("status", outcome.status().name().toLowerCase(Locale.ROOT));
        entry.put("message", outcome.message());
        entry.put("millis", durationMs);
        try {
            Files.createDirectories(logFile.getParent());
            if (Files.isRegularFile(logFile) && Files.size(logFile) > maxBytes) {
                // Only one older file is kept; a second rollover replaces the previous ".1".
                Files.move(logFile, logFile.resolveSibling(logFile.getFileName() + ".1"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(logFile, mapper.writeValueAsString(entry) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            // A failed log write never fails the action.
            log.warn("Could not write the agent action log {}: {}", logFile, e.toString());
        }
    }

    /** Replaces secret-looking and large string values by their digest, containers by their type. */
    static Map<String, Object> redact(Map<String, Object> arguments) {
        LinkedHashMap<String, Object> redacted = new LinkedHashMap<>();
        // A null argument map is logged as an empty object.
        if (arguments == null) {
            return redacted;
        }
        arguments.forEach((key, value) -> {
            // Keys match by case-insensitive substring, so "apiKey" and "sessionToken" are caught.
            // Example: a 6-character password logs as "<6 chars, sha256 " followed by 12 hex
            // digits and ">". Non-string values under such keys are logged unchanged.
            if (value instanceof String text && (isSensitiveKey(key) || text.length() > 200)) {
                redacted.put(key, "<" + text.length() + " chars, sha256 "
                        + sha256Hex(text).substring(0, 12) + ">");
            } else if (value instanceof Map<?, ?> || value instanceof Iterable<?>) {
                // containers may carry credentials too; record only their shape
                redacted.put(key, "<" + value.getClass().getSimpleName() + ">");
            } else {
                redacted.put(key, value);
            }
        });
        return redacted;
    }

    private static boolean isSensitiveKey(String key) {
        String lowerCase = key.toLowerCase(Locale.ROOT);
        return lowerCase.contains("content")
                || lowerCase.contains("password")
                || lowerCase.contains("secret")
                || lowerCase.contains("token")
                || lowerCase.contains("key");
    }

    private static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
