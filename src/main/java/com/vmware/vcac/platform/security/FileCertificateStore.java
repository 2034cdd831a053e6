/*
 * Loads the whole keystore into memory once in the constructor and answers every lookup from that
 * copy. Each import adds the entry in memory and then rewrites the entire file with the same
 * password. Changes made to the file by others after construction are not seen, and the next
 * import overwrites them.
 */
package com.vmware.vcac.platform.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Certificate store over a Java KeyStore file (JKS or PKCS12), read when the store is created.
 */
public class FileCertificateStore implements ICertificateStore {

   private final File file;
   private final char[] password;
   private final KeyStore keyStore;

   public FileCertificateStore(File file, String password) {
      this.file = file;
      // A null password throws NullPointerException here, before the file is opened.
      this.password = password.toCharArray();
      try (InputStream in = new FileInputStream(file)) {
         // Uses the JVM's default keystore type; a file of another type fails to load and surfaces
         // as IllegalStateException.
         this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         this.keyStore.load(in, this.password);
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Can't load certificate store " + file.getAbsolutePath(), e);
      }
   }

   @Override
   public X509Certificate getCertificate(String alias) {
      try {
         // A missing alias yields null. An entry holding a certificate that is not X.509 makes the
         // cast throw ClassCastException.
         return (X509Certificate) keyStore.getCertificate(alias);
      } catch (GeneralSecurityException e) {
         // Checked keystore failures are rethrown unchecked, so the interface method needs no
         // throws clause.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Adds a trusted certificate entry and writes the store back to its file.
    */
   @Override
   public void importCertificate(String alias, X509Certificate certificate) {
      try {
         // The entry is set in memory before the file is written. If the write fails, the entry
         // stays in memory and later getCertificate calls still find it.
         keyStore.setCertificateEntry(alias, certificate);
         // FileOutputStream truncates the file on open, and store then writes every entry back.
         try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
         }
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Can't import certificate into " + file.getAbsolutePath(), e);
      }
   }
}
