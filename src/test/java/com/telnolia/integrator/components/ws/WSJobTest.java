package com.telnolia.integrator.components.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.io.IOException;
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
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

/**
 * The test's own SOAP service on loopback, which takes only a WS-Security user token with the
 * right password: called by WSSender with XFire and with Axis2, and polled by WSReceiver.
 */
public class WSJobTest {

	private Server server;

	/** The service: echoes a text, and hands out one reply to a poll. */
	public static class Echo {
		static String reply;

		public String echo(String text) {
			return "echo:" + text;
		}

		public String next(String queue) {
			String next = reply;
			reply = null;
			return next;
		}
	}

	/** Lets in user alice with password secret. */
	public static class Passwords implements CallbackHandler {
		public void handle(Callback[] callbacks) throws IOException {
			WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];
			if (!"alice".equals(pc.getIdentifier()) || !"secret".equals(pc.getPassword())) {
				throw new IOException("wrong user token");
			}
		}
	}

	@After
	public void stop() throws Exception {
		TestIntegrator.stop();
		server.stop();
	}

	@Test
	public void callAndPollTheTestsService() throws Exception {
		ObjectServiceFactory factory = new ObjectServiceFactory(XFireFactory.newInstance().getXFire().getTransportManager());
		Service service = factory.create(Echo.class, "Echo", "http://test.telnolia.com/", null);
		service.setInvoker(new BeanInvoker(new Echo()));
		Properties token = new Properties();
		token.setProperty("action", "UsernameToken");
		token.setProperty("passwordCallbackClass", Passwords.class.getName());
		service.addInHandler(new DOMInHandler());
		service.addInHandler(new WSS4JInHandler(token));
		XFireFactory.newInstance().getXFire().getServiceRegistry().register(service);
		int port = TestIntegrator.freePort();
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(XFireServlet.class, "/services/*");
		server.setHandler(context);
		server.start();
		Echo.reply = "<reply/>";

		String n = "ws" + System.currentTimeMillis();
		File in = TestIntegrator.folder("in");
		final File out = TestIntegrator.folder("out");
		final File polled = TestIntegrator.folder("polled");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "hello");
		String ws = "url=\"http://127.0.0.1:" + port + "/services/Echo?wsdl\" wsdlIsURL=\"true\" useWSSecurity=\"true\" "
				+ "wssUsernameToken=\"alice\" wssPasswordType=\"text\" ";
		String echo = ws + "operation=\"echo\" paramsTokens=\"(name)text(/name)(type)IntegratorMessage(/type)(value)#(/value);\"";

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<WSSender name=\"" + n + "XFire\" techType=\"XFire\" wssPasswordToken=\"secret\" " + echo + ">"
				+ "<FileSender name=\"" + n + "XFireOut\" directoryDef=\"" + out + "\" fileName=\"xfire.txt\"/></WSSender>"
				+ "<WSSender name=\"" + n + "Axis2\" techType=\"Axis 2\" wssPasswordToken=\"c2VjcmV0\" " + echo + ">"
				+ "<FileSender name=\"" + n + "Axis2Out\" directoryDef=\"" + out + "\" fileName=\"axis2.txt\"/></WSSender>"
				+ "</FileReceiver>"
				+ "<WSReceiver name=\"" + n + "Poll\" techType=\"XFire\" wssPasswordToken=\"secret\" interval=\"300\" " + ws
				+ "operation=\"next\" paramsTokens=\"(name)queue(/name)(type)Text(/type)(value)q(/value);\">"
				+ "<FileSender name=\"" + n + "Polled\" directoryDef=\"" + polled + "\"/></WSReceiver>"
				+ "</Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return out.list().length == 2 && polled.list().length == 1;
			}
		}));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "xfire.txt")));
		assertEquals("echo:hello", FileUtils.readFileToString(new File(out, "axis2.txt")));
		assertEquals("<reply/>", FileUtils.readFileToString(polled.listFiles()[0]));
	}
}
