package dev.brivezo.commander.actions;

/**
 * How much an agent session may do without asking, chosen when the session is
 * opened.
 */
public enum PermissionMode {

    /** Read-only access. */
    READ_ONLY("read-only"),
    /** Every action asks the user. The default when no mode is given. */
    ASK("ask"),
    /** Concrete file actions run silently; running commands still prompts. */
    AUTO("auto"),
    /** Every action runs without asking, commands included. */
    FULL_ACCESS("full-access");

    private final String label;

    PermissionMode(String label) {
        this.label = label;
    }

    /** The name used in requests and results. */
    public String getLabel() {
        return label;
    }

    /**
     * A null label gives ASK. Matching is exact and case-sensitive, so "Auto" or " auto" throws
     * IllegalArgumentException.
     */
    public static PermissionMode fromLabel(String label) {
        if (label == null) {
            return ASK;
        }
        for (PermissionMode mode : values()) {
            if (mode.label.equals(label)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown permission mode '" + label
                + "'; use read-only, ask, auto or full-access");
    }
}
