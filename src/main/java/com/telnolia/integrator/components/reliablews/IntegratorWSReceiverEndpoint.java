/*
 * Polls a remote Integrator through two Axis2 web service clients: one retrieves a batch of queued
 * documents and the other acknowledges them. validate must run before polling, since it builds
 * both clients from the host, queue, count, SSL and zip settings. listKeysToReceive parses the
 * returned XML batch, stores each new document through DBPersistence and returns it as a key;
 * documents flagged as resent that are already stored are acknowledged at once instead.
 * afterProcess acknowledges one processed key by its docNum, using the same small ISO-8859-1 XML
 * list of docNum elements.
 */
package com.telnolia.integrator.components.reliablews;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.WSServiceParams;
import com.telnolia.integrator.components.ws.service.AbstractWSService;
import com.telnolia.integrator.components.ws.service.WSServiceType;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.utils.array.ArrayUtils;
import com.telnolia.utils.io.ZipUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jbi.management.DeploymentException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntegratorWSReceiverEndpoint extends ReceiverComponent implements
		IntegratorWSEndpointType {

	private static final String RETRIEVE_OPERATION = "retrieveMessageReliable";
	private static final String RETRIEVE_OPERATION_ZIPPED = "retrieveMessageReliableZipped";
	/**
	 * Parameter tokens for the retrieve call; validate replaces #{QUEUE} and #{COUNT}, and each
	 * parameter entry ends with a semicolon.
	 */
	private static final String RETRIEVE_TOKENS = "(name)queue(/name)(type)Text(/type)(value)#{QUEUE}(/value);"
			+ "(name)count(/name)(type)Number(/type)(value)#{COUNT}(/value);";
	/**
	 * The zipped variant keeps the queue and count parameters and adds zipMessages set to true.
	 */
	private static final String RETRIEVE_TOKENS_ZIPPED = RETRIEVE_TOKENS
			+ "(name)zipMessages(/name)(type)Boolean(/type)(value)true(/value);";
	private static final String ACKNOWLEDGE_OPERATION = "acknowledgeMessages";
	/**
	 * The acknowledge operation takes a single documents parameter of type IntegratorMessage,
	 * declared here with an empty value.
	 */
	private static final String ACK_TOKENS = "(name)documents(/name)(type)IntegratorMessage(/type)(value)(/value);";

	/** Operating system newline marker. */
	private static final String NEWLINE = System.getProperty("line.separator");

	/** Address of the host with the Integrator to access. */
	private String hostAddress;

	/** Number of messages to retrieve from the Integrator's queue per read. */
	private int numMessages;

	/** Integrator queue to retrieve documents from. */
	private String queue;

	/** If SSL should be used. */
	private boolean useSsl;

	/** If messages should come zipped. */
	private boolean zipMessages;

	/** Web Services for retrieving messages. */
	private AbstractWSService svcRetrieve;

	/** Web Services for acknowledging messages. */
	private AbstractWSService svcAcknowledge;

	/** Alternate URLs of the Integrator for this endpoint. */
	private String altUrls;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws DeploymentException {
		// Both clients build their URL from hostAddress, so nothing can be configured without it.
		if (hostAddress == null) {
			throw new DeploymentException("Host address not set.");
		}
		// Clients are built only when not already set, so queue, count or zip changes made after
		// the first validate are not applied; for example queue "orders" and numMessages 10 put
		// orders and 10 into the two value tags.
		if (svcRetrieve == null) {
			String params = (zipMessages) ? RETRIEVE_TOKENS_ZIPPED : RETRIEVE_TOKENS;
			params = StringUtils.replace(params, "#{QUEUE}", queue);
			params = StringUtils.replace(params, "#{COUNT}", Integer.toString(numMessages));
			String operation = (zipMessages) ? RETRIEVE_OPERATION_ZIPPED : RETRIEVE_OPERATION;
			svcRetrieve = getWSService(operation, params);
		}
		svcRetrieve.validate();

		if (svcAcknowledge == null) {
			svcAcknowledge = getWSService(ACKNOWLEDGE_OPERATION, ACK_TOKENS);
		}
		svcAcknowledge.validate();
	}

	private String buildURL(String host) {
		StringBuilder url = new StringBuilder(
				useSsl ? "https://" : "http://");
		url.append(host);
		url.append("/ws/integrator/wsdl11/literal/rpc?wsdl");

		return url.toString();
	}

	/**
	 * Builds the correct Web Services object for the specified operation.
	 * 
	 * @param operation
	 *            Operation in the Web Services of the Integrator to invoke.
	 * @param paramsTokens
	 *            Tokens for the invocation parameters of the specified WS
	 *            operation.
	 * 
	 * @return A Web Service using AXIS2 with the specified operation
	 *         and tokens.
	 */
	private AbstractWSService getWSService(String operation, String paramsTokens) {
		WSServiceParams params = new WSServiceParams();
		params.setUrl(buildURL(hostAddress));
		// The callback adds one "true" each time it builds an alternate URL, so two alternates
		// give the flag string "true;true"; the join below must therefore come after setAltUrls.
		final List<String> altIsURL = new ArrayList<String>();
		
		params.setAltUrls(getAltUrls(), new ArrayUtils.StringProcessor() {
			@Override
			public String process(String string) {
				altIsURL.add("true");
				return buildURL(string);
			}
		});
		params.setAltWsdlIsUrls(org.apache.commons.lang.StringUtils.join(altIsURL, ";"));
		params.setWsdlIsURL(true);
		params.setOperation(operation);
		params.setParamsTokens(paramsTokens);
		return AbstractWSService.getService(WSServiceType.AXIS2, params);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Object> listKeysToReceive() throws Exception {

		// A null reply means nothing was queued, and the method then returns null instead of an
		// empty list.
		IntegratorMessage docs = (IntegratorMessage) svcRetrieve.receiveMessage();
		List<Object> keys;

		if (docs == null) {
			keys = null;
			log.debug("No documents to retrieve.");
		} else {
			keys = new ArrayList<Object>();
			// The encoding is guessed once from the raw batch bytes and used both to decode
			// unzipped content and to re-encode each document's content into message bytes.
			CharsetToolkit ctk = new CharsetToolkit(docs.getMessage());
			String origEncoding = ctk.guessEncoding();
			
			// getElementsByTagName finds document elements at any depth of the batch, in document
			// order.
			Document doc = DOMUtils.loadXMLFrom(new ByteArrayInputStream(docs.getMessage()), false);
			NodeList messages = doc.getElementsByTagName("document");
			List<Long> ackMessages = new ArrayList<Long>();
			
			for (int i = 0; i < messages.getLength(); i++) {
				final Node node = messages.item(i);
				
				Node docNumNode = null;
				Node contentNode = null;
				
				// Only direct children are searched; if a tag repeats, the last one wins.
				NodeList children = node.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if ("docNum".equals(child.getNodeName())) {
						docNumNode = child;
					} else if ("content".equals(child.getNodeName())) {
						contentNode = child;
					}
				}
				if (docNumNode == null) {
					throw new IntegratorException("Received message format is invalid: missing docNum tag inside document.");
				}
				if (contentNode == null) {
					throw new IntegratorException("Received message format is invalid: missing content tag inside document.");
				}
				
				// A docNum that is not a valid long throws NumberFormatException and aborts the
				// whole batch.
				long docNum = Long.parseLong(docNumNode.getTextContent());
				String content = contentNode.getTextContent();
				
				// Content counts as zipped only when the attribute is exactly "true". It is then
				// Base64 of compressed bytes, decoded with the encoding guessed for the batch.
				if (node.getAttributes().getNamedItem("zipped") != null
			    && node.getAttributes().getNamedItem("zipped").getTextContent().equals("true")) {
					content = new String(ZipUtils.decompress(NGBase64.decodeToBinary(content)), origEncoding);
				}
				
				// A missing resent attribute means false, and parseBoolean treats any value other
				// than a case-insensitive "true" as false.
				boolean resent;
				if (node.getAttributes().getNamedItem("resent") == null) {
					resent = false;
				} else {
					resent = Boolean.parseBoolean(node.getAttributes().getNamedItem("resent").getTextContent());
				}
				
				boolean exists = false;
				if (resent) {
					// This is the same app name and id that new messages are stored with below,
					// which is how an already processed resend is found.
					String appName = "IntegratorWSReceiver";
			        String appMsgId = Long.toString(docNum);
			        exists = DBPersistence.getInstance().findByAppNameAndMsgId(appName, appMsgId) != null;
					if (exists) {
						log.debug("Message {} was resent, but is already processed. " +
								"Acknowledging and discarding message.", new Object[] { docNum });
						ackMessages.add(docNum);
					}
				}

				// A document is kept unless it was resent and is already stored, since exists can
				// only be true for resent documents.
				if (!resent || (resent && !exists)) {
					IntegratorMessage msg = new IntegratorMessage(content.getBytes(origEncoding));
					msg.setAppName("IntegratorWSReceiver");
					msg.setAppMsgId(Long.toString(docNum));
					keys.add(msg);
	
					// Storing the message before returning it lets a later resend of the same
					// docNum be recognised as a duplicate.
					DBPersistence.getInstance().createMessage(msg);
				}
			}
			
			// Only discarded duplicates are acknowledged here; kept documents are acknowledged
			// later in afterProcess. For example, duplicates 7 and 9 produce one body with two
			// docNum elements.
			if (!ackMessages.isEmpty()) {
				StringBuilder sBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(NEWLINE);
				sBuilder.append("<documents>").append(NEWLINE);
				for (Long msgId : ackMessages) {
					sBuilder.append("  <docNum>").append(msgId).append("</docNum>").append(NEWLINE);
				}
				sBuilder.append("</documents>").append(NEWLINE);
				
				IntegratorMessage ackMsg = new IntegratorMessage(sBuilder.toString().getBytes("ISO-8859-1"));
				svcAcknowledge.sendMessage(ackMsg);
			}
		}

		return keys;
	}

	@Override
	protected void afterProcess(Object key) throws Exception {

		// The key is one of the IntegratorMessage objects built in listKeysToReceive, whose
		// AppMsgId holds the remote docNum that the acknowledgement needs.
		IntegratorMessage msg = (IntegratorMessage) key;

		log.debug("Acknowledging message {}", new Object[] { msg.getAppMsgId() });

		StringBuilder sBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(NEWLINE);
		sBuilder.append("<documents>").append(NEWLINE);
		sBuilder.append("  <docNum>").append(msg.getAppMsgId()).append("</docNum>").append(NEWLINE);
		sBuilder.append("</documents>").append(NEWLINE);

		IntegratorMessage ackMsg = new IntegratorMessage(sBuilder.toString().getBytes("ISO-8859-1"));
		svcAcknowledge.sendMessage(ackMsg);
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setNumMessages(int numMessages) {
		this.numMessages = numMessages;
	}

	public int getNumMessages() {
		return numMessages;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public String getQueue() {
		return queue;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public boolean isZipMessages() {
		return zipMessages;
	}

	public void setZipMessages(boolean zipMessages) {
		this.zipMessages = zipMessages;
	}

	public void setAltUrls(String altUrls) {
		this.altUrls = altUrls;
	}

	public String getAltUrls() {
		return altUrls;
	}

}
