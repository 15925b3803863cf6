package dev.brivezo.commander.service;

/** Plugin update checks; bound in AppModule, nothing in this build calls it. */
public class PluginUpdateService {
}
