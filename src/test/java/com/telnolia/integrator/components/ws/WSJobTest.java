/*
 * Runs a SOAP service of the test's own on an embedded Jetty server, with XFire behind it and
 * WSS4J checking each incoming message. A TestIntegrator is then started whose WSSender and
 * WSReceiver components call that service, and the tests check the files they write. register puts
 * services into XFire's shared registry, where the servlet that serve mounts finds them. serve
 * keeps the Jetty server in a field so @After can stop it. @After also clears the trust-store and
 * integrator.home properties that the TLS tests set, so later tests start without them.
 */
package com.telnolia.integrator.components.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.digisign.provider.KeyGuardianProvider;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.io.FileUtils;
import org.apache.ws.security.WSPasswordCallback;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.codehaus.xfire.security.wss4j.WSS4JInHandler;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.codehaus.xfire.util.dom.DOMInHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.After;
import org.junit.Test;

/**
 * The test's own SOAP service on loopback, which takes only a WS-Security user token with the
 * right password: called by WSSender with XFire and with Axis2, and polled by WSReceiver; and the
 * same service signed and encrypted for (key and certificate from TestIntegrator.tlsStores); and
 * over TLS, taking only a client certificate that it trusts: from a key store file (XFire, Axis2;
 * none without the file), from SoftHSM2 and from the KeyGuardian and True Access stand-ins.
 */
public class WSJobTest {

	private Server server;

	/** The service: echoes a text, and hands out one reply to a poll. */
	public static class Echo {
		/**
		 * Static, because BeanInvoker holds its own Echo instance while the test sets the reply on
		 * the class itself.
		 */
		static String reply;

		public String echo(String text) {
			// The prefix tells an answer apart from the raw input: hello comes back as echo:hello.
			return "echo:" + text;
		}

		public String next(String queue) {
			// Hands the reply out once and then clears it, so later polls get null and polled ends
			// up with exactly one file.
			String next = reply;
			reply = null;
			return next;
		}
	}

