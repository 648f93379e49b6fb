/*
 * Carries one job's payload between components: the content bytes, a Properties table that
 * components read and write and that clones copy, and plain fields recorded in the database. The
 * content is never null, because an empty array stands for nothing. A new message always gets a
 * random UNIQUE_ID property. The content can be read back as a stream, an XMLDoc with or without
 * namespaces, a namespace-aware DOM Document, or default-charset text, and static lookups go
 * through DBPersistence.
 */
package com.telnolia.integrator;

import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.parser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The message that every job carries: its content, its properties (the values that travel with it
 * from component to component) and the fields that are recorded in the database.
 */
public class IntegratorMessage {

	/**
	 * No message: a sender that returns it forwards nothing.
	 */
	public static final IntegratorMessage NO_MESSAGE = null;

	private long messageIdKey;
	private byte[] message = new byte[0];
	/**
	 * This is the live table: getProperties and getPropertiesAsProp both return it, so a caller's
	 * changes land on the message. As a Hashtable it refuses null keys and values, which is why
	 * setProperty removes on null and setProperties skips null values.
	 */
	private Properties properties = new Properties();
	private int status;
	private int size;
	private int flow;
	private Date createdOn;
	private Date processedOn;
	private Date billingTo;
	private boolean isProtocol;
	private long sourceID;
	private String domain;
	private String service;
	private String fromPartner;
	private String toPartner;
	private String nrDoc;
	private String type;
	private String groupType;
	private String appName;
	private String appMsgId;
	private String establishmentID;
	private String externalID;
	/** Identifier given by the origin of the message; not recorded. */
	private transient String messageID;

	/**
	 * An empty message with a new UNIQUE_ID.
	 */
	public IntegratorMessage() {
		properties.setProperty("UNIQUE_ID", UUID.randomUUID().toString());
	}

	public IntegratorMessage(byte[] message) {
		// Delegating to this() first gives the message its UNIQUE_ID before the content is set.
		this();
		setMessage(message);
	}

	/**
	 * The stored message whose id key is the given one, or null.
	 */
	public static IntegratorMessage getMessageWithUID(String uid) {
		return DBPersistence.getInstance().findById(uid);
	}

	/**
	 * The stored message that the given one comes from (its SOURCE_ID property), or null.
	 */
	public static IntegratorMessage getSourceMessage(IntegratorMessage msg) {
		return getMessageWithUID(msg.getProperty("SOURCE_ID"));
	}

	/**
	 * The field name for a property name: FROM_PARTNER gives fromPartner.
	 */
	public static String getFieldName(String propertyName) {
		StringBuilder sb = new StringBuilder();
		// The whole name is lower-cased before splitting, so only the first letter of each later
		// part becomes upper case. An empty middle part adds nothing, so A__B gives aB, and a
		// leading underscore capitalizes the first word, so _X gives X.
		String[] parts = propertyName.toLowerCase().split("_");
		for (int i = 0; i < parts.length; i++) {
			if (i > 0 && parts[i].length() > 0) {
				sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
			} else {
				sb.append(parts[i]);
			}
		}
		return sb.toString();
	}

	public IntegratorMessage cloneMessage() {
		// The content array is copied, so changing one message's bytes in place leaves the other
		// alone. The properties are then copied over the clone's fresh UNIQUE_ID, so the clone
		// carries this message's UNIQUE_ID. Recorded fields such as status and messageIdKey are
		// not copied.
		IntegratorMessage clone = new IntegratorMessage(message.clone());
		clone.setProperties(getProperties());
		return clone;
	}

	// MESSAGE CONTENT

	public byte[] getMessage() {
		return message;
	}

	/**
	 * A null content is kept as an empty one.
	 */
	public void setMessage(byte[] message) {
		// Keeps message non-null for getMessageSize, the stream readers and toString; a non-null
		// array is stored as is, not copied.
		this.message = message == null ? new byte[0] : message;
	}

