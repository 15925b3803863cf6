package dev.brivezo.commander.event;

import dev.brivezo.platform.plugin.BrivezoMenuResource;

/**
 * A function key was pressed or its button clicked; {@code resource} is the toolbar resource bound to it, if any.
 */
public record FunctionKeyEvent(Object sender, int fKey, String label, BrivezoMenuResource resource) {
}
