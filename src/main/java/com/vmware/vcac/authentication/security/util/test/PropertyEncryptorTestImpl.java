/*
 * Implements PropertyEncryptor by handing both directions to a single PropertyEncryptorService
 * that is built around the key file target/testEncryption.key.
 */
package com.vmware.vcac.authentication.security.util.test;

import com.vmware.vcac.authentication.security.util.PropertyEncryptor;
import com.vmware.vcac.platform.security.encryption.PropertyEncryptorService;

import java.io.File;

public class PropertyEncryptorTestImpl implements PropertyEncryptor  {
   
   /**
    * Static, so every instance of this class shares one service and one key file, created when the
    * class is initialised.
    */
   private static PropertyEncryptorService encryptorService = new PropertyEncryptorService(new File("target/testEncryption.key"));
   
   public String encrypt( String plainText )
   {
      return encryptorService.encrypt(plainText);
   }
   
   public String decrypt( String encrText )
   {
      return encryptorService.decrypt(encrText);
   }
}
