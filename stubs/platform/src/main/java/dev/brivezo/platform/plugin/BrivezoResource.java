// Stand-in for the maker's plugin SDK (dev.brivezo.platform), written for Brivezo Commander from its callers.
package dev.brivezo.platform.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry a plugin shows: a file, a folder or the parent entry "..".
 */
public class BrivezoResource {

	private final Path path;
	private String name;
	private String fullPath;
	private String uuid;
	private boolean folder;
	private boolean link;
	private boolean hidden;
	private boolean system;
	private long length;
	private LocalDateTime lastModifiedDateTime;
	private LocalDateTime createdDateTime;
	private LocalDateTime lastAccessDateTime;
	private final Map<String, Object> metadata = new LinkedHashMap<>();

	public BrivezoResource(Path path) {
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	public InputStream openInputStream(OpenOption... options) throws IOException {
		return Files.newInputStream(path, options);
	}

	/** The column values and other facts, by name. */
	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public String getMetadata(String key, String defaultValue) {
		Object value = metadata.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getMetadata(String key, boolean defaultValue) {
		Object value = metadata.get(key);
		return value instanceof Boolean b ? b : value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isLink() {
		return link;
	}

	public void setLink(boolean link) {
		this.link = link;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public LocalDateTime getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(LocalDateTime value) {
		this.lastModifiedDateTime = value;
	}

	public LocalDateTime getCreatedDateTime() {
		return createdDateTime;
	}

	public void setCreatedDateTime(LocalDateTime value) {
		this.createdDateTime = value;
	}

	public LocalDateTime getLastAccessDateTime() {
		return lastAccessDateTime;
	}

	public void setLastAccessDateTime(LocalDateTime value) {
		this.lastAccessDateTime = value;
	}

	@Override
	public String toString() {
		return "BrivezoResource[" + (fullPath != null ? fullPath : path) + "]";
	}
}
