/*
 * Holds a workspace's id and name as a value with generated getters, equality, hashing and text
 * form.
 */
package dev.brivezo.commander.workspace;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public final class WorkspaceDescriptor {

	private String id;
	private String name;

	public WorkspaceDescriptor() {}

	public WorkspaceDescriptor(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
