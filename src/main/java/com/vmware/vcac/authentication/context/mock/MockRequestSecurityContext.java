/*
 * Builds a RequestSecurityContext filled with fixed test data. Every constructor funnels into the
 * four-argument one, which replaces each null tenant, principal or authorities argument with the
 * matching static default. It then always attaches the same person detail and two subtenants. The
 * static default factories can also be called directly to build matching pieces elsewhere.
 */
package com.vmware.vcac.authentication.context.mock;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.PersonDetail;
import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Subtenant;
import com.vmware.vcac.authentication.context.SubtenantRole;
import com.vmware.vcac.authentication.context.Tenant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Mock request security context<br>
 * Used to create a static instance of security context for development environment<br>
 * User can add any property at creation time to simulate different tenants, principals, privileges
 * 
 * Factory methods to generate default instances of tenant, user, authoritiesContext available for convenience.
 */
public class MockRequestSecurityContext extends RequestSecurityContext {
	
	private static final long serialVersionUID = 1L;
	public static final String PRINCIPAL_NAME = "user";
	public static final String PRINCIPAL_DOMAIN = "pepsi.com";
	public static final String TENANT_NAME = "pepsi";
	public static final String PERSON_DETAIL_EMAIL = "test@mock.example";
	public static final String PERSON_DETAIL_LAST_NAME = "Testerov";
	public static final String PERSON_DETAIL_FIRST_NAME = "Test";
	/**
	 * The subtenant IDs are random UUIDs generated once when the class loads, so they are the same
	 * for every instance within one JVM run but differ between runs; tests should read these
	 * constants rather than hard-code IDs.
	 */
	public static final String FIRST_SUBTENANT_ID = UUID.randomUUID().toString();
	public static final String FIRST_SUBTENANT_NAME = "R&D";
	public static final String SECOND_SUBTENANT_ID = UUID.randomUUID().toString();
	public static final String SECOND_SUBTENANT_NAME = "Sales";

	/**
	 * With no arguments the context holds tenant pepsi, principal user with domain pepsi.com, the
	 * empty authorities context and solution set to false.
	 */
	public MockRequestSecurityContext() {
		this(null, null, null, false);
	}
	
	public MockRequestSecurityContext(AuthoritiesContext authorizationContext) {
		this(null, null, authorizationContext, false);
	}
	
	public MockRequestSecurityContext(Principal principal, AuthoritiesContext authorizationContext) {
		this(null, principal, authorizationContext, false);
	}
	
	public MockRequestSecurityContext(Principal principal, AuthoritiesContext authorizationContext, boolean solution) {
		this(null, principal, authorizationContext, solution);
	}
	
	public MockRequestSecurityContext(Tenant tenant, Principal principal, AuthoritiesContext authorizationContext) {
		this(tenant, principal, authorizationContext, false);
	}

	public MockRequestSecurityContext(boolean solution) {
		this(null, null, null, solution);
	}
	
	public MockRequestSecurityContext(AuthoritiesContext authorizationContext, boolean solution) {
		this(null, null, authorizationContext, solution);
	}

	/**
	 * The null checks sit inside the super call because a constructor must call super first; the
	 * person detail and subtenants are set afterwards and are the same for every instance,
	 * whatever arguments were passed.
	 */
	public MockRequestSecurityContext(Tenant tenant, Principal principal, AuthoritiesContext authorizationContext, boolean solution) {
		super (
			tenant == null ? defaultTenant() : tenant,
			principal == null ? defaultUser() : principal,
			authorizationContext == null ? defaultContext() : authorizationContext,
			solution
		);

        setPersonDetail(new PersonDetail(PERSON_DETAIL_FIRST_NAME, PERSON_DETAIL_LAST_NAME, PERSON_DETAIL_EMAIL));

        // Each subtenant gets its own single-role set: R&D holds the manager role and Sales the
        // support role.
        Set<SubtenantRole> roles1 = new HashSet<>();
        roles1.add(new SubtenantRole("CSP_SUBTENANT_MANAGER", "Manager"));

        Set<SubtenantRole> roles2 = new HashSet<>();
        roles2.add(new SubtenantRole("CSP_SUPPORT", "Support"));

        List<Subtenant> subtenants = new ArrayList<>();
        subtenants.add(new Subtenant(FIRST_SUBTENANT_ID, FIRST_SUBTENANT_NAME, roles1));
        subtenants.add(new Subtenant(SECOND_SUBTENANT_ID, SECOND_SUBTENANT_NAME, roles2));

        setSubtenants(subtenants);
	}
	
	public static Tenant  defaultTenant() {
		return new Tenant(TENANT_NAME);
	}

	public static Principal defaultUser() {
		return new Principal(PRINCIPAL_NAME, PRINCIPAL_DOMAIN);
	}
	
	public static AuthoritiesContext  defaultContext() {
		// Returns the shared EMPTY_CONTEXT constant rather than a new object, so every
		// default-built context refers to the same AuthoritiesContext instance.
		return AuthoritiesContext.EMPTY_CONTEXT;
	}
}
