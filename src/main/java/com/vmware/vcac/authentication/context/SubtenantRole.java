/*
 * Serializable pair of a role id and name, fixed in the constructor. It defines no equals or
 * hashCode, so a Set of roles compares them by identity.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;

public class SubtenantRole implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String id;
	private final String name;

	public SubtenantRole(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
