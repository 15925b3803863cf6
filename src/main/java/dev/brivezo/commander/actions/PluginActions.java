/*
 * Builds and caches the catalogue of plugin actions from the actions.json text each plugin
 * template returns. Each public lookup is synchronized and first calls refresh, which rebuilds
 * only when the host's list of plugin templates differs in identity or order from the last build.
 * Parsing checks every entry (id format, required text, class, exposure, input and output schemas,
 * doc resource) and drops a bad entry with a logged list of its problems. Across plugins, the
 * first declaration of an action id or tool name wins, in the host's source order.
 */
package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Singleton
public class PluginActions {

	/**
	 * For example "net.exec" matches, while "Net.exec" and ".exec" do not. The required dot and
	 * the 48-character limit are checked separately in parseAction.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9._-]*");
	private static final Set<String> ALLOWED_EXPOSURES = Set.of(ActionDescriptor.AGENT, ActionDescriptor.PALETTE);

	private final ActionHost host;
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Both fields are replaced together by refresh and read only inside the synchronized methods.
	 */
	private List<FilePanelBrivezoPlugin> loadedPlugins = List.of();
	private Map<String, ActionDescriptor> descriptors = Map.of();

	@Inject
	public PluginActions(ActionHost host) {
		this.host = host;
	}

	/** Every action currently offered, across all enabled plugins. */
	public synchronized List<ActionDescriptor> listActions() {
		refresh();
		return List.copyOf(descriptors.values());
	}

	/** The action with this id, or empty when no enabled plugin declares it. */
	public synchronized Optional<ActionDescriptor> findAction(String id) {
		refresh();
		return Optional.ofNullable(descriptors.get(id));
	}

	/** The action whose tool name is {@code toolName}, or empty. */
	public synchronized Optional<ActionDescriptor> findByToolName(String toolName) {
		refresh();
		// A linear scan; refresh keeps tool names unique, so at most one action can match.
		return descriptors.values().stream()
			.filter(a -> a.toolName().equals(toolName))
			.findFirst();
	}

	private void refresh() {
		List<ActionHost.Source> sources = host.sources();
		List<FilePanelBrivezoPlugin> templates = sources.stream()
			.map(ActionHost.Source::template)
			.toList();
		// Compared by reference, so the catalogue is rebuilt only when the host hands out
		// different template objects or a different order.
		if (sameSources(templates, loadedPlugins)) {
			return;
		}
		Map<String, ActionDescriptor> built = new LinkedHashMap<>();
		Set<String> toolNames = new HashSet<>();
		for (ActionHost.Source source : sources) {
			for (ActionDescriptor action : parseActions(source)) {
				// An action whose id is dropped here never claims its tool name, since the check
				// below is skipped.
				if (built.containsKey(action.id())) {
					log.warn("Plugin [{}] declares action [{}], already declared by plugin [{}]; ignoring its copy",
						source.pluginId(), action.id(), built.get(action.id()).pluginId());
					continue;
				}
				if (!toolNames.add(action.toolName())) {
					log.warn("Plugin [{}]: action [{}] has the same tool name as another action; ignoring it",
						source.pluginId(), action.id());
					continue;
				}
				built.put(action.id(), action);
			}
		}
		// Templates are recorded even if a plugin's catalogue failed to parse. That plugin is not
		// reparsed until the source list changes.
		loadedPlugins = templates;
		descriptors = Collections.unmodifiableMap(built);
		log.info("Plugin actions available: {}", built.keySet());
	}

