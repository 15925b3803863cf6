package dev.brivezo.commander.plugin;

/**
 * Trust level of a plugin.
 * <ul>
 *   <li>{@link #VERIFIED} – the plugin is verified.</li>
 *   <li>{@link #LOCAL_UNVERIFIED} – a local plugin that is not verified.</li>
 * </ul>
 */
public enum PluginTrustLevel {

    /** Plugin is verified. */
    VERIFIED,

    /** Local plugin that is not verified. */
    LOCAL_UNVERIFIED;

    /** Returns {@code true} for unverified local plugins. */
    public boolean isUnverified() {
        // Only LOCAL_UNVERIFIED counts here. Any other constant, including one added later, reads
        // as verified.
        return this == LOCAL_UNVERIFIED;
    }
}
