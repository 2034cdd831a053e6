/*
 * Serializable value holding a subtenant's id, name and role set, all fixed in the constructor.
 * The role set is kept without copying, and its implementation must be serializable for the
 * subtenant to serialize.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.Set;

public class Subtenant implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String id;
	private final String name;
	private final Set<SubtenantRole> roles;

	public Subtenant(String id, String name, Set<SubtenantRole> roles) {
		this.id = id;
		this.name = name;
		this.roles = roles;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Set<SubtenantRole> getRoles() {
		return roles;
	}
}
