package dev.brivezo.commander.workspace;

import lombok.Getter;
import lombok.Setter;

/**
 * The scope of one workspace: its id, name and whether it is the active one. Its settings live in the
 * namespaces {@code <base>@<id>} that {@link #matches(String, String)} recognises.
 */
@Getter
@Setter
public final class WorkspaceScope {

	private final String id;
	private String name;
	/**
	 * Shown by toString only.
	 */
	private boolean active;

	public WorkspaceScope(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	/** The settings namespace of {@code base} in this workspace. */
	public String namespace(String base) {
		// For example, base "A.B" and id "x1" give "A.B@x1".
		return base + "@" + id;
	}

	/** Whether {@code namespace} is {@code base} or a workspace's copy of it. */
	public static boolean matches(String base, String namespace) {
		// For example, with base "A", both "A" and "A@x1" match, while "AB" and "A.B" do not; a
		// null namespace never matches.
		return namespace != null && (namespace.equals(base) || namespace.startsWith(base + "@"));
	}

	@Override
	public String toString() {
		return "Workspace[" + id + ", " + name + (active ? ", active" : "") + "]";
	}
}
