/*
 * Checks that opening an agent endpoint in auto mode asks for approval first. When the prompt
 * declines, the test expects the callback's error path and no result.
 */
package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentEndpointListenerTest {

	@Test
	void autoModeAsksFirstAndOpensNothingWhenDenied() {
		List<ApprovalPrompt.Request> asked = new ArrayList<>();
		// Records the request and always declines.
		ApprovalPrompt prompt = request -> asked.add(request) && false;
		Map<String, Object> result = new HashMap<>();
		// A one-element array lets the anonymous callback assign the error message.
		String[] error = new String[1];

		new AgentEndpointListener(new McpServer(null, null, "test"), prompt, null).handleMessage(this, "agent.endpoint.open",
			Map.of("mode", "auto", "label", "Helper"), new BrivezoPluginCallback() {
				@Override
				public void onResult(Map<String, Object> values) {
					result.putAll(values);
				}

				@Override
				public void onError(String message, Exception exception) {
					error[0] = message;
				}
			});

		assertEquals("Let Helper act without asking?", asked.getFirst().heading());
		assertTrue(error[0].contains("did not allow"), error[0]);
		assertTrue(result.isEmpty());
	}
}
