/*
 * Runs the whole application injector from its real modules, replacing only the approval prompt,
 * and scans plugins so the fs plugin's actions exist. A session is opened by publishing
 * agent.endpoint.open on the event bus, and the returned URL is then driven with JSON-RPC POSTs
 * that carry the session's bearer token. The test checks the handshake, the listed tools, a read,
 * an approved write and a declined write, the audit log, and that a closed session's token gets
 * 401. TestHome.prepare has to run before the injector is built; close() shuts the lifecycle down
 * and clears the properties after each test.
 */
package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;

import dev.brivezo.commander.TestHome;
import dev.brivezo.commander.config.AppModule;
import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;

/** A plugin opens an agent session on the bus, an MCP client lists and calls the fs plugin's actions. */
class AgentEndpointSessionTest {

	/**
	 * Writes the request bodies and parses the replies.
	 */
	private final ObjectMapper json = new ObjectMapper();
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	/**
	 * Given to AppModule and closed after each test, so what the injector started is shut down.
	 */
	private final LifecycleManager lifecycle = new LifecycleManager();

	@TempDir
	Path home;

	@AfterEach
	void close() {
		lifecycle.close();
		TestHome.clear();
	}

	@Test
	@SuppressWarnings("unchecked")
	void anAgentListsReadsAndWritesThroughASessionOpenedOnTheBus() throws Exception {
		// The app with the fs plugin installed, nothing reaching beyond this machine, and approvals answered here.
		TestHome.prepare(home);
		// TestHome.clear also removes this property after the test.
		System.setProperty("commander.analytics.enabled", "false");
		// Prompts take these answers in order: the first gets yes, the second no; a third prompt
		// would make removeFirst throw on the empty deque.
		var answers = new ArrayDeque<>(List.of(true, false));
		List<ApprovalPrompt.Request> asked = new ArrayList<>();
		// Modules.override swaps only the ApprovalPrompt binding and keeps the rest of AppModule.
		Injector injector = Guice.createInjector(Modules.override(new AppModule(lifecycle)).with(binder -> binder
			.bind(ApprovalPrompt.class).toInstance(request -> asked.add(request) && answers.removeFirst())));
		// Waits at most 20 seconds for the initial scan; a timeout throws and fails the test.
		injector.getInstance(PluginScanner.class).initialScan().get(20, TimeUnit.SECONDS);
		BrivezoEventBus bus = injector.getInstance(BrivezoEventBus.class);
		// Creates home/work/seen and keeps home/work, so listing it shows the single entry "seen".
		Path work = Files.createDirectories(home.resolve("work/seen")).getParent();

		Map<String, Object> session = new HashMap<>();
		bus.publish(this, "agent.endpoint.open", Map.of("mode", "ask", "label", "Test agent"), callback(session));
		// The url and token are read right after publish, so the test relies on the callback
		// having run by then.
		String url = (String) session.get("url");
		String token = (String) session.get("token");

		// The server answers initialize with the protocol version the request named.
		assertEquals("2025-06-18", result(url, token, "initialize", Map.of("protocolVersion", "2025-06-18"))
			.get("protocolVersion"));
		List<Map<String, Object>> tools = (List<Map<String, Object>>) result(url, token, "tools/list", Map.of())
			.get("tools");
		// Exactly these two tools, in this order.
		assertEquals(List.of("fs_list", "fs_mkdir"), tools.stream().map(tool -> tool.get("name")).toList());
		Map<String, Object> listed = result(url, token, "tools/call",
			Map.of("name", "fs_list", "arguments", Map.of("path", work.toString())));
		// Reads structuredContent.entries[0].name from the fs_list reply.
		assertEquals("seen", ((Map<String, Object>) ((List<?>) ((Map<String, Object>) listed.get("structuredContent"))
			.get("entries")).getFirst()).get("name"));
		// Takes the first answer, yes, and carries "_purpose" into the prompt.
		Map<String, Object> made = result(url, token, "tools/call", Map.of("name", "fs_mkdir",
			"arguments", Map.of("path", work.toString(), "name", "made", "_purpose", "A place for results")));
		// Takes the second answer, no, so the call reports an error and no folder is made.
		Map<String, Object> refused = result(url, token, "tools/call", Map.of("name", "fs_mkdir",
			"arguments", Map.of("path", work.toString(), "name", "refused")));

		assertEquals(false, made.get("isError"));
		assertTrue(Files.isDirectory(work.resolve("made")));
		assertEquals(true, refused.get("isError"));
		assertFalse(Files.exists(work.resolve("refused")));
		assertEquals("A place for results", asked.getFirst().purpose());
		assertEquals(2, asked.size()); // the read and the ask-mode opening were not asked about
		// One line for each of the three tools/call requests above, the declined one included.
		assertEquals(3, Files.readAllLines(home.resolve("logs/agent-actions.jsonl")).size());

		Map<String, Object> closed = new HashMap<>();
		bus.publish(this, "agent.endpoint.close", Map.of("sessionId", session.get("sessionId")), callback(closed));
		assertEquals(true, closed.get("closed"));
		// Uses post rather than result, because result asserts status 200.
		assertEquals(401, post(url, token, "tools/list", Map.of()).statusCode());
	}

	/**
	 * Copies every result into the given map; errors are not captured.
	 */
	private static BrivezoPluginCallback callback(Map<String, Object> into) {
		return new BrivezoPluginCallback() {
			@Override
			public void onResult(Map<String, Object> result) {
				into.putAll(result);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> result(String url, String token, String method, Map<String, Object> params)
			throws Exception {
		HttpResponse<String> response = post(url, token, method, params);
		// The body is passed as the message, so a failed call shows the server's reply.
		assertEquals(200, response.statusCode(), response.body());
		// Returns only the JSON-RPC "result" member, which is null for an error reply.
		return (Map<String, Object>) json.readValue(response.body(), Map.class).get("result");
	}

	private HttpResponse<String> post(String url, String token, String method, Map<String, Object> params)
			throws Exception {
		// Every request uses id 1.
		String body = json.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
		return http.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + token)
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
