// Stands in for the official file-system panel plugin of Brivezo Commander (dev.brivezo.plugin.core.panel.fs).
package dev.brivezo.plugin.core.panel.fs;

import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Lists local folders with the columns Name, Ext, Size and Modified; creates and deletes entries.
 */
public class FileSystemPanelPlugin implements FilePanelBrivezoPlugin {

	static final String MKDIR = "fs.mkdir";
	static final String LIST = "fs.list";
	static final String DELETE = "fs.delete";
	private static final List<String> COLUMNS = List.of("Name", "Ext", "Size", "Modified");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private final String uuid = UUID.randomUUID().toString();
	private BrivezoPluginContext context;
	private volatile BrivezoResource currentResource;
	private boolean focused;

	@Override
	public void preinit(BrivezoPluginContext context) {
		this.context = context;
	}

	@Override
	public BrivezoPluginContext getContext() {
		return context;
	}

	@Override
	public void init() {
	}

	@Override
	public void unload() {
	}

	@Override
	public boolean supports(BrivezoResource resource) {
		Path path = resource == null ? null : resource.getPath();
		return path != null && path.getFileSystem() == FileSystems.getDefault()
				&& Files.isDirectory(path) && Files.isReadable(path);
	}

	@Override
	public BrivezoResource getCurrentResource() {
		return currentResource;
	}

	@Override
	public void closeResource() {
		currentResource = null;
	}

	@Override
	public void updateTheme(BrivezoThemeScheme scheme) {
	}

	@Override
	public String uuid() {
		return uuid;
	}

	@Override
	public boolean isFocused() {
		return focused;
	}

	@Override
	public boolean onFocusGained() {
		focused = true;
		return true;
	}

	@Override
	public void onFocusLost() {
		focused = false;
	}

	@Override
	public BrivezoResourceData read(BrivezoResource folder, AtomicBoolean cancelled) throws Exception {
		Path dir = folder.getPath().toAbsolutePath().normalize();
		if (!Files.isDirectory(dir)) {
			throw new java.nio.file.NotDirectoryException(dir.toString());
		}
		if (!Files.isReadable(dir)) {
			throw new AccessDeniedException(dir.toString());
		}
		List<BrivezoResource> entries = new ArrayList<>();
		if (dir.getParent() != null) {
			BrivezoResource parent = entry(dir.getParent());
			parent.setName("..");
			parent.setUuid(null);
			parent.setHidden(false);
			parent.getMetadata().put("Name", "..");
			parent.getMetadata().put("Size", "<UP>");
			entries.add(parent);
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			for (Path child : stream) {
				if (cancelled != null && cancelled.get()) {
					break;
				}
				entries.add(entry(child));
			}
		}
		currentResource = entry(dir);
		return new BrivezoResourceData(COLUMNS, entries);
	}

	/** The resource for one path, with its column values and flags. */
	static BrivezoResource entry(Path path) {
		BrivezoResource resource = new BrivezoResource(path);
		String name = path.getFileName() != null ? path.getFileName().toString() : path.toString();
		resource.setName(name);
		resource.setFullPath(path.toString());
		resource.setUuid(path.toString());
		BasicFileAttributes attributes = null;
		try {
			attributes = Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException e) {
			try {
				attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			} catch (IOException ignored) {
				// Listed without attributes.
			}
		}
		boolean folder = attributes != null && attributes.isDirectory();
		resource.setFolder(folder);
		resource.setLink(Files.isSymbolicLink(path));
		resource.setHidden(isHidden(path, name));
		resource.setLength(attributes == null || folder ? 0 : attributes.size());
		LocalDateTime modified = attributes == null ? LocalDateTime.MIN : time(attributes.lastModifiedTime().toInstant());
		resource.setLastModifiedDateTime(modified);
		resource.setCreatedDateTime(attributes == null ? modified : time(attributes.creationTime().toInstant()));
		resource.setLastAccessDateTime(attributes == null ? modified : time(attributes.lastAccessTime().toInstant()));
		int dot = name.lastIndexOf('.');
		String ext = folder || dot <= 0 ? "" : name.substring(dot + 1);
		Map<String, Object> metadata = resource.getMetadata();
		metadata.put("Name", name);
		metadata.put("Ext", ext);
		metadata.put("Size", folder ? "<DIR>" : String.format(Locale.ROOT, "%,d", resource.getLength()));
		metadata.put("Modified", attributes == null ? "" : TIME.format(modified));
		metadata.put("is_executable", !folder && Files.isExecutable(path));
		return resource;
	}

	private static boolean isHidden(Path path, String name) {
		try {
			return name.startsWith(".") || Files.isHidden(path);
		} catch (IOException e) {
			return false;
		}
	}

	private static LocalDateTime time(java.time.Instant instant) {
		return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
	}

