/*
 * Bean for one permission row: which recipient may take which action on which target, with a
 * discriminator string; only setters are exposed here.
 */
package com.telnolia.integrator;

/**
 * Permission of a recipient (e.g. a role) to take an action on a target.
 */
public class IntegratorPermission {

	private long id;
	private String recipient;
	private String target;
	private String action;
	private String discriminator;

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}
}
