package com.vmware.vcac.authentication.security.util;

/**
 * The Interface PropertyEncryptor provides encryption and decryption of a property
 */
public interface PropertyEncryptor {
        /**
         * Takes and returns property values as strings in both directions.
         */
        public String encrypt(String property);
        public String decrypt(String property);
}
