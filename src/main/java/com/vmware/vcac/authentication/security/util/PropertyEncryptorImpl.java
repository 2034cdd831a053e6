package com.vmware.vcac.authentication.security.util;

import com.vmware.vcac.platform.security.encryption.PropertyEncryptorService;
import com.vmware.vcac.platform.service.config.ConfigurationData;

import java.io.File;

import org.springframework.util.Assert;

/**
 * PropertyEncryptor implementation<br>
 * Encrypts and decrypts properties using the configured encryption key file
 * 
 */
public class PropertyEncryptorImpl implements PropertyEncryptor {
	/**
	 * Service doing the encryption, keyed by the configured encryption key file
	 */
	private final PropertyEncryptorService propertyEncryptorService;

	/**
	 * Instantiates a new PropertyEncryptor
	 * 
	 * @throws IllegalArgumentException if configurationData is null
	 */	
	public PropertyEncryptorImpl(ConfigurationData configurationData) {
		// Checked first, so a null configuration fails with IllegalArgumentException before
		// getCspEncryptionKeyFile is called.
		Assert.notNull(configurationData, "'configurationData' must not be null.");
		// The key file path is read only here, at construction.
		this.propertyEncryptorService = new PropertyEncryptorService(
				new File(configurationData.getCspEncryptionKeyFile()));
	}

	/** {@inheritDoc} */
	@Override
	public String encrypt(String property) {
		// Delegates unchanged to the service built in the constructor.
		return this.propertyEncryptorService.encrypt(property);
	}

	/** {@inheritDoc} */
	@Override
	public String decrypt(String property) {
		return this.propertyEncryptorService.decrypt(property);
	}

}
