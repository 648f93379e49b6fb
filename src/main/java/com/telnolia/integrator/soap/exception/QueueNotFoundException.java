/*
 * XFire SOAP fault raised when a named queue does not exist, tagged with the
 * QUEUE_NOT_FOUND_EXCEPTION code so SOAPUtils.catchFault can recognise it.
 */
package com.telnolia.integrator.soap.exception;

import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.integrator.soap.utils.SOAPConstants;

import org.codehaus.xfire.fault.XFireFault;

public class QueueNotFoundException extends XFireFault{

	private static final long serialVersionUID = -5695586518691291159L;
	public static final String VALID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_";

	public QueueNotFoundException(String queue) {
		super("Queue not found: "+truncateQueueName(queue), SOAPConstants.QUEUE_NOT_FOUND_EXCEPTION);
	}
	
	private static final int MAX_QUEUE_NAME_LENGTH = 80;
	
	/**
	 * A name made only of VALID_CHARS passes through whole and uncut; any other character triggers
	 * trimming, line-break masking and a banner hinting that parameters arrived in the wrong
	 * order. A null name throws NullPointerException at the first length call.
	 */
	private static String truncateQueueName(String queue){
		boolean containsInvalidChars = false;
		for (int i = 0; i < queue.length(); i++) {
			if(VALID_CHARS.indexOf(queue.charAt(i)) < 0){
				containsInvalidChars = true;
				break;
			}
		}
		String ret;
		if(containsInvalidChars){
			String queueFiltered = queue;
			if(queue.length() > MAX_QUEUE_NAME_LENGTH){
				// Example: a 100-character name containing a space keeps its first 80 characters
				// followed by the marker.
				queueFiltered = queue.substring(0, MAX_QUEUE_NAME_LENGTH)+"[...]";
			}
			// Raw carriage returns and line feeds are shown as visible markers instead.
			queueFiltered = StringUtils.replace(queueFiltered, "\r", "[CR]");
			queueFiltered = StringUtils.replace(queueFiltered, "\n", "[LF]");
			ret = 
				queueFiltered+"\n"+
				"**********************************************\n"+
				"***** Check Web Service parameters order *****\n"+
				"**********************************************\n"
				;
		}else{
			ret = queue;
		}
		return ret;
	}
}
