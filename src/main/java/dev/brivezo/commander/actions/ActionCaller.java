package dev.brivezo.commander.actions;

/**
 * Who is invoking an action, and under which permission mode.
 *
 * <p>{@code sessionId} is the agent session for {@link CallerKind#AGENT} callers and
 * {@code null} for the user.
 */
public record ActionCaller(
        CallerKind kind,
        String sessionId,
        String label,
        PermissionMode mode) {

    public enum CallerKind {
        USER,
        AGENT
    }

    /** The caller for actions triggered by the user interface. */
    public static ActionCaller user() {
        // The user never has a session id and always runs with full access; the audit log records
        // its mode as "user".
        return new ActionCaller(CallerKind.USER, null, "You", PermissionMode.FULL_ACCESS);
    }

    public boolean isAgent() {
        return kind == CallerKind.AGENT;
    }
}
