/*
 * Runs the DATASULReceiver and DATASULSender components against an H2 queue table and checks what
 * they read and write. One test reaches H2 through its TCP server with the progressVersion
 * attributes; the other opens it in-process in H2's MSSQLServer mode. Both then hand a table name
 * and connection attributes to run, which builds the table, seeds two rows, starts three flows,
 * then polls and asserts. The third test needs no database and expects the deployment itself to
 * fail. The @After method stops the container, then the connection, then the TCP server, skipping
 * whichever of the last two the test never opened.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Test;

/**
 * Datasul EAI jobs on the ERP's queue table, served by H2: on Progress (through the stand-in
 * drivers in stubs/, the receiver as OpenEdge, the sender as Progress) and on SQL Server (H2 in
 * its MSSQLServer mode): two queue rows come in as two messages and are marked OK (99); a message
 * written lands as a row of queue type 2, a business message (0), and a return message as its type (2);
 * one that the table refuses is an error.
 */
public class DatasulJobTest {

	/**
	 * Column definitions as "name type" pairs in table order. run splits each one on its single
	 * space, so a type must not contain a space. The positional INSERT in run lists its values in
	 * exactly this order, so adding or moving a column means changing both.
	 */
	private static final String[] COLUMNS = { "cdn_tipo_fila INT", "num_estado INT", "num_prioridade INT",
			"dta_geracao VARCHAR(30)", "num_sequencia_fila INT", "num_parte INT", "num_total_partes INT",
			"cdn_tipo_mensagem INT", "cod_tipo_transacao VARCHAR(40)", "des_versao_transacao VARCHAR(20)",
			"des_conteudo CLOB", "num_variacao_hora INT", "des_versao_programa VARCHAR(20)", "cod_programa VARCHAR(40)",
			"tracking_id INT", "des_referencia_conteudo VARCHAR(200)" };
	/**
	 * Set only by the TCP test and left null otherwise, which is why stop checks it.
	 */
	private Server server;
	/**
	 * Shared by run, value and stop; each database test opens it before calling run.
	 */
	private Connection con;

	@After
	public void stop() throws Exception {
		TestIntegrator.stop();
		if (con != null) {
			con.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void progressQueueReadAndWritten() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket is closed again so the H2 TCP
		// server can bind that same number.
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		// -ifNotExists lets the remote connection below create the in-memory database, which does
		// not exist yet.
		server = Server.createTcpServer("-tcpPort", port, "-ifNotExists").start();
		// nanoTime gives each run its own in-memory database name, so tables from another test in
		// the same JVM do not collide.
		String db = "mem:eai" + System.nanoTime();
		con = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + port + "/" + db, "eai", "eai");
		// In this test the table name is qualified with the pub schema, so the schema must exist
		// before run creates the table.
		con.createStatement().execute("CREATE SCHEMA pub");
		// The receiver gets the db* attributes with progressVersion 0 and the sender the progress*
		// attributes with progressVersion 1, both pointing at the same H2 database.
		run("pub.\"fila-eai\"", false, " progressVersion=\"0\" dbServer=\"127.0.0.1\" dbPort=\"" + port
				+ "\" dbDatabase=\"" + db + "\" dbUser=\"eai\" dbPass=\"eai\"", " progressVersion=\"1\" progressHostname=\"127.0.0.1\""
				+ " progressPort=\"" + port + "\" progressDatabase=\"" + db + "\" progressUser=\"eai\" progressPass=\"eai\"");
	}

	@Test
	public void sqlServerQueueReadAndWritten() throws Exception {
		// MODE=MSSQLServer makes H2 accept the bracketed identifiers that name() produces for this
		// case. The mem: database lives as long as con stays open, so the components can open the
		// same URL.
		String url = "jdbc:h2:mem:eai" + System.nanoTime() + ";MODE=MSSQLServer";
		con = DriverManager.getConnection(url, "eai", "eai");
		// progressVersion 2 selects the plain JDBC attributes; receiver and sender use identical
		// settings.
		String jdbc = " progressVersion=\"2\" jdbcDriver=\"org.h2.Driver\" jdbcURL=\"" + url
				+ "\" jdbcUser=\"eai\" jdbcPass=\"eai\"";
		run("[FILA_EAI]", true, jdbc, jdbc);
	}

