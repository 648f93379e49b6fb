package com.telnolia.integrator.httpserver;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorQueues;
import com.telnolia.integrator.SyncMessageRegister;
import com.telnolia.integrator.components.ws.WSChannelReceiverEndpoint;
import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.soap.exception.AcknowledgeException;
import com.telnolia.integrator.soap.exception.AuthenticationException;
import com.telnolia.integrator.soap.exception.NotAwaitingAckException;
import com.telnolia.integrator.soap.exception.QueueNotFoundException;
import com.telnolia.integrator.soap.exception.TimeoutException;
import com.telnolia.integrator.soap.utils.SOAPConstants;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.utils.io.ZipUtils;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.xfire.fault.XFireFault;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The Integrator's web service, the server side of the WS channel between Integrators. Each
 * public method is one operation; the parameter names are in IntegratorWSServer.
 * <ul>
 * <li>send*: the message is recorded and goes as an exchange to the WSChannelReceiver named by queueName, with
 * the operation's name in WS_OPERATION_NAME; the answer is the message's unique id. The *Sync
 * ones wait (the service type's timeout) for the message that a WSSyncSender downstream registers
 * and answer with its content.</li>
 * <li>retrieve* and getqueueSize: the messages that a WSChannelSender keeps for queueName
 * (status 5), oldest first; a retrieved message is completed.</li>
 * <li>retrieveMessageReliable*: up to count kept messages as a documents list, each awaiting its
 * acknowledgement (status 11) until acknowledgeMessages names its docNum (status 12).</li>
 * <li>*Secure: the same after the establishment and its code are checked.</li>
 * </ul>
 * Faults: QueueNotFoundException, TimeoutException, AuthenticationException,
 * AcknowledgeException/NotAwaitingAckException, and NGIntegratorException when the channel
 * receiver refuses the message.
 */
public class IntegratorWebService {

	private static final IntegratorLog LOG = new IntegratorLog(IntegratorWebService.class);

	/** Seconds that a synchronous send waits for its answer. */
	private final int timeout;

	public IntegratorWebService(int timeout) {
		this.timeout = timeout;
	}

	public String sendMessage(String message, String queueName) throws Exception {
		return send("sendMessage", bytes(message), queueName, null, null, false).getUniqueID();
	}

	public String sendMessageAsBinary(byte[] message, String queueName) throws Exception {
		return send("sendMessageAsBinary", message, queueName, null, null, false).getUniqueID();
	}

	public String sendMessageAsDocument(Document message, String queueName) throws Exception {
		return send("sendMessageAsDocument", bytes(message), queueName, null, null, false).getUniqueID();
	}

	public String sendMessageWithIdentification(String message, String queueName, String identification) throws Exception {
		return send("sendMessageWithIdentification", bytes(message), queueName, null, identification, false).getUniqueID();
	}

	public String sendMessageWithOrigin(String message, String queueName, String origin) throws Exception {
		return send("sendMessageWithOrigin", bytes(message), queueName, origin, null, false).getUniqueID();
	}

	public String sendMessageWithOriginAsBinary(byte[] message, String queueName, String origin) throws Exception {
		return send("sendMessageWithOriginAsBinary", message, queueName, origin, null, false).getUniqueID();
	}

	public String sendMessageWithOriginAndKeyAsBinary(byte[] message, String queueName, String origin, String key) throws Exception {
		return send("sendMessageWithOriginAndKeyAsBinary", message, queueName, origin, key, false).getUniqueID();
	}

	public String sendMessageSync(String message, String queueName) throws Exception {
		return asString(send("sendMessageSync", bytes(message), queueName, null, null, true).getMessage());
	}

	public byte[] sendMessageSyncAsBinary(byte[] message, String queueName) throws Exception {
		return send("sendMessageSyncAsBinary", message, queueName, null, null, true).getMessage();
	}

	public String sendMessageWithOriginSync(String message, String queueName, String origin) throws Exception {
		return asString(send("sendMessageWithOriginSync", bytes(message), queueName, origin, null, true).getMessage());
	}

	public byte[] sendMessageWithOriginSyncAsBinary(byte[] message, String queueName, String origin) throws Exception {
		return send("sendMessageWithOriginSyncAsBinary", message, queueName, origin, null, true).getMessage();
	}

	public String retrieveMessage(String queueName) throws Exception {
		return asString(retrieve(queueName));
	}

	public byte[] retrieveMessageAsBinary(String queueName) throws Exception {
		return retrieve(queueName);
	}

	public Document retrieveMessageAsDocument(String queueName) throws Exception {
		return asDocument(retrieve(queueName));
	}

	public int getqueueSize(String queueName) throws Exception {
		checkQueue(queueName);
		return DBPersistence.getInstance().getQueueSize(queueName);
	}

	public String sendMessageSecure(String message, String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageSecure", bytes(message), queueName, null, null, false).getUniqueID();
	}

	public String sendMessageAsBinarySecure(byte[] message, String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageAsBinarySecure", message, queueName, null, null, false).getUniqueID();
	}

	public String sendMessageAsDocumentSecure(Document message, String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageAsDocumentSecure", bytes(message), queueName, null, null, false).getUniqueID();
	}

	public String sendMessageWithIdentificationSecure(String message, String queueName, String identification,
			String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageWithIdentificationSecure", bytes(message), queueName, null, identification, false).getUniqueID();
	}

	public String sendMessageWithOriginSecure(String message, String queueName, String origin, String establishment,
			String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageWithOriginSecure", bytes(message), queueName, origin, null, false).getUniqueID();
	}

	public String sendMessageWithOriginAsBinarySecure(byte[] message, String queueName, String origin,
			String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageWithOriginAsBinarySecure", message, queueName, origin, null, false).getUniqueID();
	}

	public String sendMessageWithOriginAndKeyAsBinarySecure(byte[] message, String queueName, String origin, String key,
			String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageWithOriginAndKeyAsBinarySecure", message, queueName, origin, key, false).getUniqueID();
	}

	public String sendMessageSyncSecure(String message, String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return asString(send("sendMessageSyncSecure", bytes(message), queueName, null, null, true).getMessage());
	}

	public byte[] sendMessageSyncAsBinarySecure(byte[] message, String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageSyncAsBinarySecure", message, queueName, null, null, true).getMessage();
	}

	public String sendMessageWithOriginSyncSecure(String message, String queueName, String origin, String establishment,
			String code) throws Exception {
		authenticate(establishment, code);
		return asString(send("sendMessageWithOriginSyncSecure", bytes(message), queueName, origin, null, true).getMessage());
	}

	public byte[] sendMessageWithOriginSyncAsBinarySecure(byte[] message, String queueName, String origin,
			String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return send("sendMessageWithOriginSyncAsBinarySecure", message, queueName, origin, null, true).getMessage();
	}

	public String retrieveMessageSecure(String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return asString(retrieve(queueName));
	}

	public byte[] retrieveMessageAsBinarySecure(String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return retrieve(queueName);
	}

	public Document retrieveMessageAsDocumentSecure(String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return asDocument(retrieve(queueName));
	}

	public int getqueueSizeSecure(String queueName, String establishment, String code) throws Exception {
		authenticate(establishment, code);
		return getqueueSize(queueName);
	}

	public String retrieveMessageReliable(String queue, int count) throws Exception {
		return retrieveReliable(queue, count, false);
	}

	public String retrieveMessageReliableZipped(String queue, int count, boolean zipMessages) throws Exception {
		return retrieveReliable(queue, count, zipMessages);
	}

	/**
	 * documents: &lt;documents&gt;&lt;docNum&gt;n&lt;/docNum&gt;...&lt;/documents&gt;.
	 */
	public void acknowledgeMessages(String documents) throws Exception {
		NodeList docNums;
		try {
			docNums = DOMUtils.loadXMLFrom(new ByteArrayInputStream(documents.getBytes("ISO-8859-1")), false)
					.getElementsByTagName("docNum");
		} catch (Exception e) {
			throw new AcknowledgeException("Invalid documents list: " + e.getMessage(), e);
		}
		for (int i = 0; i < docNums.getLength(); i++) {
			try {
				DBPersistence.getInstance().acknowledgeReliable(Long.parseLong(docNums.item(i).getTextContent().trim()));
			} catch (IntegratorException e) {
				throw new NotAwaitingAckException(e.getMessage());
			} catch (RuntimeException e) {
				throw new AcknowledgeException("Message " + docNums.item(i).getTextContent() + " could not be acknowledged", e);
			}
		}
	}

	/**
	 * The message sent, or with sync the message that answers it.
	 */
	private IntegratorMessage send(String operation, byte[] content, String queueName, String origin, String key, boolean sync)
			throws Exception {
		WSChannelReceiverEndpoint endpoint = IntegratorWSServer.find(WSChannelReceiverEndpoint.class, queueName);
		if (endpoint == null) {
			throw new QueueNotFoundException(String.valueOf(queueName));
		}
		IntegratorMessage msg = new IntegratorMessage(content);
		msg.setProperty("WS_OPERATION_NAME", operation);
		if (origin != null) {
			msg.setProperty("FROM_PARTNER", origin);
		}
		if (key != null) {
			msg.setProperty("APP_MSG_ID", key);
		}
		String register = null;
		if (sync) {
			register = UUID.randomUUID().toString();
			msg.setProperty("MessageRegister", register);
		}
		IntegratorHTTPServer.arrived(endpoint, msg);
		MessageExchange exchange = IntegratorMarshaller.createExchange(endpoint.getExchangeFactory(), msg,
				endpoint.getService());
		endpoint.getChannel().sendSync(exchange);
		if (exchange.getStatus() == ExchangeStatus.ERROR) {
			String error = exchange.getError() == null ? "Error" : exchange.getError().getMessage();
			LOG.info("Message refused on " + queueName + ": " + error, msg);
			throw new XFireFault(error, SOAPConstants.INTEGRATOR_EXCEPTION);
		}
		if (!sync) {
			return msg;
		}
		long end = System.currentTimeMillis() + timeout * 1000L;
		Object answer = SyncMessageRegister.getInstance().remove(register);
		while (answer == null) {
			if (System.currentTimeMillis() > end) {
				throw new TimeoutException();
			}
			Thread.sleep(100);
			answer = SyncMessageRegister.getInstance().remove(register);
		}
		return (IntegratorMessage) answer;
	}

	private byte[] retrieve(String queueName) throws Exception {
		checkQueue(queueName);
		DBPersistence dbPers = DBPersistence.getInstance();
		List<?> msgs = dbPers.findUnSentMessagesByStatus(5, queueName, 1);
		if (msgs.isEmpty()) {
			return null;
		}
		IntegratorMessage msg = (IntegratorMessage) msgs.get(0);
		dbPers.messageCompleted(msg);
		return msg.getMessage();
	}

	/**
	 * &lt;documents&gt;&lt;document zipped="..."&gt;&lt;docNum/&gt;&lt;content/&gt;&lt;/document&gt;...,
	 * the content as text, or Base64 of its zip when zipped; null when there is none.
	 */
	private String retrieveReliable(String queue, int count, boolean zip) throws Exception {
		checkQueue(queue);
		DBPersistence dbPers = DBPersistence.getInstance();
		List<?> msgs = dbPers.findUnSentMessagesReliable(queue, count);
		if (msgs.isEmpty()) {
			return null;
		}
		StringBuilder docs = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><documents>");
		for (Object each : msgs) {
			IntegratorMessage msg = (IntegratorMessage) each;
			String content;
			if (zip) {
				content = NGBase64.encodeToUTF8(ZipUtils.compress(new ByteArrayInputStream(msg.getMessage()), "message"));
			} else {
				content = StringEscapeUtils.escapeXml(asString(msg.getMessage()));
			}
			docs.append("<document zipped=\"").append(zip).append("\"><docNum>").append(msg.getMessageIdKey())
					.append("</docNum><content>").append(content).append("</content></document>");
			msg.setStatus(11);
			msg.setProcessedOn(new Date());
			dbPers.updateMessage(msg);
		}
		return docs.append("</documents>").toString();
	}

	private void checkQueue(String queueName) throws QueueNotFoundException {
		if (!IntegratorQueues.wsQueueExists(queueName)) {
			throw new QueueNotFoundException(String.valueOf(queueName));
		}
	}

	private void authenticate(String establishment, String code) throws AuthenticationException {
		if (establishment == null || code == null
				|| !DBPersistence.getInstance().isAuthenticationValid(establishment, code)) {
			throw new AuthenticationException();
		}
	}

	private static byte[] bytes(String text) throws Exception {
		return text == null ? new byte[0] : text.getBytes("UTF-8");
	}

	private static byte[] bytes(Document doc) throws Exception {
		return bytes(DOMUtils.xmlToString(doc));
	}

	private static String asString(byte[] content) throws Exception {
		return content == null ? null : new String(content, new CharsetToolkit(content).guessEncoding());
	}

	private static Document asDocument(byte[] content) throws Exception {
		return content == null ? null : DOMUtils.loadXMLFrom(new ByteArrayInputStream(content), true);
	}
}
