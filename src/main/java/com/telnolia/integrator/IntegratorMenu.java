/*
 * Bean for one console menu entry: display data, an ordering int, the parent's id rather than a
 * reference, and the set of roles that see it.
 */
package com.telnolia.integrator;

import java.util.HashSet;
import java.util.Set;

/**
 * An entry of the console menu and the roles that see it; the parent is kept by id.
 */
public class IntegratorMenu {

	private Long id;
	private String name;
	private String action;
	private String icon;
	private int active;
	private int order;
	private Long parent;
	/**
	 * Starts empty and has no setter, so addRoles always adds into this set; IntegratorRole keeps
	 * Object's equality, so a role counts as a duplicate only when it is the same instance.
	 */
	private Set<IntegratorRole> roles = new HashSet<IntegratorRole>();

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public void addRoles(IntegratorRole... roles) {
		for (IntegratorRole role : roles) {
			this.roles.add(role);
		}
	}
}
