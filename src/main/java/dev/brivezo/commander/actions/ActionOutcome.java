package dev.brivezo.commander.actions;

import java.util.Map;

/**
 * Result of invoking an action.
 *
 * <p>{@link OutcomeStatus#OK} carries the structured {@code result}; the other statuses carry a
 * {@code message}.
 */
public record ActionOutcome(
        OutcomeStatus status,
        Map<String, Object> result,
        String message) {

    /**
     * Only OK carries a result. ERROR, DENIED and CANCELLED carry a message, and the MCP server
     * reports each of them to the agent as a tool error.
     */
    public enum OutcomeStatus {
        OK,
        ERROR,
        DENIED,
        CANCELLED
    }

    static ActionOutcome ok(Map<String, Object> result) {
        return new ActionOutcome(OutcomeStatus.OK, result, null);
    }

    static ActionOutcome error(String message) {
        return new ActionOutcome(OutcomeStatus.ERROR, null, message);
    }

    static ActionOutcome denied(String message) {
        return new ActionOutcome(OutcomeStatus.DENIED, null, message);
    }

    static ActionOutcome cancelled(String message) {
        return new ActionOutcome(OutcomeStatus.CANCELLED, null, message);
    }
}