	@Override
	public List<BrivezoMenuResource> getMenuResources() {
		return List.of(
				new BrivezoMenuResource("Name", "filepanel.sort:name", "Ctrl+F3"),
				new BrivezoMenuResource("Extension", "filepanel.sort:ext", "Ctrl+F4"),
				new BrivezoMenuResource("Modified", "filepanel.sort:modified", "Ctrl+F5"),
				new BrivezoMenuResource("Size", "filepanel.sort:size", "Ctrl+F6"),
				new BrivezoMenuResource("Unsorted", "filepanel.sort:unsorted", "Ctrl+F7"),
				new BrivezoMenuResource("Created", "filepanel.sort:created", "Ctrl+F8"),
				new BrivezoMenuResource("Accessed", "filepanel.sort:access", "Ctrl+F9"),
				new BrivezoMenuResource("Sort by\u2026", "filepanel.sort:dialog", "Ctrl+F12"),
				new BrivezoMenuResource("MkDir", MKDIR, "F7"),
				new BrivezoMenuResource("Delete", DELETE, "F8"));
	}

	@Override
	public String getActionsJson() {
		try (InputStream in = FileSystemPanelPlugin.class.getResourceAsStream("actions.json")) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void act(BaseBrivezoPlugin pluginFrom, String action, List<BrivezoResource> resources, BrivezoResource target,
			Map<String, Object> properties, BrivezoPluginCallback callback) {
		if (action == null) {
			return;
		}
		try {
			switch (action) {
				case LIST -> report(callback, list(folderOf(target, properties)));
				case MKDIR -> report(callback, mkdir(folderOf(target, properties), properties == null ? null : properties.get("name")));
				case DELETE -> delete(resources, callback);
				case "workspace.save.state" -> {
					if (currentResource != null) {
						properties.put("workspace.state", currentResource.getPath().toString());
						properties.put("workspace.state.version", 1);
					}
				}
				case "workspace.restore.state" -> restore(properties);
				default -> {
					// Not one of this plugin's actions (visibility changes and the like).
				}
			}
		} catch (IOException | RuntimeException e) {
			if (callback != null) {
				callback.onError(action + " failed: " + (e instanceof AccessDeniedException
						? "access denied: " + e.getMessage() : e.getMessage()), e);
			}
		}
	}

	private static Path folderOf(BrivezoResource target, Map<String, Object> properties) {
		if (properties != null && properties.get("path") instanceof String path && !path.isBlank()) {
			return Path.of(path);
		}
		if (target != null && target.getPath() != null) {
			return target.getPath();
		}
		throw new IllegalArgumentException("no folder given");
	}

	private static Map<String, Object> list(Path dir) throws IOException {
		List<Map<String, Object>> entries = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			for (Path child : stream) {
				BrivezoResource entry = entry(child);
				entries.add(Map.of("name", entry.getName(), "folder", entry.isFolder(), "size", entry.getLength()));
			}
		}
		entries.sort(Comparator.comparing(e -> (String) e.get("name")));
		return Map.of("path", dir.toString(), "entries", entries);
	}

	private static Map<String, Object> mkdir(Path parent, Object requestedName) throws IOException {
		Path created;
		if (requestedName instanceof String name && !name.isBlank()) {
			created = parent.resolve(name.strip()).normalize();
			if (!parent.toAbsolutePath().normalize().equals(created.toAbsolutePath().getParent())) {
				throw new IllegalArgumentException("'" + name + "' is not a folder name");
			}
		} else {
			created = parent.resolve("New folder");
			for (int i = 2; Files.exists(created); i++) {
				created = parent.resolve("New folder (" + i + ")");
			}
		}
		Files.createDirectory(created);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("path", created.toString());
		result.put("message", "Created " + created.getFileName());
		return result;
	}

	private static void delete(List<BrivezoResource> resources, BrivezoPluginCallback callback) throws IOException {
		List<Path> paths = resources == null ? List.of() : resources.stream()
				.filter(r -> !"..".equals(r.getName()) && r.getPath() != null)
				.map(BrivezoResource::getPath).toList();
		if (paths.isEmpty()) {
			return;
		}
		String question = paths.size() == 1 ? "Delete " + paths.getFirst().getFileName() + "?"
				: "Delete " + paths.size() + " entries?";
		if (callback == null || !callback.confirm(question, paths.getFirst().toString(), "This cannot be undone.")) {
			return;
		}
		for (Path path : paths) {
			if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
				try (Stream<Path> tree = Files.walk(path)) {
					for (Path p : tree.sorted(Comparator.reverseOrder()).toList()) {
						Files.delete(p);
					}
				}
			} else {
				Files.deleteIfExists(path);
			}
		}
		report(callback, Map.of("deleted", paths.size(), "message", "Deleted " + paths.size() + " entries"));
	}

	private static void restore(Map<String, Object> properties) {
		Object state = properties.get("workspace.state");
		if (!(state instanceof String path) || path.isBlank()) {
			return;
		}
		Path dir = Path.of(path);
		if (!Files.isDirectory(dir) || !Files.isReadable(dir)) {
			properties.put("workspace.restore.result", "skip");
			return;
		}
		BrivezoResource folder = entry(dir);
		properties.put("workspace.restore.resource", folder);
		properties.put("workspace.restore.result", "restored");
	}

	private static void report(BrivezoPluginCallback callback, Map<String, Object> result) {
		if (callback != null) {
			callback.onResult(result);
			callback.onComplete();
		}
	}
}
