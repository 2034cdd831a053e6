package com.vmware.vcac.platform.security;

/**
 * Whether a self-signed SSL certificate is accepted or rejected.
 */
public enum SslCertificateTrust {
   ACCEPT_SELF_SIGNED_CERTS,
   REJECT_SELF_SIGNED_CERTS
}
