package com.vmware.vcac.authentication;

/**
 * List of business errors in the authentication module.<br>
 * <p>
 * This class defines error codes which are public.<br>
 * <p>
 */
public enum AuthenticationErrorCode {

	// ***** Generic user error codes
	
	SSO_ADMIN_CLIENT_CODE (90001, "error.authentication.sso.admin.client"),
	INVALID_SOLUTION_USER(90010, "error.authentication.invalid.solution.user");
	
	/**
	 * Set only by the constructor and never changed, so each constant keeps one numeric code
	 * paired with one message key.
	 */
	private int errorCode;
	private String msgKey;

	/**
	 * Constructor
	 */
	private AuthenticationErrorCode(int errorCode, String msgKey) {
		this.errorCode = errorCode;
		this.msgKey = msgKey;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMsgKey() {
		return msgKey;
	}
}
