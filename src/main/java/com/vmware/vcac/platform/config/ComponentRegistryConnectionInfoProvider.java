package com.vmware.vcac.platform.config;

import java.net.URI;
import java.security.cert.X509Certificate;

/**
 * Location and SSL certificate of the Component Registry.
 */
public interface ComponentRegistryConnectionInfoProvider {

   URI getComponentRegistryUri();

   X509Certificate getComponentRegistrySslCertificate();
}
