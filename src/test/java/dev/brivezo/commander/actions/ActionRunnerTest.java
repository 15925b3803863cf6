/*
 * Tests ActionRunner against a fake plugin action that records the properties it receives and
 * answers with a text result. Each test builds a runner with its own approval prompt and an audit
 * log file in the temporary folder. The tests then check the outcome's status and message, whether
 * the action ran, and what the log contains.
 */
package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionRunnerTest {

	/**
	 * A fresh folder per test, so the audit logs of different tests never mix.
	 */
	@TempDir
	Path dir;

	/**
	 * JUnit creates a new instance for each test method, so this list starts empty every time.
	 */
	private final List<Map<String, Object>> ran = new ArrayList<>();

	private ActionRunner runner(ApprovalPrompt prompt) {
		// The fake action records its properties, then sends one result and completes.
		return TestActions.runner(TestActions.plugin((properties, callback) -> {
			ran.add(properties);
			// The second line is the one the masking test expects to come back hidden.
			callback.onResult(Map.of("text", "user=admin\ntoken=abc123"));
			callback.onComplete();
		}), prompt, dir.resolve("agent-actions.jsonl"));
	}

	@Test
	void aWrongArgumentGetsTheSchemaErrorAndRunsNothing() {
		// The approval would say yes, so an error here can only come from the integer path where
		// the schema wants a string.
		ActionOutcome outcome = runner(request -> true)
			.run(TestActions.agent(PermissionMode.FULL_ACCESS), "test.write", Map.of("path", 5), () -> false);

		assertEquals(ActionOutcome.OutcomeStatus.ERROR, outcome.status());
		assertTrue(outcome.message().contains("arguments.path must be a string, not a number"), outcome.message());
		assertTrue(ran.isEmpty());
	}

	@Test
	void anApprovalAnsweredNoRunsNothing() throws Exception {
		List<ApprovalPrompt.Request> asked = new ArrayList<>();
		// add returns true, and && false turns every answer into a no while still recording the
		// request.
		ActionOutcome outcome = runner(request -> asked.add(request) && false)
			.run(TestActions.agent(PermissionMode.ASK), "test.write", Map.of("path", "/tmp/x", "_purpose", "tidy"),
				() -> false);

		assertEquals(ActionOutcome.OutcomeStatus.DENIED, outcome.status());
		assertTrue(ran.isEmpty());
		// The "_purpose" argument reaches the prompt as the request's purpose.
		assertEquals("tidy", asked.getFirst().purpose());
		// A declined action is still written to the audit log.
		assertTrue(Files.readString(dir.resolve("agent-actions.jsonl")).contains("\"decision\":\"declined\""));
	}

	@Test
	void secretsAreMaskedInTheAuditLogAndTheResult() throws Exception {
		ActionOutcome outcome = runner(request -> true).run(TestActions.agent(PermissionMode.FULL_ACCESS),
			"test.write", Map.of("path", "/tmp/x", "password", "hunter2"), () -> false);

		assertEquals("user=admin\ntoken=[hidden by Commander]", outcome.result().get("text"));
		// The action itself receives the real password; masking applies only to the log and the
		// returned result.
		assertEquals("hunter2", ran.getFirst().get("password"));
		String log = Files.readString(dir.resolve("agent-actions.jsonl"));
		assertFalse(log.contains("hunter2"), log);
		assertTrue(log.contains("\"path\":\"/tmp/x\""), log);
	}

	@Test
	void anActionWithANullExposureIsDroppedAndTheOthersStay() {
		// Replaces the first quoted agent token in the shared test descriptor with null; the
		// assertions below expect this to drop test.read while test.write still runs.
		ActionRunner runner = TestActions.runner(TestActions.plugin(TestActions.JSON.replaceFirst("\"agent\"", "null"),
			(properties, callback) -> callback.onResult(Map.of())), request -> true, dir.resolve("agent-actions.jsonl"));
		ActionCaller agent = TestActions.agent(PermissionMode.FULL_ACCESS);

		ActionOutcome read = runner.run(agent, "test.read", Map.of("path", "/tmp/x"), () -> false);
		assertTrue(read.message().startsWith("Unknown action"), read.message());
		assertEquals(ActionOutcome.OutcomeStatus.OK,
			runner.run(agent, "test.write", Map.of("path", "/tmp/x"), () -> false).status());
	}
}
