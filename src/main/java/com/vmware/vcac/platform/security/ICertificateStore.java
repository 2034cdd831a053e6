package com.vmware.vcac.platform.security;

import java.security.cert.X509Certificate;

/**
 * A store of certificates, each under an alias.
 */
public interface ICertificateStore {

   /**
    * @return the certificate under the alias, or null when there is none
    */
   X509Certificate getCertificate(String alias);

   void importCertificate(String alias, X509Certificate certificate);
}
