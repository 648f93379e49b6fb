/*
 * Starts an embedded FTP server before each test, rooted in a fresh home folder with an out
 * subfolder. Some tests also start an SFTP server on the same folder. The tests deploy FTPReceiver
 * and FTPSender flows through TestIntegrator, then check files on disk and rows in
 * INTEGRATOR_MESSAGE. The helpers build the XML: ftp opens an element with the shared connection
 * attributes, config wraps the flows, and onError adds an error receiver that writes error.xml. An
 * SFTP server is stopped in its test's own finally block, after the container.
 */
package com.telnolia.integrator.components.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FTP and SFTP folders received and sent through the container, against servers on loopback.
 */
public class FtpJobTest {

	private File home;
	private int port;
	private FtpServer server;
	/**
	 * A per-instance prefix for component names; JUnit creates a new instance for each test.
	 */
	private final String name = "ftp" + System.currentTimeMillis();

	@Before
	public void startServer() throws Exception {
		home = TestIntegrator.folder("ftphome");
		new File(home, "out").mkdir();
		server = TestServers.ftp(0, home, null);
		// The real port is read from the running server, not the 0 passed in.
		port = TestServers.port(server);
	}

	@After
	public void stop() {
		TestIntegrator.stop();
		server.stop();
	}

	/**
	 * Leaves the element open. Callers append the remaining attributes and close it with "/>" for
	 * a sender, or ">" plus children and </FTPReceiver> for a receiver.
	 */
	private String ftp(String kind, String suffix, int port, String attrs) {
		return "<FTP" + kind + " name=\"" + name + suffix + "\" hostName=\"127.0.0.1\" port=\"" + port + "\" username=\""
				+ TestServers.USER + "\" " + attrs;
	}

	private static String config(String flows) {
		return "<Integrator version=\"2.0\"><InternalConfig/>" + flows + "</Integrator>";
	}

	/**
	 * Each error routed here is written with the fixed name error.xml, which waitForText polls
	 * for.
	 */
	private static String onError(String name, File dir) {
		return "<OnErrorReceiver name=\"" + name + "\" sendType=\"2\"><FileSender name=\"" + name + "Out\" directoryDef=\""
				+ dir + "\" fileName=\"error.xml\"/></OnErrorReceiver>";
	}

	/**
	 * The modification time is set after writing, because writing would overwrite it;
	 * sortOrder="date" orders fetches by it.
	 */
	private static void write(File file, String text, long modified) throws Exception {
		FileUtils.writeStringToFile(file, text, "ISO-8859-1");
		file.setLastModified(modified);
	}

	/**
	 * Re-reads the file on every poll for up to 20 seconds, so a file that is still partly written
	 * just fails that poll.
	 */
	private static void waitForText(final File file, final String part) throws Exception {
		assertTrue(file + " with " + part, TestIntegrator.waitFor(20000,
				() -> file.exists() && FileUtils.readFileToString(file, "ISO-8859-1").contains(part)));
	}

	@Test
	public void masksFilesFetchesThemInDateOrderAndAppendsThemInActiveAsciiThenPassiveBinary() throws Exception {
		File in = new File(home, "in");
		// a.txt gets the current time and b.txt a fixed earlier one, so date order fetches b.txt
		// first. c.dat does not match *.txt and is left alone.
		write(new File(in, "a.txt"), "newer\r\n", System.currentTimeMillis());
		write(new File(in, "b.txt"), "older\r\n", 1577880000000L);
		write(new File(in, "c.dat"), "left", 1577880000000L);

		TestIntegrator.start(config(ftp("Receiver", "", port, "password=\"p\" directory=\"in\" filterMask=\"*.txt\""
				+ " sortOrder=\"date\" transferMode=\"A\" active=\"true\" interval=\"300\">")
				+ ftp("Sender", "Out", port, "password=\"p\" directory=\"out\" fileName=\"all.txt\" appendable=\"true\"/>")
				+ "</FTPReceiver>"));

		final File all = new File(home, "out/all.txt");
		// 12 bytes: each 7-byte .txt file loses its CR, giving 6 + 6.
		assertTrue(TestIntegrator.waitFor(20000, () -> all.length() == 12));
		// ASCII took the CR off on receiving, binary kept the rest as it came
		assertEquals(2, FileUtils.readFileToString(all).split("\n").length);
		// Only the unmatched file remains; both fetched files were deleted.
		assertArrayEquals(new String[] {"c.dat"}, in.list());
		// the older file was received first
		assertArrayEquals("older\n".getBytes(), (byte[]) TestIntegrator.queryValue(
				"select MESSAGE from INTEGRATOR_MESSAGE where DOMAIN = ? order by MESSAGEIDKEY", name));
	}

