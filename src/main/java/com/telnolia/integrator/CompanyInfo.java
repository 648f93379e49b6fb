package com.telnolia.integrator;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * stores the company information to be used by the application.
 * 
 * 
 */
public final class CompanyInfo {
	
	/** company name associated to the application's certificate */
	private static String theCompanyName = null;

	/** company name read from configuration. */
	private static String theCompNameCfg = null;

	/** validity end date of the certificate. */
	private static Date theCertValidity = null;

	/** certificate associated to the application. */
	private static X509Certificate theCert = null;

    /**
     * do nothing constructor.
     */
	private CompanyInfo() {
        // do nothing constructor.
    }
    
	/**
	 * retrieves the company name associated to the application's certificate.
	 * 
	 * @return the company name
	 */
    public static String getCompanyName() {
        // All fields are static and start null. Each getter returns null until its setter runs,
        // and a later call replaces the value for the whole JVM.
        return theCompanyName;
    }

    /**
     * sets the company name associated to the application's certificate.
     * @param companyName company name to be set.
     */
    public static void setCompanyName(String companyName) {
        theCompanyName = companyName;
    }

    /**
     * retrieves the company name read from configuration.
     * 
     * @return the company name
     */
    public static String getCompanyNameFromConfig() {
        // Separate from the certificate name; Bootstrap sets it only when a ContactInfo element
        // has a CompanyName.
        return theCompNameCfg;
    }

    
    /**
     * sets the company name read from configuration.
     * @param name company name to be set.
     */
    public static void setCompanyNameFromConfig(String name) {
        theCompNameCfg = name;
    }

    /**
     * @return the certValidity
     */
	public static Date getCertValidityNotAfter() {
		return theCertValidity;
	}

	/**
	 * 
	 * @param certValidity the validity to set for the certificate.
	 */
	public static void setCertValidityNotAfter(Date certValidity) {
		// The Date reference is stored as given, so later changes to the caller's object show
		// here.
		theCertValidity = certValidity;
	}

	/**
	 * sets the certificate to be used by the company.
	 * 
	 * @param cert
	 *            the X509Certificate associated to the application
	 */
	public static void setCert(X509Certificate cert) {
		// Stored independently of the validity date; nothing here keeps that date in step with
		// this certificate.
		theCert = cert;
	}

	/**
	 * obtains the certificate associated to the application.
	 * 
	 * @return the X509Certificate associated to the application
	 */
	public static X509Certificate getCert() {
		return theCert;
	}
	
}
