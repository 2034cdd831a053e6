package com.vmware.vcac.platform.service.config;

import com.vmware.vcac.platform.config.ComponentRegistryConnectionInfoProvider;

import java.net.URI;
import java.security.cert.X509Certificate;

/**
 * An implementation of <code>ComponentRegistryConnectionInfoProvider</code> wrapping <code>ConfigurationData</code>
 * object.
 *
 */
public class ComponentRegistryConnectionInfoProviderImpl implements ComponentRegistryConnectionInfoProvider {

   private final URI componentRegistryUri;
   private final X509Certificate componentRegistrySslCertificate;


   /**
    * Constructor accepting <code>configurationData</code> as the only parameter.
    * @param configurationData source of the component registry URI and SSL certificate
    */
   public ComponentRegistryConnectionInfoProviderImpl(ConfigurationData configurationData)
   {
      // The certificate is read once and kept in a final field, so later changes to the
      // configuration's handle are not seen here.
      this( configurationData.getComponentRegistryUri(),
            configurationData.getComponentRegistrySslCertificateHandle().getCertificate() );
   }

   /**
    * Basic constructor.
    *
    * @param componentRegistryUri
    *           the location of component registry
    * @param componentRegistrySslCertificate
    *           SSL certificate of the component registry
    */
   public ComponentRegistryConnectionInfoProviderImpl( URI componentRegistryUri,
                                                   X509Certificate componentRegistrySslCertificate )
   {
      // No null checks: either value is stored and returned exactly as given.
      this.componentRegistryUri = componentRegistryUri;
      this.componentRegistrySslCertificate = componentRegistrySslCertificate;
   }


   @Override
   public URI getComponentRegistryUri()
   {
      return componentRegistryUri;
   }

   @Override
   public X509Certificate getComponentRegistrySslCertificate()
   {
      return componentRegistrySslCertificate;
   }
}
