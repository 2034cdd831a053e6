package com.vmware.vcac.authentication.context.mock;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;
import com.vmware.vcac.authentication.context.Tenant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

/**
 * Mock authentication provider<br>
 * It is used to supply the mock security filter with a security context object
 * <p>
 * The context is held per thread; when none is set, a new one is built from
 * the mock configuration and kept for the current thread.
 */
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class MockRequestSecurityContextProvider implements RequestSecurityContextProvider<String>, InitializingBean, DisposableBean {

    /**
     * Each property falls back to the matching MockRequestSecurityContext constant when it is not
     * configured.
     */
    @Value("${mock.tenant.name:" + MockRequestSecurityContext.TENANT_NAME + "}")
    private String tenantName;

    @Value("${mock.principal.name:" + MockRequestSecurityContext.PRINCIPAL_NAME + "}")
    private String principalName;

    @Value("${mock.principal.domain:" + MockRequestSecurityContext.PRINCIPAL_DOMAIN + "}")
    private String principalDomain;

    @Autowired
    private Environment env;
    
    /**
     * Static, so all provider instances share one slot per thread; a context set through one
     * instance is seen by the others on that thread.
     */
    private static final ThreadLocal<RequestSecurityContext> contextHolder = new ThreadLocal<>();

	@Override
	public RequestSecurityContext currentSecurityContext() {
		// If the thread has no context, for example after clearContext, a fresh one is built from
		// the current configuration and kept for later calls on this thread.
		RequestSecurityContext ctx = contextHolder.get();

		if (ctx == null) {
			ctx = createMockContext();
			contextHolder.set(ctx);
		}

		return ctx;
	}
	
  
    /**
     * Changes the context used by the provider. May be used to query the provider for different 
     * security contexts, i.e. to supply a different context for each simulated request.
     * @param requestSecurityContext the context to be used on THE CURRENT (simulated) REQUEST!!
     * Must not be null.
     */
    public void setCurrentSecurityContext(RequestSecurityContext requestSecurityContext) {
        Assert.notNull(requestSecurityContext, "Only non-null SecurityContext instances are permitted");
        contextHolder.set(requestSecurityContext);
    }

    /**
     * Clears the context of the current thread.
     */
    public void clearContext() {
        contextHolder.remove();
    }
    /**
     * Initialize the mock context by creating an instance using current configuration.
     */
	@Override
	public void afterPropertiesSet() throws Exception {
		// This sets a context only for the thread that runs bean initialisation; other threads
		// build their own on first use.
		RequestSecurityContext ctx = createMockContext();
		contextHolder.set(ctx);
	}
	
    /**
     * Clear the mock context. Used when destroying the spring bean.
     */
	@Override
	public void destroy() throws Exception {
		// Removes only the calling thread's entry; contexts held by other threads stay.
		clearContext();
	}

	private RequestSecurityContext createMockContext() {
		Set<String> authorities = new HashSet<>();
		// asAdmin defaults to false; true grants only SYSTEM_TENANT_MANAGEMENT, false grants the
		// two tenant-level authorities instead.
		boolean asAdmin = env.getProperty("asAdmin", boolean.class, false);
		if (asAdmin) {
			authorities.add("SYSTEM_TENANT_MANAGEMENT");
		} else {
			authorities.add("MY_TENANT_MANAGEMENT");
			authorities.add("TENANT_USER_DATA_MANAGEMENT");
		}

		// A fixed scope map; SCOPE1 and SCOPE3 both grant PERMISSION2.
		Map<String, Set<String>> scopeAuthorities = new HashMap<>();
		scopeAuthorities.put("SCOPE1",
				new HashSet<>(Arrays.asList("PERMISSION1", "PERMISSION2")));
		scopeAuthorities.put("SCOPE2",
				new HashSet<>(Arrays.asList("PERMISSION3", "PERMISSION4")));
		scopeAuthorities.put("SCOPE3",
				new HashSet<>(Arrays.asList("PERMISSION2")));
		return new MockRequestSecurityContext(new Tenant(tenantName), new Principal(principalName, principalDomain),
				new AuthoritiesContext(authorities, scopeAuthorities));
	}

	@Override
	public String getCredentials() {
		// There are no credentials in mock mode, so callers always get null.
		return null;
	}

	@Override
	public String getPrincipalId() {
		// May build and store a context for this thread as a side effect of
		// currentSecurityContext.
		return currentSecurityContext().getCurrentUser().getName();
	}

	@Override
	public String getTenantId() {
		return currentSecurityContext().getCurrentTenant().getName();	
	}
}
