/*
 * Validates both the schemas plugins declare and the values passed against them, for a small
 * subset of JSON Schema. schemaErrors walks a schema recursively through properties and items. It
 * reports unknown keywords and types, malformed properties, required and enum entries, and
 * required names with no matching property. validateArguments walks a value against a schema and
 * collects every problem rather than stopping at the first. Messages carry a path such as
 * "arguments.files[2]" or "input.path". Numbers are compared as BigDecimal built from toString, so
 * Integer, Long and Double values compare by value.
 */
package dev.brivezo.commander.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validation for the small JSON-Schema subset that {@code actions.json} accepts:
 * the keywords listed in {@code docs/actions-schema.md}.
 */
public final class SchemaValidator {

	private static final Set<String> KNOWN_TYPES = Set.of("object", "string", "integer", "number", "boolean", "array");
	private static final Set<String> KNOWN_KEYWORDS = Set.of("type", "properties", "required", "enum",
		"items", "description", "default", "minimum", "maximum", "maxLength");

	private SchemaValidator() {
	}

	/** Problems with the schema itself, as messages naming it with a path. Empty when valid. */
	public static List<String> schemaErrors(Object schema, String path) {
		List<String> errors = new ArrayList<>();
		checkSchema(schema, path, errors);
		return errors;
	}

	private static void checkSchema(Object schema, String path, List<String> errors) {
		if (!(schema instanceof Map<?, ?> map)) {
			errors.add(path + ": a schema must be an object");
			return;
		}
		// For example, a "pattern" keyword is reported, since only the listed keywords are known.
		for (Object keyword : map.keySet()) {
			if (!KNOWN_KEYWORDS.contains(keyword)) {
				errors.add(path + ": '" + keyword + "' is not supported (see docs/actions-schema.md)");
			}
		}
		Object type = map.get("type");
		if (type != null && !KNOWN_TYPES.contains(type)) {
			errors.add(path + ": unknown type '" + type + "'");
		}
		Object properties = map.get("properties");
		if (properties != null) {
			if (properties instanceof Map<?, ?> props) {
				props.forEach((name, sub) -> checkSchema(sub, path + "." + name, errors));
			} else {
				errors.add(path + ": 'properties' must be an object");
			}
		}
		Object required = map.get("required");
		if (required != null) {
			if (required instanceof List<?> names) {
				for (Object name : names) {
					// Required names are checked against the properties at the same level. With no
					// properties object, every required name is reported.
					if (!(properties instanceof Map<?, ?> props) || !props.containsKey(name)) {
						errors.add(path + ": required '" + name + "' is not among the properties");
					}
				}
			} else {
				errors.add(path + ": 'required' must be an array");
			}
		}
		if (map.containsKey("enum") && !(map.get("enum") instanceof List<?>)) {
			errors.add(path + ": 'enum' must be an array");
		}
		if (map.containsKey("items")) {
			// Item schemas get "[]" appended to the path, e.g. "input.tags[]".
			checkSchema(map.get("items"), path + "[]", errors);
		}
	}

	/**
	 * Problems with a value against a schema, as messages. At the top level, names
	 * starting with {@code _} are reserved for Commander and are not reported.
	 */
	public static List<String> validateArguments(Object arguments, Map<String, Object> schema) {
		List<String> errors = new ArrayList<>();
		checkValue(arguments, schema, "arguments", true, errors);
		return errors;
	}

