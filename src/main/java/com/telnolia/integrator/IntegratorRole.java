/*
 * Bean for a role with its code, name and set of users.
 */
package com.telnolia.integrator;

import java.util.HashSet;
import java.util.Set;

/**
 * A role, given to users.
 */
public class IntegratorRole {

	private long id;
	private String code;
	private String name;
	private Set<IntegratorUser> users = new HashSet<IntegratorUser>();

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUsers(Set<IntegratorUser> users) {
		// Stores the given set itself, so later changes the caller makes to it show in the role.
		this.users = users;
	}
}
