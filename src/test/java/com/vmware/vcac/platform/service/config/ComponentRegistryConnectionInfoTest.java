/*
 * Runs one HTTPS server for the whole class and checks two connection-info implementations against
 * it. The consumer builds the registry URI from a base URL and fetches the server's certificate
 * when it is created, and it must fail under the reject-self-signed policy. The mock provider
 * fetches the certificate only when asked for it, returns null for an unreachable port, and falls
 * back to a default URI when given none.
 */
package com.vmware.vcac.platform.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.vmware.vcac.platform.config.ComponentRegistryConnectionInfoProvider;
import com.vmware.vcac.platform.security.SslCertificateTrust;
import com.vmware.vcac.platform.service.config.mock.MockComponentRegistryConnectionInfoProviderImpl;

import java.net.ServerSocket;
import java.net.URI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ComponentRegistryConnectionInfoTest {

	private static HttpsServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = TlsTestServer.start();
		// The server's bound port is read back, so the test does not rely on a fixed port.
		url = "https://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void consumerFetchesRegistryCertificate() throws Exception {
		ComponentRegistryConnectionInfoProvider consumer = new ComponentRegistryConnectionInfoConsumerImpl(url,
				SslCertificateTrust.ACCEPT_SELF_SIGNED_CERTS);
		// The consumer is expected to append the component-registry path to the base URL.
		assertEquals(URI.create(url + "/component-registry/"), consumer.getComponentRegistryUri());
		assertEquals(TlsTestServer.certificate(), consumer.getComponentRegistrySslCertificate());

		IllegalArgumentException rejected = assertThrows(IllegalArgumentException.class,
				() -> new ComponentRegistryConnectionInfoConsumerImpl(url, SslCertificateTrust.REJECT_SELF_SIGNED_CERTS));
		// Only the start of the message is checked, so the text after it may vary.
		assertTrue(rejected.getMessage().startsWith("SSL certificate can't be obtained or trusted"));
	}

	@Test
	void mockProviderFetchesCertificateLazily() throws Exception {
		ComponentRegistryConnectionInfoProvider provider = new MockComponentRegistryConnectionInfoProviderImpl(url, null);
		assertEquals(TlsTestServer.certificate(), provider.getComponentRegistrySslCertificate());

		int closedPort;
		// Binding port 0 and then closing the socket yields a port that is very likely closed,
		// which serves as an unreachable endpoint.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String closedUrl = "https://localhost:" + closedPort + "/component-registry/";
		ComponentRegistryConnectionInfoProvider unreachable = new MockComponentRegistryConnectionInfoProviderImpl(closedUrl, null);
		assertEquals(URI.create(closedUrl), unreachable.getComponentRegistryUri());
		// Connection failure is expected to surface as a null certificate, not as an exception.
		assertNull(unreachable.getComponentRegistrySslCertificate());
		// With no URL given, the default local registry URI is used.
		assertEquals(URI.create("http://localhost:8080/component-registry/"),
				new MockComponentRegistryConnectionInfoProviderImpl(null, null).getComponentRegistryUri());
	}
}
