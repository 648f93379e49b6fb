package com.telnolia.integrator.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN, not part of the product: the maker's EDI web service (TelnoliaEDIReceiver and
 * TelnoliaEDISender talk to it), which can't be had. Parameters come by position; the first three
 * are the authenticating CNPJ, the user and the password, which must be this stand-in's own.
 * <ul>
 * <li>receiveDocuments1: the documents waiting (addDocument) and not confirmed yet, as
 * &lt;documents&gt;&lt;document&gt;&lt;identifier/&gt;&lt;zip&gt;Base64 of a zip of the
 * file&lt;/zip&gt;&lt;/document&gt;...;</li>
 * <li>confirmReceiptDocuments: takes each ConfirmRecDocsResult's identifier as confirmed;</li>
 * <li>sendDocuments: keeps the file of the zip it gets (received), answering status 0, or status 1
 * when the login is refused.</li>
 * </ul>
 */
public class EDIStandIn extends SoapStandIn {

	private static final long serialVersionUID = 1L;

	public final Map<String, byte[]> waiting = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

	public final List<String> confirmed = Collections.synchronizedList(new ArrayList<String>());

	public final Map<String, String> received = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private final String user;

	private final String password;

	public EDIStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * A document waiting for the receiver: a zip holding the file.
	 */
	public void addDocument(String identifier, String fileName, String content) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry(fileName));
		out.write(content.getBytes("UTF-8"));
		out.close();
		waiting.put(identifier, zip.toByteArray());
	}

	protected String namespace() {
		return "http://www.mercador.com/";
	}

	protected String[][] operations(HttpServletRequest request) {
		return new String[][] {
			{"receiveDocuments1", "string", "string", "string0", "string", "string1", "string", "string2", "string",
				"string3", "string", "string4", "string", "string5", "string", "return"},
			{"confirmReceiptDocuments", "string", "string", "string0", "string", "string1", "string", "string2", "string",
				"confirmRecDocsResults", "anyType", "return"},
			{"sendDocuments", "string", "string", "string0", "string", "string1", "string", "string2", "string",
				"string3", "string", "bytes", "soapenc:base64", "return"}};
	}

	protected String answer(HttpServletRequest request, Element operation) throws Exception {
		List<Element> params = new ArrayList<Element>();
		for (Node node = operation.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				params.add((Element) node);
			}
		}
		boolean login = user.equals(params.get(1).getTextContent()) && password.equals(params.get(2).getTextContent());
		String name = operation.getLocalName();
		if ("sendDocuments".equals(name)) {
			if (!login) {
				return rpcAnswer(operation, "return", "<results><result><status>1</status><observation>Login refused</observation>"
						+ "<filename/></result></results>");
			}
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(
					params.get(5).getTextContent())));
			ZipEntry entry = zip.getNextEntry();
			received.put(entry.getName(), new String(IOUtils.toByteArray(zip), "UTF-8"));
			return rpcAnswer(operation, "return", "<results><result><status>0</status><observation>Document received</observation>"
					+ "<filename>" + escape(entry.getName()) + "</filename></result></results>");
		}
		if (!login) {
			throw new IllegalAccessException("Login refused");
		}
		if ("confirmReceiptDocuments".equals(name)) {
			NodeList results = operation.getElementsByTagNameNS("*", "ConfirmRecDocsResult");
			for (int i = 0; i < results.getLength(); i++) {
				String identifier = text((Element) results.item(i), "identifier");
				waiting.remove(identifier);
				confirmed.add(identifier);
			}
			return rpcAnswer(operation, "return", "<results><result><status>0</status><observation>Confirmed</observation>"
					+ "</result></results>");
		}
		StringBuilder documents = new StringBuilder("<documents>");
		synchronized (waiting) {
			for (Map.Entry<String, byte[]> document : waiting.entrySet()) {
				documents.append("<document><identifier>").append(document.getKey()).append("</identifier><zip>")
						.append(Base64.getEncoder().encodeToString(document.getValue())).append("</zip></document>");
			}
		}
		return rpcAnswer(operation, "return", documents.append("</documents>").toString());
	}
}
