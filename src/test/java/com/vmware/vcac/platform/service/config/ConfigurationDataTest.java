/*
 * Exercises ConfigurationData as a reader of security settings and checks the values its getters
 * derive. It builds ConfigurationData from a properties file, from a Properties object, or from
 * the path that the security.properties system property names. Helpers write property files into a
 * per-test temporary directory and encrypt values with a key file there, so tests can supply
 * stored passwords and client secrets. TlsTestServer supplies the keystore and certificate that
 * handles, providers and the SSO import are compared against. Every test that sets system
 * properties clears them in finally blocks so they do not leak into later tests in the same JVM.
 */
package com.vmware.vcac.platform.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.vmware.vcac.authentication.security.util.PropertyEncryptorImpl;
import com.vmware.vcac.platform.security.FileCertificateStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationDataTest {

	/**
	 * JUnit creates a fresh temporary directory for each test and deletes it afterwards, so names
	 * such as security.properties and store.p12 can be reused across tests.
	 */
	@TempDir
	File dir;

	/**
	 * Pairs up consecutive arguments as key and value, so properties("a", "1", "b", "2") holds a=1
	 * and b=2. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated
	 * key keeps its last value.
	 */
	private static Properties properties(String... keysAndValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	/**
	 * Stores the pairs as a properties file named name inside dir, replacing any file there. With
	 * no pairs the file holds only the timestamp comment that Properties.store writes.
	 */
	private File write(String name, String... keysAndValues) throws IOException {
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			properties(keysAndValues).store(out, null);
		}
		return file;
	}

	/**
	 * Returns a path in dir without touching the file, so encrypt and the instances under test all
	 * name the same key file.
	 */
	private String keyFile() {
		return new File(dir, "encryption.key").getPath();
	}

	/** Encrypted with the key file that keyFile() names, as an installer stores a password. */
	private String encrypt(String value) {
		// Holds only the key-file setting, so the encryptor uses the same key as the instances
		// that are later given the ciphertext.
		return new PropertyEncryptorImpl(new ConfigurationData(properties("csp.encryption.key.file", keyFile())))
				.encrypt(value);
	}

	@Test
	void loadsSecurityProperties() throws Exception {
		// The same value is read three ways: from a file, from a Properties object, and through
		// the no-argument constructor via the security.properties system property.
		File file = write("security.properties", "csp.host", "csp.example:8443");
		assertEquals("csp.example:8443", new ConfigurationData(file).getProperty("csp.host"));
		assertEquals("csp.example:8443", new ConfigurationData(properties("csp.host", "csp.example:8443")).getCspHost());
		// Set only around the no-argument constructor and cleared in finally, so later tests do
		// not pick up this file.
		System.setProperty("security.properties", file.getPath());
		try {
			assertEquals("csp.example:8443", new ConfigurationData().getCspHost());
		} finally {
			System.clearProperty("security.properties");
		}

		// A missing required property fails at the getter, not at construction, and the message
		// names both the key and security.properties.
		IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
				() -> new ConfigurationData(new Properties()).getCspHost());
		assertEquals("Required property: csp.host from property file security.properties is not provided",
				missing.getMessage());
		// There is a store file and a key file but no certificate.store.password, so loading the
		// store fails on the password requirement.
		ConfigurationData noPassword = new ConfigurationData(properties("certificate.store.file",
				TlsTestServer.copyKeyStore(dir).getPath(), "csp.encryption.key.file", keyFile()));
		missing = assertThrows(IllegalArgumentException.class, noPassword::getSslCertificateStore);
		assertEquals("Required property: certificate.store.password from property file security.properties is not provided",
				missing.getMessage());
	}

	@Test
	void ssoProviderMode() {
		// With only vmidentity.websso.host set, the provider is the non-Horizon vmidentity one,
		// with default port 7444.
		ConfigurationData sso2 = new ConfigurationData(properties("vmidentity.websso.host", "sso.example"));
		assertFalse(sso2.isHorizonSso());
		assertEquals("vmidentity", sso2.getSsoProvider());
		assertEquals(7444, sso2.getDefaultSsoPort());
		// asSso2Sso returns the same instance when it is already in that mode. asHorizonSso
		// returns another instance that keeps the SSO host but reports provider horizon and
		// default port 443.
		assertSame(sso2, sso2.asSso2Sso());
		ConfigurationData asHorizon = sso2.asHorizonSso();
		assertEquals("horizon", asHorizon.getSsoProvider());
		assertEquals(443, asHorizon.getDefaultSsoPort());
		assertEquals("sso.example", asHorizon.getSsoHost());

		// The provider value is matched here with a capital H.
		ConfigurationData horizon = new ConfigurationData(properties("sso.provider", "Horizon"));
		assertTrue(horizon.isHorizonSso());
		assertSame(horizon, horizon.asHorizonSso());
		assertFalse(horizon.asSso2Sso().isHorizonSso());
	}

	@Test
	void hostsAndDefaults() {
		ConfigurationData data = new ConfigurationData(properties("csp.host", "csp.example:8443", "va.hostname",
				"va.example", "csp.encryption.key.file", "/etc/key", "csp.component.registry.url",
				"https://csp.example:8443/component-registry/"));
		assertEquals("csp.example:8443", data.getCspHost());
		assertEquals("va.example", data.getVaHost());
		// The system property wins over the stored value, even on an instance built before it was
		// set.
		System.setProperty("va.hostname", "va.system");
		try {
			assertEquals("va.system", data.getVaHost());
		} finally {
			System.clearProperty("va.hostname");
		}
		// With no vmidentity.websso.tenant the principal uses vsphere.local; with tenant acme it
		// becomes administrator@acme.
		assertEquals("administrator@vsphere.local", data.getDefaultTenantAdministratorPrincipal());
		assertEquals("administrator@acme",
				new ConfigurationData(properties("vmidentity.websso.tenant", "acme")).getDefaultTenantAdministratorPrincipal());
		assertEquals("en", data.getDefaultSupportedSystemLocale());
		assertEquals("/etc/key", data.getCspEncryptionKeyFile());
		assertEquals(URI.create("https://csp.example:8443/component-registry/"), data.getComponentRegistryUri());
	}

	@Test
	void hostStrings() throws Exception {
		// One URL carries every part. The second argument of extractPort, extractPath and
		// extractQuery is what they return when that part is absent, as the bare host cases below
		// show.
		String url = "https://csp.example:8443/catalog/items?page=2";
		assertEquals("https", ConfigurationData.parseHostString(url).group("scheme"));
		assertEquals("csp.example", ConfigurationData.extractHost(url));
		assertEquals(8443, ConfigurationData.extractPort(url, 443));
		assertEquals("/catalog/items", ConfigurationData.extractPath(url, "/"));
		assertEquals("page=2", ConfigurationData.extractQuery(url, ""));

		assertEquals(443, ConfigurationData.extractPort("csp.example", 443));
		assertEquals("/", ConfigurationData.extractPath("csp.example", "/"));
		assertEquals("", ConfigurationData.extractQuery("csp.example/catalog", ""));

		// IPv6 literals keep their brackets in extractHost and lose them in extractHostUnEscaped,
		// and the port after the closing bracket is still found.
		assertEquals("[::1]", ConfigurationData.extractHost("[::1]:8443"));
		assertEquals("::1", ConfigurationData.extractHostUnEscaped("https://[::1]:8443/"));
		assertEquals(8443, ConfigurationData.extractPort("[::1]:8443", 443));

		// With true, a missing port is filled with the scheme default, 443 for https; with false
		// the URL keeps port -1.
		assertEquals(new URL("https://csp.example:443/catalog"),
				ConfigurationData.parseHost("https://csp.example/catalog", true));
		assertEquals(-1, ConfigurationData.parseHost("https://csp.example/catalog", false).getPort());
		// parseHost needs a scheme, and parseHostString rejects a space in the host.
		assertThrows(MalformedURLException.class, () -> ConfigurationData.parseHost("csp.example:443"));
		assertThrows(IllegalArgumentException.class, () -> ConfigurationData.parseHostString("csp example"));
	}

	@Test
	void serviceHostInfo() {
		// service.path.catalog gives the path, while host and port are split from csp.host, with
		// the port kept as the string 8443.
		ConfigurationData.ServiceUrlInfo info = new ConfigurationData(properties("service.schema", "https", "csp.host",
				"csp.example:8443", "service.path.catalog", "/catalog")).getServiceHostInfo("catalog");
		assertEquals(Arrays.asList("https", "csp.example", "8443", "/catalog"),
				Arrays.asList(info.schema, info.host, info.port, info.path));

		// service.host and service.port take precedence over csp.host, and with no schema or path
		// keys those fields are null, not defaulted.
		info = new ConfigurationData(properties("csp.host", "csp.example:8443", "service.host", "catalog.example",
				"service.port", "9443")).getServiceHostInfo("catalog");
		assertEquals(Arrays.asList(null, "catalog.example", "9443", null),
				Arrays.asList(info.schema, info.host, info.port, info.path));
	}

	@Test
	void certificateStoresAndHandles() throws Exception {
		// Every alias here names the single localhost entry of the copied keystore, so each handle
		// and provider must return the same certificate.
		X509Certificate certificate = TlsTestServer.certificate();
		File storeFile = TlsTestServer.copyKeyStore(dir);
		ConfigurationData data = new ConfigurationData(properties("certificate.store.file", storeFile.getPath(),
				"certificate.store.password", encrypt(TlsTestServer.PASSWORD), "csp.encryption.key.file", keyFile(),
				"certificate.store.ssl.alias", TlsTestServer.ALIAS, "csp.component.registry.ssl.alias",
				TlsTestServer.ALIAS, "csp.component.registry.url", "https://csp.example/component-registry/"));
		assertEquals(certificate, data.getCspSslCertificateHandle().getCertificate());
		assertEquals(certificate, data.getSslCertificateHandle().getCertificate());
		assertEquals(certificate, data.getCertificateHandleForAlias(TlsTestServer.ALIAS).getCertificate());
		// No solution-user alias is set, so that handle reports that it does not exist instead of
		// throwing.
		assertFalse(data.getSolutionUserCertificateHanlde().exists());
		assertEquals(certificate, new CspSslCertificateProvider(data).getDefaultSslCertificate());
		ComponentRegistryConnectionInfoProviderImpl registry = new ComponentRegistryConnectionInfoProviderImpl(data);
		assertEquals(certificate, registry.getComponentRegistrySslCertificate());
		assertEquals(URI.create("https://csp.example/component-registry/"), registry.getComponentRegistryUri());

		// Only the service alias is set, to a name absent from the store, so the SSL handle does
		// not exist.
		ConfigurationData serviceAlias = new ConfigurationData(properties("certificate.store.file", storeFile.getPath(),
				"certificate.store.password", encrypt(TlsTestServer.PASSWORD), "csp.encryption.key.file", keyFile(),
				"certificate.store.ssl.service.alias", "service"));
		assertFalse(serviceAlias.getSslCertificateHandle().exists());

		// Without certificate.store.file, the store and its password come from the JSSE trust
		// store system properties, and that password is also decrypted with the key file.
		System.setProperty("javax.net.ssl.trustStore", storeFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", encrypt(TlsTestServer.PASSWORD));
		try {
			ConfigurationData trustStore = new ConfigurationData(properties("csp.encryption.key.file", keyFile()));
			assertEquals(TlsTestServer.PASSWORD, trustStore.decryptDefaultSslKeystorePassword());
			assertEquals(certificate, trustStore.getSslCertificateStore().getCertificate(TlsTestServer.ALIAS));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void importsSsoServerCertificate() throws Exception {
		// The server presents the localhost certificate on an ephemeral loopback port.
		HttpsServer server = TlsTestServer.start();
		try {
			File storeFile = TlsTestServer.copyKeyStore(dir);
			// The copied store has no websso entry at first; after the handle is read, opening the
			// store file directly shows the server's certificate saved under websso.
			ConfigurationData data = new ConfigurationData(properties("certificate.store.file", storeFile.getPath(),
					"certificate.store.password", encrypt(TlsTestServer.PASSWORD), "csp.encryption.key.file", keyFile(),
					"certificate.store.websso.alias", "websso", "vmidentity.websso.host",
					"localhost:" + server.getAddress().getPort()));
			assertEquals(TlsTestServer.certificate(), data.getSsoSslCertificateHandle().getCertificate());
			assertEquals(TlsTestServer.certificate(),
					new FileCertificateStore(storeFile, TlsTestServer.PASSWORD).getCertificate("websso"));
		} finally {
			// A zero delay releases the port at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	void solutionUsers() throws Exception {
		// ConfigurationData(File) also picks up solution-users.properties from the same directory,
		// and the assertions below depend on that.
		File securityFile = write("security.properties", "sso.provider", "horizon", "csp.encryption.key.file", keyFile(),
				"catalog.client", "catalog");
		// Keys ending in .secret hold encrypted secrets. cafe is the default solution user,
		// cafe_cli is the CLI client, and catalog is a service client reached through
		// catalog.client.
		write("solution-users.properties", "cafe", "cafe-id", "cafe.secret", encrypt("cafe-secret"), "cafe_cli",
				"cli-id", "catalog", "catalog-id", "catalog.secret", encrypt("catalog-secret"));
		ConfigurationData data = new ConfigurationData(securityFile);
		assertEquals("cafe", data.getSolutionUserKey());
		assertEquals("cafe_cli", data.getCafeCliClientKey());
		assertEquals("cli-id", data.getCafeCliClientId());
		assertEquals("catalog-id", data.getSolutionName("catalog"));
		// Two calls give different names, so each name carries a generated suffix after cafe-.
		assertTrue(data.generateNewSolutionUserName().startsWith("cafe-"));
		assertNotEquals(data.generateNewSolutionUserName(), data.generateNewSolutionUserName());
		assertEquals("catalog.secret", data.getClientSecretKey("catalog"));
		assertEquals("cafe-id", data.getUserClientId());
		assertEquals("cafe-secret", data.getUserClientSecret());
		// catalog.client in security.properties names the key catalog, whose id and decrypted
		// secret are returned.
		assertEquals("catalog-id", data.getClientId("catalog.client"));
		assertEquals("catalog-secret", data.getClientSecret("catalog.client"));

		// The same files are loaded, but client ids and secrets are rejected outside Horizon mode.
		ConfigurationData sso2 = data.asSso2Sso();
		assertThrows(IllegalArgumentException.class, sso2::getUserClientId);
		assertThrows(IllegalArgumentException.class, () -> sso2.getClientSecret("catalog.client"));
	}

	@Test
	void featureFlags() throws Exception {
		String upgrade = ConfigurationData.UPGRADE_IN_PROGRESS_FEATURE_NAME;
		// This security.properties is empty; the first assertions show that the features file
		// beside it is still found.
		File securityFile = write("security.properties");
		String featuresPath = write("enabled-features.properties", upgrade, "true", "feature.on", "true",
				"feature.off", "no").getPath();
		ConfigurationData data = new ConfigurationData(securityFile);
		try {
			// The cache expires at once, so each call reads the file.
			System.setProperty(ConfigurationData.ENABLE_FEATURE_FILE_RELOAD_PROP_NAME, "0");
			// finishUpgrade clears the flag although the file still says true. The upgrade key is
			// not listed among the enabled features, and feature.off with value no is left out
			// too.
			data.finishUpgrade();
			assertFalse(data.isUpgradeInProgress());
			assertEquals(new HashSet<>(Arrays.asList("feature.on")), data.getEnabledFeatureSet());

			// The file is rewritten without feature.off, and a fresh instance pointed at it
			// through the system property sees the upgrade flag.
			write("enabled-features.properties", upgrade, "true", "feature.on", "true");
			System.setProperty(ConfigurationData.ENABLE_FEATUREPROPERTY_FILE, featuresPath);
			assertTrue(new ConfigurationData(new Properties()).isUpgradeInProgress());

			// The cache lasts an hour, so only finishUpgrade can reset the flag it holds.
			System.setProperty(ConfigurationData.ENABLE_FEATURE_FILE_RELOAD_PROP_NAME, "3600000");
			// data reports the flag again from the rewritten file, despite the earlier
			// finishUpgrade.
			assertTrue(data.isUpgradeInProgress());
			data.finishUpgrade();
			assertFalse(data.isUpgradeInProgress());
			// The static overload reads the given path and lists only feature.on, the one key set
			// to true other than the upgrade flag.
			assertEquals(new HashSet<>(Arrays.asList("feature.on")), ConfigurationData.getEnabledFeatureSet(featuresPath));
		} finally {
			System.clearProperty(ConfigurationData.ENABLE_FEATURE_FILE_RELOAD_PROP_NAME);
			System.clearProperty(ConfigurationData.ENABLE_FEATUREPROPERTY_FILE);
		}
	}
}