	public int getMessageSize() {
		// Counts bytes, not characters: text in a multi-byte charset gives a size larger than its
		// length.
		return message.length;
	}

	public InputStream getMessageAsInputStream() {
		return new ByteArrayInputStream(message);
	}

	public XMLDoc getMessageAsXMLDoc() throws Exception {
		return XMLParser.parse(message);
	}

	public XMLDoc getMessageAsXMLDocWithNameSpaces() throws Exception {
		return XMLParser.parse(new InputSource(new ByteArrayInputStream(message)), true);
	}

	public Document getMessageAsDocument() throws SAXException, IOException {
		// Unlike XMLUtil.getDocument, which passes false, this parse asks DOMUtils for namespace
		// awareness.
		return DOMUtils.loadXMLFrom(new ByteArrayInputStream(message), true);
	}

	/**
	 * The content as text.
	 */
	@Override
	public String toString() {
		// The bytes are decoded with the platform default charset, so non-ASCII content can read
		// differently on another machine.
		return new String(message);
	}

	// PROPERTIES

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}

	/**
	 * A null value removes the property.
	 */
	public void setProperty(String name, String value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.setProperty(name, value);
		}
	}

	public void removeProperty(String name) {
		properties.remove(name);
	}

	/**
	 * Records where the message was sent (e.g. SENT_FILENAME) among its properties.
	 */
	public void setSendInfoProperty(String name, String value) {
		setProperty(name, value);
	}

	public Map<Object, Object> getProperties() {
		return properties;
	}

	/**
	 * Adds every entry of the map to the properties; entries with a null value are skipped.
	 */
	public void setProperties(Map<?, ?> props) {
		for (Iterator<?> it = props.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			if (entry.getValue() != null) {
				// Keys and values go through String.valueOf, so an Integer 5 is stored as "5" and
				// a null key as "null". Entries with an equal key are replaced, and all others are
				// kept.
				properties.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
	}

	/**
	 * The message's own properties: what a transformer writes there travels with the message.
	 */
	public Properties getPropertiesAsProp() {
		return properties;
	}

	public String getUniqueID() {
		return getProperty("UNIQUE_ID");
	}

	// RECORDED FIELDS

	public long getMessageIdKey() {
		return messageIdKey;
	}

	public void setMessageIdKey(long messageIdKey) {
		this.messageIdKey = messageIdKey;
	}

	public void setMessageIdKey(Long messageIdKey) {
		// Null maps to 0, the default of the long field.
		this.messageIdKey = messageIdKey == null ? 0 : messageIdKey.longValue();
	}

	/**
	 * The identifier given by the origin of the message, or else its stored id (MESSAGE_ID_KEY).
	 */
	public String getMessageID() {
		// The field is transient, so a message restored by Java serialization falls back to its
		// MESSAGE_ID_KEY property.
		return messageID != null ? messageID : getProperty("MESSAGE_ID_KEY");
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setFlow(int flow) {
		this.flow = flow;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public void setProcessedOn(Date processedOn) {
		this.processedOn = processedOn;
	}

	public void setBillingTo(Date billingTo) {
		this.billingTo = billingTo;
	}

	public void setIsProtocol(boolean isProtocol) {
		this.isProtocol = isProtocol;
	}

	public long getSourceID() {
		return sourceID;
	}

	public void setSourceID(long sourceID) {
		this.sourceID = sourceID;
	}

	public void setSourceID(Long sourceID) {
		this.sourceID = sourceID == null ? 0 : sourceID.longValue();
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setFromPartner(String fromPartner) {
		this.fromPartner = fromPartner;
	}

	public void setToPartner(String toPartner) {
		this.toPartner = toPartner;
	}

	public void setNrDoc(String nrDoc) {
		this.nrDoc = nrDoc;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppMsgId() {
		return appMsgId;
	}

	public void setAppMsgId(String appMsgId) {
		this.appMsgId = appMsgId;
	}

	public void setEstablishmentID(String establishmentID) {
		this.establishmentID = establishmentID;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}
}
