/*
 * Implements PropertyEncryptor as a pass-through: encrypt and decrypt both return their argument
 * unchanged, so values round-trip as plain text.
 */
package com.vmware.vcac.authentication.security.util.test;

import com.vmware.vcac.authentication.security.util.PropertyEncryptor;

public class PropertyEncryptorStub implements PropertyEncryptor {

   @Override
   public String encrypt(String property) {
      return property;
   }

   @Override
   public String decrypt(String property) {
      return property;
   }

}
