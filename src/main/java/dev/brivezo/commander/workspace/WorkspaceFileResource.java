/*
 * Builds a plugin resource for a file on disk, filling name, path, id, flags, size and times from
 * one attribute read, and opens its contents on request.
 */
package dev.brivezo.commander.workspace;

import dev.brivezo.platform.plugin.BrivezoResource;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import lombok.SneakyThrows;

/**
 * A {@link BrivezoResource} for a file on disk, built from its path.
 */
public final class WorkspaceFileResource extends BrivezoResource {

	private WorkspaceFileResource(Path path) {
		super(path);
	}

	/**
	 * Reads the file's attributes into a new resource for its absolute, normalized path.
	 */
	@SneakyThrows
	public static WorkspaceFileResource fromPath(Path path) {
		Path absolute = path.toAbsolutePath().normalize();
		BasicFileAttributes attributes = Files.readAttributes(absolute, BasicFileAttributes.class);
		WorkspaceFileResource resource = new WorkspaceFileResource(absolute);
		Path fileName = absolute.getFileName();
		// A path with no file name, such as a root, uses the whole path.
		resource.setName(fileName == null ? absolute.toString() : fileName.toString());
		resource.setFullPath(absolute.toString());
		// The id is the full path, so it stays equal for the same file.
		resource.setUuid(absolute.toString());
		resource.setFolder(attributes.isDirectory());
		resource.setLink(Files.isSymbolicLink(absolute));
		resource.setLength(attributes.size());
		resource.setLastModifiedDateTime(toLocalDateTime(attributes.lastModifiedTime().toInstant()));
		resource.setCreatedDateTime(toLocalDateTime(attributes.creationTime().toInstant()));
		resource.setLastAccessDateTime(toLocalDateTime(attributes.lastAccessTime().toInstant()));
		return resource;
	}

	@Override
	@SneakyThrows
	public InputStream openInputStream(OpenOption... options) {
		return Files.newInputStream(getPath(), options);
	}

	/**
	 * Converts in the system default time zone, so shown times follow the host's zone.
	 */
	private static LocalDateTime toLocalDateTime(Instant value) {
		return LocalDateTime.ofInstant(value, ZoneId.systemDefault());
	}
}
