/*
 * Exercises the mock security classes inside a real Spring context. The tests expect the provider
 * to build a request security context from environment properties and to keep one per thread.
 * During a request the filter must expose that context as the Spring Security authentication and
 * clear the provider's thread state afterwards, even when the chain throws. The last two tests
 * check how MockAuthentication presents a context, and that a default mock context with its
 * subtenants survives Java serialization. Each context-starting test closes its context with
 * try-with-resources so beans do not carry over between tests.
 */
package com.vmware.vcac.authentication.context.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextWrapper;
import com.vmware.vcac.authentication.context.Subtenant;
import com.vmware.vcac.authentication.context.Tenant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.env.MockPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

class MockSecurityContextTest {

	/** A Spring context that registers the provider and the filter, as a consuming service does. */
	private static AnnotationConfigApplicationContext start(MockPropertySource properties) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst gives the test's properties precedence over every other source, such as system
		// properties, so each test sees its own overrides.
		context.getEnvironment().getPropertySources().addFirst(properties);
		context.register(MockRequestSecurityContextProvider.class, MockSecurityFilter.class);
		// refresh instantiates the registered beans; calling getBean before it would fail.
		context.refresh();
		return context;
	}

	/**
	 * Builds a HashSet so assertions compare contents regardless of order.
	 */
	private static Set<String> set(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	@Test
	void providerBuildsContextFromProperties() {
		// An empty property source leaves every setting at its default: the default principal and
		// tenant, null credentials and the two non-admin authorities.
		try (AnnotationConfigApplicationContext context = start(new MockPropertySource())) {
			MockRequestSecurityContextProvider provider = context.getBean(MockRequestSecurityContextProvider.class);
			assertEquals("user@pepsi.com", provider.getPrincipalId());
			assertEquals("pepsi", provider.getTenantId());
			assertNull(provider.getCredentials());
			// getAuthorities returns a Collection; copying it into a HashSet makes the comparison
			// independent of order.
			assertEquals(set("MY_TENANT_MANAGEMENT", "TENANT_USER_DATA_MANAGEMENT"),
					new HashSet<>(provider.currentSecurityContext().getAuthorities()));
		}
		// asAdmin=true is expected to replace the non-admin authorities with the single
		// system-management authority. The three mock properties set the tenant and the
		// principal's name and domain, which getPrincipalId joins as name@domain.
		try (AnnotationConfigApplicationContext context = start(new MockPropertySource().withProperty("asAdmin", "true")
				.withProperty("mock.tenant.name", "acme").withProperty("mock.principal.name", "admin")
				.withProperty("mock.principal.domain", "acme.com"))) {
			MockRequestSecurityContextProvider provider = context.getBean(MockRequestSecurityContextProvider.class);
			assertEquals("admin@acme.com", provider.getPrincipalId());
			assertEquals("acme", provider.getTenantId());
			assertEquals(set("SYSTEM_TENANT_MANAGEMENT"), new HashSet<>(provider.currentSecurityContext().getAuthorities()));
		}
	}

	@Test
	void providerKeepsOneContextPerThread() throws Exception {
		try (AnnotationConfigApplicationContext context = start(new MockPropertySource())) {
			MockRequestSecurityContextProvider provider = context.getBean(MockRequestSecurityContextProvider.class);
			// A context set on this thread must not leak to other threads, so the new thread below
			// still sees the default tenant. Principal and authorities are passed as null.
			provider.setCurrentSecurityContext(new MockRequestSecurityContext(new Tenant("other"), null, null));
			assertEquals("other", provider.getTenantId());
			AtomicReference<String> otherThreadTenant = new AtomicReference<>();
			Thread otherThread = new Thread(() -> otherThreadTenant.set(provider.getTenantId()));
			otherThread.start();
			// join makes the other thread finish before the assertion reads what it stored.
			otherThread.join();
			assertEquals("pepsi", otherThreadTenant.get());

			// After clearContext the provider falls back to a context with the default tenant.
			provider.clearContext();
			assertEquals("pepsi", provider.getTenantId());
			// A null context must be refused with IllegalArgumentException rather than stored.
			assertThrows(IllegalArgumentException.class, () -> provider.setCurrentSecurityContext(null));
		}
	}

	@Test
	void filterSetsAuthenticationAndClearsContextAfterRequest() throws Exception {
		try (AnnotationConfigApplicationContext context = start(new MockPropertySource())) {
			MockRequestSecurityContextProvider provider = context.getBean(MockRequestSecurityContextProvider.class);
			MockSecurityFilter filter = context.getBean(MockSecurityFilter.class);
			// A distinct context instance lets the test check by identity which context the filter
			// exposes.
			RequestSecurityContext requestContext = new MockRequestSecurityContext(new Tenant("other"), null, null);
			provider.setCurrentSecurityContext(requestContext);

			AtomicReference<Authentication> seen = new AtomicReference<>();
			// The lambda acts as the FilterChain. It runs inside the filter, so it captures the
			// authentication that is current during the request.
			filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(),
					(request, response) -> seen.set(SecurityContextHolder.getContext().getAuthentication()));
			// The authentication must wrap the very context the provider held for this thread.
			assertSame(requestContext, ((RequestSecurityContextWrapper) seen.get()).getRequestSecurityContext());
			// After the request the provider no longer returns that context, which shows the
			// filter cleared the thread's state.
			assertNotSame(requestContext, provider.currentSecurityContext());

			// The context is set again because the previous request cleared it.
			provider.setCurrentSecurityContext(requestContext);
			// A chain that throws must still leave the context cleared, and the ServletException
			// must propagate out of the filter.
			assertThrows(ServletException.class, () -> filter.doFilter(new MockHttpServletRequest(),
					new MockHttpServletResponse(), (request, response) -> {
						throw new ServletException("failed");
					}));
			assertNotSame(requestContext, provider.currentSecurityContext());
		} finally {
			// Clears Spring Security's thread-bound holder so an authentication set by the filter
			// cannot carry over into other tests on this thread.
			SecurityContextHolder.clearContext();
		}
	}

	@Test
	void authenticationExposesTheContext() {
		// Principal with local name and domain, plus one global authority and no scope
		// authorities.
		RequestSecurityContext requestContext = new MockRequestSecurityContext(new Principal("jane", "acme.com"),
				new AuthoritiesContext(set("READ"), Collections.<String, Set<String>>emptyMap()));
		MockAuthentication authentication = new MockAuthentication(requestContext);

		// getName gives the name@domain form, while getPrincipal gives only the local name. Each
		// authority string becomes a SimpleGrantedAuthority.
		assertEquals("jane@acme.com", authentication.getName());
		assertEquals("jane", authentication.getPrincipal());
		assertEquals(Collections.singletonList(new SimpleGrantedAuthority("READ")), authentication.getAuthorities());
		assertTrue(authentication.isAuthenticated());
		assertSame(requestContext, authentication.getRequestSecurityContext());
	}

	@Test
	void requestContextHasDefaultsAndSerializes() throws Exception {
		// The boolean becomes the solution flag. The other fields are expected to come from
		// defaults, including an empty authority set, a person detail and two subtenants.
		MockRequestSecurityContext requestContext = new MockRequestSecurityContext(true);
		assertEquals("pepsi", requestContext.getCurrentTenant().getName());
		assertEquals("user@pepsi.com", requestContext.getCurrentUser().getName());
		assertTrue(requestContext.getAuthorities().isEmpty());
		assertTrue(requestContext.isSolution());
		assertEquals("test@mock.example", requestContext.getPersonDetail().getEmail());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing the authentication serializes the whole graph of context, tenant, principal,
		// authorities, person detail and subtenants, so each of them must be Serializable.
		new ObjectOutputStream(bytes).writeObject(new MockAuthentication(requestContext));
		MockAuthentication copy = (MockAuthentication) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The subtenants are read from the deserialized copy, which shows the list and its roles
		// survive serialization in their original order.
		List<Subtenant> subtenants = copy.getRequestSecurityContext().getSubtenants();
		assertEquals(MockRequestSecurityContext.FIRST_SUBTENANT_ID, subtenants.get(0).getId());
		assertEquals("CSP_SUBTENANT_MANAGER", subtenants.get(0).getRoles().iterator().next().getId());
		assertEquals(MockRequestSecurityContext.SECOND_SUBTENANT_ID, subtenants.get(1).getId());
		assertEquals("CSP_SUPPORT", subtenants.get(1).getRoles().iterator().next().getId());
	}
}
