package dev.brivezo.commander.actions;

import java.util.Map;
import java.util.Set;

/**
 * One action that a panel plugin can perform.
 *
 * <p>{@code input} and {@code output} are plain JSON-Schema maps, passed to the AI agent as the
 * tool's {@code inputSchema}/{@code outputSchema}.
 *
 * @param pluginId     the plugin that handles the action
 * @param id           stable action identifier
 * @param title        human readable title used for tools and commands
 * @param summary      short summary shown in tool lists
 * @param doc          full documentation for AI agents, may be {@code null}
 * @param actionClass  whether the action reads only, writes, or is unrestricted
 * @param exposure     which surfaces may see the action, e.g. {@link #AGENT} / {@link #PALETTE}
 * @param input        JSON Schema of the input
 * @param output       JSON Schema of the structured result, may be {@code null}
 */
public record ActionDescriptor(
        String pluginId,
        String id,
        String title,
        String summary,
        String doc,
        ActionClass actionClass,
        Set<String> exposure,
        Map<String, Object> input,
        Map<String, Object> output) {

    /** Exposure value: the action is advertised to AI agents as an MCP tool. */
    public static final String AGENT = "agent";

    /** Exposure value: the action is available in the command palette. */
    public static final String PALETTE = "palette";

    /**
     * Surface is one of the exposure values such as AGENT or PALETTE; the match is exact and
     * case-sensitive.
     */
    public boolean exposedTo(String surface) {
        return exposure.contains(surface);
    }

    /** Tool name for MCP: the action id with dots replaced by underscores. */
    public String toolName() {
        return toolName(id);
    }

    /**
     * MCP tool names come from this. Example: "files.copy" becomes "files_copy". A tool name in a
     * tools/call request is looked up by this derived form, not by the action id.
     */
    static String toolName(String actionId) {
        return actionId.replace('.', '_');
    }
}