	private static boolean sameSources(List<FilePanelBrivezoPlugin> a, List<FilePanelBrivezoPlugin> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) != b.get(i)) {
				return false;
			}
		}
		return true;
	}

	// Plugin-authored catalogue: every entry is checked, and a bad entry is dropped
	// with a warning rather than registered halfway.
	List<ActionDescriptor> parseActions(ActionHost.Source source) {
		String pluginId = source.pluginId();
		String raw;
		try {
			// getActionsJson is plugin code, so a RuntimeException or LinkageError from it costs
			// only that plugin's actions.
			raw = source.template().getActionsJson();
		} catch (LinkageError | RuntimeException e) {
			log.warn("Plugin [{}]: could not read its actions: {}", pluginId, e.toString());
			return List.of();
		}
		if (raw == null || raw.isBlank()) {
			return List.of();
		}
		Map<String, Object> catalogue;
		try {
			// A top-level JSON null yields a null map, which the version check below rejects.
			catalogue = asMap(mapper.readValue(raw, Map.class));
		} catch (JacksonException e) {
			log.warn("Plugin [{}]: actions.json is not valid JSON: {}", pluginId, e.getOriginalMessage());
			return List.of();
		}
		// schemaVersion must be a JSON number whose intValue is 1.
		if (catalogue == null || !(catalogue.get("schemaVersion") instanceof Number version)
			|| version.intValue() != 1) {
			log.warn("Plugin [{}]: actions.json needs \"schemaVersion\": 1", pluginId);
			return List.of();
		}
		if (!(catalogue.get("actions") instanceof List<?> rawActions)) {
			log.warn("Plugin [{}]: actions.json needs an \"actions\" array", pluginId);
			return List.of();
		}

		List<ActionDescriptor> accepted = new ArrayList<>();
		for (Object rawAction : rawActions) {
			List<String> problems = new ArrayList<>();
			ActionDescriptor action = parseAction(source, rawAction, problems);
			// An entry is accepted only with no problems. Otherwise every problem found for it is
			// logged in one line.
			if (action != null && problems.isEmpty()) {
				accepted.add(action);
				continue;
			}
			// The logged id may be null when the entry is not an object or has no id.
			Object id = rawAction instanceof Map<?, ?> m ? m.get("id") : null;
			log.warn("Plugin [{}]: ignoring action [{}]: {}", pluginId, id, String.join("; ", problems));
		}
		return accepted;
	}

	private ActionDescriptor parseAction(ActionHost.Source source, Object rawAction, List<String> problems) {
		if (!(rawAction instanceof Map<?, ?>)) {
			problems.add("each action must be an object");
			return null;
		}
		Map<String, Object> entry = asMap(rawAction);
		String id = requiredString(entry, "id", problems);
		// For example, "files" is rejected for lacking a dot, even though it matches the pattern.
		if (id != null && (!ID_PATTERN.matcher(id).matches() || id.length() > 48 || !id.contains("."))) {
			problems.add("id must be namespace.verb: lowercase letters, digits, '.', '_' or '-', "
				+ "at most 48 characters");
		}
		String title = requiredString(entry, "title", problems);
		String summary = requiredString(entry, "summary", problems);
		ActionClass actionClass = ActionClass.fromWire(entry.get("class"));
		if (actionClass == null) {
			problems.add("class must be read, write or unrestricted");
		}
		Set<String> exposure = new LinkedHashSet<>();
		Object rawExposure = entry.get("exposure");
		if (rawExposure != null) {
			if (rawExposure instanceof List<?> values) {
				for (Object value : values) {
					// An exposure value outside agent and palette is a problem. A missing exposure
					// key leaves the set empty.
					if (value == null || !ALLOWED_EXPOSURES.contains(value)) {
						problems.add("unknown exposure '" + value + "'");
					} else {
						exposure.add((String) value);
					}
				}
			} else {
				problems.add("exposure must be an array");
			}
		}
		Map<String, Object> input = entry.get("input") instanceof Map<?, ?> raw ? asMap(raw) : null;
		if (input == null || !"object".equals(input.get("type"))) {
			problems.add("input must be an object schema ({\"type\": \"object\", ...})");
		} else {
			problems.addAll(SchemaValidator.schemaErrors(input, "input"));
			if (input.get("properties") instanceof Map<?, ?> properties) {
				for (Object propertyName : properties.keySet()) {
					// Top-level '_' names are reserved because the runner reads _purpose, _risk
					// and _reversible from the arguments, and the validator skips such names.
					if (String.valueOf(propertyName).startsWith("_")) {
						problems.add("input '" + propertyName + "': names starting with '_' are reserved for Commander");
					}
				}
			}
		}
		Map<String, Object> output = null;
		if (entry.containsKey("output")) {
			// Output is optional. When present but not an object, output stays null and
			// schemaErrors adds the problem.
			output = entry.get("output") instanceof Map<?, ?> raw ? asMap(raw) : null;
			problems.addAll(SchemaValidator.schemaErrors(entry.get("output"), "output"));
		}
		String doc = null;
		// A doc name that cannot be found only logs a warning; the action is still accepted, with
		// no doc.
		if (entry.get("doc") instanceof String docName) {
			doc = readDoc(source, docName);
			if (doc == null) {
				log.warn("Plugin [{}]: action [{}] names doc '{}', which is not next to its actions.json",
					source.pluginId(), id, docName);
			}
		}
		if (!problems.isEmpty()) {
			return null;
		}
		return new ActionDescriptor(source.pluginId(), id, title, summary, doc, actionClass, Set.copyOf(exposure), input, output);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value) {
		return (Map<String, Object>) value;
	}

	private static String readDoc(ActionHost.Source source, String name) {
		// Class.getResourceAsStream resolves a name without a leading '/' relative to the plugin
		// class's package.
		try (InputStream in = source.template().getClass().getResourceAsStream(name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
		} catch (IOException e) {
			// A read failure is treated like a missing doc.
			return null;
		}
	}

	private static String requiredString(Map<String, Object> entry, String key, List<String> problems) {
		// A blank string counts as missing.
		if (entry.get(key) instanceof String value && !value.isBlank()) {
			return value;
		}
		problems.add(key + " is required");
		return null;
	}
}
