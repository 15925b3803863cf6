package dev.brivezo.commander.service;

/** Keyboard shortcut registry; bound in AppModule, nothing in this build calls it. */
public class ShortcutService {
}
