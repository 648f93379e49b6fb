/*
 * Receiver that polls the persistence layer for unsent messages on queueName. A shared set of
 * in-flight ids keeps a message from being handed out twice before it completes. listKeysToReceive
 * must tag a message before afterProcess sees it, because afterProcess needs the ORIGINAL_MSG_ID
 * property. Both methods lock the same set, so listing and completion never interleave.
 */
package com.telnolia.integrator.components.queue;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorMessageEvent;
import com.telnolia.integrator.core.ReceiverComponent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * IntegratorQueueReceiver
 */
public class IntegratorQueueReceiverEndpoint extends ReceiverComponent implements IntegratorQueueEndpointType {

	private String queueName;

	private final transient Set<Long> idsBeingProcessed = new HashSet<Long>();

	private static final String ORIGINAL_MSG_ID = "ORIGINAL_MSG_ID";

	@SuppressWarnings("all")
	protected void afterProcess(Object key) throws Exception {
		synchronized (idsBeingProcessed) {
			IntegratorMessage message = (IntegratorMessage) key;

			// The record is reloaded by its stored id, and that reloaded record is marked
			// completed, not the processed key object.
			final Long originalId = Long.valueOf(message.getProperty(ORIGINAL_MSG_ID));
			try {
				message = DBPersistence.getInstance().findById(originalId);

				DBPersistence.getInstance().messageCompleted(message);
				IntegratorMessageEvent.registerRetrievedEvent(message, queueName);
			} finally {
				// Releasing in finally means a failed completion lets the message be listed again
				// on a later poll.
				idsBeingProcessed.remove(originalId);
			}
		}
	}

	@SuppressWarnings("all")
	public List<Object> listKeysToReceive() throws Exception {
		synchronized (idsBeingProcessed) {
			final List list = DBPersistence.getInstance().findUnSentMessagesByStatus(5, queueName, 50);

			for (final Iterator it = list.iterator(); it.hasNext();) {
				final IntegratorMessage msg = (IntegratorMessage) it.next();
				// Ids already handed out and not yet completed are dropped from this batch; the
				// iterator's remove is used so the loop stays valid.
				if (idsBeingProcessed.contains(msg.getMessageIdKey())) {
					it.remove();
				} else {
					idsBeingProcessed.add(msg.getMessageIdKey());
					// Stored as a string property so afterProcess can parse it back with
					// Long.valueOf.
					msg.setProperty(ORIGINAL_MSG_ID, Long.toString(msg.getMessageIdKey()));
					msg.setProperty("RECEIVED_FILENAME", msg.getAppMsgId());
				}
			}

			return list;
		}
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
}
