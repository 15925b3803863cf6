/*
 * Serves plugin actions as MCP tools to AI agents over an HTTP listener that binds to the loopback
 * address and starts on the first openSession call. Each POST goes through handleRequest, which
 * checks Host and Origin, the bearer token, the method and the body size before parsing one
 * JSON-RPC object and passing it to dispatch. dispatch answers initialize, ping, tools/list and
 * tools/call; tools/call runs the action through ActionRunner as the session's agent caller. Two
 * maps are shared between request threads: sessions, keyed by token, and cancelFlags, keyed by
 * session id, "#" and request id, which lets a cancellation notification stop a call still
 * running. closeSession and shutdown clear these maps, and shutdown also stops the listener.
 */
package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Embedded Model Context Protocol server that exposes plugin actions to external AI agents.
 *
 * <p>Implements streamable HTTP transport in its simplest form: each JSON-RPC message arrives as
 * the body of an HTTP POST, and Brivezo Commander answers with a plain JSON body or with
 * {@code 202 Accepted} for notifications. Requests are handled on virtual threads.
 *
 * <p>The listener binds to the loopback address only, on a port chosen by the operating system. A
 * session must be opened explicitly via {@link #openSession} before a client can connect; the
 * token it returns is the only credential presented. Requests with a non-loopback {@code Host}
 * header or any {@code Origin} header are rejected.
 */
@Slf4j
@Singleton
public class McpServer {

    /**
     * Protocol versions accepted in initialize; the first entry is the reply when the client asks
     * for a version not listed, so order matters.
     */
    static final List<String> protocolVersions = List.of("2025-06-18", "2025-03-26", "2024-11-05");

    /**
     * Bodies are read up to one byte past this 16 MiB limit, so an oversized body can be told
     * apart from one exactly at the limit.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;

    private static final SecureRandom random = new SecureRandom();

    private final PluginActions actions;
    private final ActionRunner runner;
    private final String version;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Keyed by token, yet findSession scans every value with a constant-time comparison rather
     * than a map lookup.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>(); // by token
    /**
     * Holds a flag for each call still running; callTool adds and removes the entry around
     * runner.run, and a cancellation notification sets it.
     */
    private final Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>(); // sessionId#requestId

    /**
     * Created by startServer and set back to null by shutdown; both run only inside synchronized
     * methods.
     */
    private HttpServer httpServer;
    private ExecutorService threadPool;

    @Inject
    public McpServer(PluginActions actions, ActionRunner runner, @Named("version") String version) {
        this.actions = actions;
        this.runner = runner;
        this.version = version;
    }

    /**
     * Opens an agent session and returns everything a client needs to connect.
     *
     * @param actionIds actions the session may see, or {@code null} for every action the surfaces
     *                  allow for agents
     */
    public synchronized Endpoint openSession(
            String label, PermissionMode mode, Set<String> actionIds) {
        // Starts the listener on first use so that endpointUrl has a port to report.
        startServer();
        // 32 random bytes in hex give a 64-character token.
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        // A null or blank label becomes "AI agent", and the action ids are copied into an
        // immutable set, so later changes to the caller's set do not change what the session
        // offers.
        Session session = new Session(
                UUID.randomUUID().toString(),
                HexFormat.of().formatHex(tokenBytes),
                label != null && !label.isBlank() ? label : "AI agent",
                mode,
                actionIds == null ? null : Set.copyOf(actionIds));
        sessions.put(session.token(), session);
        log.info("Opened agent session {} for '{}' ({})",
                session.id(), session.label(), mode.getLabel());
        return new Endpoint(session.id(), endpointUrl(), session.token());
    }

    /** Closes a session; its token stops authenticating. */
    public synchronized boolean closeSession(String sessionId) {
        // Sessions are keyed by token, so removal scans the values by id; an unknown id removes
        // nothing and returns false.
        boolean removed = sessions.values().removeIf(session -> session.id().equals(sessionId));
        // With these entries gone, later cancellation notifications find no flag; a call already
        // running keeps its own flag object.
        cancelFlags.keySet().removeIf(key -> key.startsWith(sessionId + "#"));
        if (removed) {
            log.info("Closed agent session {}", sessionId);
        }
        return removed;
    }

    /**
     * Needs a started listener, since httpServer is null before the first openSession and after
     * shutdown.
     */
    synchronized String endpointUrl() {
        int port = httpServer.getAddress().getPort();
        return "http://127.0.0.1:" + port + "/mcp";
    }

    @SneakyThrows
    private void startServer() {
        if (httpServer != null) {
            return;
        }
        // Port 0 lets the operating system choose a free port; a backlog of 0 asks for the system
        // default.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each exchange gets its own virtual thread, so a tool call waiting on approval does not
        // hold up other requests, such as its own cancellation notification.
        threadPool = Executors.newVirtualThreadPerTaskExecutor();
        server.setExecutor(threadPool);
        server.createContext("/mcp", this::handleRequest);
        server.start();
        // Assigned only after start succeeds, so a failed start leaves httpServer null and the
        // next openSession tries again.
        httpServer = server;
        log.info("MCP server listening on {}", endpointUrl());
    }

    @PreDestroy
    public synchronized void shutdown() {
        // Clearing sessions stops every token from authenticating, and setting every flag asks
        // each running call to stop.
        sessions.clear();
        cancelFlags.values().forEach(flag -> flag.set(true));
        if (httpServer != null) {
            // A delay of 0 stops without waiting for open exchanges, shutdownNow interrupts the
            // threads still running, and the null reset lets a later openSession start a new
            // listener on a new port.
            httpServer.stop(0);
            threadPool.shutdownNow();
            httpServer = null;
        }
    }

    // --- transport ---

    @SneakyThrows
    private void handleRequest(HttpExchange exchange) {
        // The outer catch logs anything that escapes, and the try-with-resources closes the
        // exchange on every path, early returns included.
        try {
            try (exchange) {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    // Reads at most one byte past the limit; when the body is larger, the rest is
                    // read into a null stream before the request is rejected below.
                    body = in.readNBytes(MAX_BODY_BYTES + 1);
                    if (body.length > MAX_BODY_BYTES) {
                        in.transferTo(OutputStream.nullOutputStream());
                    }
                }

                // Only loopback Host headers and requests without an Origin header are served.
                if (!isLoopbackHost(exchange.getRequestHeaders().getFirst("Host"))
                        || exchange.getRequestHeaders().containsKey("Origin")) {
                    sendResponse(exchange, HttpURLConnection.HTTP_FORBIDDEN, null);
                    return;
                }
                // A missing or unknown token gets 401 before any method or size check, so an
                // unauthenticated client learns nothing more.
                Session session = findSession(exchange.getRequestHeaders().getFirst("Authorization"));
                if (session == null) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                    sendResponse(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, null);
                    return;
                }
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Allow", "POST");
                    sendResponse(exchange, HttpURLConnection.HTTP_BAD_METHOD, null);
                    return;
                }
                // Checked after authentication, so a large request without a token gets 401, not
                // 413.
                if (body.length > MAX_BODY_BYTES) {
                    sendResponse(exchange, HttpURLConnection.HTTP_ENTITY_TOO_LARGE, null);
                    return;
                }

                Object message;
                try {
                    // Parsed as a plain Object so arrays and scalars reach the type check below
                    // instead of failing here.
                    message = mapper.readValue(body, Object.class);
                } catch (JacksonException e) {
                    // -32700 is the JSON-RPC parse error; the id is null because none could be
                    // read.
                    sendResponse(exchange, HttpURLConnection.HTTP_BAD_REQUEST,
                            jsonRpcError(null, -32700, "Parse error: " + e.getOriginalMessage()));
                    return;
                }
                // A JSON array (a batch) or a scalar is refused with -32600.
                if (!(message instanceof Map<?, ?> requestMap)) {
                    sendResponse(exchange, HttpURLConnection.HTTP_BAD_REQUEST,
                            jsonRpcError(null, -32600, "Batches are not supported; send one JSON-RPC request"));
                    return;
                }
                Map<String, Object> request = asStringMap(requestMap);

                Map<String, Object> response;
                try {
                    // An exception becomes a -32603 error that carries the request id, so the
                    // client can match it to its call.
                    response = dispatch(session, request);
                } catch (RuntimeException e) {
                    log.error("MCP request {} failed: {}", request.get("method"), e.toString(), e);
                    response = jsonRpcError(request.get("id"), -32603,
                            "Internal error in Brivezo Commander: " + e.toString());
                }
                // dispatch returns null for notifications, which are answered with 202 and no
                // body.
                if (response == null) {
                    sendResponse(exchange, HttpURLConnection.HTTP_ACCEPTED, null);
                } else {
                    sendResponse(exchange, HttpURLConnection.HTTP_OK, response);
                }
            }
        } catch (RuntimeException e) {
            log.error("MCP request failed: {}", e.toString(), e);
        }
    }

    @SneakyThrows
    private void sendResponse(HttpExchange exchange, int status, Map<String, Object> body) {
        // A length of -1 tells HttpServer the response has no body.
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Session findSession(String authorization) {
        // The scheme is matched ignoring case, so "bearer abc" is accepted; whatever follows the
        // first seven characters is stripped of surrounding whitespace.
        if (authorization == null
                || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        byte[] presented = authorization.substring(7).strip().getBytes(StandardCharsets.UTF_8);
        // Compares the token against every session and returns the first match, or null when none
        // matches.
        for (Session session : sessions.values()) {
            byte[] token = session.token().getBytes(StandardCharsets.UTF_8);
            if (MessageDigest.isEqual(presented, token)) { // constant time
                return session;
            }
        }
        return null;
    }

    /** {@code true} when the Host header names a loopback address. */
    static boolean isLoopbackHost(String hostHeader) {
        if (hostHeader == null) {
            return false;
        }
        String host = hostHeader.strip();
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            // Without a closing bracket the text keeps its "[" and fails the comparison below.
            host = end > 0 ? host.substring(1, end) : host;
        } else if (host.indexOf(':') == host.lastIndexOf(':') && host.contains(":")) {
            host = host.substring(0, host.indexOf(':')); // drop the port
        }
        // Only these three host forms pass; any other address or name is refused.
        return host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost") || host.equals("::1");
    }

    // --- json-rpc dispatch ---

    /** Handles one JSON-RPC message; returns {@code null} for notifications. */
    Map<String, Object> dispatch(Session session, Map<String, Object> request) {
        Object id = request.get("id");
        // A method that is not a string counts as missing, and params that are not an object
        // become an empty map.
        String method = request.get("method") instanceof String m ? m : null;
        Map<String, Object> params = request.get("params") instanceof Map<?, ?> p
                ? asStringMap(p) : Map.of();

        if (method == null) {
            // A message without a method or an id is treated as a notification and gets no reply.
            return id == null ? null : jsonRpcError(id, -32600, "Missing method");
        }
        // A notification is a message without an "id" key; a request that sends "id": null still
        // gets an answer.
        boolean isNotification = !request.containsKey("id");
        if (isNotification) {
            if ("notifications/cancelled".equals(method)) {
                // The key is built the same way as in callTool, so requestId 5 and request id 5
                // both give "<session>#5".
                AtomicBoolean flag = cancelFlags.get(session.id() + "#" + params.get("requestId"));
                if (flag != null) {
                    flag.set(true);
                }
            }
            // Every notification other than a cancellation, initialized included, is accepted and
            // ignored.
            return null; // notifications get no reply
        }
        return switch (method) {
            case "initialize" -> jsonRpcResult(id, initializeResult(params));
            case "ping" -> jsonRpcResult(id, Map.of());
            case "tools/list" -> jsonRpcResult(id, Map.of("tools", listTools(session)));
            // Failures of the tool itself come back inside the result with isError set, not as
            // JSON-RPC errors.
            case "tools/call" -> jsonRpcResult(id, callTool(session, id, params));
            default -> jsonRpcError(id, -32601, "Method not found: " + method);
        };
    }

    private Map<String, Object> initializeResult(Map<String, Object> params) {
        // A client asking for "2025-03-26" gets it echoed; a client asking for an unlisted version
        // gets "2025-06-18".
        String protocolVersion = params.get("protocolVersion") instanceof String v
                && protocolVersions.contains(v) ? v : protocolVersions.get(0);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("protocolVersion", protocolVersion);
        result.put("capabilities", Map.of("tools", Map.of("listChanged", false)));
        result.put("serverInfo", Map.of(
                "name", "brivezo-commander",
                "title", "Brivezo Commander",
                "version", version));
        // Tells the agent about the _purpose, _risk and _reversible arguments that
        // buildInputSchema adds to tools that can write.
        result.put("instructions",
                "These tools act on the user's own machines and services through Brivezo Commander, "
                        + "using connections the user set up there; you never see their passwords or keys. "
                        + "Tools that only read run freely. Others may need the user's approval first, so "
                        + "explain each call in _purpose and rate it honestly in _risk and _reversible. "
                        + "Values shown as \"[hidden by Commander]\" are secrets the user's view keeps from you; "
                        + "never write them back.");
        return result;
    }

    // --- tools ---

    List<Map<String, Object>> listTools(Session session) {
        // Keeps the order of actions.listActions(), leaving out what Session.offers rejects.
        List<Map<String, Object>> tools = new ArrayList<>();
        for (ActionDescriptor descriptor : actions.listActions()) {
            if (session.offers(descriptor)) {
                tools.add(describeTool(descriptor));
            }
        }
        return tools;
    }

    static Map<String, Object> describeTool(ActionDescriptor descriptor) {
        LinkedHashMap<String, Object> tool = new LinkedHashMap<>();
        tool.put("name", descriptor.toolName());
        tool.put("title", descriptor.title());
        tool.put("description", buildDescription(descriptor));
        tool.put("inputSchema", buildInputSchema(descriptor));
        // outputSchema is sent only when the descriptor declares one.
        if (descriptor.output() != null) {
            tool.put("outputSchema", descriptor.output());
        }
        LinkedHashMap<String, Object> annotations = new LinkedHashMap<>();
        annotations.put("title", descriptor.title());
        // READ gives readOnlyHint, UNRESTRICTED gives destructiveHint, and WRITE leaves both
        // false.
        annotations.put("readOnlyHint", descriptor.actionClass() == ActionClass.READ);
        annotations.put("destructiveHint", descriptor.actionClass() == ActionClass.UNRESTRICTED);
        tool.put("annotations", annotations);
        return tool;
    }

    private static String buildDescription(ActionDescriptor descriptor) {
        // The summary, the doc when present, and a sentence on the action class are separated by
        // blank lines.
        StringBuilder desc = new StringBuilder(descriptor.summary());
        if (descriptor.doc() != null) {
            desc.append("\n\n").append(descriptor.doc());
        }
        desc.append("\n\n").append(switch (descriptor.actionClass()) {
            case READ -> "This tool only reads; it changes nothing.";
            case WRITE -> "This tool changes what its arguments name; "
                    + "the user may be asked to approve it.";
            case UNRESTRICTED -> "This tool can do anything the account it runs as can; "
                    + "the user may be asked to approve each call.";
        });
        return desc.toString();
    }

    /**
     * The plugin's input schema, plus the control arguments Brivezo Commander asks of the agent
     * for actions that are not read-only.
     */
    private static Map<String, Object> buildInputSchema(ActionDescriptor descriptor) {
        // Shallow copy of the plugin schema; its properties map is copied too, so adding control
        // arguments leaves the descriptor's maps unchanged.
        LinkedHashMap<String, Object> schema = new LinkedHashMap<>(descriptor.input());
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        // With no properties map in the schema, the merged properties start empty, and the schema
        // still gets a properties entry below.
        if (descriptor.input().get("properties") instanceof Map<?, ?> original) {
            properties.putAll(asStringMap(original));
        }
        // Read-only tools get no control arguments, and none of the three is added to the schema's
        // required list.
        if (descriptor.actionClass() != ActionClass.READ) {
            properties.put("_purpose", Map.of(
                    "type", "string",
                    "description", "One sentence: why you are making this call. "
                            + "Shown to the user when approval is needed."));
            properties.put("_risk", Map.of(
                    "type", "string",
                    "enum", List.of("low", "medium", "high"),
                    "description", "Your honest rating of what could go wrong. "
                            + "high means the user is always asked."));
            properties.put("_reversible", Map.of(
                    "type", "boolean",
                    "description", "Whether this call can be undone. "
                            + "false means the user is always asked."));
        }
        // Replaces the plugin's properties with the merged copy; for tools that can write, a
        // plugin property named like a control argument is overwritten.
        schema.put("properties", properties);
        return schema;
    }

    private Map<String, Object> callTool(Session session, Object requestId, Map<String, Object> params) {
        // A missing or non-string name becomes "" and falls through to the unknown-tool error.
        String name = params.get("name") instanceof String n ? n : "";
        // Filtering by session::offers means a tool hidden from this session cannot be called by
        // name; it gets the same reply as a tool that does not exist.
        ActionDescriptor descriptor = actions.findByToolName(name)
                .filter(session::offers)
                .orElse(null);
        if (descriptor == null) {
            // Reported as a tool error, not a protocol error.
            return toolError("Unknown tool '" + name + "'. "
                    + "Use tools/list to see the tools available in this session.");
        }
        // Arguments pass on as sent, control arguments included, for the runner to read.
        Map<String, Object> arguments = params.get("arguments") instanceof Map<?, ?> a
                ? asStringMap(a) : Map.of();

        // The flag is registered before the run, so a cancellation that arrives while approval is
        // pending or the action is running still reaches it; finally removes it even when run
        // throws.
        String flagKey = session.id() + "#" + requestId;
        AtomicBoolean cancelled = new AtomicBoolean();
        cancelFlags.put(flagKey, cancelled);
        ActionOutcome outcome;
        try {
            outcome = runner.run(session.caller(), descriptor.id(), arguments, cancelled::get);
        } finally {
            cancelFlags.remove(flagKey);
        }
        // ERROR, DENIED and CANCELLED outcomes all become tool errors carrying the outcome's
        // message.
        if (outcome.status() != ActionOutcome.OutcomeStatus.OK) {
            return toolError(outcome.message());
        }

        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // The result goes out twice: as pretty-printed JSON text for clients that read only
        // content, and as structuredContent.
        result.put("content", List.of(Map.of("type", "text", "text", toJson(outcome.result()))));
        result.put("structuredContent", outcome.result());
        result.put("isError", false);
        return result;
    }

    /**
     * Tool errors carry only a text message and isError true, with no structuredContent.
     */
    private static Map<String, Object> toolError(String message) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("content", List.of(Map.of("type", "text", "text", message)));
        result.put("isError", true);
        return result;
    }

    private String toJson(Object value) {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    private static Map<String, Object> jsonRpcResult(Object id, Object result) {
        LinkedHashMap<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);
        response.put("result", result);
        return response;
    }

    private static Map<String, Object> jsonRpcError(Object id, int code, String message) {
        LinkedHashMap<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);
        // The error object holds just a code and a message, with no data field.
        response.put("error", Map.of("code", code, "message", message));
        return response;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asStringMap(Map<?, ?> map) {
        // Unchecked cast; keys are not checked, which holds for objects parsed from JSON, whose
        // keys are strings.
        return (Map<String, Object>) map;
    }

    /** One agent session: the credentials and set of actions a connected client is granted. */
    public record Session(
            String id,
            String token,
            String label,
            PermissionMode mode,
            /** Actions this session may see, or {@code null} to offer everything open to agents. */
            Set<String> actionIds) {

        /**
         * An AGENT caller with this session's id, label and mode, which the runner uses for
         * permission checks.
         */
        ActionCaller caller() {
            return new ActionCaller(ActionCaller.CallerKind.AGENT, id, label, mode);
        }

        boolean offers(ActionDescriptor descriptor) {
            // All three must hold: for example, a READ_ONLY session is never offered a WRITE
            // action, even when its id is listed in actionIds.
            return descriptor.exposedTo(ActionDescriptor.AGENT)
                    && (actionIds == null || actionIds.contains(descriptor.id()))
                    // Read-only mode never offers anything that could write.
                    && (mode != PermissionMode.READ_ONLY
                    || descriptor.actionClass() == ActionClass.READ);
        }
    }

    /** Everything a client needs to connect to a freshly opened session. */
    public record Endpoint(String sessionId, String url, String token) {
    }
}
