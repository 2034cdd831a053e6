/*
 * Checks the PropertyEncryptor built from ConfigurationData's key-file setting. The cases are a
 * round trip, decryption by a second instance over the same key file, pass-through of plain and
 * null values, failure under a different key, and rejection of a null configuration. A second test
 * covers the two test-support encryptors.
 */
package com.vmware.vcac.authentication.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.security.util.test.PropertyEncryptorStub;
import com.vmware.vcac.authentication.security.util.test.PropertyEncryptorTestImpl;
import com.vmware.vcac.platform.service.config.ConfigurationData;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyEncryptorTest {

	private static PropertyEncryptor encryptor(File keyFile) {
		Properties properties = new Properties();
		// The key file sits in a JUnit temporary directory, and the test expects a missing file to
		// be created with a new key.
		properties.setProperty(ConfigurationData.CSP_ENCRYPTION_KEY_FILE, keyFile.getPath());
		return new PropertyEncryptorImpl(new ConfigurationData(properties));
	}

	@Test
	void encryptsWithTheConfiguredKeyFile(@TempDir File dir) {
		PropertyEncryptor encryptor = encryptor(new File(dir, "encryption.key"));
		String encrypted = encryptor.encrypt("s3cret");
		assertNotEquals("s3cret", encrypted);
		assertEquals("s3cret", encryptor.decrypt(encrypted));
		// A new instance over the same file must decrypt the value, so the key has to be persisted
		// to the file and not kept only in memory.
		assertEquals("s3cret", encryptor(new File(dir, "encryption.key")).decrypt(encrypted));
		assertEquals("plain", encryptor.decrypt("plain"));
		assertNull(encryptor.decrypt(null));

		// other.key does not exist yet, so this instance gets a different new key and decryption
		// must fail.
		PropertyEncryptor otherKey = encryptor(new File(dir, "other.key"));
		assertThrows(IllegalStateException.class, () -> otherKey.decrypt(encrypted));
		assertThrows(IllegalArgumentException.class, () -> new PropertyEncryptorImpl(null));
	}

	@Test
	void encryptorsForCallersTests() {
		PropertyEncryptor testEncryptor = new PropertyEncryptorTestImpl();
		assertEquals("s3cret", testEncryptor.decrypt(testEncryptor.encrypt("s3cret")));
		// The test implementation is expected to leave its key file under target, a path relative
		// to the working directory.
		assertTrue(new File("target/testEncryption.key").exists());
		// The stub's encrypt is expected to return its input unchanged.
		assertEquals("s3cret", new PropertyEncryptorStub().encrypt("s3cret"));
	}
}
