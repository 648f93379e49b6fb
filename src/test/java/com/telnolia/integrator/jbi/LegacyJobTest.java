package com.telnolia.integrator.jbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;
import com.telnolia.integrator.components.ftp.TestServers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.servicemix.jbi.container.SpringJBIContainer;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs on the older lightweight components (transform.template.type LW-SM), through the container.
 */
public class LegacyJobTest {

	private final String name = "legacy" + System.currentTimeMillis();
	private FtpServer ftp;

	@After
	public void stop() {
		TestIntegrator.stop();
		if (ftp != null) {
			ftp.stop();
		}
	}

	private static void start(String flows) throws Exception {
		start("LW-SM", flows);
	}

	private static SpringJBIContainer start(String template, String flows) throws Exception {
		System.setProperty("transform.template.type", template);
		try {
			return TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>" + flows + "</Integrator>");
		} finally {
			System.clearProperty("transform.template.type");
		}
	}

	private static void waitForText(final File file, final String text) throws Exception {
		assertTrue(file.getPath(), TestIntegrator.waitFor(20000, () -> file.exists()));
		assertEquals(text, FileUtils.readFileToString(file, "UTF-8"));
	}

	@Test
	public void aPolledFileGoesThroughTheXslTransformerToFtpAndToAFile() throws Exception {
		File in = TestIntegrator.folder("legacyin");
		File out = TestIntegrator.folder("legacyout");
		File home = TestIntegrator.folder("legacyftp");
		int port = TestIntegrator.freePort();
		ftp = TestServers.ftp(port, home, null);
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

		waitForText(new File(home, "a.xml"), "<b>x</b>");
		waitForText(new File(out, "a.xml"), "<b>x</b>");
	}

	@Test
	public void anFtpFileComesInAndIsDeleted() throws Exception {
		File home = TestIntegrator.folder("legacyftp");
		File out = TestIntegrator.folder("legacyout");
		int port = TestIntegrator.freePort();
		ftp = TestServers.ftp(port, home, null);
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
		Connection server = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "integrator", "integrator");
		server.createStatement().execute("CREATE DATABASE IF NOT EXISTS xdbc_legacy");
		server.close();
		final Connection con = DriverManager.getConnection(url, "integrator", "integrator");
		try {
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
				return rs.getInt(1) == 2;
			}));
		} finally {
			con.close();
		}
	}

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

	@Test
	public void allFlowsRunAndADisabledLegacyReceiverStopsItself() throws Exception {
		File in = TestIntegrator.folder("legacyin");
		File out = TestIntegrator.folder("legacyout");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "a", "UTF-8");
		String db = " driver=\"com.mysql.jdbc.Driver\" url=\"jdbc:mysql://127.0.0.1:3306/integrator?useSSL=false\""
				+ " user=\"integrator\" password=\"integrator\" statementFile=\"conf/xdbc-statements.xml\"";

		final SpringJBIContainer jbi = start("LW-SM-ALL", "<XDBCReceiver name=\"" + name + "Off\" enabled=\"false\"" + db
				+ " interval=\"300\"><FileSender name=\"" + name + "OffOut\" directoryDef=\"" + out + "\"/></XDBCReceiver>"
				+ "<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>");

		assertTrue(TestIntegrator.waitFor(20000,
				() -> "Stopped".equals(jbi.getRegistry().getComponent(name + "Off").getCurrentState())));
		waitForText(new File(out, "a.xml"), "a");
	}
}
