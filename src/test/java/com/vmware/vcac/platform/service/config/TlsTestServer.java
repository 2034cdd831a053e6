/*
 * Loads the PKCS12 resource /localhost.p12 with a fixed password and hands it out as a KeyStore,
 * as its localhost certificate, or as a file copy for use as a certificate store. start puts the
 * same key material behind an HTTPS server on the loopback address.
 */
package com.vmware.vcac.platform.service.config;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An HTTPS server on localhost with the self-signed certificate of src/test/resources/localhost.p12.
 */
final class TlsTestServer {

	static final String PASSWORD = "changeit";
	static final String ALIAS = "localhost";

	private TlsTestServer() {
	}

	static KeyStore keyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = TlsTestServer.class.getResourceAsStream("/localhost.p12")) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		return keyStore;
	}

	static X509Certificate certificate() throws Exception {
		return (X509Certificate) keyStore().getCertificate(ALIAS);
	}

	/** A copy of the keystore in dir, to be used as a certificate store file. */
	static File copyKeyStore(File dir) throws Exception {
		// Files.copy fails if store.p12 already exists, so at most one copy can be made per
		// directory.
		File file = new File(dir, "store.p12");
		try (InputStream in = TlsTestServer.class.getResourceAsStream("/localhost.p12")) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	static HttpsServer start() throws Exception {
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore(), PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the defaults; only the key managers are
		// set, for the server's own certificate.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, which callers read back through getAddress;
		// backlog 0 takes the system default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.start();
		return server;
	}
}
