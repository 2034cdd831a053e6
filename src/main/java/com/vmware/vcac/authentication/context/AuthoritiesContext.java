/*
 * Holds a set of authority names and a map from scope key to the authority names granted in that
 * scope. Both are stored without copying, and the getters return those same objects.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The authorities of a principal, and the authorities it holds per scope.
 */
public class AuthoritiesContext implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared instance whose set and map are the JDK's immutable empty collections, so any attempt
	 * to add to them throws UnsupportedOperationException.
	 */
	public static final AuthoritiesContext EMPTY_CONTEXT = new AuthoritiesContext(
			Collections.<String>emptySet(), Collections.<String, Set<String>>emptyMap());

	private final Set<String> authorities;
	private final Map<String, Set<String>> scopeAuthorities;

	public AuthoritiesContext(Set<String> authorities, Map<String, Set<String>> scopeAuthorities) {
		this.authorities = authorities;
		this.scopeAuthorities = scopeAuthorities;
	}

	public Set<String> getAuthorities() {
		return authorities;
	}

	public Map<String, Set<String>> getScopeAuthorities() {
		return scopeAuthorities;
	}
}