	/** Lets in user alice with password secret; gives the key's password to decrypt. */
	public static class Passwords implements CallbackHandler {
		public void handle(Callback[] callbacks) throws IOException {
			// Decryption asks for the private key's password and gets the key store password.
			// Every other usage is checked as a user token, and a wrong identifier or password
			// throws IOException, which rejects the message.
			WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];
			if (pc.getUsage() == WSPasswordCallback.DECRYPT) {
				pc.setPassword("changeit");
			} else if (!"alice".equals(pc.getIdentifier()) || !"secret".equals(pc.getPassword())) {
				throw new IOException("wrong user token");
			}
		}
	}

	/** The Echo service under this name, taking only messages that pass the WS-Security action. */
	private static void register(String name, String action, String cryptoKey, File keyStore) {
		// Builds the service from Echo's public methods under the given name and namespace; the
		// action property then picks which WSS4J check guards it.
		ObjectServiceFactory factory = new ObjectServiceFactory(XFireFactory.newInstance().getXFire().getTransportManager());
		Service service = factory.create(Echo.class, name, "http://test.telnolia.com/", null);
		service.setInvoker(new BeanInvoker(new Echo()));
		Properties wss = new Properties();
		wss.setProperty("action", action);
		wss.setProperty("passwordCallbackClass", Passwords.class.getName());
		// With a key store, a Merlin crypto configuration is stored on the service under the
		// service's own name, and cryptoKey points WSS4J at that name. Without one, only the
		// user-token check can work.
		if (keyStore != null) {
			Properties crypto = new Properties();
			crypto.setProperty("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
			crypto.setProperty("org.apache.ws.security.crypto.merlin.file", keyStore.getPath());
			crypto.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", "changeit");
			wss.setProperty(cryptoKey, name);
			service.setProperty(name, crypto);
		}
		// DOMInHandler comes first, so the WSS4J handler after it gets the message as a DOM.
		service.addInHandler(new DOMInHandler());
		service.addInHandler(new WSS4JInHandler(wss));
		// Registered in the process-wide XFire instance, which is where the XFireServlet looks
		// services up.
		XFireFactory.newInstance().getXFire().getServiceRegistry().register(service);
	}

	@After
	public void stop() throws Exception {
		TestIntegrator.stop();
		if (server != null) {
			server.stop();
		}
		// Cleared so that a later test's HTTPS trust never comes from this test's stores.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("integrator.home");
	}

	/**
	 * Serves the registered services at /services/ on 127.0.0.1; with TLS, only to clients whose
	 * certificate the trust store (tls[1]) holds.
	 */
	private int serve(File[] tls) throws Exception {
		// Creates a new server on every call. Without stores it uses a plain connector; with
		// stores, that connector is replaced by a TLS one.
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		if (tls != null) {
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(tls[0].getPath());
			ssl.setKeyStorePassword("changeit");
			ssl.setTrustStorePath(tls[1].getPath());
			ssl.setTrustStorePassword("changeit");
			// Client authentication is required, so a client whose certificate tls[1] doesn't hold
			// is refused during the handshake. The NoKey sender relies on this.
			ssl.setNeedClientAuth(true);
			// the key store file's sockets (commons-ssl) offer only CBC-SHA suites, which Jetty leaves out
			ssl.setExcludeCipherSuites();
			connector = new ServerConnector(server, ssl);
		}
		// The port is returned so that callers build their URLs from it.
		int port = TestIntegrator.freePort();
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(XFireServlet.class, "/services/*");
		server.setHandler(context);
		// start returns once the server is up, so senders can fetch the WSDL right away.
		server.start();
		return port;
	}

	@Test
	public void callAndPollTheTestsService() throws Exception {
		File[] stores = TestIntegrator.tlsStores();
		// Signed verifies against stores[1], while its sender signs with the key in stores[0].
		// Sealed decrypts with stores[0], while its sender encrypts for stores[1].
		register("Echo", "UsernameToken", null, null);
		register("Signed", "Signature", "SignaturePropRefId", stores[1]);
		register("Sealed", "Encrypt", "decryptionPropRefId", stores[0]);
		int port = serve(null);
		// Set before the integrator starts, so the very first call to next can return it.
		Echo.reply = "<reply/>";

		String n = "ws" + System.currentTimeMillis();
		File in = TestIntegrator.folder("in");
		final File out = TestIntegrator.folder("out");
		final File polled = TestIntegrator.folder("polled");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "hello");
		// Left open: each use appends the service name and then ?wsdl or the rest of its
		// attributes.
		String url = "wsdlIsURL=\"true\" url=\"http://127.0.0.1:" + port + "/services/";
		String token = "?wsdl\" useWSSecurity=\"true\" wssUsernameToken=\"alice\" wssPasswordType=\"text\" ";
		String echo = " operation=\"echo\" paramsTokens=\"(name)text(/name)(type)IntegratorMessage(/type)(value)#(/value);\" ";

		// One input file feeds four senders: XFire and Axis 2 with user tokens, then one signed
		// and one encrypted call. Alongside them, the poll receiver calls next every 300 ms.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<WSSender name=\"" + n + "XFire\" techType=\"XFire\" wssPasswordToken=\"secret\" " + url + "Echo" + token + echo + ">"
				+ "<FileSender name=\"" + n + "XFireOut\" directoryDef=\"" + out + "\" fileName=\"xfire.txt\"/></WSSender>"
				+ "<WSSender name=\"" + n + "Axis2\" techType=\"Axis 2\" wssPasswordToken=\"c2VjcmV0\" " + url + "Echo" + token + echo + ">"
				+ "<FileSender name=\"" + n + "Axis2Out\" directoryDef=\"" + out + "\" fileName=\"axis2.txt\"/></WSSender>"
				+ "<WSSender name=\"" + n + "Signed\" " + url + "Signed?wsdl\"" + echo + "useSoapAction=\"true\" useSignature=\"true\" signKeystore=\""
				+ stores[0] + "\" signKeystorePass=\"changeit\" signAlias=\"server\" signAliasPass=\"changeit\">"
				+ "<FileSender name=\"" + n + "SignedOut\" directoryDef=\"" + out + "\" fileName=\"signed.txt\"/></WSSender>"
				+ "<WSSender name=\"" + n + "Sealed\" " + url + "Sealed?wsdl\"" + echo + "useCipher=\"true\" cipherKeystore=\""
				+ stores[1] + "\" cipherKeystorePass=\"changeit\" cipherAlias=\"server\" cipherAliasPass=\"changeit\">"
				+ "<FileSender name=\"" + n + "SealedOut\" directoryDef=\"" + out + "\" fileName=\"sealed.txt\"/></WSSender>"
				+ "</FileReceiver>"
				+ "<WSReceiver name=\"" + n + "Poll\" techType=\"XFire\" wssPasswordToken=\"secret\" interval=\"300\" " + url + "Echo" + token
				+ "operation=\"next\" paramsTokens=\"(name)queue(/name)(type)Text(/type)(value)q(/value);\">"
				+ "<FileSender name=\"" + n + "Polled\" directoryDef=\"" + polled + "\"/></WSReceiver>"
				+ "</Integrator>");

		// out must hold one reply per sender. Any call the service's handlers reject leaves it
		// short of four.
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return out.list().length == 4 && polled.list().length == 1;
			}
		}));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "xfire.txt")));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "axis2.txt")));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "signed.txt")));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "sealed.txt")));
		assertEquals("<reply/>", FileUtils.readFileToString(polled.listFiles()[0]));
	}

	@Test
	public void aClientCertificateFromAKeyStoreFileIsSentOverTLS() throws Exception {
		File[] stores = TestIntegrator.tlsStores();
		// The JVM trust-store properties let the client side trust the server certificate held in
		// stores[1].
		System.setProperty("javax.net.ssl.trustStore", stores[1].getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		register("Echo", "UsernameToken", null, null);
		int port = serve(stores);
		String n = "wsssl" + System.currentTimeMillis();
		File in = TestIntegrator.folder("in");
		final File out = TestIntegrator.folder("out");
		final File errors = TestIntegrator.folder("errors");
		// sslPort repeats the port from the URL, and sslCertificate names the alias inside the key
		// store file that each sender appends after this prefix.
		String echo = "url=\"https://127.0.0.1:" + port + "/services/Echo?wsdl\" wsdlIsURL=\"true\" useWSSecurity=\"true\" "
				+ "wssUsernameToken=\"alice\" wssPasswordType=\"text\" operation=\"echo\" "
				+ "paramsTokens=\"(name)text(/name)(type)IntegratorMessage(/type)(value)#(/value);\" useSSL=\"true\" sslPort=\""
				+ port + "\" sslUseFile=\"true\" sslKeystorePassword=\"Y2hhbmdlaXQ=\" sslCertificate=\"server\" sslKeystore=\"";

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "\" directory=\"" + in + "\" interval=\"300\" existOnError=\"" + n + "Err\">"
				+ "<WSSender name=\"" + n + "XFire\" techType=\"XFire\" wssPasswordToken=\"secret\" " + echo + stores[0] + "\">"
				+ "<FileSender name=\"" + n + "XFireOut\" directoryDef=\"" + out + "\" fileName=\"xfire.txt\"/></WSSender>"
				+ "<WSSender name=\"" + n + "Axis2\" techType=\"Axis 2\" wssPasswordToken=\"c2VjcmV0\" " + echo + stores[0] + "\">"
				+ "<FileSender name=\"" + n + "Axis2Out\" directoryDef=\"" + out + "\" fileName=\"axis2.txt\"/></WSSender>"
				+ "<WSSender name=\"" + n + "NoKey\" techType=\"XFire\" wssPasswordToken=\"secret\" " + echo + new File(in, "none.jks") + "\"/>"
				+ "</FileReceiver>"
				+ "<OnErrorReceiver name=\"" + n + "Err\" sendType=\"1\"><FileSender name=\"" + n + "ErrOut\" directoryDef=\"" + errors + "\"/></OnErrorReceiver>"
				+ "</Integrator>");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "hello");

		assertTrue(TestIntegrator.waitFor(30000, new Callable<Boolean>() {
			public Boolean call() {
				return out.list().length == 2 && errors.list().length == 1;
			}
		}));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "xfire.txt")));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "axis2.txt")));
		// with no key the server ends the handshake, and commons-ssl then finds the socket closed
		String report = FileUtils.readFileToString(errors.listFiles()[0]);
		// The < after the name makes sure the report names exactly this sender and not a longer
		// name that starts the same way.
		assertTrue(report, report.contains(n + "NoKey<") && report.contains("SocketException: Socket is closed"));
	}

	@Test
	public void aClientCertificateFromADeviceIsSentOverTLS() throws Exception {
		File[] stores = TestIntegrator.tlsStores();
		System.setProperty("javax.net.ssl.trustStore", stores[1].getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Both device senders get stores[0] as their key source through these properties.
		System.setProperty("keyguardian.keystore", stores[0].getPath());
		System.setProperty("trueaccess.keystore", stores[0].getPath());
		// no trusted store of the program's own there: the JCE kind trusts the JVM's trust store
		System.setProperty("integrator.home", TestIntegrator.folder("home").getPath());
		// Added as JVM security providers so that the PKCS#11 and JCE senders can find their
		// client keys through them.
		Security.addProvider(TestIntegrator.softHsmToken("1234", "ssl"));
		Security.addProvider(new KeyGuardianProvider());
		register("Echo", "UsernameToken", null, null);
		String n = "wsdev" + System.currentTimeMillis();
		File in = TestIntegrator.folder("in");
		final File out = TestIntegrator.folder("out");
		// serve(stores) runs here, after the service is registered and the providers are added.
		String echo = "techType=\"XFire\" url=\"https://127.0.0.1:" + serve(stores) + "/services/Echo?wsdl\" wsdlIsURL=\"true\" "
				+ "useWSSecurity=\"true\" wssUsernameToken=\"alice\" wssPasswordType=\"text\" wssPasswordToken=\"secret\" "
				+ "operation=\"echo\" paramsTokens=\"(name)text(/name)(type)IntegratorMessage(/type)(value)#(/value);\" useSSL=\"true\" ";
		// Each row holds a name and file suffix, then the attributes that choose where the client
		// key comes from. The three sources are a PKCS#11 token, a JCE key store of type
		// KeyGuardian, and True Access.
		String[][] kinds = {{"pkcs11", "sslUsePKCS11=\"true\" sslKSPwdPKCS11=\"MTIzNA==\" sslPKCS11Cert=\"ssl\""},
				{"jce", "sslUseJCE=\"true\" sslKSTypeJCE=\"KeyGuardian\" sslKSPwdJCE=\"Y2hhbmdlaXQ=\" sslJCECert=\"server\""},
				{"tac", "sslUseTrueAccess=\"true\" sslUserPwd=\"Y2hhbmdlaXQ=\" sslTrueAccessCert=\"server\""}};
		StringBuilder senders = new StringBuilder();
		// One WSSender per kind, each writing its own file in out, so a failed kind shows up as a
		// missing file.
		for (String[] kind : kinds) {
			senders.append("<WSSender name=\"" + n + kind[0] + "\" " + echo + kind[1] + "><FileSender name=\"" + n + kind[0]
					+ "Out\" directoryDef=\"" + out + "\" fileName=\"" + kind[0] + ".txt\"/></WSSender>");
		}

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/><FileReceiver name=\"" + n + "\" directory=\"" + in
				+ "\" interval=\"300\">" + senders + "</FileReceiver></Integrator>");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "hello");

		assertTrue(TestIntegrator.waitFor(30000, new Callable<Boolean>() {
			public Boolean call() {
				// Three files means all three kinds finished the handshake with a certificate the
				// server trusts.
				return out.list().length == 3;
			}
		}));
		for (String[] kind : kinds) {
			assertEquals("echo:hello", FileUtils.readFileToString(new File(out, kind[0] + ".txt")));
		}
	}
}
