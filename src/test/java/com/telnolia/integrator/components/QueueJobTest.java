/*
 * Starts an Integrator whose QueueReceiver polls a queue name every 300 ms and hands what it finds
 * to a FileSender, then stores one message for that queue straight into the database. The test
 * passes once the file appears with the stored bytes and that row's STATUS has reached 1.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.DBPersistenceUtil;
import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * A message kept in the database for a queue name is picked up, sent on and marked completed.
 */
public class QueueJobTest {

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	@Test
	public void aQueuedMessageIsSentOnAndCompleted() throws Exception {
		final File out = TestIntegrator.folder("out");
		// The timestamp suffix keeps the queue name unique across runs that share one database, so
		// the SERVICE lookup below matches a single row.
		String queue = "queue" + System.currentTimeMillis();
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<QueueReceiver name=\"" + queue + "In\" queueName=\"" + queue + "\" interval=\"300\">"
				+ "<FileSender name=\"" + queue + "Out\" directoryDef=\"" + out + "\"/></QueueReceiver>"
				+ "</Integrator>");
		// kept for the queue (status 5) the way the WS channel keeps it
		DBPersistenceUtil.execute("queued".getBytes(), queue, "test", "q.txt");
		// The key is read before waiting so that the status check follows exactly this row and no
		// other.
		final Object key = TestIntegrator.queryValue("select MESSAGEIDKEY from INTEGRATOR_MESSAGE where SERVICE = ?", queue);

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both conditions are checked in the same poll because the file can be written
				// before the row is updated; waiting on the file alone would race the status
				// change.
				return new File(out, "q.txt").exists() && ((Number) TestIntegrator.queryValue(
						"select STATUS from INTEGRATOR_MESSAGE where MESSAGEIDKEY = ?", key)).intValue() == 1;
			}
		}));
		assertEquals("queued", FileUtils.readFileToString(new File(out, "q.txt")));
	}
}
