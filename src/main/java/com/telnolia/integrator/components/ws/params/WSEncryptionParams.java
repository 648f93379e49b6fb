/*
 * Mutable settings bean for WS-Security encryption: an enabled flag, the keystore location and
 * password, and the alias and alias password of the key to use.
 */
package com.telnolia.integrator.components.ws.params;

/**
 * WS-Security settings of the handler that encrypts the message: JKS keystore, its password, the
 * key alias and the alias password.
 */
public class WSEncryptionParams {

	private boolean enabled;
	/**
	 * Keystore to load; the class comment gives its type as JKS.
	 */
	private String keystore;
	private String keystorePass;
	private String alias;
	/**
	 * Password of the alias entry, separate from keystorePass, which opens the keystore itself.
	 */
	private String aliasPass;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getKeystorePass() {
		return keystorePass;
	}

	public void setKeystorePass(String keystorePass) {
		this.keystorePass = keystorePass;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAliasPass() {
		return aliasPass;
	}

	public void setAliasPass(String aliasPass) {
		this.aliasPass = aliasPass;
	}

}
