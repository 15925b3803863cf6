package dev.brivezo.commander.plugin;

/** The outcome of installing a local plugin bundle, with the message shown to the user. */
public record LocalPluginResult(boolean succeeded, String message) {
}
