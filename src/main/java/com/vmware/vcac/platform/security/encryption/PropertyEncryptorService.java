package com.vmware.vcac.platform.security.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts property values with an AES key kept in a key file. The key file is
 * created with a new random key when it does not exist yet. An encrypted value is printable text
 * that starts with {@link #ENCRYPTED_PREFIX}; a value without it is taken as plain and decrypts to
 * itself.
 */
public class PropertyEncryptorService {

   private static final String ENCRYPTED_PREFIX = "{aes}";
   private static final String TRANSFORMATION = "AES/GCM/NoPadding";
   private static final int IV_LENGTH = 12;
   private static final int TAG_BITS = 128;

   private final SecretKey key;

   public PropertyEncryptorService(File keyFile) {
      try {
         if (!keyFile.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            Files.write(keyFile.toPath(), Base64.getEncoder().encode(generator.generateKey().getEncoded()));
         }
         key = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(keyFile.toPath())), "AES");
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Can't read encryption key file " + keyFile.getAbsolutePath(), e);
      }
   }

   public String encrypt(String plainText) {
      if (plainText == null) {
         return null;
      }
      try {
         byte[] iv = new byte[IV_LENGTH];
         new SecureRandom().nextBytes(iv);
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
         byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
         return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(
               ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Can't encrypt value", e);
      }
   }

   /**
    * @throws IllegalStateException if the value was encrypted under another key
    */
   public String decrypt(String encryptedText) {
      if (encryptedText == null || !encryptedText.startsWith(ENCRYPTED_PREFIX)) {
         return encryptedText;
      }
      try {
         byte[] data = Base64.getDecoder().decode(encryptedText.substring(ENCRYPTED_PREFIX.length()));
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
         return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         throw new IllegalStateException("Can't decrypt value", e);
      }
   }
}
