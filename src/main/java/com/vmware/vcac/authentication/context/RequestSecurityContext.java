/*
 * Tenant, user, authorities and the solution flag are fixed at construction. Person detail and
 * subtenants are mutable and stay null until their setters are called. Authority lookups go to the
 * AuthoritiesContext, so a null context given to the constructor makes getAuthorities throw
 * NullPointerException.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Security context of the current request: its tenant, user and authorities.
 */
public class RequestSecurityContext implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Tenant currentTenant;
	private final Principal currentUser;
	private final AuthoritiesContext authoritiesContext;
	private final boolean solution;
	/**
	 * Not final: it is null until setPersonDetail is called.
	 */
	private PersonDetail personDetail;
	/**
	 * Serializing this context also writes this list, so the list given to setSubtenants must be
	 * of a serializable implementation.
	 */
	private List<Subtenant> subtenants;

	public RequestSecurityContext(Tenant currentTenant, Principal currentUser, AuthoritiesContext authoritiesContext,
			boolean solution) {
		this.currentTenant = currentTenant;
		this.currentUser = currentUser;
		this.authoritiesContext = authoritiesContext;
		this.solution = solution;
	}

	public Tenant getCurrentTenant() {
		return currentTenant;
	}

	public Principal getCurrentUser() {
		return currentUser;
	}

	/**
	 * The authority names of this context's AuthoritiesContext.
	 */
	public Collection<String> getAuthorities() {
		// Returns the AuthoritiesContext's own set, not a copy; scope authorities are not
		// reachable through this method.
		return authoritiesContext.getAuthorities();
	}

	public boolean isSolution() {
		return solution;
	}

	public PersonDetail getPersonDetail() {
		return personDetail;
	}

	public void setPersonDetail(PersonDetail personDetail) {
		this.personDetail = personDetail;
	}

	public List<Subtenant> getSubtenants() {
		return subtenants;
	}

	public void setSubtenants(List<Subtenant> subtenants) {
		this.subtenants = subtenants;
	}
}
