/*
 * Masks credentials in text and in nested maps and lists. redact walks maps and lists recursively
 * into new containers and passes each string to redactString. redactString first reduces PEM
 * private key bodies to a marker, then replaces the value of secret-looking key=value or key:
 * value lines with the same marker. containsRedaction walks the same shapes looking for the
 * marker, and other value types pass through unchanged.
 */
package dev.brivezo.commander.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Best-effort masking of obvious credential material (private key blocks and
 * secret-looking assignments) in strings, maps and lists.
 */
public final class SecretRedactor {

    private static final String HIDDEN = "[hidden by Commander]";

    /**
     * Group 2 captures the key type so the END line must repeat it. DOTALL lets the body span
     * lines, and the lazy body keeps adjacent blocks separate.
     */
    private static final Pattern PRIVATE_KEY_BLOCK =
            Pattern.compile("(-----BEGIN ([A-Z0-9 ]*PRIVATE KEY)-----)(.*?)(-----END \\2-----)",
                    Pattern.DOTALL);

    /**
     * Group 1 keeps the indentation, an optional export, an optional quote, a key containing one
     * of the words, and the = or : separator. Group 2 is the value without trailing blanks, so
     * "export DB_PASSWORD=abc123" becomes "export DB_PASSWORD=[hidden by Commander]". MULTILINE
     * anchors each line, and \r? tolerates CRLF.
     */
    private static final Pattern SECRET_LINE = Pattern.compile(
            "^([ \\t]*(?:export[ \\t]+)?[\"']?[\\w.-]*?"
            + "(?:secret|token|password|passwd|passphrase|api[_.-]?key|access[_.-]?key|"
            + "private[_.-]?key|credentials?)[\\w.-]*[\"']?[ \\t]*[=:][ \\t]*)(\\S[^\\r\\n]*?)"
            + "[ \\t]*\\r?$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private SecretRedactor() {}

    public static Object redact(Object value) {
        if (value instanceof String text) {
            return redactString(text);
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            // Keys are kept as they are and only values are redacted, with insertion order
            // preserved.
            map.forEach((key, item) -> result.put(key, redact(item)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(item -> result.add(redact(item)));
            return result;
        }
        return value;
    }

    public static String redactString(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Key blocks are handled first so their bodies are already hidden before the line scan.
        // quoteReplacement stops $ or \ in the text from being read as group references.
        String result = PRIVATE_KEY_BLOCK.matcher(text)
                .replaceAll(match -> Matcher.quoteReplacement(
                        match.group(1) + "\n" + HIDDEN + "\n" + match.group(4)));
        return SECRET_LINE.matcher(result).replaceAll(match -> {
            String value = match.group(2);
            // Skipping values that already hold the marker makes repeated redaction leave text
            // unchanged. Empty placeholders such as key="" stay visible.
            if (value.contains(HIDDEN) || isEmptyPlaceholder(value)) {
                return Matcher.quoteReplacement(match.group());
            }
            return Matcher.quoteReplacement(match.group(1) + HIDDEN);
        });
    }

    public static boolean containsRedaction(Object value) {
        if (value instanceof String text) {
            return text.contains(HIDDEN);
        }
        if (value instanceof Map<?, ?> map) {
            // Only values are checked, matching redact, which never alters keys.
            return map.values().stream().anyMatch(SecretRedactor::containsRedaction);
        }
        if (value instanceof List<?> list) {
            return list.stream().anyMatch(SecretRedactor::containsRedaction);
        }
        return false;
    }

    /**
     * Only exact matches after stripping count; "'' " matches, but "'' # none" does not.
     */
    private static boolean isEmptyPlaceholder(String value) {
        String stripped = value.strip();
        return stripped.equals("\"\"") || stripped.equals("''")
                || stripped.equals("\"\",") || stripped.equals("null");
    }
}
