/*
 * Starts a Spring context with the mock provider and filter, and hands the filter bean to Jetty
 * for plain requests on every path. A servlet on every path reads the authentication the filter
 * set and prints its name, principal, authorities and tenant. The main thread blocks in
 * server.join until the server stops.
 */
package com.vmware.vcac.authentication.context.mock;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A web service as a consumer builds it: Spring registers the mock provider and the mock filter,
 * and an embedded Jetty on localhost puts the filter in front of a servlet that prints who is
 * calling. The port is the system property example.port (8080); mock.tenant.name,
 * mock.principal.name, mock.principal.domain and asAdmin are read as system properties.
 */
public class MockSecurityExample {

	public static void main(String[] args) throws Exception {
		// Passing the classes to the constructor registers them and refreshes the context in one
		// step, so the filter bean is ready for getBean.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				MockRequestSecurityContextProvider.class, MockSecurityFilter.class);

		ServletContextHandler handler = new ServletContextHandler();
		// With DispatcherType.REQUEST only, forwards, includes and error dispatches do not pass
		// through the filter.
		handler.addFilter(new FilterHolder(context.getBean(MockSecurityFilter.class)), "/*",
				EnumSet.of(DispatcherType.REQUEST));
		handler.addServlet(new ServletHolder(new WhoAmIServlet()), "/*");

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		// Integer.getInteger falls back to 8080 when example.port is unset or not a number; port 0
		// lets Jetty choose a free port.
		connector.setPort(Integer.getInteger("example.port", 8080));
		server.addConnector(connector);
		server.setHandler(handler);
		server.start();
		// getLocalPort reports the port actually bound, which differs from the configured one when
		// 0 was requested.
		System.out.println("Listening on http://localhost:" + connector.getLocalPort() + "/");
		server.join();
	}

	private static class WhoAmIServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// Requires the filter to have run for this request, so that the current authentication
			// is a RequestSecurityContextWrapper.
			RequestSecurityContext securityContext = ((RequestSecurityContextWrapper) authentication)
					.getRequestSecurityContext();
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.println("name: " + authentication.getName());
			out.println("principal: " + authentication.getPrincipal());
			out.println("authorities: " + authentication.getAuthorities());
			out.println("tenant: " + securityContext.getCurrentTenant().getName());
		}
	}
}
