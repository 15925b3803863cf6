/*
 * Handles two event-bus messages, one that opens an agent session and one that closes it. Opening
 * reads the label, permission mode and an optional action list from the params. For AUTO or
 * FULL_ACCESS it first asks the user through ApprovalPrompt, then opens a session on McpServer and
 * returns its id, url, token and mode label. Closing closes a session by id. The listener joins
 * the bus in its post-construct hook, after injection, and any IllegalArgumentException or
 * IOException goes to the callback's onError.
 */
package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Bus endpoint that opens and closes agent sessions ({@code agent.endpoint.open} /
 * {@code .close}). Opening may first ask the user for approval.
 */
@Slf4j
@Singleton
public class AgentEndpointListener implements BrivezoEventListener {

    private final McpServer mcpServer;
    private final ApprovalPrompt approvalPrompt;
    private final BrivezoEventBus eventBus;

    @Inject
    public AgentEndpointListener(McpServer mcpServer, ApprovalPrompt approvalPrompt,
                                 BrivezoEventBus eventBus) {
        this.mcpServer = mcpServer;
        this.approvalPrompt = approvalPrompt;
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void subscribe() {
        eventBus.subscribe(this);
    }

    @Override
    public boolean isMessageSupported(String message) {
        // Only these two messages reach handleMessage, which treats anything that is not the open
        // message as a close.
        return "agent.endpoint.open".equals(message) || "agent.endpoint.close".equals(message);
    }

    @Override
    public void handleMessage(Object sender, String message, Map<String, Object> params,
                              BrivezoPluginCallback callback) {
        // Null params become an empty map, so the lookups below return null instead of throwing.
        Map<String, Object> in = params == null ? Map.of() : params;
        try {
            if ("agent.endpoint.open".equals(message)) {
                openEndpoint(in, callback);
            } else {
                // A missing or non-string sessionId yields closed=false without calling the
                // server, because && short-circuits before closeSession.
                boolean closed = in.get("sessionId") instanceof String id && mcpServer.closeSession(id);
                sendResult(callback, Map.of("closed", closed));
            }
        } catch (IllegalArgumentException | IOException ex) {
            log.warn("{} failed: {}", message, ex.getMessage());
            if (callback != null) {
                callback.onError(ex.getMessage(), ex);
            }
        }
    }

    private void openEndpoint(Map<String, Object> in, BrivezoPluginCallback callback) throws IOException {
        // A non-string or blank label falls back to "AI agent"; for example, "  " becomes "AI
        // agent".
        String label = in.get("label") instanceof String l && !l.isBlank() ? l : "AI agent";
        // An absent or non-string mode passes null, which fromLabel maps to ASK, while an
        // unrecognised string throws.
        PermissionMode mode = PermissionMode.fromLabel(in.get("mode") instanceof String m ? m : null);
        // This stays null when no list is given, which is not the same as an empty list. A list
        // [a, 1, a] becomes {"a", "1"} in first-seen order.
        Set<String> allowedActions = null;
        if (in.get("actions") instanceof List<?> actions) {
            allowedActions = new LinkedHashSet<>();
            for (Object action : actions) {
                allowedActions.add(String.valueOf(action));
            }
        }
        // Only the two modes that skip prompts need consent up front; READ_ONLY and ASK open
        // directly.
        if (mode == PermissionMode.AUTO || mode == PermissionMode.FULL_ACCESS) {
            String scope = mode == PermissionMode.AUTO
                    ? "make specific changes (writing files, copying) without asking;"
                    + " commands are still approved one by one"
                    : "run every action without asking, commands included";
            var ok = approvalPrompt.approve(new ApprovalPrompt.Request(
                    "Let " + label + " act without asking?", label, null, Map.of(), null, null,
                    label + " would be able to " + scope
                            + ", on everything the plugins can reach.\n"
                            + "Choose Deny to keep being asked first.", null
            ));
            // A denial aborts before any session exists, so nothing needs closing.
            if (!ok) {
                throw new IllegalArgumentException(
                        "The user did not allow " + label + " to act without asking.");
            }
        }
        var endpoint = mcpServer.openSession(label, mode, allowedActions);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sessionId", endpoint.sessionId());
        result.put("url", endpoint.url());
        result.put("token", endpoint.token());
        // Reports the resolved mode, for example "ask" when the request named none.
        result.put("mode", mode.getLabel());
        sendResult(callback, result);
    }

    /**
     * onComplete always follows onResult; with a null callback the result is dropped.
     */
    private static void sendResult(BrivezoPluginCallback callback, Map<String, Object> result) {
        if (callback != null) {
            callback.onResult(result);
            callback.onComplete();
        }
    }
}
