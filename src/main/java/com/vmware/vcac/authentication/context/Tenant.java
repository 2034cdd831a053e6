/*
 * Serializable tenant identified only by its name, which is set once and never changes.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;

public class Tenant implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;

	public Tenant(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
