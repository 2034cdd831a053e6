/*
 * Builds the component registry's address from a base URL and fetches its SSL certificate once, in
 * the constructor, so the getters only return stored values. The base URL gets a trailing slash if
 * it lacks one, then the context path is appended. That string is parsed to a URI, and also parsed
 * to a URL that CertificateUtil uses to import the certificate. A null URL or a null certificate
 * makes construction fail through Assert.
 */
package com.vmware.vcac.platform.service.config;

import com.vmware.vcac.platform.config.ComponentRegistryConnectionInfoProvider;
import com.vmware.vcac.platform.security.CertificateUtil;
import com.vmware.vcac.platform.security.SslCertificateTrust;
import com.vmware.vcac.platform.util.Assert;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;

/**
 * Consumer version of <code>ComponentRegistryConnectionInfoProvider</code>. Attempts to access
 * Component Registry at construction time to obtain its SSL certificate.
 *
 */
public class ComponentRegistryConnectionInfoConsumerImpl implements ComponentRegistryConnectionInfoProvider {

   private static final String COMPONENT_REGISTRY_URL_CONTEXT = "component-registry/";

   private final URI componentRegistryUri;
   private final X509Certificate componentRegistrySslCertificate;

   /**
    * Constructor.
    *
    * @param componentRegistryUrl
    *           the location of component registry
    * @param sslCertificateTrust
    *           the SSL certificate trust strategy, either reject/accept
    */
   public ComponentRegistryConnectionInfoConsumerImpl( String componentRegistryUrl,
                                                   SslCertificateTrust sslCertificateTrust )
   {
      Assert.notNull( componentRegistryUrl, "'componentRegistryUrl' must not be null." );

      if (!componentRegistryUrl.endsWith("/")) {
         componentRegistryUrl += "/";
      }
      componentRegistryUrl += COMPONENT_REGISTRY_URL_CONTEXT;

      this.componentRegistryUri = convertToURI( componentRegistryUrl );

      // The flag passed is true only for REJECT_SELF_SIGNED_CERTS; any other trust value,
      // including null, passes false.
      this.componentRegistrySslCertificate = CertificateUtil.importSslCertificate( convertToUrl( componentRegistryUrl ),
                                                                                   SslCertificateTrust.REJECT_SELF_SIGNED_CERTS == sslCertificateTrust );

      Assert.notNull( this.componentRegistrySslCertificate,
                      "SSL certificate can't be obtained or trusted from url: " + componentRegistryUrl );
   }

   @Override
   public URI getComponentRegistryUri()
   {
      return this.componentRegistryUri;
   }

   @Override
   public X509Certificate getComponentRegistrySslCertificate()
   {
      return this.componentRegistrySslCertificate;
   }


   private static URL convertToUrl( String url )
   {
      try {
         return new URL(url);
      } catch (MalformedURLException e) {
         // convertToURI does not catch this, so a malformed URL reaches the constructor's caller
         // as IllegalArgumentException.
         throw new IllegalArgumentException("url is not properly formated: "+url, e);
      }
   }


   private static URI convertToURI(String url)
   {
      try {
         // Parsing goes through URL first, so a malformed string throws IllegalArgumentException,
         // while a valid URL that is not a valid URI throws RuntimeException.
         return convertToUrl( url ).toURI();
      } catch (URISyntaxException e) {
         throw new RuntimeException("Error parsing component registry URI: "+url, e);
      }
   }
}
