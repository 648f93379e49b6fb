/*
 * Pulls batches of messages from a remote service over HTTPS and confirms them afterwards. Each
 * poll sends a GET with the queue name and batch size; a 200 body is a zip with one entry per
 * message plus a properties XML entry, whose per-message attributes become message properties and
 * external ids. listKeysToReceive drops messages that fail checkSendMessage but records every
 * received id in a thread-local. afterProcessAllKeys then confirms those ids with a second GET,
 * and afterProcess marks each processed message completed in persistence.
 */
package com.telnolia.integrator.components.nativ;

import com.telnolia.commons.xml.model.XMLAttribute;
import com.telnolia.commons.xml.model.XMLAttributeList;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.integrator.tools.network.ConnectionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class NativeReceiverEndpoint extends ReceiverComponent implements NativeEndpointType {
	
	// Cliente que invoca servico Nativo
	private transient String url;
	private String queueName;
	private int numberMessager;
	/**
	 * Per-thread string of received message ids, each followed by "_"; listKeysToReceive writes it
	 * and afterProcessAllKeys reads it on the same thread. For example, ids 7 and 9 give "7_9_".
	 */
	private static ThreadLocal<String> idsToConfirm = new ThreadLocal<String>();

	static{
		// Registers the BouncyCastle security provider with the JVM once, when the class loads.
		Security.addProvider(new BouncyCastleProvider());
	}
	
    /**
     * Joins the service and endpoint with '#', using their string forms.
     */
    public String getLocationURI() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(this.getService()).append('#').append(this.getEndpoint());
        return sBuilder.toString();
    }
	/**
	 * All three properties are required, and numberMessager cannot be 0 because it is sent as the
	 * numMsg batch size. The component is then marked as not multi-threaded.
	 */
	public void validate() throws DeploymentException {
	    log.info(" START JBI NATIVE RECEIVER COMPONENT ... ");
		
	    super.validate();
	    
	    if (url == null){
    		throw new DeploymentException("Property URL not informed.");
    	}
	    
	    if (queueName == null){
    		throw new DeploymentException("Property queueName not informed.");
    	}
	    
	    if (numberMessager == 0){
    		throw new DeploymentException("Property numberMessager can´t be 0.");
    	}
	    
	    this.multiThreaded = false;
	}
	
	public List<Object> receiveMessages() throws Exception{	
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(url);
		sb.append(SERVICE);
		sb.append('?');
		sb.append("queuename");
		sb.append('=');
		sb.append(queueName);
		sb.append('&');
		sb.append("numMsg");
		sb.append('=');
		sb.append(numberMessager);
		String stURL = sb.toString();
		if (log.isDebugEnabled()){
			log.debug(" Before first GET "+stURL);
		}
		Object[] returned = doConnectHttp(stURL);
		
		int retCon = (Integer) returned[RETURNED_CONNECTION];
		
		if (log.isDebugEnabled()){
			log.debug("After first GET , RC =  "+retCon);
		}
		
		// A 200 carries a zip of messages, and a 204 returns null, which listKeysToReceive turns
		// into an empty list; any other status fails the poll.
		if (retCon == 200){
			GetMethod method = (GetMethod) returned[GET_METHOD];
			// The body was already read inside doConnectHttp before the connection was released,
			// and this call gets the copy that the method keeps.
			return getMessagesInZip(method.getResponseBody());
		}else if(retCon == 204){
			return null;
		}else{
			throw new Exception("Native receive error status code: " + retCon);
		}
	}

	public List<Object> listKeysToReceive() throws Exception {
		List<Object> msgs = receiveMessages();
		List<Object> msgsToSend = new ArrayList<Object>();
		StringBuffer ids = new StringBuffer();
		if (msgs != null) {
			log.debug("MSGS size"+ msgs.size());

			for (Object aux : msgs) {
				if (aux instanceof IntegratorMessage) {
					IntegratorMessage msg = (IntegratorMessage) aux;
					// The id of every received message is recorded for confirmation, including
					// messages that checkSendMessage drops, so the server is told about duplicates
					// as well as new messages.
					long msgId = msg.getMessageIdKey();
					ids.append(msgId);
					ids.append(SEPARATOR);
					if (checkSendMessage(msg)) {
						msgsToSend.add(aux);
						log.info(" Message Sent ", msg);
					}
				} else {
					log.error("Objeto da coleção não é Integrator Message");
				}
			}
			// Set only when a response with messages arrives; a 204 leaves any earlier value in
			// place.
			idsToConfirm.set(ids.toString());
			
		}
		return msgsToSend;
	}

	/**
	 * Confirms the batch with a second GET once the keys are processed. The thread-local is
	 * cleared only on a 200 or 204, so a failure keeps the ids until the next call or until
	 * listKeysToReceive overwrites them.
	 */
	protected void afterProcessAllKeys() throws Exception {
		if (log.isDebugEnabled()){
			log.debug("Confirming ids " + idsToConfirm.get());
		}
		if (!(idsToConfirm.get() == null || idsToConfirm.get().isEmpty())) {
			String messageIdKey = idsToConfirm.get();
			// Drops the trailing separator, so "7_9_" becomes "7_9".
			messageIdKey = messageIdKey.substring(0,
					messageIdKey.length() - 1);
			
			StringBuilder sb = new StringBuilder();
			sb.append("https://");
			sb.append(url);
			sb.append(SERVICE);
			sb.append('?');
			sb.append("queuename");
			sb.append('=');
			sb.append(queueName);
			
			sb.append('&');
			sb.append("ids");
			sb.append('=');
			sb.append(messageIdKey);
			String stURL = sb.toString();
			
			log.debug(" Before second GET in URL "+stURL);
			Object[] returned=doConnectHttp(stURL);
			
			int retCon = (Integer) returned[RETURNED_CONNECTION];
			log.debug("After second GET , RC =  "+retCon);
			if (retCon != 204 && retCon != 200){
				throw new Exception(" NATIVE receive error status code: "+ retCon);
			}
			// sinaliza que confirmou as mensagens processadas com sucesso do
			// Servidor Publicador
			idsToConfirm.set(null);
		}
	}

	/**
	 * Decides whether a message is delivered. A message with no external id is dropped, and a
	 * reprocessed message is delivered only if persistence holds no completed message with that
	 * external id. Every other message is delivered. The service properties are set first,
	 * whatever the outcome.
	 */
	private boolean checkSendMessage(IntegratorMessage msg) throws MessagingException, Exception{
		msg.setProperty("RECEIVER", this.getService().getLocalPart());
		msg.setProperty("SERVICE", this.getService().getLocalPart());
		String externalId = msg.getExternalID();
		boolean sendMessage = false;
		
		String propRep = msg.getProperty("REPROCESS_MESSAGE");
		// Boolean.valueOf is true only for "true" in any letter case; null or any other text
		// counts as not reprocessed.
		boolean reprocess = Boolean.valueOf(propRep);

		if ((log.isDebugEnabled())) {
			log.debug("Messagen was reprocess " + reprocess);
			log.debug("External id " + externalId);
		}
		if (externalId == null) {
			log.error("Mensagem não possui External Unique ID , seu MessageIdKey no servidor é "+msg.getMessageIdKey());
			if ((log.isDebugEnabled())) {
				log.debug("Msg : " + msg.getMessage());
			}
		} else if (reprocess) {
			List<IntegratorMessage> msgs = this.dbPers.findExternalIDCompleted(externalId);
			if (msgs == null || msgs.isEmpty()) {
				if ((log.isDebugEnabled())) {
					log.debug("Messagem reprocessada pode ser inserida ");
				}
				sendMessage = true;
			} else {
				log.info("Mensagem já existente com External Unique ID " + externalId + " e messageIdKey = "+msg.getMessageIdKey());
			}
		} else {
			sendMessage = true;
		}
		if (log.isDebugEnabled()) {
			log.debug("checkSendMessage " + sendMessage + " Id " + msg.getMessageIdKey());
		}
		return sendMessage;
	}
	

	/**
	 * Reads all zip entries into memory. The entry named NAME_FILE_PROPERTY is parsed as XML, and
	 * every other entry becomes a message that keeps its entry name in PROP_TEMP so its properties
	 * can be matched afterwards. A batch without a properties entry fails as a whole.
	 */
	private List<Object> getMessagesInZip(byte[] zip) throws Exception{
		List<Object> list = new ArrayList<Object>();
		
		InputStream input = new ByteArrayInputStream(zip); 
		ZipInputStream zis = new ZipInputStream(input);
		
		XMLDoc properties = null;
		try{
			// Percorre os arquivos compactados
			for(ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()){
				String name = entry.getName();
				
				if (NAME_FILE_PROPERTY.equals(name)) {
					properties = XMLParser.parse(IOUtils.toByteArray(zis));
				} else {
					IntegratorMessage msg = new IntegratorMessage();
					msg.setProperty(PROP_TEMP, name);
					msg.setMessage(IOUtils.toByteArray(zis));
					list.add(msg);
					if (log.isTraceEnabled()) {
						log.trace("getMessagesInZip add " + new String(msg.getMessage()));
					}
				}
			}
		}finally{
			// Closing in finally releases the streams even when reading an entry throws.
			zis.close();
			input.close();
		}
		
		if (properties == null || properties.getRoot() == null){
			log.error("File zipped with properties from all messages not found!");
			throw new IntegratorException("File zipped with properties from all messages not found!");
		}
		fillMessageWithProperties(list, properties);
		
		log.debug("List messages size = " + list.size());
		
		return list;
	}

	private void fillMessageWithProperties(List<Object> list, XMLDoc properties) {
		XMLElement root = properties.getRoot();
		for (Object aux : list) {
			if (aux instanceof IntegratorMessage) {
				IntegratorMessage msg = (IntegratorMessage) aux;
				String messageIdKeyStr = msg.getProperty(PROP_TEMP);

				// Pega o objeto para aquela Mensagem Especifica
				XMLElement element = root.get(messageIdKeyStr);

				// Entry names are "Id" followed by the numeric key, so "Id42" gives 42; any other
				// form makes parseLong throw.
				long messageIdKey = getMessageIdKey(messageIdKeyStr);
				msg.setProperty("RECEIVER", this.getService().getLocalPart());
				msg.setProperty("SERVICE", this.getService().getLocalPart());
				msg.setMessageIdKey(messageIdKey);


				// Each attribute of the message's XML element becomes a message property, except
				// EXTERNAL_UNIQUE_ID, which sets the external id that checkSendMessage checks.
				XMLAttributeList attributes = element.getAttributeList();
				if (attributes != null) {
					Enumeration<?> attributesEnum = attributes.attributes();
					while (attributesEnum.hasMoreElements()) {
						XMLAttribute attributeAssist = (XMLAttribute) attributesEnum
								.nextElement();
						if ("EXTERNAL_UNIQUE_ID".equals(attributeAssist
								.getName())) {
							msg.setExternalID(attributeAssist.getValue());
						} else {
							msg.setProperty(attributeAssist.getName(),
									attributeAssist.getValue());
						}
					}
				}
			}else {
			      log.error("Object isn´t IntegratorMessage");
			}
		}
	}

	/**
	 * Strips the prefix by the length of START_TAG_ID, so "Id1234" gives 1234.
	 */
	private long getMessageIdKey(String messageIdKey) {
		return Long.parseLong(messageIdKey.substring(
				START_TAG_ID.length(), messageIdKey.length()));
	}
	
	/**
	 * Sends one GET and returns a two-slot array indexed by GET_METHOD and RETURNED_CONNECTION,
	 * holding the method and its status as an Integer. Connect and read timeouts are 60 s each.
	 */
	private Object[] doConnectHttp(String url) throws Exception {
		
		GetMethod method = null;
		try {
			Object[] returned = new Object[2];
			
			HttpClient client = new HttpClient();
			
			client.getHttpConnectionManager().getParams().setConnectionTimeout(60000);
			client.getHttpConnectionManager().getParams().setSoTimeout(60000);
			
			method = new GetMethod(url);
			
			// Allows up to 3 retries, including for requests that were already sent.
			DefaultHttpMethodRetryHandler dmr = new DefaultHttpMethodRetryHandler(3, true);
			method.getParams().setParameter("http.method.retry-handler", dmr);
			
			if (this.queueName != null) {
				method.addRequestHeader("queuename", queueName);
			}
			
			method.addRequestHeader("Content-type", "text/xml");

			// The no-cache headers are added unless the system property
			// integrator.disablehttpcache is "true".
			if (!Boolean.getBoolean("integrator.disablehttpcache")) {
				method.addRequestHeader("Cache-Control", "no-store");
				method.addRequestHeader("Pragma", "no-cache");
			}
			
			ConnectionUtils conUtils = new ConnectionUtils();
			returned[RETURNED_CONNECTION] = conUtils.executeConnection(client, method);
			// Reading the body here keeps it in the method, so getMessagesInZip can still get it
			// after releaseConnection runs in finally.
			method.getResponseBody();
			returned[GET_METHOD] = method;
			
			return returned;
			
		} catch (UnknownHostException uhe) {
			log.error("UnknownHostException", uhe);
			throw new Exception("Host not found: " + uhe.getMessage(), uhe);
		} catch (URIException hre) {
			log.error("URIException", hre);
			throw new Exception("URI Exception. Reason: " + hre.getReason()
					+ " Code: " + hre.getReasonCode(), hre);
		} catch (ConnectException ce) {
			log.error("ConnectException", ce);
			throw new Exception("Proxy or destination host connection was refused.", ce);
		} catch (IOException ie) {
			// If the method was never created, the status lookup throws NullPointerException and
			// the original IOException is rethrown unchanged.
			try{
			log.error("IOException", ie);
			throw new IOException("Native Receive Error: " + method.getStatusCode() + " - "
					+ method.getStatusText(), ie);
			}catch(NullPointerException npe){
				log.error("NullPointerException", npe);
				throw ie;
			}
		}finally{
			if (method != null){
				method.getResponseBodyAsStream();
				method.releaseConnection();
				}
		}
	}
    
    
    public String getUrl() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}
	
	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queuename) {
		this.queueName = queuename;
	}
	
	public int getNumberMessager() {
		return numberMessager;
	}

	public void setNumberMessager(int numbermessager) {
		this.numberMessager = numbermessager;
	}

	public boolean isReceiver() {
		return true;
	}

	public boolean isSender() {
		return false;
	}
	
    /**
     * Called for each processed key; only IntegratorMessage keys are recorded as completed in
     * persistence.
     */
    protected void afterProcess(Object key) throws Exception{
    	log.debug(" * afterProcess * ");
    	if(key instanceof IntegratorMessage) {
	    	if (log.isDebugEnabled()) {
	    		log.debug("completing message mesageIdKey = "+((IntegratorMessage) key).getMessageIdKey());
			}
    		this.dbPers.messageCompleted((IntegratorMessage) key);	
		}
	}
	
}
