package com.vmware.vcac.authentication.context;

/**
 * Interface used to wrap access to authenticated principals. Classes (mainly <i>Authentication</i>) that implement
 * this interface are expected to provide an implementation for retrieving the RequestSecurityContext associated with
 * the current request.
 */
public interface RequestSecurityContextWrapper {

	/**
	 * Lets code that holds only an Authentication reach the request's security context.
	 */
	RequestSecurityContext getRequestSecurityContext();
	
}
