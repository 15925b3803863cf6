package dev.brivezo.commander.actions;

import com.google.inject.ImplementedBy;

import dev.brivezo.commander.ui.ApprovalDialogPrompt;

import java.util.Map;

/**
 * Asks the user to approve an agent's action. Implemented by the UI layer.
 */
@ImplementedBy(ApprovalDialogPrompt.class)
public interface ApprovalPrompt {

    /**
     * @return {@code true} when the user approves the action
     */
    boolean approve(Request request);

    /**
     * Everything a user needs to decide on one action call.
     */
    record Request(
            String heading,
            String caller,
            ActionDescriptor action,
            Map<String, Object> arguments,
            String purpose,
            String risk,
            String details,
            String diff) {
    }
}
