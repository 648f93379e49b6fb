/*
 * Works against a MySQL-protocol server on loopback port 3306. Before each test the xdbc_test
 * database is created if absent and ORDERS is rebuilt empty, and the open connection is kept in
 * con for count and closed after the test. The first test inserts two rows with STATUS 0, has an
 * XDBCReceiver read them through the statement file, and expects exactly one output file holding
 * both rows in ID order, with both rows set to STATUS 1. The second test sends the same failing
 * statement pair to a strict and a lenient XDBCSender and compares what stays in the table.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SQL jobs on a MariaDB database of the test's own: rows read by the shipped statement file come
 * out as one message; a message's statements change a table, and a failing statement rolls the
 * message back unless ignoreSqlErrors is on.
 */
public class XDBCJobTest {

	private static final String URL = "jdbc:mysql://127.0.0.1:3306/xdbc_test?useSSL=false";
	/**
	 * Attribute text spliced into each XDBC element; the leading space lets it follow the name
	 * attribute directly.
	 */
	private static final String DB = " driver=\"com.mysql.jdbc.Driver\" url=\"" + URL
			+ "\" user=\"integrator\" password=\"integrator\"";
	private Connection con;

	@Before
	public void createTable() throws Exception {
		// Connects without a schema because xdbc_test may not exist yet, and URL cannot open until
		// it does.
		Connection server = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "integrator", "integrator");
		server.createStatement().execute("CREATE DATABASE IF NOT EXISTS xdbc_test");
		server.close();
		con = DriverManager.getConnection(URL, "integrator", "integrator");
		// Dropping and recreating gives every test an empty table, so the counts below see only
		// rows that test made.
		con.createStatement().execute("DROP TABLE IF EXISTS ORDERS");
		con.createStatement().execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER VARCHAR(40), AMOUNT DECIMAL(10,2), STATUS INT)");
	}

	@After
	public void stop() throws Exception {
		TestIntegrator.stop();
		con.close();
	}

	/**
	 * where must hold exactly one placeholder, which is bound as an int; for example,
	 * count("STATUS = ?", 1) counts the rows with STATUS 1 and returns the single count column.
	 */
	private long count(String where, int value) throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM ORDERS WHERE " + where);
		ps.setInt(1, value);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getLong(1);
	}

	@Test
	public void rowsComeOutAsOneMessageAndAreMarkedRead() throws Exception {
		// STATUS is fixed at 0 in the SQL; the receiver is expected to set it to 1 after reading.
		PreparedStatement ps = con.prepareStatement("INSERT INTO ORDERS VALUES (?, ?, ?, 0)");
		ps.setInt(1, 1);
		ps.setString(2, "ACME");
		ps.setBigDecimal(3, new BigDecimal("10.50"));
		ps.executeUpdate();
		ps.setInt(1, 2);
		ps.setString(2, "Initech");
		ps.setBigDecimal(3, new BigDecimal("7.00"));
		ps.executeUpdate();
		final File out = TestIntegrator.folder("xdbcOut");
		String name = "orders" + System.currentTimeMillis();
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<XDBCReceiver name=\"" + name + "\"" + DB + " statementFile=\"conf/xdbc-statements.xml\" interval=\"300\">"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/>"
				+ "</XDBCReceiver></Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return out.list().length > 0;
			}
		}));
		// An extra second lets a later poll that re-read the rows write a second file, which the
		// next assertion would then catch.
		Thread.sleep(1000);
		assertEquals(1, out.list().length);
		String msg = FileUtils.readFileToString(out.listFiles()[0]);
		// (?s) lets .* span line breaks; the pattern needs row 1 before row 2, with amounts kept
		// to the two decimals of DECIMAL(10,2).
		assertTrue(msg, msg.matches("(?s).*<Order><ID>1</ID><CUSTOMER>ACME</CUSTOMER><AMOUNT>10.50</AMOUNT>.*"
				+ "<Order><ID>2</ID><CUSTOMER>Initech</CUSTOMER><AMOUNT>7.00</AMOUNT>.*"));
		assertEquals(2, count("STATUS = ?", 1));
	}

	@Test
	public void messageStatementsChangeTheTableAndAFailureRollsBackUnlessIgnored() throws Exception {
		String name = "xdbcIn" + System.currentTimeMillis();
		File strictIn = TestIntegrator.folder("strictIn");
		File lenientIn = TestIntegrator.folder("lenientIn");
		final File errors = TestIntegrator.folder("errors");
		// %d fills the first parameter, the row ID. The second statement targets a table that does
		// not exist, so every message fails after its insert has run.
		String statements = "<Statements><Statement><SQL name=\"Add\">INSERT INTO ORDERS VALUES (?, ?, 1.00, 0)</SQL>"
				+ "<Parameter type=\"int\">%d</Parameter><Parameter type=\"string\">Umbrella</Parameter></Statement>"
				+ "<Statement><SQL name=\"Fail\">INSERT INTO NO_SUCH_TABLE VALUES (1)</SQL></Statement></Statements>";
		// The strict flow gets ID 10 and the lenient flow ID 20, so the two outcomes can be
		// counted apart.
		FileUtils.writeStringToFile(new File(strictIn, "a.xml"), String.format(statements, 10));
		FileUtils.writeStringToFile(new File(lenientIn, "b.xml"), String.format(statements, 20));
		// Only the strict FileReceiver names the OnErrorReceiver in existOnError, so any file in
		// errors comes from the strict failure.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + name + "S\" directory=\"" + strictIn + "\" interval=\"300\" existOnError=\"" + name + "E\">"
				+ "<XDBCSender name=\"" + name + "SSql\"" + DB + " ignoreSqlErrors=\"false\"/></FileReceiver>"
				+ "<FileReceiver name=\"" + name + "L\" directory=\"" + lenientIn + "\" interval=\"300\">"
				+ "<XDBCSender name=\"" + name + "LSql\"" + DB + " ignoreSqlErrors=\"true\"/></FileReceiver>"
				+ "<OnErrorReceiver name=\"" + name + "E\" sendType=\"1\"><FileSender name=\"" + name + "EOut\" directoryDef=\"" + errors + "\"/>"
				+ "</OnErrorReceiver></Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Row 20 existing shows ignoreSqlErrors true kept the insert despite the failure;
				// a file in errors shows the strict message failed.
				return count("ID = ?", 20) == 1 && errors.list().length > 0;
			}
		}));
		// No row 10 means the strict sender rolled back the insert that ran before its failing
		// statement.
		assertEquals(0, count("ID = ?", 10));
	}
}
