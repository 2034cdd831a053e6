/*
 * Supplies the default SSL certificate from the CSP certificate handle of a ConfigurationData
 * object. It reads the handle again on every call instead of storing the certificate.
 */
package com.vmware.vcac.platform.service.config;

import com.vmware.vcac.platform.security.DefaultSslCertificateProvider;

import java.security.cert.X509Certificate;

public class CspSslCertificateProvider implements DefaultSslCertificateProvider {

   private final ConfigurationData configurationData;

   public CspSslCertificateProvider(ConfigurationData configurationData) {
      this.configurationData = configurationData;
   }

   @Override
   public X509Certificate getDefaultSslCertificate() {
      return configurationData.getCspSslCertificateHandle().getCertificate();
   }
}
