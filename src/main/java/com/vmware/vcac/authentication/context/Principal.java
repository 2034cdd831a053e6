package com.vmware.vcac.authentication.context;

import java.io.Serializable;

/**
 * A user of a domain: getLocalName is the name alone, getName is name@domain.
 */
public class Principal implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String localName;
	private final String domain;

	public Principal(String localName, String domain) {
		this.localName = localName;
		this.domain = domain;
	}

	public String getLocalName() {
		return localName;
	}

	public String getDomain() {
		return domain;
	}

	public String getName() {
		return localName + "@" + domain;
	}
}
