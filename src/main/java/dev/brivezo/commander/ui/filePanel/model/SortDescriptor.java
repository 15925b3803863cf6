/*
 * Turns menu resources whose event type starts with "filepanel.sort:" into sort actions. The text
 * after the prefix splits at its first colon into a token and an optional column label. The token
 * "dialog" yields a dialog action with no mode, known tokens map to a SortMode, and any other
 * token gives null. The list overload keeps only the resources that parse.
 */
package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.platform.plugin.BrivezoMenuResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sort action built from a menu resource. */
public record SortDescriptor(String label,
                             String functionKey,
                             SortMode mode,
                             String columnLabel,
                             boolean dialog) {

    public static final String EVENT_PREFIX = "filepanel.sort:";

    private static final Map<String, SortMode> MODE_BY_TOKEN = Map.of(
            "name", SortMode.NAME,
            "ext", SortMode.EXTENSION,
            "modified", SortMode.MODIFIED_DATE,
            "size", SortMode.SIZE,
            "unsorted", SortMode.UNSORTED,
            "created", SortMode.CREATED_DATE,
            "access", SortMode.ACCESS_TIME,
            "owner", SortMode.OWNER,
            "description", SortMode.DESCRIPTION);

    public static SortDescriptor from(BrivezoMenuResource resource) {
        if (resource == null || resource.getEventType() == null || !resource.getEventType().startsWith(EVENT_PREFIX)) {
            return null;
        }

        String payload = resource.getEventType().substring(EVENT_PREFIX.length());
        // The limit of 2 keeps any further colons in the label, so "filepanel.sort:size:Size:
        // bytes" gives the key "size" and the label "Size: bytes".
        String[] tokens = payload.split(":", 2);
        String key = tokens[0];
        // A missing or blank label becomes null.
        String columnLabel = tokens.length > 1 && !tokens[1].isBlank() ? tokens[1] : null;

        // A dialog action ignores any label given after the token.
        if ("dialog".equals(key)) {
            return new SortDescriptor(resource.getName(), resource.getFunctionKey(), null, null, true);
        }

        // The lookup is case-sensitive, so the token "Name" yields null.
        SortMode mode = MODE_BY_TOKEN.get(key);
        if (mode == null) {
            return null;
        }
        return new SortDescriptor(resource.getName(), resource.getFunctionKey(), mode, columnLabel, false);
    }

    /**
     * A null list gives an immutable empty list; otherwise the result is a new, modifiable list.
     */
    public static List<SortDescriptor> from(List<BrivezoMenuResource> resources) {
        if (resources == null) {
            return List.of();
        }

        List<SortDescriptor> sorts = new ArrayList<>();
        for (BrivezoMenuResource resource : resources) {
            SortDescriptor sort = from(resource);
            if (sort != null) {
                sorts.add(sort);
            }
        }
        return sorts;
    }
}
