package com.vmware.vcac.platform.security;

import java.security.cert.X509Certificate;

/**
 * A certificate of a certificate store, named by its alias.
 */
public class CertificateHandle {

   private final ICertificateStore certificateStore;
   private final String alias;

   public CertificateHandle(ICertificateStore certificateStore, String alias) {
      this.certificateStore = certificateStore;
      this.alias = alias;
   }

   /**
    * @return the certificate under the alias, or null when the store has none
    */
   public X509Certificate getCertificate() {
      return certificateStore.getCertificate(alias);
   }

   public boolean exists() {
      return getCertificate() != null;
   }
}
