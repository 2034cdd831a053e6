package com.vmware.vcac.authentication.context.mock;

/**
 * Contains constants used specifically by the the mock classes for the
 * authentication context.
 */
public final class MockConstants {

	// The cookie name used to hold the serialized RequestSecurityContext
	// for on-demand/in-line development.
	public static final String REQUEST_CONTEXT_COOKIE = "request_context";

	// Prevent initialization.
	private MockConstants() {
		// Do nothing.
	}
}
