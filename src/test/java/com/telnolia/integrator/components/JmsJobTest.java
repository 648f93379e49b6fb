/*
 * Starts an embedded ActiveMQ broker with user authentication and a TCP connector on a free
 * loopback port. It then starts an integrator with two flows on one queue. A FileReceiver's
 * JMSSender puts a file on the queue, and a JMSReceiver's FileSender writes what it takes to
 * back.txt. stop shuts the integrator down before the broker.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * A JMS queue reached through JNDI on an ActiveMQ broker on loopback: a file goes to the queue and
 * comes back from it into another file.
 */
public class JmsJobTest {

	private BrokerService broker;

	@After
	public void stop() throws Exception {
		TestIntegrator.stop();
		broker.stop();
	}

	@Test
	public void aMessageGoesToAQueueAndComesBack() throws Exception {
		broker = new BrokerService();
		// Without persistence or JMX, the broker writes nothing to disk and registers no
		// management beans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Only the user and password given in the queue attributes below can connect.
		broker.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(
				Collections.singletonList(new AuthenticationUser("integrator", "secret", "users"))) });
		// Port 0 lets the system choose a port, which is read back from the connector after start.
		TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		String url = "tcp://127.0.0.1:" + connector.getConnectUri().getPort();
		File in = TestIntegrator.folder("jmsin");
		final File out = TestIntegrator.folder("jmsout");
		String name = "jms" + System.currentTimeMillis();
		// The dynamicQueues/ prefix lets the ActiveMQ JNDI context make the queue from its name,
		// so no queue is declared; the time-based name keeps runs apart.
		String queue = " factory=\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\" providerUrl=\"" + url
				+ "\" lookupStr=\"QueueConnectionFactory\" queuename=\"dynamicQueues/" + name
				+ "\" username=\"integrator\" password=\"secret\"";

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<JMSReceiver name=\"" + name + "Back\"" + queue + " interval=\"300\">"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\" fileName=\"back.txt\"/></JMSReceiver>"
				+ "<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<JMSSender name=\"" + name + "Queue\"" + queue + "/></FileReceiver></Integrator>");
		// the receiver polls the empty queue first, as it does in service
		Thread.sleep(1000);
		// The file is written only after the wait, so it is sent while the receiver is already
		// polling.
		FileUtils.writeStringToFile(new File(in, "a.txt"), "hello queue");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File(out, "back.txt").exists();
			}
		}));
		// The body taken from the queue must equal the file's text.
		assertEquals("hello queue", FileUtils.readFileToString(new File(out, "back.txt")));
	}
}
