/*
 * Serves a mailbox folder over FTP and runs an EmViaReceiver on it. M1 is a complete delivery: an
 * .SND marker, a .CAB header listing D1.TXT and D2.TXT, and both files. A0 has only its .SND, and
 * B0's .CAB lists a file that is not there. The test expects the two listed files in out under
 * their received names, M1's four files deleted, the incomplete deliveries and the unlisted
 * OTHER.TXT left in place, and no error report from later polls.
 */
package com.telnolia.integrator.components.emvia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;
import com.telnolia.integrator.components.ftp.TestServers;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Test;

/**
 * An EmVia mailbox on an FTP server: the .SND file announces a delivery, its .CAB header lists
 * the files; they are received and everything is deleted. Incomplete deliveries are left for later.
 */
public class EmViaJobTest {

	private FtpServer server;

	@After
	public void stop() {
		TestIntegrator.stop();
		server.stop();
	}

	@Test
	public void receivesTheFilesThatTheCabHeaderListsAndDeletesTheDelivery() throws Exception {
		File home = TestIntegrator.folder("emvia");
		// box sits inside the FTP user's home, so the receiver reaches it through the relative
		// directory box.
		File box = new File(home, "box");
		FileUtils.writeStringToFile(new File(box, "M1.SND"), "");
		FileUtils.writeStringToFile(new File(box, "M1.CAB"), "[HEADER]\r\nTipo=EDI\r\nDataHora=15/12/2026 10:30:00\r\n"
				+ "Arquivo=D1.TXT\r\nArquivo=D2.TXT\r\nNDR=S\r\n[EndHEADER]\r\n");
		FileUtils.writeStringToFile(new File(box, "D1.TXT"), "one");
		FileUtils.writeStringToFile(new File(box, "D2.TXT"), "two");
		FileUtils.writeStringToFile(new File(box, "OTHER.TXT"), "not listed");
		// two incomplete deliveries, taken first (by name): one whose CAB is not there yet, one whose CAB names a missing file
		FileUtils.writeStringToFile(new File(box, "A0.SND"), "");
		FileUtils.writeStringToFile(new File(box, "B0.SND"), "");
		FileUtils.writeStringToFile(new File(box, "B0.CAB"), "[HEADER]\r\nTipo=EDI\r\nArquivo=MISSING.TXT\r\n[EndHEADER]\r\n");
		final File out = TestIntegrator.folder("emviaout");
		// Port 0 lets the server bind any free port; TestServers.port then reads the one it got.
		server = TestServers.ftp(0, home, null);
		int port = TestServers.port(server);
		String name = "emvia" + System.currentTimeMillis();
		File errors = TestIntegrator.folder("emviaerr");

		// fileName property(RECEIVED_FILENAME) makes each output carry its remote name, which is
		// why the checks below look for D1.TXT and D2.TXT.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<OnErrorReceiver name=\"" + name + "Err\" sendType=\"2\"><FileSender name=\"" + name
				+ "ErrOut\" directoryDef=\"" + errors + "\" fileName=\"error.xml\"/></OnErrorReceiver>"
				+ "<EmViaReceiver name=\"" + name + "\" hostName=\"127.0.0.1\" port=\"" + port + "\" userId=\""
				+ TestServers.USER + "\" password=\"" + TestServers.PASSWORD + "\" surname=\"S\" directory=\"box\""
				+ " existOnError=\"" + name + "Err\" interval=\"300\"><FileSender name=\"" + name + "Out\" directoryDef=\"" + out
				+ "\" fileName=\"property(RECEIVED_FILENAME)\"/></EmViaReceiver></Integrator>");

		final File box2 = box;
		// Nine files were written; removing M1.SND, M1.CAB, D1.TXT and D2.TXT leaves 4 in the box,
		// and the 2 in out are the listed files.
		assertTrue(TestIntegrator.waitFor(20000, () -> box2.list().length == 4 && out.list().length == 2));
		assertEquals("one", FileUtils.readFileToString(new File(out, "D1.TXT")));
		assertEquals("two", FileUtils.readFileToString(new File(out, "D2.TXT")));
		String[] left = box.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] {"A0.SND", "B0.CAB", "B0.SND", "OTHER.TXT"}, left);
		// the polls after the delivery find nothing and report nothing
		Thread.sleep(1500);
		// An empty errors folder also shows that A0 and B0 were skipped quietly rather than sent
		// to the OnErrorReceiver.
		assertEquals(0, errors.list().length);
	}
}
