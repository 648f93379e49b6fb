/*
 * Plain bean holding a received EDI batch's raw bytes, its document type and an int status.
 */
package com.telnolia.integrator;

/**
 * A batch received from an EDI service, kept while its documents are processed.
 */
public class EdiMessage {

	private long ediMessageId;
	/**
	 * Starts empty, so getMessage is non-null on a new object; setMessage stores its argument
	 * unchanged, null included.
	 */
	private byte[] message = new byte[0];
	private int docType;
	private int status;

	public long getEdiMessageId() {
		return ediMessageId;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	public void setDocType(int docType) {
		this.docType = docType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