	@Test
	public void keepsTheFileWhenNotDeletableAndReceivesBinary() throws Exception {
		// Written straight into the home folder, since this receiver sets no directory.
		write(new File(home, "k.txt"), "kept\r\n", System.currentTimeMillis());
		File local = TestIntegrator.folder("ftplocal");

		TestIntegrator.start(config(ftp("Receiver", "", port, "password=\"p\" deletableOnCommit=\"false\" interval=\"300\">")
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + local + "\" fileName=\"k.txt\"/></FTPReceiver>"));

		// No transferMode is set, and the CRLF must arrive intact.
		waitForText(new File(local, "k.txt"), "kept\r\n");
		// Stopping the container first means no receiver is polling when the file is checked.
		TestIntegrator.stop();
		assertTrue(new File(home, "k.txt").exists());
	}

	@Test
	public void sftpMasksFetchesDeletesAndAppends() throws Exception {
		File in = new File(home, "in");
		write(new File(in, "a.txt"), "a\n", System.currentTimeMillis());
		write(new File(in, "b.txt"), "b\n", System.currentTimeMillis());
		write(new File(in, "c.dat"), "left", System.currentTimeMillis());
		// The SFTP server serves the same home folder as the FTP server.
		SshServer sshd = TestServers.sftp(0, home);
		int sshPort = sshd.getPort();
		try {
			TestIntegrator.start(config(ftp("Receiver", "", sshPort, "password=\"p\" sshClient=\"true\" directory=\"in\""
					+ " filterMask=\"*.txt\" interval=\"300\">")
					+ ftp("Sender", "Out", sshPort, "password=\"p\" sshClient=\"true\" directory=\"out\" fileName=\"all.txt\""
					+ " appendable=\"true\"/>") + "</FTPReceiver>"));

			final File all = new File(home, "out/all.txt");
			// 4 bytes: two from each of a.txt and b.txt.
			assertTrue(TestIntegrator.waitFor(20000, () -> all.length() == 4));
			assertArrayEquals(new String[] {"c.dat"}, in.list());
		} finally {
			TestIntegrator.stop();
			sshd.stop();
		}
	}

	@Test
	public void wrongPasswordIsReportedToOnErrorOverFtpAndSftp() throws Exception {
		File errors = TestIntegrator.folder("ftperr");
		File sshErrors = TestIntegrator.folder("sftperr");
		SshServer sshd = TestServers.sftp(0, home);
		int sshPort = sshd.getPort();
		try {
			// Two receivers with a wrong password, one over SFTP and one over FTP. Each names its
			// own error receiver in existOnError, so each error.xml shows one protocol's failure.
			TestIntegrator.start(config(onError(name + "Err", errors) + onError(name + "SshErr", sshErrors)
					+ ftp("Receiver", "Ssh", sshPort, "password=\"wrong\" sshClient=\"true\" directory=\"out\" existOnError=\""
					+ name + "SshErr\" interval=\"300\">")
					+ "<FileSender name=\"" + name + "SshOut\" directoryDef=\"" + errors + "\"/></FTPReceiver>"
					+ ftp("Receiver", "", port, "password=\"wrong\" existOnError=\"" + name + "Err\" interval=\"300\">")
					+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + errors + "\"/></FTPReceiver>"));

			// The FTP message carries the server's 530 reply; the SFTP one is matched without a
			// code.
			waitForText(new File(errors, "error.xml"), "Could not authenticate user u: 530");
			waitForText(new File(sshErrors, "error.xml"), "Could not authenticate user u");
		} finally {
			TestIntegrator.stop();
			sshd.stop();
		}
	}

	@Test
	public void missingRemoteFolderIsReportedToOnError() throws Exception {
		File local = TestIntegrator.folder("ftpsend");
		FileUtils.writeStringToFile(new File(local, "m.txt"), "m");
		File errors = TestIntegrator.folder("ftperr");
		// The sender targets directory "missing", which does not exist in the home folder, so the
		// upload fails with reply 550.
		TestIntegrator.start(config(onError(name + "Err", errors)
				+ "<FileReceiver name=\"" + name + "\" directory=\"" + local + "\" existOnError=\"" + name
				+ "Err\" interval=\"300\">"
				+ ftp("Sender", "Out", port, "password=\"p\" directory=\"missing\"/>") + "</FileReceiver>"));

		waitForText(new File(errors, "error.xml"), "Could not change to directory missing: 550");
		// the pooled client that failed quits
		assertTrue(TestIntegrator.waitFor(20000,
				() -> ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber() == 0));
	}
}
