package dev.brivezo.commander.plugin;

/** The warning shown before a plugin is installed from a local file: a one-line summary and the full text. */
public record RiskWarning(String summary, String text) {
}
