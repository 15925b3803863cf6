package dev.brivezo.commander.actions;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** A plugin declaring one read and one write action, and the action classes joined over it, for the rule tests. */
final class TestActions {

	static final String JSON = """
		{"schemaVersion": 1, "actions": [
		  {"id": "test.read", "title": "Read", "summary": "Reads a file", "class": "read", "exposure": ["agent"],
		   "input": {"type": "object", "properties": {"path": {"type": "string"}}, "required": ["path"]}},
		  {"id": "test.write", "title": "Write", "summary": "Writes a file", "class": "write", "exposure": ["agent"],
		   "input": {"type": "object", "properties": {"path": {"type": "string"}, "password": {"type": "string"}},
		             "required": ["path"]}}]}
		""";

	private TestActions() {
	}

	/** A plugin whose act() hands its properties and callback to {@code act}. */
	static FilePanelBrivezoPlugin plugin(BiConsumer<Map<String, Object>, BrivezoPluginCallback> act) {
		return plugin(JSON, act);
	}

	/** The same plugin, declaring the actions of {@code json}. */
	@SuppressWarnings("unchecked")
	static FilePanelBrivezoPlugin plugin(String json, BiConsumer<Map<String, Object>, BrivezoPluginCallback> act) {
		return (FilePanelBrivezoPlugin) Proxy.newProxyInstance(TestActions.class.getClassLoader(),
			new Class<?>[] {FilePanelBrivezoPlugin.class}, (self, method, args) -> switch (method.getName()) {
				case "getActionsJson" -> json;
				case "act" -> {
					act.accept((Map<String, Object>) args[4], (BrivezoPluginCallback) args[5]);
					yield null;
				}
				case "hashCode" -> System.identityHashCode(self);
				case "equals" -> self == args[0];
				default -> method.getName();
			});
	}

	static ActionRunner runner(FilePanelBrivezoPlugin plugin, ApprovalPrompt prompt, Path auditLog) {
		ActionHost host = new ActionHost() {
			@Override
			public List<Source> sources() {
				return List.of(new Source("test.plugin", plugin));
			}

			@Override
			public FilePanelBrivezoPlugin pluginFor(String pluginId) {
				return plugin;
			}
		};
		return new ActionRunner(new PluginActions(host), host, prompt, new AgentActionLog(auditLog));
	}

	static ActionCaller agent(PermissionMode mode) {
		return new ActionCaller(ActionCaller.CallerKind.AGENT, "session-1", "Test agent", mode);
	}
}
