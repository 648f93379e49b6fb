package com.telnolia.integrator;

import com.telnolia.integrator.util.IntegratorLog;

import javax.jbi.messaging.MessagingException;

/**
 * Static helper that wraps raw bytes in an IntegratorMessage and hands it to DBPersistence for
 * later processing.
 */
public final class DBPersistenceUtil {

	/**
	 * Construtor.
	 */
	private DBPersistenceUtil() {super();}

	private static final IntegratorLog LOG = new IntegratorLog(DBPersistenceUtil.class);
	
	/**
	 * Salva uma mensagem no banco de dados para posterior processamento.
	 * 
	 * @param message
	 * @param service
	 * @return T/F
	 * @throws MessagingException
	 */
	public static boolean execute(byte[] message, String service) throws MessagingException
	{
		return execute(message, service, null, null);
	}

	/**
	 * Salva uma mensagem no banco de dados para posterior processamento.
	 * 
	 * @param message
	 * @param service
	 * @param appName
	 * @param appMsgId
	 * @return T/F
	 * @throws MessagingException
	 */
	public static boolean execute(byte[] message, String service, String appName, String appMsgId)
	        throws MessagingException
	{
		// The owner identifier defaults to "" rather than null, so this overload always sets an
		// establishment ID.
		return execute(message, service, appName, appMsgId, null, "");
	}

	/**
	 * Salva uma mensagem no banco de dados para posterior processamento.
	 *
	 * @param message
	 * @param service
	 * @param appName
	 * @param appMsgId
	 * @param nrDoc
	 * @param ownerIdentifier
	 * @return T/F
	 * @throws MessagingException
	 */
	public static boolean execute(byte[] message, String service, String appName,
	        String appMsgId, String nrDoc, String ownerIdentifier) throws MessagingException
	{
		IntegratorMessage imsg = null;
	
		try
		{
			// Create a new Message
			imsg = new IntegratorMessage();
			LOG.debug("Message Channel", imsg);
			
			imsg.setMessage(message);
		
			// SOURCE_ID "0" and status 5 are set on every message, and SERVICE and RECEIVER both
			// take the service name.
			imsg.setProperty("SOURCE_ID", "0");
			
			imsg.setProperty("SERVICE", service);
			imsg.setProperty("RECEIVER", service);
			imsg.setStatus(5);
			// Set Application Name
			if (appName == null) {
				// With no appName, the company name from configuration is used.
				imsg.setAppName(CompanyInfo.getCompanyNameFromConfig());
			} else {
				imsg.setAppName(appName);
			}
			
			// Set Application Id
			if (appMsgId != null) {
				imsg.setAppMsgId(appMsgId);
			}
			
			// Set Establishment Code
			if (ownerIdentifier != null) {
				imsg.setEstablishmentID(ownerIdentifier);
			}
			
			// Set Document Number
			if (nrDoc != null) {
				imsg.setProperty("NR_DOC", nrDoc);
			}	
		
			LOG.debug("Service: {}", imsg.getProperty("SERVICE"), imsg);
		
			// Salva a mensagem no banco
			DBPersistence.getInstance().messageArrivedWS(imsg, "MessageSender");
			
			LOG.info("Message Arrived on Channel", imsg);
		} catch (Exception e) {
			// Any failure, including one from persistence, is logged with the message and rethrown
			// as MessagingException.
			LOG.error(e.getMessage(), e, imsg);
			throw new MessagingException(e);
		}
	
		// Every successful path returns false, so failure is reported only by the exception.
		return false;
	}
}
