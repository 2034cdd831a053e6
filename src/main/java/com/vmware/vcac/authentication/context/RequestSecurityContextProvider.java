package com.vmware.vcac.authentication.context;

/**
 * Provides a specific authentication implementation for supplying an primary and secondary credentials
 * used for authentication.
 */
public interface RequestSecurityContextProvider <T> {
	
	RequestSecurityContext currentSecurityContext();
	/**
	 * The credential type is left to each implementation through T.
	 */
	T getCredentials();
	String getPrincipalId();
    String getTenantId();
}
