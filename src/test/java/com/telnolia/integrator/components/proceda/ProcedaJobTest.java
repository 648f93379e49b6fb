/*
 * Runs PROCEDA flows against an FTP server started before each test on port 21, with the folder
 * home as its root. The ftplet records every command the server receives in commands, so the tests
 * can check the transfer mode and SITE commands as well as the files left on the host. config()
 * fills the HOST placeholder with the server's address and credentials, and stop() ends the
 * Integrator before the server.
 */
package com.telnolia.integrator.components.proceda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;
import com.telnolia.integrator.components.ftp.TestServers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The PROCEDA host (FTP on port 21 of this machine): a message sent with its SITE commands and
 * JCL, the protocol file passed on; a file received from the host.
 */
public class ProcedaJobTest {

	/**
	 * Written from the FTP server's threads while the test thread reads it, hence a concurrent
	 * list.
	 */
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	private final String name = "proceda" + System.currentTimeMillis();
	private File home;
	private File out;
	private FtpServer server;

	@Before
	public void startHost() throws Exception {
		home = TestIntegrator.folder("procedahost");
		out = TestIntegrator.folder("procedaout");
		server = TestServers.ftp(21, home, new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// Records the raw request line, for example "STOR PROC.DATA", and lets the server
				// carry on as usual.
				commands.add(request.getRequestLine());
				return FtpletResult.DEFAULT;
			}
		});
	}

	@After
	public void stop() {
		TestIntegrator.stop();
		server.stop();
	}

	private String config(String flow) {
		return "<Integrator version=\"2.0\"><InternalConfig/>" + flow.replace("HOST", "hostName=\"127.0.0.1\" userName=\""
				+ TestServers.USER + "\" password=\"" + TestServers.PASSWORD + "\"") + "</Integrator>";
	}

	@Test
	public void sendsTheMessageAndJclWithTheirSiteCommandsAndPassesTheProtocolOn() throws Exception {
		File in = TestIntegrator.folder("procedain");
		FileUtils.writeStringToFile(new File(in, "m.txt"), "DATA");
		File protocol = new File(TestIntegrator.folder("procedaprot"), "protocol.txt");
		FileUtils.writeStringToFile(protocol, "PROTOCOL");
		// the JCL goes to the host under the (relative) name it has here
		String jcl = "target/work/" + in.getName() + "/JOB.JCL";
		FileUtils.writeStringToFile(new File(jcl), "//JOB");
		new File(home, jcl).getParentFile().mkdirs();

		TestIntegrator.start(config("<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" filter=\"*.txt\" interval=\"300\">"
				+ "<PROCEDASender name=\"" + name + "Out\" HOST fileName=\"PROC.DATA\" protocol=\"" + protocol + "\" jclFile=\""
				+ jcl + "\"><FileSender name=\"" + name + "Prot\" directoryDef=\"" + out + "\" fileName=\"prot.txt\"/>"
				+ "</PROCEDASender></FileReceiver>"));

		final File prot = new File(out, "prot.txt");
		assertTrue(TestIntegrator.waitFor(20000, () -> prot.exists()));
		assertEquals("PROTOCOL", FileUtils.readFileToString(prot));
		// The protocol file is passed on to the FileSender and no longer exists where it was.
		assertFalse(protocol.exists());
		assertEquals("DATA", FileUtils.readFileToString(new File(home, "PROC.DATA")));
		assertEquals("//JOB", FileUtils.readFileToString(new File(home, jcl)));
		String sent = commands.toString();
		// commands.toString() joins the request lines with ", ". The expected order is ASCII type,
		// the record SITE command, an active PORT and STOR of the data, then SITE FILETYPE=JES and
		// another PORT.
		assertTrue(sent, sent.matches(".*TYPE A, SITE lrecl=341 recfm=vb, PORT [0-9,]+, STOR PROC.DATA, SITE FILETYPE=JES, PORT .*"));
	}

	@Test
	public void receivesTheFileInAsciiActiveModeAndDeletesItOnTheHost() throws Exception {
		FileUtils.writeStringToFile(new File(home, "RET.DATA"), "RETURN\r\n");

		TestIntegrator.start(config("<PROCEDAReceiver name=\"" + name + "\" HOST fileName=\"RET.DATA\" interval=\"300\">"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\" fileName=\"ret.txt\"/></PROCEDAReceiver>"));

		final File ret = new File(out, "ret.txt");
		// Waits both for the delivered file and for its removal from the host.
		assertTrue(TestIntegrator.waitFor(20000, () -> ret.exists() && !new File(home, "RET.DATA").exists()));
		// ASCII mode turns the host's CRLF into a bare LF.
		assertEquals("RETURN\n", FileUtils.readFileToString(ret));
		assertTrue(commands.toString(), commands.contains("TYPE A") && commands.toString().contains("PORT "));
	}
}