	@Test
	public void deploymentRejectsAMissingProperty() throws Exception {
		try {
			// Only jdbcURL is missing from the attributes the JDBC test uses, so start must throw;
			// reaching fail means it deployed anyway.
			TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/><FileReceiver name=\"eai" + System.nanoTime()
					+ "\" directory=\"" + TestIntegrator.folder("eaiIn") + "\"><DATASULSender name=\"eaiOut" + System.nanoTime()
					+ "\" progressVersion=\"2\" jdbcDriver=\"org.h2.Driver\" jdbcUser=\"eai\" jdbcPass=\"eai\" priority=\"1\"/>"
					+ "</FileReceiver></Integrator>");
			fail("deployed without JDBC_URL");
		} catch (Exception e) {
			// The exception text doubles as the assertion message, so an unexpected failure shows
			// what was actually thrown.
			assertTrue(String.valueOf(e), String.valueOf(e).contains("Property JDBC_URL not informed."));
		}
	}

	/**
	 * Creates the queue table with its columns named as the DAO writes them (Progress: "cdn-tipo-fila",
	 * SQL Server: [CDN_TIPO_FILA]), then runs a receiver and a sender on it.
	 */
	private void run(String table, boolean sqlServer, String receiverDb, String senderDb) throws Exception {
		StringBuilder ddl = new StringBuilder();
		for (String column : COLUMNS) {
			String[] c = column.split(" ");
			// The separator is added only once the builder is non-empty. For example,
			// "cdn_tipo_fila INT" becomes "cdn-tipo-fila" INT (quoted) or [CDN_TIPO_FILA] INT.
			ddl.append(ddl.length() == 0 ? "" : ", ").append(name(sqlServer, c[0])).append(' ').append(c[1]);
		}
		con.createStatement().execute("CREATE TABLE " + table + " (" + ddl + ")");
		// Seeds two rows with queue type 1, state 0, priority 5, sequence numbers 1 and 2, and
		// contents <Item>1</Item> and <Item>2</Item>.
		for (int i = 1; i <= 2; i++) {
			PreparedStatement ps = con.prepareStatement("INSERT INTO " + table
					+ " VALUES (1, 0, 5, ?, ?, 1, 1, 0, 'item', '204.000', ?, 0, '1.0', 'app', 0, '')");
			ps.setString(1, "2024/01/0" + i + " 10:00:00");
			ps.setInt(2, i);
			ps.setString(3, "<Item>" + i + "</Item>");
			ps.executeUpdate();
		}
		final File in = TestIntegrator.folder("eaiIn");
		final File out = TestIntegrator.folder("eaiOut");
		String message = "<Doc><MessageHeader><TransactionId><Name>order</Name></TransactionId></MessageHeader></Doc>";
		FileUtils.writeStringToFile(new File(in, "m.xml"), message);
		// r.xml wraps the same header in DatasulMessage plus a ReturnContent. substring(5, length
		// - 6) strips the five characters of <Doc> and the six of </Doc>.
		FileUtils.writeStringToFile(new File(in, "r.xml"), "<DatasulMessage>" + message.substring(5, message.length() - 6)
				+ "<ReturnContent><IsMessageProcessed>yes</IsMessageProcessed></ReturnContent></DatasulMessage>");
		// a transaction name longer than its column: the insert fails
		final File tooLong = TestIntegrator.folder("eaiLong");
		// The transaction name is stored in cod_tipo_transacao, a VARCHAR(40), and this
		// replacement is 44 characters long.
		FileUtils.writeStringToFile(new File(tooLong, "l.xml"), message.replace("order", "order-of-a-name-longer-than-forty-characters"));
		// Every component name starts with this prefix, so INTEGRATOR_MESSAGE rows can be found by
		// DOMAIN; for example, name + "L" is the third flow.
		final String name = "eai" + System.nanoTime();
		// Three flows. The receiver polls the table, marks what it reads and writes each message
		// to out. The first file flow sends m.xml and r.xml into the table, and the second sends
		// only the oversized message.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<DATASULReceiver name=\"" + name + "R\"" + receiverDb + " updateStatus=\"true\" interval=\"300\">"
				+ "<FileSender name=\"" + name + "RFile\" directoryDef=\"" + out + "\"/></DATASULReceiver>"
				+ "<FileReceiver name=\"" + name + "F\" directory=\"" + in + "\" interval=\"300\">"
				+ "<DATASULSender name=\"" + name + "S\"" + senderDb + " priority=\"3\"/></FileReceiver>"
				+ "<FileReceiver name=\"" + name + "L\" directory=\"" + tooLong + "\" interval=\"300\">"
				+ "<DATASULSender name=\"" + name + "LS\"" + senderDb + " priority=\"3\"/></FileReceiver></Integrator>");

		// Counts rows of one queue type: bound to 2 it counts what the sender wrote, bound to 1 it
		// counts the seeded rows.
		final String count = "SELECT COUNT(*) FROM " + table + " WHERE " + name(sqlServer, "cdn_tipo_fila") + " = ?";
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The check is equality, not "at least", so a third written row or received file
				// would keep the wait from succeeding.
				return out.list().length == 2 && "2".equals(value(count, 2));
			}
		}));
		// Both seeded rows must now be in state 99, set by the receiver after reading them.
		assertEquals("2", value(count + " AND " + name(sqlServer, "num_estado") + " = ?", 1, 99));
		// the message whose insert failed is marked as an error (2)
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Integer.valueOf(2).equals(TestIntegrator.queryValue("select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ?", name + "L"));
			}
		}));
		// The TreeSet sorts the contents, so the comparison depends neither on file order nor on
		// file names.
		Set<String> received = new TreeSet<String>();
		for (File file : out.listFiles()) {
			received.add(FileUtils.readFileToString(file));
		}
		assertEquals("[<Item>1</Item>, <Item>2</Item>]", received.toString());
		// The || concatenation fetches content, priority and transaction name as one value. The
		// business message (type 0) must carry priority 3 from the sender, not the 5 of the seeded
		// rows.
		assertEquals(message + "|3|order", value("SELECT " + name(sqlServer, "des_conteudo") + " || '|' || "
				+ name(sqlServer, "num_prioridade") + " || '|' || " + name(sqlServer, "cod_tipo_transacao")
				+ " FROM " + table + " WHERE " + name(sqlServer, "cdn_tipo_fila") + " = ? AND "
				+ name(sqlServer, "cdn_tipo_mensagem") + " = ?", 2, 0));
		// LIKE on ReturnContent finds the row written from r.xml.
		assertEquals("2", value("SELECT " + name(sqlServer, "cdn_tipo_mensagem") + " FROM " + table + " WHERE "
				+ name(sqlServer, "des_conteudo") + " LIKE ?", "%ReturnContent%"));
	}

	/**
	 * Spells a COLUMNS name the way the table does. For example, num_estado becomes [NUM_ESTADO]
	 * in MSSQLServer mode and "num-estado" otherwise.
	 */
	private static String name(boolean sqlServer, String column) {
		return sqlServer ? "[" + column.toUpperCase() + "]" : "\"" + column.replace('_', '-') + "\"";
	}

	/**
	 * Binds params to the placeholders in order and returns the first column of the first row as a
	 * string. It never checks rs.next(), so an empty result makes getString throw.
	 */
	private String value(String sql, Object... params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getString(1);
	}
}
