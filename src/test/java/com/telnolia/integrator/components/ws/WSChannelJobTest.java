/*
 * Starts a TestIntegrator from an inline configuration whose components talk through the program's
 * own SOAP service on a free loopback port, then waits until results show up in output folders or
 * in the INTEGRATOR_MESSAGE table. Each test prefixes its names with the current milliseconds, so
 * its queues, channels and database rows stay apart from earlier runs. Each test also sets
 * integrator.ws.port before starting, because the service URLs in the configuration are built from
 * that same port. The @After method stops the integrator after every test, whether it passed or
 * failed.
 */
package com.telnolia.integrator.components.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.commons.security.PasswordUtils;
import com.telnolia.integrator.TestIntegrator;
import com.telnolia.utils.network.WebServiceClient;
import com.telnolia.utils.network.WebServiceClientFactory;
import com.telnolia.utils.network.WebServiceClients;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The WS channel to the program's own web service: a message sent over it, one sent and answered
 * synchronously, two pulled reliably and acknowledged, the fault of an unknown queue; and a
 * channel that requires authentication; the SOAP client library on the service's rpc operations, and
 * the arrival of a message sent so, recorded for its error path.
 */
public class WSChannelJobTest {

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	@Test
	public void messagesGoThroughTheProgramsOwnService() throws Exception {
		int port = TestIntegrator.freePort();
		// The WSSender URLs below point at this port, so the property has to be in place before
		// the integrator starts.
		System.setProperty("integrator.ws.port", String.valueOf(port));
		String n = "wsch" + System.currentTimeMillis();
		File in = TestIntegrator.folder("in");
		File queued = TestIntegrator.folder("queued");
		final File received = TestIntegrator.folder("received");
		final File answered = TestIntegrator.folder("answered");
		final File pulled = TestIntegrator.folder("pulled");
		final File errors = TestIntegrator.folder("errors");
		// These are written before start, so the n+"Q" receiver finds them on its first polls and
		// feeds them into queue n+"Queue" for the pull receiver.
		FileUtils.writeStringToFile(new File(queued, "b.xml"), "<b>two</b>");
		FileUtils.writeStringToFile(new File(queued, "c.xml"), "<c>three</c>");
		String ws = "techType=\"XFire\" url=\"http://127.0.0.1:" + port + "/ws/integrator/wsdl11/literal/rpc?wsdl\" wsdlIsURL=\"true\" ";
		// Parameter tokens: each (name)(type)(value) group is one argument and a semicolon ends
		// it, with # as the value that carries the message body. The string is left open so each
		// sender can append its own queue name and the closing (/value);.
		String message = "(name)message(/name)(type)IntegratorMessage(/type)(value)#(/value);(name)queueName(/name)(type)Text(/type)(value)";

		// The one input file fans out to three senders. sendMessage goes to channel Chan, which
		// writes to received. sendMessageSync goes to SyncChan, whose WSSyncSender answer lands in
		// answered. sendMessage also goes to a queue nothing declares, and that fault reaches the
		// error receiver through existOnError. Separately, Q feeds the two queued files into
		// n+"Queue", and the IntegratorWSReceiver pulls up to five from it every 500 ms.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "In\" directory=\"" + in + "\" interval=\"300\" existOnError=\"" + n + "Err\">"
				+ "<WSSender name=\"" + n + "Send\" " + ws + "operation=\"sendMessage\" paramsTokens=\"" + message + n + "Chan(/value);\"/>"
				+ "<WSSender name=\"" + n + "SendSync\" " + ws + "operation=\"sendMessageSync\" paramsTokens=\"" + message + n + "SyncChan(/value);\">"
				+ "<FileSender name=\"" + n + "Answer\" directoryDef=\"" + answered + "\"/></WSSender>"
				+ "<WSSender name=\"" + n + "SendNowhere\" " + ws + "operation=\"sendMessage\" paramsTokens=\"" + message + n + "None(/value);\"/>"
				+ "</FileReceiver>"
				+ "<WSChannelReceiver name=\"" + n + "Chan\"><FileSender name=\"" + n + "Got\" directoryDef=\"" + received + "\"/></WSChannelReceiver>"
				+ "<WSChannelReceiver name=\"" + n + "SyncChan\"><WSSyncSender name=\"" + n + "Sync\"/></WSChannelReceiver>"
				+ "<FileReceiver name=\"" + n + "Q\" directory=\"" + queued + "\" interval=\"300\">"
				+ "<WSChannelSender name=\"" + n + "Queue\"/></FileReceiver>"
				+ "<IntegratorWSReceiver name=\"" + n + "Pull\" hostAddress=\"127.0.0.1:" + port + "\" queue=\"" + n + "Queue\" numMessages=\"5\" interval=\"500\">"
				+ "<FileSender name=\"" + n + "Pulled\" directoryDef=\"" + pulled + "\"/></IntegratorWSReceiver>"
				+ "<OnErrorReceiver name=\"" + n + "Err\" sendType=\"1\"><FileSender name=\"" + n + "ErrOut\" directoryDef=\"" + errors + "\"/></OnErrorReceiver>"
				+ "</Integrator>");
		// Written only after start, so the FileReceiver picks it up once every channel receiver is
		// running.
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a>one</a>");

