package com.telnolia.integrator.components.nativ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;
import com.telnolia.integrator.stubs.DatacenterStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * One Integrator that talks to its own native channel over TLS on loopback: a file posted by a
 * NativeSender to a NativeChannelReceiver, and files kept by a NativeChannelSender fetched as a
 * batch by a NativeReceiver, which confirms them.
 */
public class NativeChannelJobTest {

	/**
	 * Paired by index with values in messagesGoThroughTheNativeChannel: http port, https port, key
	 * store and its password, trust store and its password.
	 */
	private static final String[] PROPERTIES = {"integrator.http.port", "integrator.https.port",
			"javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.trustStore",
			"javax.net.ssl.trustStorePassword"};

	private DatacenterStandIn datacenter = new DatacenterStandIn();

	@After
	public void stop() throws Exception {
		TestIntegrator.stop();
		datacenter.stop();
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
	}

	@Test
	public void messagesGoThroughTheNativeChannel() throws Exception {
		String n = "native" + System.currentTimeMillis();
		File in = TestIntegrator.folder("in");
		File queueIn = TestIntegrator.folder("queue");
		final File out = TestIntegrator.folder("out");
		final File fetched = TestIntegrator.folder("fetched");
		File[] tls = TestIntegrator.tlsStores();
		String port = String.valueOf(TestIntegrator.freePort());
		// The https port (index 1) is the one the NativeSender and NativeReceiver URLs name.
		// tls[0] serves as key store and tls[1] as trust store.
		String[] values = {String.valueOf(TestIntegrator.freePort()), port, tls[0].getPath(), "changeit", tls[1].getPath(),
				"changeit"};
		for (int i = 0; i < PROPERTIES.length; i++) {
			System.setProperty(PROPERTIES[i], values[i]);
		}
		// Written before start so the QueueIn receiver finds both on its first polls; a.xml is
		// written only after start.
		FileUtils.writeStringToFile(new File(queueIn, "b.xml"), "<b/>");
		FileUtils.writeStringToFile(new File(queueIn, "c.xml"), "<c/>");

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + n + "In\" directory=\"" + in + "\" interval=\"300\">"
				+ "<NativeSender name=\"" + n + "Post\" URL=\"127.0.0.1:" + port + "\" queueName=\"" + n + "Chan\"/></FileReceiver>"
				+ "<NativeChannelReceiver name=\"" + n + "Chan\">"
				+ "<FileSender name=\"" + n + "ChanOut\" directoryDef=\"" + out + "\"/></NativeChannelReceiver>"
				+ "<FileReceiver name=\"" + n + "QueueIn\" directory=\"" + queueIn + "\" interval=\"300\">"
				+ "<NativeChannelSender name=\"" + n + "Queue\"/></FileReceiver>"
				+ "<NativeReceiver name=\"" + n + "Get\" URL=\"127.0.0.1:" + port + "\" queueName=\"" + n
				+ "Queue\" numberMessager=\"10\" interval=\"2000\">"
				+ "<FileSender name=\"" + n + "GetOut\" directoryDef=\"" + fetched + "\"/></NativeReceiver>"
				+ "</Integrator>");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a/>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File(out, "a.xml").exists() && new File(fetched, "b.xml").exists()
						&& new File(fetched, "c.xml").exists();
			}
		}));
		assertEquals("<a/>", FileUtils.readFileToString(new File(out, "a.xml")));
		assertEquals("<c/>", FileUtils.readFileToString(new File(fetched, "c.xml")));
		// After the fetch, both kept messages of the Queue service must reach STATUS 1. equals on
		// Long.valueOf(2) holds only if count(*) comes back as a Long equal to 2.
		assertTrue(TestIntegrator.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Long.valueOf(2).equals(TestIntegrator.queryValue(
						"select count(*) from INTEGRATOR_MESSAGE where SERVICE = ? and STATUS = 1", n + "Queue"));
			}
		}));
	}

	@Test
	public void theFilesOfAFolderTreeGoToTheDatacenter() throws Exception {
		String n = "datacenter" + System.currentTimeMillis();
		File tree = TestIntegrator.folder("tree");
		FileUtils.writeStringToFile(new File(tree, "a/b.xml"), "<b/>");
		FileUtils.writeStringToFile(new File(tree, "c.xml"), "<c/>");
		File[] tls = TestIntegrator.tlsStores();
		System.setProperty("javax.net.ssl.trustStore", tls[1].getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		int port = TestIntegrator.freePort();
		datacenter.start(port, "/ws/integratorLiteralRpc", tls[0].getPath(), "changeit");

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileToDatacenterReceiver name=\"" + n + "\" directory=\"" + tree + "\" host=\"127.0.0.1\" port=\"" + port
				+ "\" ssl=\"true\" queue=\"" + n + "Queue\" identifier=\"" + n + "Origin\" interval=\"300\"/></Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return datacenter.received.size() == 2;
			}
		}));
		assertTrue(datacenter.received.containsAll(Arrays.asList(n + "Queue|" + n + "Origin|<b/>",
				n + "Queue|" + n + "Origin|<c/>")));
		// A recursive listing of all files: every file, the nested one included, must be gone once
		// sent.
		assertEquals(0, FileUtils.listFiles(tree, null, true).size());
	}
}