	private static void checkValue(Object value, Map<String, Object> schema, String path, boolean topLevel,
			List<String> errors) {
		Object typeKeyword = schema.get("type");
		if (typeKeyword != null && !matchesType(value, (String) typeKeyword)) {
			errors.add(path + " must be " + describeType((String) typeKeyword)
				+ (value == null ? "" : ", not " + describeValue(value)));
			// A type mismatch ends the checks for this value, so no enum, range or property
			// messages are added for it.
			return;
		}
		if (schema.get("enum") instanceof List<?> allowed && !containsValue(allowed, value)) {
			errors.add(path + " must be one of " + allowed);
		}
		if (value instanceof Number n) {
			// Bounds are compared via BigDecimal, so an Integer 5 against a Double maximum of 4.5
			// is reported exactly.
			BigDecimal number = new BigDecimal(n.toString());
			if (schema.get("minimum") instanceof Number lo && number.compareTo(new BigDecimal(lo.toString())) < 0) {
				errors.add(path + " must be at least " + lo);
			}
			if (schema.get("maximum") instanceof Number hi && number.compareTo(new BigDecimal(hi.toString())) > 0) {
				errors.add(path + " must be at most " + hi);
			}
		}
		// Length counts code points, so a character outside the Basic Multilingual Plane counts as
		// one even though it takes two chars.
		if (value instanceof String s && schema.get("maxLength") instanceof Number max
				&& s.codePointCount(0, s.length()) > max.longValue()) {
			errors.add(path + " must be at most " + max + " characters");
		}
		if (value instanceof Map<?, ?> map) {
			Map<?, ?> properties = schema.get("properties") instanceof Map<?, ?> props ? props : Map.of();
			if (schema.get("required") instanceof List<?> names) {
				for (Object name : names) {
					// A property present with a null value counts as missing.
					if (map.get(name) == null) {
						errors.add(path + "." + name + " is required");
					}
				}
			}
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				String name = String.valueOf(entry.getKey());
				if (properties.get(name) instanceof Map<?, ?> raw) {
					// Null values are not checked further; a required one was already reported
					// above.
					if (entry.getValue() != null) {
						@SuppressWarnings("unchecked")
						Map<String, Object> childSchema = (Map<String, Object>) raw;
						checkValue(entry.getValue(), childSchema, path + "." + name, false, errors);
					}
				} else if (topLevel && name.startsWith("_")) {
					// Reserved for Commander.
				} else if (schema.containsKey("properties")) {
					errors.add(path + "." + name + " is not an argument of this action; expected " + properties.keySet().stream().map(String::valueOf).collect(Collectors.joining(", ")));
				}
			}
		}
		if (value instanceof List<?> list && schema.get("items") instanceof Map<?, ?> raw) {
			@SuppressWarnings("unchecked")
			Map<String, Object> itemSchema = (Map<String, Object>) raw;
			for (int i = 0; i < list.size(); i++) {
				checkValue(list.get(i), itemSchema, path + "[" + i + "]", false, errors);
			}
		}
	}

	private static boolean matchesType(Object value, String type) {
		return switch (type) {
			case "object" -> value instanceof Map<?, ?>;
			case "array" -> value instanceof List<?>;
			case "string" -> value instanceof String;
			case "boolean" -> value instanceof Boolean;
			case "number" -> value instanceof Number;
			case "integer" -> value instanceof Number n && isIntegral(n);
			// Unknown types are accepted here; the schema check reports them.
			default -> true;
		};
	}

	private static boolean isIntegral(Number value) {
		try {
			// For example, 3.0 strips to 3 with scale 0 and counts as an integer; 3.5 has scale 1
			// and does not; 1E+2 has scale -2 and does.
			return new BigDecimal(value.toString()).stripTrailingZeros().scale() <= 0;
		} catch (NumberFormatException e) {
			// Double NaN or Infinity give text that BigDecimal cannot parse, so they are not
			// integers.
			return false;
		}
	}

	private static boolean containsValue(List<?> allowed, Object value) {
		for (Object candidate : allowed) {
			// 1 and 1.0 are the same number here, so compare numbers by value.
			if (candidate instanceof Number a && value instanceof Number b) {
				if (new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0) {
					return true;
				}
			} else if (candidate == null ? value == null : candidate.equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static String describeType(String type) {
		return switch (type) {
			case "object" -> "an object";
			case "array" -> "an array";
			case "integer" -> "an integer";
			default -> "a " + type;
		};
	}

	private static String describeValue(Object value) {
		if (value instanceof Map<?, ?>) {
			return "an object";
		}
		if (value instanceof List<?>) {
			return "an array";
		}
		if (value instanceof String) {
			return "a string";
		}
		if (value instanceof Boolean) {
			return "a boolean";
		}
		if (value instanceof Number) {
			return "a number";
		}
		// Only reached with a non-null value, because checkValue omits the description when the
		// value is null.
		return value.getClass().getSimpleName();
	}
}
