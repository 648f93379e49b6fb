/*
 * Runs end-to-end integrator flows and checks what they deliver. Each test builds a flow
 * configuration as XML, starts it through TestIntegrator with the transform.template.type property
 * set to a template name (LW-SM unless the test picks another), and then polls a folder, an FTP
 * home, a mailbox, a MySQL table or JMX until the expected result appears or a timeout fails the
 * test. Tests that start an FTP or mail server keep it in a field, so stop can shut it down after
 * the integrator once the test ends. Every component name is built from name, so the components of
 * each run get distinct names.
 */
package com.telnolia.integrator.jbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;
import com.telnolia.integrator.components.MailJobTest;
import com.telnolia.integrator.components.ftp.TestServers;
import com.telnolia.integrator.components.print.PrintJobTest;
import com.telnolia.integrator.components.transformer.TransformerJobTest;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.servicemix.jbi.container.SpringJBIContainer;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs on the older lightweight components (transform.template.type LW-SM), through the container,
 * with the servers (or the program's own) of the endpoints' job tests.
 */
public class LegacyJobTest {

	/**
	 * The time in milliseconds makes component names and the stylesheet's file name differ between
	 * runs. The JMX check and the INTEGRATOR_MESSAGE counts look components up by names derived
	 * from it.
	 */
	private final String name = "legacy" + System.currentTimeMillis();
	/**
	 * Only tests that start a server set these. In all other tests they stay null, so stop skips
	 * them.
	 */
	private FtpServer ftp;
	private GreenMail mail;

	/**
	 * Runs after every test, including a failed one. It stops the integrator first and then only
	 * the servers that this test started.
	 */
	@After
	public void stop() {
		TestIntegrator.stop();
		if (ftp != null) {
			ftp.stop();
		}
		if (mail != null) {
			mail.stop();
		}
	}

	private static void start(String flows) throws Exception {
		start("LW-SM", flows);
	}

	/**
	 * The property is set only for the duration of TestIntegrator.start and is cleared in finally,
	 * even when starting throws, so a template chosen by one test never becomes the next test's
	 * default. The flows are wrapped in a version 2.0 Integrator document with an empty
	 * InternalConfig, and the container is returned for tests that inspect its registry.
	 */
	private static SpringJBIContainer start(String template, String flows) throws Exception {
		System.setProperty("transform.template.type", template);
		try {
			return TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>" + flows + "</Integrator>");
		} finally {
			System.clearProperty("transform.template.type");
		}
	}

	/**
	 * Waits up to 20 s for the file to exist and then compares its whole UTF-8 content with text.
	 * The file's path is the failure message if it never appears.
	 */
	private static void waitForText(final File file, final String text) throws Exception {
		assertTrue(file.getPath(), TestIntegrator.waitFor(20000, () -> file.exists()));
		assertEquals(text, FileUtils.readFileToString(file, "UTF-8"));
	}

	/**
	 * One polled file passes through the XSL step and then reaches both senders. The stylesheet
	 * wraps the text of root a in b and omits the XML declaration, so <a>x</a> must arrive as
	 * exactly <b>x</b> both on the FTP server and in out.
	 */
	@Test
	public void aPolledFileGoesThroughTheXslTransformerToFtpAndToAFile() throws Exception {
		File in = TestIntegrator.folder("legacyin");
		File out = TestIntegrator.folder("legacyout");
		File home = TestIntegrator.folder("legacyftp");
		int port = TestIntegrator.freePort();
		ftp = TestServers.ftp(port, home, null);
		// The stylesheet is written next to the input folder rather than inside it, so the
		// receiver polling in never picks it up as a message.
		File xsl = new File(in.getParentFile(), name + ".xsl");
		FileUtils.writeStringToFile(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/a\"><b><xsl:value-of select=\".\"/></b>"
				+ "</xsl:template></xsl:stylesheet>", "UTF-8");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a>x</a>", "UTF-8");

		start("<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<XSLTransformer name=\"" + name + "Xsl\" source=\"" + xsl + "\"/>"
				+ "<FTPSender name=\"" + name + "Ftp\" hostName=\"127.0.0.1\" port=\"" + port + "\" username=\""
				+ TestServers.USER + "\" password=\"" + TestServers.PASSWORD + "\"/>"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>");

		// The FTP sender stores the file in the root of the server's home under the input's name.
		waitForText(new File(home, "a.xml"), "<b>x</b>");
		waitForText(new File(out, "a.xml"), "<b>x</b>");
	}

	/**
	 * xsl:message with terminate="yes" aborts the transformation. existOnError names the
	 * OnErrorReceiver, whose FileSender writes the error document under the input's name in
	 * errors.
	 */
	@Test
	public void aFailingStepSendsItsErrorDocumentToOnError() throws Exception {
		File in = TestIntegrator.folder("legacyin");
		File out = TestIntegrator.folder("legacyout");
		File errors = TestIntegrator.folder("legacyerrors");
		File xsl = new File(in.getParentFile(), name + ".xsl");
		FileUtils.writeStringToFile(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><xsl:message terminate=\"yes\">refused</xsl:message></xsl:template></xsl:stylesheet>", "UTF-8");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a>x</a>", "UTF-8");

		start("<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\" existOnError=\"" + name + "Err\">"
				+ "<XSLTransformer name=\"" + name + "Xsl\" source=\"" + xsl + "\"/>"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>"
				+ "<OnErrorReceiver name=\"" + name + "Err\" sendType=\"1\">"
				+ "<FileSender name=\"" + name + "ErrOut\" directoryDef=\"" + errors + "\"/></OnErrorReceiver>");

		File report = new File(errors, "a.xml");
		// The wait also requires a non-empty file, because the report can exist before its content
		// is written.
		assertTrue(TestIntegrator.waitFor(20000, () -> report.exists() && report.length() > 0));
		String text = FileUtils.readFileToString(report, "UTF-8");
		// The report must name the failing XSL component in ComponenteName and carry the
		// processor's termination text.
		assertTrue(text, text.contains("<ComponenteName>" + name + "Xsl</ComponenteName>") && text.contains("Stylesheet directed termination"));
		// out must stay empty, showing that the sender after the failed step never ran.
		assertEquals(0, out.list().length);
	}

	/**
	 * The receiver reads the server directory in, keeps only *.txt and, because deletableOnCommit
	 * is true, removes the file from the server once the message is committed.
	 */
	@Test
	public void anFtpFileComesInAndIsDeleted() throws Exception {
		File home = TestIntegrator.folder("legacyftp");
		File out = TestIntegrator.folder("legacyout");
		int port = TestIntegrator.freePort();
		ftp = TestServers.ftp(port, home, null);
		// The file goes under home/in, matching directory="in" of the receiver.
		final File file = new File(home, "in/c.txt");
		FileUtils.writeStringToFile(file, "c", "UTF-8");

		start("<FTPReceiver name=\"" + name + "\" hostName=\"127.0.0.1\" port=\"" + port + "\" username=\"" + TestServers.USER
				+ "\" password=\"" + TestServers.PASSWORD + "\" directory=\"in\" filterMask=\"*.txt\" deletableOnCommit=\"true\""
				+ " interval=\"300\"><FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/></FTPReceiver>");

		waitForText(new File(out, "c.txt"), "c");
		assertTrue(TestIntegrator.waitFor(20000, () -> !file.exists()));
	}

	@Test
	public void rowsComeOutOfOneTableAndAMessageGoesIntoIt() throws Exception {
		String url = "jdbc:mysql://127.0.0.1:3306/xdbc_legacy?useSSL=false";
		// The connection names no database, because xdbc_legacy may not exist yet and the URL
		// above could not connect to it.
		Connection server = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "integrator", "integrator");
		server.createStatement().execute("CREATE DATABASE IF NOT EXISTS xdbc_legacy");
		server.close();
		final Connection con = DriverManager.getConnection(url, "integrator", "integrator");
		try {
			// The table is dropped and recreated so that every run starts from row 1 alone.
			con.createStatement().execute("DROP TABLE IF EXISTS ORDERS");
			con.createStatement().execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER VARCHAR(40), AMOUNT DECIMAL(10,2), STATUS INT)");
			con.createStatement().execute("INSERT INTO ORDERS VALUES (1, 'ACME', 10.50, 0)");
			File in = TestIntegrator.folder("legacyin");
			File out = TestIntegrator.folder("legacyout");
			FileUtils.writeStringToFile(new File(in, "s.xml"), "<Statements><Statement><SQL name=\"Add\">"
					+ "INSERT INTO ORDERS VALUES (2, 'Initech', 1.00, 1)</SQL></Statement></Statements>", "UTF-8");
			String db = " driver=\"com.mysql.jdbc.Driver\" url=\"" + url + "\" user=\"integrator\" password=\"integrator\"";

			start("<XDBCReceiver name=\"" + name + "\"" + db + " statementFile=\"conf/xdbc-statements.xml\" interval=\"300\">"
					+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\" fileName=\"orders.xml\"/></XDBCReceiver>"
					+ "<FileReceiver name=\"" + name + "In\" directory=\"" + in + "\" interval=\"300\">"
					+ "<XDBCSender name=\"" + name + "Sql\"" + db + "/></FileReceiver>");

			File orders = new File(out, "orders.xml");
			assertTrue(TestIntegrator.waitFor(20000, () -> orders.exists()));
			assertTrue(FileUtils.readFileToString(orders).contains("<Order><ID>1</ID><CUSTOMER>ACME</CUSTOMER>"));
			assertTrue(TestIntegrator.waitFor(20000, () -> {
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM ORDERS WHERE STATUS = 1");
				rs.next();
				// Row 1 starts at status 0 and row 2 is inserted at status 1. A count of 2
				// therefore needs both the insert from s.xml and row 1 moved to status 1 by the
				// flows.
				return rs.getInt(1) == 2;
			}));
		} finally {
			con.close();
		}
	}

	/**
	 * Repeats the same flow of one NONE transformer and two file senders under three other
	 * templates. Hyphens are stripped for the flow name (LW-EIP gives name + "LWEIP"), so each
	 * iteration's components get new names. The file content is the template name, so a file left
	 * by an earlier iteration cannot pass the check.
	 */
	@Test
	public void theOtherTemplatesSendAFileToTwoSenders() throws Exception {
		for (String template : new String[] {"LW-EIP", "JBI-EIP", "TEST-JBI"}) {
			File in = TestIntegrator.folder("legacyin");
			File one = TestIntegrator.folder("legacyone");
			File two = TestIntegrator.folder("legacytwo");
			FileUtils.writeStringToFile(new File(in, "a.xml"), template, "UTF-8");
			String flow = name + template.replace("-", "");

			start(template, "<FileReceiver name=\"" + flow + "\" directory=\"" + in + "\" interval=\"300\">"
					+ "<NONETransformer name=\"" + flow + "None\"/>"
					+ "<FileSender name=\"" + flow + "One\" directoryDef=\"" + one + "\"/>"
					+ "<FileSender name=\"" + flow + "Two\" directoryDef=\"" + two + "\"/></FileReceiver>");

			waitForText(new File(one, "a.xml"), template);
			waitForText(new File(two, "a.xml"), template);
		}
	}

	/**
	 * Under LW-SM-ALL, a flow with enabled="false" must not be registered at all, while the
	 * enabled flow runs and reports its state over JMX.
	 */
	@Test
	public void allServicesRunTheEnabledFlowsWithTheirLifeCycleOnJmx() throws Exception {
		File in = TestIntegrator.folder("legacyin");
		File out = TestIntegrator.folder("legacyout");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "a", "UTF-8");
		final SpringJBIContainer jbi = start("LW-SM-ALL", "<FileReceiver name=\"" + name + "Off\" enabled=\"false\" directory=\""
				+ in + "\"/><FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>");

		waitForText(new File(out, "a.xml"), "a");
		assertEquals(null, jbi.getRegistry().getComponent(name + "Off"));
		ResourceBundle monitor = ResourceBundle.getBundle("monitor");
		// The JMX service URL and the MBean name pattern come from the monitor resource bundle.
		// The "?" in the pattern is replaced by the flow name, and the expected CurrentState is
		// Started.
		JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(monitor.getString("jms.url")));
		try {
			assertEquals("Started", jmx.getMBeanServerConnection().getAttribute(
					new ObjectName(monitor.getString("jms.object.name").replace("?", name)), "CurrentState"));
		} finally {
			jmx.close();
		}
	}

	/** A file receiver of a new folder that holds the given file, with the given elements inside. */
	private String receiver(String id, String file, String content, String inside) throws Exception {
		File in = TestIntegrator.folder("legacyin");
		FileUtils.writeStringToFile(new File(in, file), content, "UTF-8");
		// The id is appended to name, so every receiver in one configuration needs a different id;
		// an empty id gives the bare name.
		return "<FileReceiver name=\"" + name + id + "\" directory=\"" + in + "\" interval=\"300\">" + inside + "</FileReceiver>";
	}

	private String fileSender(String id, File out) {
		return "<FileSender name=\"" + name + id + "\" directoryDef=\"" + out + "\"/>";
	}

	/**
	 * The set of files already in PRINTED is taken before the flow starts, so only output printed
	 * by this test counts. The wait is 60 s rather than 20 s.
	 */
	@Test
	public void aFileIsPrinted() throws Exception {
		final Set<String> before = new HashSet<String>(Arrays.asList(PrintJobTest.PRINTED.list()));
		start(receiver("", "p.html", "<html><body><h1>Legacy " + name + "</h1></body></html>", "<PRINTSender name=\""
				+ name + "Print\" selectedPrinter=\"IntegratorPDF\" numCopies=\"1\" docType=\"HTML\"/>"));

		assertTrue(TestIntegrator.waitFor(60000, () -> PrintJobTest.printed(before).contains("Legacy" + name)));
	}

	/**
	 * Three independent flows in one container all write into the same out folder, so their
	 * outputs need distinct names. The TCL map gives o.xml because of output="xml", the Java
	 * transformer appends .up to order, and the mapping flow keeps p.xml.
	 */
	@Test
	public void theTclJavaAndMappingTransformersTransformAFileEach() throws Exception {
		File map = new File(TestIntegrator.folder("legacymap"), "orders.tcl");
		FileUtils.writeStringToFile(map, "# orders\nOrders Order\nid 4\nname 6\n", "UTF-8");
		File out = TestIntegrator.folder("legacyout");
		start(receiver("Tcl", "o.txt", "0001Paper\n", "<TCLTransformer name=\"" + name + "TclX\" source=\"" + map
				+ "\" output=\"xml\"/>" + fileSender("TclOut", out))
				+ receiver("Java", "order", "paper", "<JavaTransformer name=\"" + name + "JavaX\" className=\""
						+ TransformerJobTest.Upper.class.getName() + "\" output=\".up\"/>" + fileSender("JavaOut", out))
				+ receiver("Map", "p.xml", "<Pedido><Item ngtid=\"t\">paper</Item></Pedido>", "<MappingTransformer name=\"" + name
						+ "MapX\" mapFile=\"useclass\" mapClassStr=\"" + TransformerJobTest.Capitals.class.getName() + "\"/>"
						+ fileSender("MapOut", out)));

		waitForText(new File(out, "o.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orders><Order><id>0001</id><name>Paper</name></Order></Orders>");
		waitForText(new File(out, "order.up"), "PAPER FROM ORDER");
		waitForText(new File(out, "p.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Pedido><Item ngtid=\"t\">PAPER</Item></Pedido>");
	}

	/**
	 * The signer's reference URI must come out as #i1, the Id of the item element that the XPath
	 * referenceURI selects. The validator then routes the document to When "true", which writes to
	 * ok, or to Otherwise, which writes to bad, so bad must stay empty.
	 */
	@Test
	public void aSignedFilePassesTheValidator() throws Exception {
		File ok = TestIntegrator.folder("legacyok");
		File bad = TestIntegrator.folder("legacybad");
		start(receiver("", "a.xml", "<order><item Id=\"i1\">2</item></order>", "<XMLSignatureTransformer name=\"" + name
				+ "Sig\" signatureType=\"2\" keystoreFile=\"" + TestIntegrator.tlsStores()[0] + "\" usrID=\"server\""
				+ " pwd=\"Y2hhbmdlaXQ=\" aliasPwd=\"Y2hhbmdlaXQ=\" referenceURI=\"//item/@Id\"/>"
				+ "<XMLValidatorTransformer name=\"" + name + "Val\" typeValidation=\"2\" keystore=\"JKS\" password=\"changeit\""
				+ " schemaResource=\"classpath:com/telnolia/integrator/components/xmlvalidator/order.xsd\">"
				+ "<When name=\"" + name + "Ok\" value=\"true\">" + fileSender("OkOut", ok) + "</When>"
				+ "<Otherwise name=\"" + name + "Bad\">" + fileSender("BadOut", bad) + "</Otherwise></XMLValidatorTransformer>"));

		final File signed = new File(ok, "a.xml");
		assertTrue(TestIntegrator.waitFor(20000, () -> signed.exists()));
		assertTrue(FileUtils.readFileToString(signed, "UTF-8").contains("URI=\"#i1\""));
		assertEquals(0, bad.list().length);
	}

	@Test
	public void aMessageIsAnsweredSynchronouslyAndAQueuedOneIsPolled() throws Exception {
		int port = TestIntegrator.freePort();
		// The port is set before start, and the WSDL URLs below use the same port.
		System.setProperty("integrator.ws.port", String.valueOf(port));
		File answered = TestIntegrator.folder("legacyanswered");
		File polled = TestIntegrator.folder("legacypolled");
		String ws = " url=\"http://127.0.0.1:" + port + "/ws/integrator/wsdl11/literal/rpc?wsdl\" wsdlIsURL=\"true\" paramsTokens=\"";
		// Left open on purpose, so each use appends a suffix and closes it. For example, queue +
		// "Chan(/value);" makes the queueName value name + "Chan", which is the WSChannelReceiver
		// that answers synchronously.
		String queue = "(name)queueName(/name)(type)Text(/type)(value)" + name;
		// a.xml is sent synchronously and its answer is written to answered. b.xml is queued on
		// name + "Queue", and the WSReceiver collects it from there with retrieveMessage into
		// polled.
		start(receiver("Q", "b.xml", "<b>queued</b>", "<WSChannelSender name=\"" + name + "Queue\"/>")
				+ receiver("", "a.xml", "<a>sync</a>", "<WSSender name=\"" + name + "Send\" techType=\"XFire\" operation=\"sendMessageSync\""
						+ ws + "(name)message(/name)(type)IntegratorMessage(/type)(value)#(/value);" + queue + "Chan(/value);\">"
						+ fileSender("Answer", answered) + "</WSSender>")
				+ "<WSChannelReceiver name=\"" + name + "Chan\"><WSSyncSender name=\"" + name + "Sync\"/></WSChannelReceiver>"
				+ "<WSReceiver name=\"" + name + "Poll\" operation=\"retrieveMessage\" interval=\"300\"" + ws + queue + "Queue(/value);\">"
				+ "<FileSender name=\"" + name + "Polled\" directoryDef=\"" + polled + "\" fileName=\"b.xml\"/></WSReceiver>");

		waitForText(new File(answered, "a.xml"), "<a>sync</a>");
		waitForText(new File(polled, "b.xml"), "<b>queued</b>");
	}

	@Test
	public void aFileIsMailedAndComesBackFromTheMailbox() throws Exception {
		// the legacy sender takes its port from mail.smtp.port; the receiver has none: IMAP's own, 143
		int smtp = TestIntegrator.freePort();
		// GreenMail is started with SMTP on the free port and IMAP on 143.
		mail = MailJobTest.startMail(smtp, 143, "imap");
		System.setProperty("mail.smtp.port", String.valueOf(smtp));
		try {
			File out = TestIntegrator.folder("legacyout");
			start(receiver("", "m.xml", "<m/>", "<MAILSender name=\"" + name + "Mail\" hostname=\"127.0.0.1\" to=\"bob@localhost\""
					+ " attached=\"true\" fileName=\"property(RECEIVED_FILENAME)\"/>")
					+ "<MAILReceiver name=\"" + name + "In\" protocol=\"imap\" hostName=\"127.0.0.1\" userName=\"bob\""
					+ " password=\"secret\" interval=\"300\">" + fileSender("InOut", out) + "</MAILReceiver>");

			waitForText(new File(out, "m.xml"), "<m/>");
			final GreenMailUser bob = mail.getManagers().getUserManager().getUser("bob");
			// An inbox that returns to 0 shows that the receiver removed the message after reading
			// it.
			assertTrue(TestIntegrator.waitFor(20000, () -> mail.getManagers().getImapHostManager().getInbox(bob).getMessageCount() == 0));
			// Exactly one INTEGRATOR_MESSAGE row for the receiver shows that the mail was taken in
			// only once.
			assertEquals(1L, ((Number) TestIntegrator.queryValue("select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ?",
					name + "In")).longValue());
		} finally {
			// Cleared in finally so that the SMTP port does not carry over to other tests.
			System.clearProperty("mail.smtp.port");
		}
	}

	@Test
	public void aMailIsReadOnceFromAPop3Mailbox() throws Exception {
		// POP3, the receiver's default protocol, on its own port, 110
		mail = MailJobTest.startMail(TestIntegrator.freePort(), 110, "pop3");
		// The mail is put straight into bob's mailbox, without going through SMTP.
		mail.getManagers().getUserManager().getUser("bob").deliver(MailJobTest.mail(null, "p.xml", "<p/>".getBytes()));
		File out = TestIntegrator.folder("legacypop");
		start("<MAILReceiver name=\"" + name + "Pop\" hostName=\"127.0.0.1\" userName=\"bob\" password=\"secret\""
				+ " interval=\"300\">" + fileSender("PopOut", out) + "</MAILReceiver>");

		waitForText(new File(out, "p.xml"), "<p/>");
		// The 1 s sleep covers more than three 300 ms polls, so a second read of the same mail
		// would already have added a second row before the count.
		Thread.sleep(1000);
		assertEquals(1L, ((Number) TestIntegrator.queryValue("select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ?",
				name + "Pop")).longValue());
	}
}
