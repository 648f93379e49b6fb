/*
 * One Integrator hosts the HTTP channel on a free port passed through the integrator.http.port
 * system property, and is also its own client. Two FileReceivers post through HTTPSenders to a
 * channel receiver that requires login, one with the right code and one with a wrong one. A third
 * stores a message through an HTTPChannelSender, which an HTTPReceiver then fetches from the
 * channel by queue name. After start an establishment row is inserted; the test waits for the good
 * post and the fetch, then for the wrong-code post to end in STATUS 2, and checks the channel's
 * own rows.
 */
package com.telnolia.integrator.components.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnolia.commons.security.PasswordUtils;
import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * One Integrator that talks to its own HTTP channel: files posted by HTTPSenders to an
 * HTTPChannelReceiver that needs a login (one sender with the establishment's code, one with a
 * wrong code), and files kept by an HTTPChannelSender fetched by an HTTPReceiver.
 */
public class HTTPChannelJobTest {

	@After
	public void stop() {
		TestIntegrator.stop();
		// Clearing the property keeps this port from leaking into later tests in the same JVM.
		System.clearProperty("integrator.http.port");
	}

	@Test
	public void messagesGoThroughTheChannelAndAWrongCodeIsRefused() throws Exception {
		String n = "http" + System.currentTimeMillis();
		File in = TestIntegrator.folder("in");
		File wrongIn = TestIntegrator.folder("wrong");
		File queueIn = TestIntegrator.folder("queue");
		final File out = TestIntegrator.folder("out");
		final File fetched = TestIntegrator.folder("fetched");
		int port = TestIntegrator.freePort();
		// Set before start so the channel binds to this port.
		System.setProperty("integrator.http.port", String.valueOf(port));
		// the alternate hosts are optional: only the refused sender names them (empty)
		String host = "hostName=\"127.0.0.1:" + port + "\" ";

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "In\" directory=\"" + in + "\" interval=\"300\">"
				+ "<HTTPSender name=\"" + n + "Post\" " + host + "queueName=\"" + n + "Chan\" establishment=\"" + n
				+ "\" code=\"secret\"/></FileReceiver>"
				+ "<FileReceiver name=\"" + n + "Wrong\" directory=\"" + wrongIn + "\" interval=\"300\">"
				+ "<HTTPSender name=\"" + n + "WrongPost\" " + host + "altHostNames=\"\" altSsls=\"\" queueName=\"" + n + "Chan\" establishment=\"" + n
				+ "\" code=\"guess\"/></FileReceiver>"
				+ "<HTTPChannelReceiver name=\"" + n + "Chan\" authenticationRequired=\"true\">"
				+ "<FileSender name=\"" + n + "ChanOut\" directoryDef=\"" + out + "\"/></HTTPChannelReceiver>"
				+ "<FileReceiver name=\"" + n + "QueueIn\" directory=\"" + queueIn + "\" interval=\"300\">"
				+ "<HTTPChannelSender name=\"" + n + "Queue\"/></FileReceiver>"
				+ "<HTTPReceiver name=\"" + n + "Get\" " + host + "queueName=\"" + n + "Queue\" interval=\"300\">"
				+ "<FileSender name=\"" + n + "GetOut\" directoryDef=\"" + fetched + "\"/></HTTPReceiver>"
				+ "</Integrator>");
		// Inserted after start but before any input file is written, so the establishment exists
		// when the first post is checked; the stored code is PasswordUtils.getDigestSHA of the
		// right code with the establishment name as its second argument.
		TestIntegrator.update("insert into INTEGRATOR_ESTABLISHMENT (NAME, IDENTIFIER, CODE, ENABLED) values (?, ?, ?, 'Y')",
				n, n, PasswordUtils.getDigestSHA("secret", n));
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a/>");
		FileUtils.writeStringToFile(new File(wrongIn, "b.xml"), "<b/>");
		FileUtils.writeStringToFile(new File(queueIn, "c.xml"), "<c/>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File(out, "a.xml").exists() && new File(fetched, "c.xml").exists();
			}
		}));
		assertEquals("<a/>", FileUtils.readFileToString(new File(out, "a.xml")));
		assertEquals("<c/>", FileUtils.readFileToString(new File(fetched, "c.xml")));
		// The queued row under the channel sender's name has reached 1 by the time the
		// HTTPReceiver's fetch has been written.
		assertEquals(1, ((Number) TestIntegrator.queryValue(
				"select STATUS from INTEGRATOR_MESSAGE where SERVICE = ?", n + "Queue")).intValue());
		final String wrong = n + "Wrong";
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The refused sender's own row, with DOMAIN and SERVICE both the wrong receiver,
				// must reach 2; any other value keeps the poll going.
				return Integer.valueOf(2).equals(TestIntegrator.queryValue(
						"select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ? and SERVICE = ?", wrong, wrong));
			}
		}));
		assertFalse(new File(out, "b.xml").exists());
		// Two rows are stored for the channel itself, one for each post including the refused one.
		assertEquals(2L, ((Number) TestIntegrator.queryValue(
				"select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ? and SERVICE = ?", n + "Chan", n + "Chan")).longValue());
		// Of all rows under the channel's DOMAIN, exactly one has STATUS 2, matching the single
		// refused post.
		assertEquals(1L, ((Number) TestIntegrator.queryValue(
				"select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ? and STATUS = 2", n + "Chan")).longValue());
	}
}
