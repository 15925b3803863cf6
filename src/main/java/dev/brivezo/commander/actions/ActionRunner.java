/*
 * Runs one plugin action for a caller and turns every way it can end into an ActionOutcome. The
 * checks run in a fixed order: the action exists, it is offered to agents (for agent callers), the
 * arguments match the input schema, no masked value is written back, the approval policy is
 * applied, the cancel signal is checked and the owning plugin is present. Only then is the
 * plugin's act called, with a CapturingCallback that collects its result or error and forwards its
 * mid-run confirm questions. The result is checked against the output schema and, for agents,
 * redacted; agent calls are also audited with the decision reached and the elapsed time.
 */
package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Singleton
public class ActionRunner {

	private final PluginActions actions;
	private final ActionHost pluginHost;
	private final ApprovalPrompt approvalPrompt;
	private final AgentActionLog auditLog;

	@Inject
	public ActionRunner(PluginActions actions, ActionHost pluginHost, ApprovalPrompt approvalPrompt,
			AgentActionLog auditLog) {
		this.actions = actions;
		this.pluginHost = pluginHost;
		this.approvalPrompt = approvalPrompt;
		this.auditLog = auditLog;
	}

	/**
	 * Runs {@code actionId} for {@code caller}, after the availability, argument
	 * and approval checks.
	 */
	public ActionOutcome run(ActionCaller caller, String actionId, Map<String, Object> arguments,
			BooleanSupplier cancelSignal) {
		long startedAt = System.nanoTime();
		Map<String, Object> args = arguments == null ? Map.of() : arguments;
		// A one-element array lets runChecked hand the decision it reached back to run for the
		// audit log. It stays "none" when the call is refused before the policy is consulted
		// (unknown action, not exposed, bad arguments, masked value) or when something throws
		// first.
		String[] decision = {"none"};
		ActionDescriptor action = actions.findAction(actionId).orElse(null);
		ActionOutcome outcome;
		try {
			outcome = runChecked(caller, actionId, action, args, cancelSignal, decision);
		} catch (RuntimeException | LinkageError e) {
			// Exceptions escaping the checks or the plugin become an error outcome instead of
			// propagating, so an agent call is still audited below.
			log.error("Action {} failed in Commander: {}", actionId, e.toString(), e);
			outcome = ActionOutcome.error(actionId + " failed: " + e);
		}
		// Every agent call lands in the audit log, including the refused ones. User calls do not.
		if (caller.isAgent()) {
			// The plugin id is null for an unknown action. The elapsed time counts from the start
			// of run, so it includes any time spent waiting on an approval prompt.
			auditLog.logAction(caller, actionId, action == null ? null : action.pluginId(), args, decision[0],
				outcome, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt));
		}
		return outcome;
	}

	private ActionOutcome runChecked(ActionCaller caller, String actionId, ActionDescriptor action,
			Map<String, Object> args, BooleanSupplier cancelSignal, String[] decisionOut) {
		if (action == null) {
			return ActionOutcome.error("Unknown action '" + actionId
				+ "'. It may belong to a plugin that is disabled or not installed.");
		}
		if (caller.isAgent() && !action.exposedTo(ActionDescriptor.AGENT)) {
			return ActionOutcome.denied(actionId + " is not offered to AI agents.");
		}
		// Arguments are validated before the approval step, so the user is never asked about a
		// call that would be rejected anyway.
		List<String> inputErrors = SchemaValidator.validateArguments(args, action.input());
		if (!inputErrors.isEmpty()) {
			return ActionOutcome.error("Invalid arguments for " + actionId + ": "
				+ String.join("; ", inputErrors) + ".");
		}
		// A value shown to the agent as "[hidden by Commander]" cannot go into a
		// change. Without this it would overwrite a live secret with the placeholder.
		if (caller.isAgent() && action.actionClass() != ActionClass.READ
				&& SecretRedactor.containsRedaction(args)) {
			return ActionOutcome.error(
				"Refused: the arguments contain \"[hidden by Commander]\", a value you only saw masked. "
					+ "Writing it back would replace the real "
					+ "secret. Change the file with a targeted edit (for example net.exec with sed) "
					+ "or move it whole with net.copy instead.");
		}

		// For an agent call the decision depends on the session mode, the action class and the
		// _risk and _reversible arguments. A non-agent caller always gets ALLOW.
		ApprovalPolicy.Decision decision = ApprovalPolicy.decide(action.actionClass(), caller, args);
		// The enum name lowercased gives "deny", "ask" or "allow". The ASK case below overwrites
		// it with "approved" or "declined".
		decisionOut[0] = decision.name().toLowerCase(Locale.ROOT);
		switch (decision) {
			case DENY:
				return ActionOutcome.denied(actionId + " can change things, and this session is read-only.");
			case ASK:
				// The prompt title is the action title with "?" appended. No detail path or
				// summary exists before the plugin runs; those come only through confirm.
				ApprovalPrompt.Request request = buildApprovalRequest(action.title() + "?", caller, action, args, null, null);
				if (!approvalPrompt.approve(request)) {
					decisionOut[0] = "declined";
					return ActionOutcome.denied("The user did not approve " + actionId + "; nothing was run.");
				}
				decisionOut[0] = "approved";
				break;
			case ALLOW:
				break;
		}
		// The cancel signal is checked after the prompt, which can block until the user answers.
		if (cancelSignal.getAsBoolean()) {
			return ActionOutcome.cancelled("Cancelled before " + actionId + " started; nothing was run.");
		}

		FilePanelBrivezoPlugin plugin = pluginHost.pluginFor(action.pluginId());
		if (plugin == null) {
			return ActionOutcome.error("The plugin that runs " + actionId + " is not available.");
		}
		return invokePlugin(plugin, caller, action, args, cancelSignal);
	}

	@SuppressWarnings("unchecked")
	private ActionOutcome invokePlugin(FilePanelBrivezoPlugin plugin, ActionCaller caller, ActionDescriptor action,
			Map<String, Object> args, BooleanSupplier cancelSignal) {
		CapturingCallback callback = new CapturingCallback(caller, action, args, cancelSignal);
		try {
			// The plugin receives a new HashMap copy of the arguments, so changes it makes to that
			// map do not reach the map passed to the audit log.
			plugin.act(null, action.id(), List.of(), null, new HashMap<>(args), callback);
		} catch (RuntimeException | LinkageError e) {
			log.warn("Action {} threw: {}", action.id(), e.toString(), e);
			return ActionOutcome.error(action.id() + " failed: " + e);
		}
		// The plugin may report before act returns or later from another thread. awaitResult
		// returns at once in the first case.
		callback.awaitResult();
		// An error takes precedence over a result. If the cancel signal is raised by now, the same
		// message is reported as a cancellation.
		if (callback.errorMessage != null) {
			return cancelSignal.getAsBoolean()
				? ActionOutcome.cancelled(callback.errorMessage)
				: ActionOutcome.error(callback.errorMessage);
		}
		// The result is null when the plugin completed without calling onResult, or when the wait
		// ended on a deadline.
		if (callback.result == null) {
			return cancelSignal.getAsBoolean()
				? ActionOutcome.cancelled(action.id() + " was cancelled.")
				: ActionOutcome.error(action.id() + " ended without reporting a result.");
		}
		Map<String, Object> payload = callback.result;
		// Warn on a schema mismatch rather than reject the result.
		if (action.output() != null) {
			// Output is checked with the same value validator, so top-level '_' keys in a result
			// are not reported.
			List<String> outputErrors = SchemaValidator.validateArguments(payload, action.output());
			if (!outputErrors.isEmpty()) {
				log.warn("Action {} returned a result that does not match its output schema: {}",
					action.id(), outputErrors);
			}
		}
		// Secrets are masked before the result reaches the agent.
		if (caller.isAgent()) {
			// redact returns Object, so the cast restores the map type the outcome expects.
			payload = (Map<String, Object>) SecretRedactor.redact(payload);
		}
		return ActionOutcome.ok(payload);
	}

	// Builds the dialog details from the arguments, leaving out the reserved '_' keys.
	private static ApprovalPrompt.Request buildApprovalRequest(String title, ActionCaller caller,
			ActionDescriptor action, Map<String, Object> arguments, String detailPath, String detailSummary) {
		// A LinkedHashMap keeps the arguments in their iteration order for the dialog. _purpose
		// and _risk are passed as separate fields, and blank or non-string values become null.
		Map<String, Object> shown = new LinkedHashMap<>();
		arguments.forEach((key, value) -> {
			if (!key.startsWith("_")) {
				shown.put(key, value);
			}
		});
		return new ApprovalPrompt.Request(title, caller.label(), action, shown,
			stringOrNull(arguments.get("_purpose")), stringOrNull(arguments.get("_risk")),
			detailPath, detailSummary);
	}

	private static String stringOrNull(Object value) {
		return value instanceof String s && !s.isBlank() ? s : null;
	}

	/**
	 * Bridges the plugin's callback to the waiting runner. The plugin may write result and
	 * errorMessage from another thread, hence volatile. The latch is released by onComplete or
	 * onError, not by onResult; awaitResult notices a result by polling.
	 */
	private final class CapturingCallback implements BrivezoPluginCallback {

		private final ActionCaller caller;
		private final ActionDescriptor action;
		private final Map<String, Object> arguments;
		private final BooleanSupplier cancelSignal;
		private final CountDownLatch done = new CountDownLatch(1);
		private final AtomicBoolean finished = new AtomicBoolean();
		private volatile Map<String, Object> result;
		private volatile String errorMessage;

		CapturingCallback(ActionCaller caller, ActionDescriptor action, Map<String, Object> arguments,
				BooleanSupplier cancelSignal) {
			this.caller = caller;
			this.action = action;
			this.arguments = arguments;
			this.cancelSignal = cancelSignal;
		}

		@Override
		public void onStart(String operationDescription) {
			log.debug("Action {}: {}", action.id(), operationDescription);
		}

		@Override
		public void onProgress(long progress, long total) {
		}

		@Override
		public void onComplete() {
			finished.set(true);
			done.countDown();
		}

		@Override
		public void onError(String errorMessage, Exception exception) {
			// A null or blank message is replaced by "<action id> failed.", so errorMessage is
			// non-null after every onError call.
			this.errorMessage = errorMessage != null && !errorMessage.isBlank()
				? errorMessage : action.id() + " failed.";
			finished.set(true);
			done.countDown();
		}

		@Override
		public boolean isCancelled() {
			return cancelSignal.getAsBoolean();
		}

		@Override
		public void onResult(Map<String, Object> result) {
			// Storing the result does not release the latch. The waiting loop sees it within one
			// 200 ms poll.
			this.result = result;
		}

		@Override
		public void onOutput(String text) {
		}

		@Override
		public boolean confirm(String question, String detailsPath, String detailsSummary) {
			// In a Full Access agent session, a plugin's mid-run question is answered yes without
			// a dialog. Any other caller, including the user, gets the prompt.
			if (ApprovalPolicy.isFullAccess(caller)) {
				log.info("Action {}: '{}' approved without asking (full-access session {})",
					action.id(), question, caller.sessionId());
				return true;
			}
			// The plugin's question becomes the dialog title, together with its detail path and
			// summary.
			ApprovalPrompt.Request request = buildApprovalRequest(question, caller, action, arguments, detailsPath, detailsSummary);
			return approvalPrompt.approve(request);
		}

		/**
		 * Waits for the plugin to finish: at most two hours, or 30 seconds once the
		 * cancel signal is raised.
		 */
		void awaitResult() {
			// The plugin may already have finished inside act, so the wait is skipped.
			if (finished.get() || result != null) {
				return;
			}
			long hardDeadline = System.nanoTime() + TimeUnit.HOURS.toNanos(2L);
			// Long.MAX_VALUE marks that the 30-second grace period has not started yet.
			long graceDeadline = Long.MAX_VALUE;
			try {
				// Wakes every 200 ms to check the result, the hard deadline and the cancel signal.
				while (!done.await(200, TimeUnit.MILLISECONDS)) {
					if (result != null) {
						return;
					}
					if (System.nanoTime() > hardDeadline) {
						// After two hours the wait ends with whatever was captured; invokePlugin
						// then reports an error or a cancellation.
						return;
					}
					if (cancelSignal.getAsBoolean()) {
						if (graceDeadline == Long.MAX_VALUE) {
							// The first poll that sees cancel starts the grace period. For
							// example, if cancel is seen at time t, the wait ends at the first
							// poll after t plus 30 s unless the plugin finishes first.
							graceDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30L);
						} else if (System.nanoTime() > graceDeadline) {
							return;
						}
					}
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the wait ends with whatever was captured so
				// far.
				Thread.currentThread().interrupt();
			}
		}
	}
}
