/*
 * In the first test a file passes through a FileReceiver to a FileSender, and the output is
 * deleted. The stored message is then marked through DBPersistence, and the ReprocessReceiver,
 * polling every 300 ms, must send it again through the same receiver, leaving STATUS 6. In the
 * second test a message is stored before start under a RECEIVER that no configured flow has, so
 * the ReprocessReceiver forwards it to its own nested FileSender and the row ends at STATUS 1.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * A message marked for reprocessing in the database is sent again through its receiver.
 */
public class ReprocessJobTest {

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	@Test
	public void aMarkedMessageIsSentAgainThroughItsReceiver() throws Exception {
		File in = TestIntegrator.folder("in");
		final File out = TestIntegrator.folder("out");
		String receiver = "again" + System.currentTimeMillis();
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + receiver + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<FileSender name=\"" + receiver + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>"
				+ "<ReprocessReceiver name=\"" + receiver + "Reprocess\" interval=\"300\"/>"
				+ "</Integrator>");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "once more");
		final File sent = new File(out, "a.txt");
		// The same callable serves both waits and only checks that the file exists.
		Callable<Boolean> written = new Callable<Boolean>() {
			public Boolean call() {
				return sent.exists();
			}
		};
		assertTrue(TestIntegrator.waitFor(20000, written));
		// The first output must be gone before reprocessing, or the second wait would pass at
		// once.
		assertTrue(sent.delete());
		// DOMAIN holds the receiver name, and the timestamped name makes it match a single row.
		long key = ((Number) TestIntegrator.queryValue(
				"select MESSAGEIDKEY from INTEGRATOR_MESSAGE where DOMAIN = ?", receiver)).longValue();

		DBPersistence db = DBPersistence.getInstance();
		// findById reloads the stored message so reprocessMessage works on the row's current
		// state.
		db.reprocessMessage(db.findById(key));

		assertTrue(TestIntegrator.waitFor(20000, written));
		assertEquals("once more", FileUtils.readFileToString(sent));
		assertEquals(6, db.findById(key).getStatus());
	}

	@Test
	public void aMarkedMessageOfNoRunningReceiverGoesToTheReprocessSenders() throws Exception {
		final File out = TestIntegrator.folder("out");
		String receiver = "gone" + System.currentTimeMillis();
		IntegratorMessage msg = new IntegratorMessage("lost once".getBytes());
		msg.setProperty("RECEIVER", receiver);
		msg.setProperty("SERVICE", receiver);
		msg.setProperty("RECEIVED_FILENAME", "b.txt");
		// The row is created before start so it is already there on the ReprocessReceiver's first
		// poll; the wait below expects b.txt, the RECEIVED_FILENAME set above.
		DBPersistence.getInstance().createMessage(msg, 0);
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<ReprocessReceiver name=\"" + receiver + "Reprocess\" interval=\"300\">"
				+ "<FileSender name=\"" + receiver + "Out\" directoryDef=\"" + out + "\"/></ReprocessReceiver>"
				+ "</Integrator>");
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File(out, "b.txt").exists();
			}
		}));
		// getMessageIdKey is read from the same object passed to createMessage, so this relies on
		// createMessage setting the key on it.
		assertEquals(1, DBPersistence.getInstance().findById(msg.getMessageIdKey()).getStatus());
	}
}
