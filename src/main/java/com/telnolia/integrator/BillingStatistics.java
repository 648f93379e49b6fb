package com.telnolia.integrator;

import java.util.Date;

/**
 * Billing information.
 * 
 * 
 */
public class BillingStatistics {

	/** TelnoLia version info. DO NOT REMOVE. */
	@SuppressWarnings("unused")
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0020$";

	/** id key associated to the billing. */
	private long statsIdKey;

	/** billing domain. */
	private String domain;

	/** billing type. */
	private String type;

	/** sender of the billing document. */
	private String fromPartner;

	/** receiver of the billing document. */
	private String toPartner;

	/** number of billing documents. */
	private Long count;

	/** inicial billing date. */
	private Date initialDate;

	/** final billing date. */
	private Date finalDate;

	/** billing enviroment. */
	private Integer enviroment;

	/**
	 * gets the billing domain.
	 * 
	 * @return the billing domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * sets the billing domain
	 * 
	 * @param domain
	 *            billing domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * gets the billing key id
	 * 
	 * @return billing key id
	 */
	public long getStatsIdKey() {
		return statsIdKey;
	}

	/**
	 * sets the billing key id
	 * 
	 * @param statsIdKey
	 *            billing key id
	 */
	public void setStatsIdKey(long statsIdKey) {
		this.statsIdKey = statsIdKey;
	}

	/**
	 * compare this billing info and the billing info passed as parameter
	 * 
	 * @param obj
	 *            billing info to be compared
	 * @return true if they are equals, false otherwise.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A null argument fails instanceof and yields false; subclass instances are accepted.
		if (!(obj instanceof BillingStatistics))
			return false;
		BillingStatistics stats = (BillingStatistics) obj;
		// Equality rests on statsIdKey alone. Records with the same key but different partners,
		// dates or counts compare equal, so hashCode must keep using only this key.
		if (stats.getStatsIdKey() != this.getStatsIdKey())
			return false;
		return true;
	}

	/**
	 * gets the hashcode.
	 * 
	 * @return the hashcode
	 */
	public int hashCode() {
		// The long is cut to its low 32 bits before multiplying, so keys that differ only in the
		// high bits collide: 1 and 4294967297 both give 37. Int overflow in the product is
		// harmless for hashing.
		return 37 * (int) statsIdKey;
	}

	/**
	 * gets the billing type.
	 * 
	 * @return the billing type
	 */
	public String getType() {
		return type;
	}

	/**
	 * sets the billing type.
	 * 
	 * @param type
	 *            the billing type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * gets the from partner code.
	 * 
	 * @return the from partner code
	 */
	public String getFromPartner() {
		return fromPartner;
	}

	/**
	 * sets the from partner code.
	 * 
	 * @param fromPartner
	 *            the from partner code
	 */
	public void setFromPartner(String fromPartner) {
		this.fromPartner = fromPartner;
	}

	/**
	 * gets the to partner code.
	 * 
	 * @return the destination partner
	 */
	public String getToPartner() {
		return toPartner;
	}

	/**
	 * sets the to partner code.
	 * 
	 * @param toPartner
	 *            the destination partner
	 */
	public void setToPartner(String toPartner) {
		this.toPartner = toPartner;
	}

	/**
	 * gets the billing documents number.
	 * 
	 * @return the documents number
	 */
	public Long getCount() {
		// Boxed, so an unset count is null rather than zero; callers that unbox it must handle
		// that. The environment value behaves the same way.
		return count;
	}

	/**
	 * sets the documents number
	 * 
	 * @param count
	 *            the documents number
	 */
	public void setCount(Long count) {
		this.count = count;
	}

	/**
	 * gets the billing document initial date.
	 * 
	 * @return the initial date
	 */
	public Date getInitialDate() {
		return initialDate;
	}

	/**
	 * sets the billing document initial date.
	 * 
	 * @param initialDate
	 *            the initial date
	 */
	public void setInitialDate(Date initialDate) {
		this.initialDate = initialDate;
	}

	/**
	 * gets the billing document final date.
	 * 
	 * @return the final date
	 */
	public Date getFinalDate() {
		return finalDate;
	}

	/**
	 * sets the billing document final date.
	 * 
	 * @param finalDate
	 *            the final date
	 */
	public void setFinalDate(Date finalDate) {
		this.finalDate = finalDate;
	}

	/**
	 * gets the enviroment identifier associated to the billing info.
	 * 
	 * @return the enviroment identifier
	 */
	public Integer getEnviroment() {
		return enviroment;
	}

	/**
	 * sets the enviroment identifier associated to the billing info.
	 * 
	 * @param enviroment
	 *            the enviroment identifier
	 */
	public void setEnviroment(Integer enviroment) {
		this.enviroment = enviroment;
	}
}
