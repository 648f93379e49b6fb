/*
 * Checks DBPersistence against a live container started by TestIntegrator. One test follows a
 * message through its statuses: arrival gives 6, reprocessing makes it visible to
 * retrieveReprocess, setting 6 again hides it, a sender error found through SOURCE_ID gives 2, and
 * completion gives 1. The other test shows that findAndUpdateUnSentMessagesByStatus moves status 8
 * to 9, so a second call on the same queue returns nothing.
 */
package com.telnolia.integrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A message recorded the way a receiver and a sender record it, on the Integrator's database.
 */
public class DBPersistenceTest {

	/**
	 * Matches on the message key alone.
	 */
	private static boolean holds(IntegratorMessage[] msgs, long key) {
		for (IntegratorMessage msg : msgs) {
			if (msg.getMessageIdKey() == key) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void arrivalStatusChangesAndReprocess() throws Exception {
		// A configuration with no components, which is still enough to bring up the database.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/></Integrator>");
		DBPersistence db = DBPersistence.getInstance();
		IntegratorMessage msg = new IntegratorMessage("<a/>".getBytes());
		msg.setProperty("RECEIVER", "dbTest");
		msg.setProperty("SERVICE", "dbTest");
		msg.setProperty("RECEIVED_FILENAME", "a.xml");
		db.messageArrived(msg, "MessageReceiver");
		long key = msg.getMessageIdKey();
		// messageArrived assigns the key to the message object that was passed in.
		assertTrue(key > 0);

		IntegratorMessage stored = db.findById(key);
		assertEquals(6, stored.getStatus());
		assertEquals("a.xml", stored.getProperty("RECEIVED_FILENAME"));
		// The unique ID set before storing is read back unchanged.
		assertEquals(msg.getUniqueID(), stored.getUniqueID());
		assertTrue(Arrays.equals("<a/>".getBytes(), stored.getMessage()));

		db.reprocessMessage(stored);
		assertTrue(holds(db.retrieveReprocess(), key));

		// the receiver's reprocess mark, in the HQL it writes
		db.updateFields("UPDATE IntegratorMessage SET STATUS = ? WHERE MESSAGEIDKEY = ?", new Object[] {6, key});
		assertEquals(6, db.findById(key).getStatus());
		assertFalse(holds(db.retrieveReprocess(), key));

		// a sender's failure, found by SOURCE_ID
		IntegratorMessage sent = new IntegratorMessage();
		// A bare message holding only SOURCE_ID: errorOnMessage finds the stored original through
		// it, so SOURCE_ID 42 marks message 42.
		sent.setProperty("SOURCE_ID", String.valueOf(key));
		db.errorOnMessage(sent, false);
		assertEquals(2, db.findById(key).getStatus());

		// Completion is called with a freshly loaded copy rather than the earlier object.
		db.messageCompleted(db.findById(key));
		assertEquals(1, db.findById(key).getStatus());
		// An assertion failure skips this stop, but the next start stops the previous context
		// first.
		TestIntegrator.stop();
	}

	@Test
	public void aClaimedBatchIsNotClaimedAgain() throws Exception {
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/></Integrator>");
		DBPersistence db = DBPersistence.getInstance();
		// A queue name unique to this run keeps messages left by earlier runs from being claimed.
		String queue = "claim" + System.currentTimeMillis();
		IntegratorMessage msg = new IntegratorMessage("<a/>".getBytes());
		msg.setProperty("SERVICE", queue);
		db.createMessage(msg, 8);

		// The limit of 10 is above the single stored message, so exactly one comes back.
		assertEquals(1, db.findAndUpdateUnSentMessagesByStatus(queue, 10).size());
		assertEquals(9, db.findById(msg.getMessageIdKey()).getStatus());
		assertTrue(db.findAndUpdateUnSentMessagesByStatus(queue, 10).isEmpty());
		TestIntegrator.stop();
	}
}
