package com.vmware.vcac.platform.security;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertificateUtil {

   private static final Logger logger = LoggerFactory.getLogger(CertificateUtil.class);

   private CertificateUtil() {
   }

   /**
    * Same as <code>importSslCertificate(url, false)</code>: a self-signed certificate is accepted.
    */
   public static X509Certificate importSslCertificate(URL url) {
      return importSslCertificate(url, false);
   }

   /**
    * @return the SSL certificate that the server at the URL's host and port presents, or null when
    *         it can't be obtained, or when it is self-signed and rejectSelfSigned is set
    */
   public static X509Certificate importSslCertificate(URL url, boolean rejectSelfSigned) {
      int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
      X509Certificate certificate;
      try {
         certificate = new SslCertificateResolver(url.getHost(), port).connect(true)[0];
      } catch (IOException e) {
         logger.warn("Can't obtain SSL certificate from {}: {}", url, e.getMessage());
         return null;
      }
      if (rejectSelfSigned && isSelfSigned(certificate)) {
         logger.warn("Self-signed SSL certificate of {} is rejected.", url);
         return null;
      }
      return certificate;
   }

   private static boolean isSelfSigned(X509Certificate certificate) {
      if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
         return false;
      }
      try {
         certificate.verify(certificate.getPublicKey());
         return true;
      } catch (GeneralSecurityException e) {
         return false;
      }
   }
}
