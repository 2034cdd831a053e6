/*
 * Runs once per request and installs an Authentication built from the provider's current context
 * into the Spring SecurityContextHolder before passing the request down the chain.
 */
package com.vmware.vcac.authentication.context.mock;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Mock security filter used to set the security context
 */
public class MockSecurityFilter extends OncePerRequestFilter {

    @Autowired
    private RequestSecurityContextProvider<?> securityContextProvider;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        // The finally block clears the provider's per-thread context even when the chain throws,
        // so the next request on a pooled thread gets a freshly built context from configuration.
        // The injected provider must be a MockRequestSecurityContextProvider, or the cast throws
        // ClassCastException.
        try {
            RequestSecurityContext currentSecurityContext = securityContextProvider.currentSecurityContext();
            Authentication authentication = createAuthentication(currentSecurityContext);
            SecurityContextHolder.getContext().setAuthentication(authentication);
            filterChain.doFilter(request, response);
        } finally {
            ((MockRequestSecurityContextProvider)securityContextProvider).clearContext();
        }
    }

    private Authentication createAuthentication(RequestSecurityContext currentSecurityContext) {
        return new MockAuthentication(currentSecurityContext);
    }
}
