/*
 * Single-method interface that supplies one X509 certificate on request.
 */
package com.vmware.vcac.platform.security;

import java.security.cert.X509Certificate;

public interface DefaultSslCertificateProvider {

   X509Certificate getDefaultSslCertificate();
}
