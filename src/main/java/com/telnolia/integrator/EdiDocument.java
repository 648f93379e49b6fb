/*
 * Plain bean for one EDI document: ediMessageId links it to its EdiMessage, identifier names it on
 * the EDI service, and status holds an int code.
 */
package com.telnolia.integrator;

/**
 * One document of an EdiMessage, known by its identifier on the EDI service.
 */
public class EdiDocument {

	private long ediDocumentId;
	private long ediMessageId;
	private String identifier;
	private int status;

	public long getEdiMessageId() {
		return ediMessageId;
	}

	public void setEdiMessageId(long ediMessageId) {
		this.ediMessageId = ediMessageId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
