/*
 * Starts a JDK HTTP server on a free loopback port and checks WebServiceClient against it. The
 * server answers every request with the WSDL text in WSDL, except a POST, which gets a SOAP 1.1
 * envelope. The first invoke must come back as an echoResponse holding the sent text. A second
 * invoke with "fail" must end in a WebServiceFault. The handler records the SOAPAction header in
 * soapAction, so the test can check that the client took the action from the WSDL binding.
 */
package com.telnolia.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telnolia.utils.network.exception.WebServiceFault;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The SOAP client against a document/literal SOAP 1.1 service on loopback: the WSDL is read, the
 * request is built from it (SAAJ) and the answer's body element comes back; a fault is thrown.
 */
public class WebServiceClientTest {

	/**
	 * Describes one document/literal operation, echo, whose input is an element echo holding a
	 * string text. The soap:address gives no port, so the POST reaches the handler only if the
	 * client posts to the URL passed to setUrl.
	 */
	private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
			+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xs='http://www.w3.org/2001/XMLSchema'"
			+ " xmlns:t='urn:test' targetNamespace='urn:test'>"
			+ "<types><xs:schema targetNamespace='urn:test'><xs:element name='echo'><xs:complexType><xs:sequence>"
			+ "<xs:element name='text' type='xs:string'/></xs:sequence></xs:complexType></xs:element></xs:schema></types>"
			+ "<message name='echoIn'><part name='p' element='t:echo'/></message>"
			+ "<portType name='P'><operation name='echo'><input message='t:echoIn'/></operation></portType>"
			+ "<binding name='B' type='t:P'><soap:binding transport='http://schemas.xmlsoap.org/soap/http'/>"
			+ "<operation name='echo'><soap:operation soapAction='urn:test/echo'/><input><soap:body use='literal'/></input></operation></binding>"
			+ "<service name='S'><port name='Q' binding='t:B'><soap:address location='http://127.0.0.1/'/></port></service></definitions>";

	private HttpServer server;

	/**
	 * Written by the server's thread inside handle and read by the test after invoke returns.
	 */
	private String soapAction;

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void callsTheOperationOfTheWsdlAndThrowsItsFault() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String answer = WSDL;
				int status = 200;
				if ("POST".equals(ex.getRequestMethod())) {
					soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
					String request = IOUtils.toString(ex.getRequestBody(), "UTF-8");
					// With (?s) and the greedy prefix, this keeps the content of the last text
					// element as it appears in the raw request. A request without such an element
					// is left whole.
					String text = request.replaceAll("(?s).*<text[^>]*>(.*)</text>.*", "$1");
					answer = text.equals("fail") ? "<Fault><faultcode>Server</faultcode><faultstring>refused</faultstring></Fault>"
							: "<echoResponse xmlns='urn:test'><return>" + text + "</return></echoResponse>";
					// A fault is answered with HTTP 500, as SOAP 1.1 over HTTP uses for faults,
					// while an echo gets 200.
					status = text.equals("fail") ? 500 : 200;
					answer = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>" + answer
							+ "</s:Body></s:Envelope>";
				}
				byte[] bytes = answer.getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/xml");
				ex.sendResponseHeaders(status, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();

		WebServiceClient client = WebServiceClientFactory.newClient(WebServiceClients.SOAP);
		client.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ws?wsdl");
		// Names the operation's single parameter, so the one argument passed to invoke becomes the
		// text element of the request.
		client.setOperationParameters("text");
		String answer = new String(client.invoke("echo", new Object[] {"A & B"}), "UTF-8");

		assertEquals("urn:test/echo", soapAction);
		// \s* allows whitespace the client may put between the response's elements.
		assertTrue(answer, answer.matches("(?s).*<echoResponse xmlns=\"urn:test\">\\s*<return>A & B</return>.*"));
		try {
			client.invoke("echo", new Object[] {"fail"});
			fail();
		} catch (WebServiceFault e) {
			// The faultstring of the fault becomes the exception's message.
			assertEquals("refused", e.getMessage());
		}
	}
}
