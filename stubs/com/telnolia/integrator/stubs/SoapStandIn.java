package com.telnolia.integrator.stubs;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN, not part of the product: the common part of the stand-ins for the maker's web
 * services (EDIStandIn, NGProxyStandIn), which can't be had. A servlet on an embedded Jetty over
 * TLS on loopback: GET ?wsdl gives the WSDL of its operations (rpc/literal, with this address),
 * POST takes a SOAP 1.1 request and answers with the body that the stand-in makes for it.
 */
public abstract class SoapStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private transient Server server;

	/**
	 * Serves this stand-in at the path, over TLS on 127.0.0.1:port with the server key of the
	 * key store (JKS).
	 */
	public void start(int port, String path, String keyStore, String password) throws Exception {
		server = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keyStore);
		ssl.setKeyStorePassword(password);
		// Jetty leaves out the CBC-SHA suites, the only ones that the program's Axis2 clients offer
		// (commons-ssl); the servers that the stand-ins stand for take them.
		ssl.setExcludeCipherSuites();
		ServerConnector https = new ServerConnector(server, ssl);
		https.setHost("127.0.0.1");
		https.setPort(port);
		server.addConnector(https);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(this), path);
		server.setHandler(context);
		server.start();
	}

	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The WSDL's operations: each one's name, its parameters' names and types (xsd), then the
	 * name of its answer part (a string).
	 */
	protected abstract String[][] operations(HttpServletRequest request);

	/**
	 * The answer to one operation (the element in the SOAP body), as the content of the body; a
	 * null answer is a 401.
	 */
	protected abstract String answer(HttpServletRequest request, Element operation) throws Exception;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder wsdl = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"" + namespace() + "\" targetNamespace=\""
				+ namespace() + "\">");
		StringBuilder portType = new StringBuilder("<portType name=\"StandInPort\">");
		StringBuilder binding = new StringBuilder("<binding name=\"StandInBinding\" type=\"tns:StandInPort\">"
				+ "<soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
		String body = "<soap:body use=\"literal\" namespace=\"" + namespace() + "\"/>";
		for (String[] operation : operations(request)) {
			String name = operation[0];
			wsdl.append("<message name=\"").append(name).append("\">");
			for (int i = 1; i < operation.length - 1; i += 2) {
				wsdl.append("<part name=\"").append(operation[i]).append("\" type=\"").append(operation[i + 1].indexOf(':') < 0 ? "xsd:" : "").append(operation[i + 1]).append("\"/>");
			}
			wsdl.append("</message><message name=\"").append(name).append("Response\"><part name=\"")
					.append(operation[operation.length - 1]).append("\" type=\"xsd:string\"/></message>");
			portType.append("<operation name=\"").append(name).append("\"><input message=\"tns:").append(name)
					.append("\"/><output message=\"tns:").append(name).append("Response\"/></operation>");
			binding.append("<operation name=\"").append(name).append("\"><soap:operation soapAction=\"\"/><input>")
					.append(body).append("</input><output>").append(body).append("</output></operation>");
		}
		wsdl.append(portType).append("</portType>").append(binding).append("</binding>")
				.append("<service name=\"StandIn\"><port name=\"StandInPort\" binding=\"tns:StandInBinding\"><soap:address location=\"")
				.append(request.getRequestURL()).append("\"/></port></service></definitions>");
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write(wsdl.toString());
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String answer;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(request.getInputStream()).getDocumentElement();
			answer = answer(request, firstElement(firstElement(envelope, "Body"), null));
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		if (answer == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>");
	}

	protected abstract String namespace();

	/**
	 * The rpc answer of an operation: its response element holding the part with the text.
	 */
	protected String rpcAnswer(Element operation, String part, String text) {
		return "<m:" + operation.getLocalName() + "Response xmlns:m=\"" + namespace() + "\"><" + part + ">" + escape(text)
				+ "</" + part + "></m:" + operation.getLocalName() + "Response>";
	}

	/**
	 * The first child element with this local name (any, for null), or null.
	 */
	protected static Element firstElement(Node parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * The text of the first descendant element with this local name, or null.
	 */
	protected static String text(Element parent, String name) {
		Node node = parent.getElementsByTagNameNS("*", name).item(0);
		return node == null ? null : node.getTextContent();
	}

	protected static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
