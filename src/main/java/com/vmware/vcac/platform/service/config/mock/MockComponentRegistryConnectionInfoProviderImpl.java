/*
 * Provides component registry connection info for tests or mock deployments from a URL string and
 * an optional certificate. The URI is parsed from the string on each call. The certificate is
 * fetched lazily on the first request and kept once obtained. A failed fetch is logged, the getter
 * returns null, and the next call tries again.
 */
package com.vmware.vcac.platform.service.config.mock;

import com.vmware.vcac.platform.config.ComponentRegistryConnectionInfoProvider;
import com.vmware.vcac.platform.security.CertificateUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component Registry connection info provider implementation to be used in tests or mock
 * deployments.
 *
 */
public class MockComponentRegistryConnectionInfoProviderImpl
    implements ComponentRegistryConnectionInfoProvider {
   private static final Logger logger = LoggerFactory
         .getLogger(MockComponentRegistryConnectionInfoProviderImpl.class);

   /**
    * Default that stays in place when the constructor receives a null URL.
    */
   private String componentRegistryUrl = "http://localhost:8080/component-registry/";
   private X509Certificate componentRegistrySslCertificate;

   public MockComponentRegistryConnectionInfoProviderImpl(
         String componentRegistryUrl,
         X509Certificate componentRegistrySslCertificate) {
      if (null != componentRegistryUrl) {
         this.componentRegistryUrl = componentRegistryUrl;
      }
      this.componentRegistrySslCertificate = componentRegistrySslCertificate;
   }

   @Override
   public URI getComponentRegistryUri() {
      try {
         // Parsed anew on each call: a malformed string throws IllegalArgumentException from
         // convertToUrl, and a URL that is not a valid URI throws RuntimeException.
         return convertToUrl(this.componentRegistryUrl).toURI();
      } catch (URISyntaxException e) {
         throw new RuntimeException("Error parsing component registry URI.", e);
      }
   }

   @Override
   public X509Certificate getComponentRegistrySslCertificate() {
      // The import runs only while no certificate is stored, either passed in or fetched earlier.
      if (null == this.componentRegistrySslCertificate) {
         try {
            this.componentRegistrySslCertificate = CertificateUtil.importSslCertificate(convertToUrl(this.componentRegistryUrl));
         } catch (Exception e) {
            logger.warn("No certificate configured for mock context.");
         }
      }
      return this.componentRegistrySslCertificate;
   }

   private URL convertToUrl(String url) {
      try {
         return new URL(url);
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException("url is not properly formated: "
               + url + ". " + e.getMessage(), e);
      }
   }
}
