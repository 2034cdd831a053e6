/*
 * Adapts a RequestSecurityContext to the Spring Security Authentication contract so the mock
 * filter can place it in the security context holder. Each accessor reads the wrapped context at
 * call time, so later changes to that context show through, and getRequestSecurityContext hands
 * back the same wrapped object.
 */
package com.vmware.vcac.authentication.context.mock;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextWrapper;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Mock authentication object<br>
 * It is initialized in the mock security filter as the default security context
 * <br>
 * Use <code>new MockAuthentication(RequestSecurityContext)</code> to construct
 * arbitrary authentication object to simulate different user login
 * 
 */
public class MockAuthentication implements Authentication, RequestSecurityContextWrapper {
	private static final long serialVersionUID = 1L;
	private RequestSecurityContext currentSecurityContext;

	public MockAuthentication(RequestSecurityContext currentSecurityContext) {
		this.currentSecurityContext = currentSecurityContext;
	}

	@Override
	public String getName() {
		return currentSecurityContext.getCurrentUser().getName();
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// A fresh list is built on each call, with one SimpleGrantedAuthority per authority
		// string; for example, authorities {MY_TENANT_MANAGEMENT, TENANT_USER_DATA_MANAGEMENT}
		// give two granted authorities, and an empty collection gives an empty list.
		ArrayList<SimpleGrantedAuthority> grantedAuthorities = new ArrayList<>();
		Collection<String> authorities = currentSecurityContext.getAuthorities();
		for (String authority : authorities) {
			grantedAuthorities.add(new SimpleGrantedAuthority(authority));
		}
		return grantedAuthorities;
	}

	@Override
	public Object getCredentials() {
		return "password";
	}

	@Override
	public Object getDetails() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return currentSecurityContext.getCurrentUser().getLocalName();
	}

	@Override
	public boolean isAuthenticated() {
		// Always reports authenticated; setAuthenticated ignores its argument, so this cannot be
		// switched off.
		return true;
	}

	@Override
	public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
		// do nothing
	}

	@Override
	public RequestSecurityContext getRequestSecurityContext() {
		return currentSecurityContext;
	}
}
