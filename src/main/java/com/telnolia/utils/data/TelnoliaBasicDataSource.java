/*
 * A dbcp connection pool that decodes its configured password before storing it, so the pool
 * connects with the decoded value.
 */
package com.telnolia.utils.data;

import com.telnolia.commons.security.PasswordManager;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * The pooled DataSource of the program's database (bean "dataSource" of integrator-db.xml).
 * The password given to it is Base64-encoded, as integrator-db.xml keeps it.
 */
public class TelnoliaBasicDataSource extends BasicDataSource {

	@Override
	public synchronized void setPassword(String password) {
		// Every call decodes what it receives, so the value passed here must always be the encoded
		// form, never an already decoded one.
		super.setPassword(PasswordManager.decodePassword("BASE64", password));
	}
}