		// All four folders are checked together for up to 30 seconds, and exact counts are
		// required. For example, a second copy in received keeps the condition false.
		assertTrue(TestIntegrator.waitFor(30000, new Callable<Boolean>() {
			public Boolean call() {
				return received.list().length == 1 && answered.list().length == 1 && pulled.list().length == 2
						&& errors.list().length == 1;
			}
		}));
		assertEquals("<a>one</a>", FileUtils.readFileToString(received.listFiles()[0]));
		assertEquals("<a>one</a>", FileUtils.readFileToString(answered.listFiles()[0]));
		// The report carries the service fault as escaped XML text, which is why the expected
		// fragments use &lt;.
		String report = FileUtils.readFileToString(errors.listFiles()[0]);
		assertTrue(report, report.contains("&lt;FaultCode>NGQueueNotFoundException&lt;/FaultCode>")
				&& report.contains("&lt;Message>Queue not found: " + n + "None&lt;/Message>"));
		// Both queued messages must end with status 12 under the queue's service name. If either
		// one sits at another status, the count falls short of 2.
		assertEquals(2L, ((Number) TestIntegrator.queryValue(
				"select count(*) from INTEGRATOR_MESSAGE where SERVICE = ? and STATUS = 12", n + "Queue")).longValue());
	}

	@Test
	public void aChannelThatRequiresAuthenticationTakesOnlySecureOperationsWithTheRightCode() throws Exception {
		int port = TestIntegrator.freePort();
		System.setProperty("integrator.ws.port", String.valueOf(port));
		String n = "wssec" + System.currentTimeMillis();
		// The row stores PasswordUtils.getDigestSHA of pwd taken with n, not the clear code. The
		// secure senders send the clear code, pwd or other.
		TestIntegrator.update("insert into INTEGRATOR_ESTABLISHMENT (NAME, IDENTIFIER, CODE, ENABLED) values (?, ?, ?, 'Y')",
				n, n, PasswordUtils.getDigestSHA("pwd", n));
		File in = TestIntegrator.folder("in");
		final File received = TestIntegrator.folder("received");
		final File errors = TestIntegrator.folder("errors");
		String ws = "techType=\"XFire\" url=\"http://127.0.0.1:" + port + "/ws/integrator/wsdl11/literal/rpc?wsdl\" wsdlIsURL=\"true\" ";
		String message = "(name)message(/name)(type)IntegratorMessage(/type)(value)#(/value);(name)queueName(/name)(type)Text(/type)(value)"
				+ n + "Chan(/value);";
		// Shared prefix for the secure operation: message, queue, establishment n and an open code
		// value. Each sender completes the code with pwd or other.
		String secure = "operation=\"sendMessageSecure\" paramsTokens=\"" + message
				+ "(name)establishment(/name)(type)Text(/type)(value)" + n + "(/value);(name)code(/name)(type)Text(/type)(value)";

		// The plain sendMessage to a channel that requires authentication must fail.
		// sendMessageSecure with the right code must deliver, and with the wrong code it must
		// fail. Both failures reach the errors folder through existOnError.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "In\" directory=\"" + in + "\" interval=\"300\" existOnError=\"" + n + "Err\">"
				+ "<WSSender name=\"" + n + "Plain\" " + ws + "operation=\"sendMessage\" paramsTokens=\"" + message + "\"/>"
				+ "<WSSender name=\"" + n + "Secure\" " + ws + secure + "pwd(/value);\"/>"
				+ "<WSSender name=\"" + n + "WrongCode\" " + ws + secure + "other(/value);\"/>"
				+ "</FileReceiver>"
				+ "<WSChannelReceiver name=\"" + n + "Chan\" authenticationRequired=\"true\">"
				+ "<FileSender name=\"" + n + "Got\" directoryDef=\"" + received + "\"/></WSChannelReceiver>"
				+ "<OnErrorReceiver name=\"" + n + "Err\" sendType=\"1\"><FileSender name=\"" + n + "ErrOut\" directoryDef=\"" + errors + "\"/></OnErrorReceiver>"
				+ "</Integrator>");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a>secret</a>");

		assertTrue(TestIntegrator.waitFor(30000, new Callable<Boolean>() {
			public Boolean call() {
				// Success here means exactly one delivery and exactly two error reports.
				return received.list().length == 1 && errors.list().length == 2;
			}
		}));
		assertEquals("<a>secret</a>", FileUtils.readFileToString(received.listFiles()[0]));
		// listFiles returns the files in no set order, so both reports are joined and searched as
		// one text.
		String reports = FileUtils.readFileToString(errors.listFiles()[0]) + FileUtils.readFileToString(errors.listFiles()[1]);
		assertTrue(reports, reports.contains("requires a secure operation (with authentication). Operation: sendMessage&lt;"));
		assertTrue(reports, reports.contains("&lt;Message>Unauthorized Access. Check Establisment ID"));
	}

	@Test
	public void theClientLibraryCallsTheRpcServiceAndAMessageTakenInIsRecorded() throws Exception {
		int port = TestIntegrator.freePort();
		System.setProperty("integrator.ws.port", String.valueOf(port));
		final String n = "wsrpc" + System.currentTimeMillis();
		File queued = TestIntegrator.folder("queued");
		final File errors = TestIntegrator.folder("errors");
		FileUtils.writeStringToFile(new File(queued, "b.xml"), "<b>two</b>");

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "Q\" directory=\"" + queued + "\" interval=\"300\">"
				+ "<WSChannelSender name=\"" + n + "Queue\"/></FileReceiver>"
				+ "<WSChannelReceiver name=\"" + n + "Chan\" existOnError=\"" + n + "Err\">"
				+ "<FileSender name=\"" + n + "Bad\" directoryDef=\"" + errors + "\" fileName=\"bad*name\"/></WSChannelReceiver>"
				+ "<OnErrorReceiver name=\"" + n + "Err\" sendType=\"1\"><FileSender name=\"" + n + "ErrOut\" directoryDef=\"" + errors + "\"/></OnErrorReceiver>"
				+ "</Integrator>");
		// Waits until the queued file is recorded for the queue with status 5 before the client
		// queries it. Without this wait, getqueueSize could answer before anything is queued.
		assertTrue(TestIntegrator.waitFor(20000, () -> ((Number) TestIntegrator.queryValue(
				"select count(*) from INTEGRATOR_MESSAGE where SERVICE = ? and STATUS = 5", n + "Queue")).intValue() == 1));

		WebServiceClient client = WebServiceClientFactory.newClient(WebServiceClients.SOAP);
		client.setUrl("http://127.0.0.1:" + port + "/ws/integrator/wsdl11/literal/rpc?wsdl");
		// Names the operation's parameters; the invoke arguments below are matched to these names
		// by position.
		client.setOperationParameters("queueName");
		String size = new String(client.invoke("getqueueSize", new Object[] {n + "Queue"}), "UTF-8");
		// The raw SOAP response is checked as text: it must contain the response element and an
		// out element holding 1, the one queued file.
		assertTrue(size, size.contains("getqueueSizeResponse") && size.contains(">1</out>"));
		// retrieveMessage hands back the queued body, here <b>two</b>.
		String retrieved = new String(client.invoke("retrieveMessage", new Object[] {n + "Queue"}), "UTF-8");
		assertTrue(retrieved, retrieved.contains("<b>two</b>"));

		client.setOperationParameters("message", "queueName");
		// The body is passed already escaped as text. On the channel, the FileSender Bad with
		// fileName bad*name is the step expected to fail, and existOnError sends its report to the
		// errors folder.
		client.invoke("sendMessage", new Object[] {"&lt;a>one&lt;/a>", n + "Chan"});
		assertTrue(TestIntegrator.waitFor(20000, () -> errors.list().length == 1));
		String report = FileUtils.readFileToString(errors.listFiles()[0]);
		assertTrue(report, report.contains("<ComponenteName>" + n + "Bad</ComponenteName>"));
		// A message taken in over the channel is looked up with the channel name as both DOMAIN
		// and SERVICE; on this error path its STATUS must be 2.
		assertEquals(2, ((Number) TestIntegrator.queryValue(
				"select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ? and SERVICE = ?", n + "Chan", n + "Chan")).intValue());
	}
}
