/*
 * Serializable holder of a person's first name, last name and email. All three are set once in the
 * constructor and never change, and RequestSecurityContext holds one.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;

public class PersonDetail implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String firstName;
	private final String lastName;
	private final String email;

	public PersonDetail(String firstName, String lastName, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}
}
