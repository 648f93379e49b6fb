/*
 * Sends each integrator message to a remote SOAP service as a gzip-compressed payload. validate
 * points the inherited web-service sender at a WSDL URL built from host and fixed operation names.
 * processMessage builds the parameter token string from endpoint settings and message properties,
 * then gzips the message body in place. It then delegates the call to the superclass and parses
 * the XML reply, rejecting any nonzero resultCode. The tokens live in superclass state shared by
 * every call on the endpoint.
 */
package com.telnolia.integrator.components.telnolia;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.components.ws.WSSenderEndpoint;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.jbi.management.DeploymentException;

import org.apache.axis2.AxisFault;
import org.apache.commons.io.IOUtils;

public class NGProxySenderEndpoint extends WSSenderEndpoint implements TelnoliaEDIEndpointType {
	private final transient IntegratorLog log;
	private String host;
	private String userName;
	private String password;
	private String docTypeStd;
	private Integer docType;
	private String extension;
	/**
	 * Set to true only by setDocTypeStd and never reset, after which the fixed docType is ignored.
	 */
	private transient boolean useTypeDocStd;

	public NGProxySenderEndpoint() {
		super();
		this.log = new IntegratorLog(this.getClass());
		// Default for the format parameter until setExtension replaces it.
		this.extension = "xml";
	}

	public void validate() throws DeploymentException {
		this.setWsdlIsURL(true);
		// The host is concatenated as is, so it must be set before validate runs.
		this.setUrl("https://" + this.host + "/ws/ngp.extConn:sendToNGPGZippedWS?WSDL");
		this.setSoapAction("ngp_conn_sendToNGPGZippedWS_Binder_sendToNGPGZipped");
		this.setOperation("sendToNGPGZipped");
		this.setReturnType(0);
		this.setTechType("Axis 2");
		super.validate();
		this.setReturnBodyRoot(true);
	}

	/**
	 * Each parameter becomes (name)…(/name)(type)…(/type)(value)…(/value); so userName "u" yields
	 * "(name)username(/name)(type)Text(/type)(value)u(/value);". The serviceName argument is not
	 * read here.
	 */
	private void setParamsTokens(String fileName, String txId, String docType, String serviceName) {
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("(name)username(/name)(type)Text(/type)(value)");
		sBuf.append(this.userName);
		sBuf.append("(/value);");
		sBuf.append("(name)password(/name)(type)Text(/type)(value)");
		sBuf.append(this.password);
		sBuf.append("(/value);");
		sBuf.append("(name)format(/name)(type)Text(/type)(value)");
		sBuf.append(this.extension);
		sBuf.append("(/value);");
		sBuf.append("(name)docType(/name)(type)Number(/type)(value)");
		sBuf.append(docType);
		sBuf.append("(/value);");
		sBuf.append("(name)originalFilename(/name)(type)Text(/type)(value)");
		sBuf.append(fileName);
		sBuf.append("(/value);");
		sBuf.append("(name)additionalField(/name)(type)Text(/type)(value)");
		sBuf.append("");
		sBuf.append("(/value);");
		sBuf.append("(name)txResource(/name)(type)Text(/type)(value)");
		sBuf.append(txId);
		sBuf.append("(/value);");
		sBuf.append("(name)observation(/name)(type)Text(/type)(value)");
		sBuf.append("");
		sBuf.append("(/value);");
		// The token for the gzipped content is written with an empty value.
		sBuf.append("(name)docContentGZipped(/name)(type)IntegratorMessageAsBinary(/type)(value)");
		sBuf.append("(/value);");
		super.setParamsTokens(sBuf.toString());
	}

	/**
	 * Synchronized: the parameters are the endpoint's, so each message is sent with its own.
	 */
	public synchronized IntegratorMessage processMessage(IntegratorMessage msg) throws IntegratorException, IOException {
		// Runs before zipMessage, so originalFilename gets the name before ".zip" is appended.
		this.validateAndSetParams(msg);
		this.zipMessage(msg);
		IntegratorMessage response = null;

		try {
			response = super.processMessage(msg);
			XMLDoc resultDoc = XMLParser.parse(response.getMessage());
			XMLElement element = resultDoc.getRoot();
			// A missing or non-numeric resultCode fails here and is wrapped by the generic catch
			// below.
			int resultCode = element.get("resultCode").getInteger();
			if(resultCode != 0) {
				this.log.info("Erro Recebido do NGProxy: " + element.get("resultMessage").getString());
				throw new IntegratorException("Erro Recebido do NGProxy: " + element.get("resultMessage").getString());
			}

			this.log.debug("Mensagem NGProxy: " + element.get("resultMessage").getString());
		} catch (AxisFault e) {
			this.log.info("---------------------------------------");
			this.log.info("Erro no NGProxy: " + e.getMessage());
			this.log.info("---------------------------------------");
			throw new IntegratorException(e);
		} catch (Exception e) {
			throw new IntegratorException(e);
		}

		return response;
	}

	private void validateAndSetParams(IntegratorMessage msg) throws IntegratorException {
		String docType = null;
		if(this.useTypeDocStd) {
			// Looks up the document type in the message through the named .std definition; a null
			// result aborts the send.
			docType = IntegratorUtil.getIdentifierFromStd(this.docTypeStd, msg);
			if(docType == null) {
				throw new IntegratorException("The value from Document Type in Message using " + this.docTypeStd + ".std was not found.");
			}
		} else {
			docType = String.valueOf(this.docType);
		}

		String fileName = msg.getProperty("RECEIVED_FILENAME");
		if(fileName == null) {
			// Falls back to the message's unique id when no received file name is set.
			fileName = msg.getUniqueID();
		}

		this.setParamsTokens(fileName, String.valueOf(msg.getMessageIdKey()), docType, docType);
	}
	/*
	 *  ZIPA A MENSAGEM
	 */
	private void zipMessage(IntegratorMessage msg) throws IOException {
		String internalZipName = msg.getProperty("RECEIVED_FILENAME".toString());
		if(internalZipName == null || internalZipName.equals("")) {
			// A missing or empty name is replaced by a date-prefixed name built from the message's
			// unique id.
			internalZipName = IntegratorUtil.evalFileName("date(yyMMddhhmmss)_" + msg.getUniqueID(), "NGProxySender", msg);
		}

		byte[] content = msg.getMessage();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(baos);

		try {
			zos.write(content);
			zos.flush();
			// finish writes the gzip trailer, so the bytes read at the end form a complete stream.
			zos.finish();
		} finally {
			IOUtils.closeQuietly(zos);
			IOUtils.closeQuietly(baos);
		}

		// For example "order.xml" becomes "order.xml.zip"; the caller's message keeps the new name
		// and compressed body.
		msg.setProperty("RECEIVED_FILENAME", internalZipName + ".zip");
		msg.setMessage(baos.toByteArray());
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		// Stored decoded, so getPassword returns plain text rather than the configured Base64
		// form.
		this.password = NGBase64.decodeToUTF8(password);
	}

	public Integer getDocType() {
		return this.docType;
	}

	public void setDocType(Integer docType) {
		this.docType = docType;
	}

	public String getDocTypeStd() {
		return this.docTypeStd;
	}

	public void setDocTypeStd(String docTypeStd) {
		this.docTypeStd = docTypeStd;
		// Switching to lookup mode here cannot be undone by setDocType.
		this.useTypeDocStd = true;
	}

	public String getExtension() {
		return this.extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
