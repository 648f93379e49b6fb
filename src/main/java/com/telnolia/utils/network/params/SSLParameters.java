/*
 * Holds a client's single SSL certificate setting, which stays null until setCertificate is
 * called.
 */
package com.telnolia.utils.network.params;

import com.telnolia.integrator.tools.network.AbstractSSLCertificate;

public class SSLParameters {
	
	private AbstractSSLCertificate certificate;

	public AbstractSSLCertificate getCertificate() {
		return certificate;
	}

	public void setCertificate(AbstractSSLCertificate certificate) {
		this.certificate = certificate;
	}
	
}
