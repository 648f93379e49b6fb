package com.telnolia.integrator.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

/**
 * STAND-IN, not part of the product: the maker's NGProxy web services (NGProxyReceiver and
 * NGProxySender talk to them), which can't be had. Served under /ws/*:
 * <ul>
 * <li>ngp.extConn.v1:connWS, behind HTTP Basic authentication (else 401):
 * receiveFromNGGZipped(docType, nrToFetch) gives (once) up to nrToFetch documents waiting
 * (addDocument), each as &lt;receiveFromNGGZippedResponse&gt; with repositoryId,
 * resourceId and docContentTypeGZip (Base64 of the gzipped content), beside resultCode 0;
 * confirmReceiptFromNG(confirmReceiptFromNGReq) takes its repositoryId as confirmed;</li>
 * <li>ngp.extConn:sendToNGPGZippedWS: sendToNGPGZipped(username, password, format, docType,
 * originalFilename, additionalField, txResource, observation, docContentGZipped) keeps the
 * gunzipped document (received); resultCode 1 when the login is refused.</li>
 * </ul>
 */
public class NGProxyStandIn extends SoapStandIn {

	private static final long serialVersionUID = 1L;

	public final Map<String, String> waiting = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public final List<String> confirmed = Collections.synchronizedList(new ArrayList<String>());

	public final Map<String, String> received = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private final String user;

	private final String password;

	public NGProxyStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void addDocument(String repositoryId, String content) {
		waiting.put(repositoryId, content);
	}

	protected String namespace() {
		return "http://www.mercador.com/";
	}

	protected String[][] operations(HttpServletRequest request) {
		if (request.getPathInfo().startsWith("/ngp.extConn.v1:connWS")) {
			return new String[][] {{"receiveFromNGGZipped", "docType", "string", "nrToFetch", "string", "return"},
				{"confirmReceiptFromNG", "confirmReceiptFromNGReq", "anyType", "return"}};
		}
		return new String[][] {{"sendToNGPGZipped", "username", "string", "password", "string", "format", "string",
			"docType", "string", "originalFilename", "string", "additionalField", "string", "txResource", "string",
			"observation", "string", "docContentGZipped", "base64Binary", "return"}};
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!request.getPathInfo().startsWith("/ngp.extConn.v1:connWS") || authorized(request)) {
			super.doGet(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	protected String answer(HttpServletRequest request, Element operation) throws Exception {
		String name = operation.getLocalName();
		if ("sendToNGPGZipped".equals(name)) {
			if (!user.equals(text(operation, "username")) || !password.equals(text(operation, "password"))) {
				return "<sendToNGPGZippedResponse><resultCode>1</resultCode><resultMessage>Login refused</resultMessage>"
						+ "</sendToNGPGZippedResponse>";
			}
			byte[] content = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(
					Base64.getMimeDecoder().decode(text(operation, "docContentGZipped")))));
			received.put(text(operation, "originalFilename"), new String(content, "UTF-8"));
			return "<sendToNGPGZippedResponse><resultCode>0</resultCode><resultMessage>Document received</resultMessage>"
					+ "</sendToNGPGZippedResponse>";
		}
		if (!authorized(request)) {
			return null;
		}
		if ("confirmReceiptFromNG".equals(name)) {
			confirmed.add(text(operation, "repositoryId"));
			return rpcAnswer(operation, "return", "<result><status>0</status><message>Confirmed</message></result>");
		}
		StringBuilder answer = new StringBuilder("<receiveFromNGGZippedResponse><resultCode>0</resultCode>"
				+ "<resultMessage>OK</resultMessage>");
		int count = Integer.parseInt(text(operation, "nrToFetch"));
		synchronized (waiting) {
			for (Iterator<Map.Entry<String, String>> documents = waiting.entrySet().iterator(); documents.hasNext()
					&& count-- > 0;) {
				Map.Entry<String, String> document = documents.next();
				documents.remove();
				ByteArrayOutputStream gzip = new ByteArrayOutputStream();
				GZIPOutputStream out = new GZIPOutputStream(gzip);
				out.write(document.getValue().getBytes("UTF-8"));
				out.close();
				answer.append("<receiveFromNGGZippedResponse><repositoryId>").append(document.getKey())
						.append("</repositoryId><resourceId>tx-").append(document.getKey())
						.append("</resourceId><docContentTypeGZip>").append(Base64.getEncoder().encodeToString(gzip.toByteArray()))
						.append("</docContentTypeGZip></receiveFromNGGZippedResponse>");
			}
		}
		return answer.append("</receiveFromNGGZippedResponse>").toString();
	}

	private boolean authorized(HttpServletRequest request) throws UnsupportedEncodingException {
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		return expected.equals(request.getHeader("Authorization"));
	}
}
