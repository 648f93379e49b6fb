/*
 * Exercises the TelnoliaEDI and NGProxy receiver and sender components against local HTTPS servers
 * (EDIStandIn and NGProxyStandIn). It also covers how DBPersistence closes an EDI batch and how
 * TelnoliaEDIUtils adds a server certificate to the trusted store after a failed handshake. Both
 * servers are instance fields, stopped in @After together with the container. The trust store and
 * integrator.home system properties that the tests set are cleared there too, so they do not leak
 * into the next test.
 */
package com.telnolia.integrator.components.telnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnolia.commons.security.CACertsManager;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.EdiDocument;
import com.telnolia.integrator.EdiMessage;
import com.telnolia.integrator.TestIntegrator;
import com.telnolia.integrator.stubs.EDIStandIn;
import com.telnolia.integrator.stubs.NGProxyStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The EDI and NGProxy jobs against their stand-ins over TLS on loopback: documents received,
 * stored and confirmed; a document sent to each and its status kept; a login that NGProxy refuses.
 */
public class TelnoliaEDIJobTest {

	/**
	 * A fresh instance per test, started only by the tests that use it; its received and confirmed
	 * collections feed the assertions.
	 */
	private EDIStandIn edi = new EDIStandIn("edi", "secret");

	private NGProxyStandIn ngProxy = new NGProxyStandIn("ng", "secret");

	@After
	public void stop() throws Exception {
		TestIntegrator.stop();
		edi.stop();
		ngProxy.stop();
		// These properties are JVM-wide, so they are cleared for every test, set or not.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("integrator.home");
	}

	@Test
	public void documentsGoBothWaysAndARefusedLoginFails() throws Exception {
		final String n = "edi" + System.currentTimeMillis();
		final File received = TestIntegrator.folder("received");
		File toEdi = TestIntegrator.folder("toEdi");
		final File status = TestIntegrator.folder("status");
		File toNg = TestIntegrator.folder("toNg");
		File toNgBad = TestIntegrator.folder("toNgBad");
		// Index 0 is the key store the servers serve with; index 1 is the trust store for the
		// client side.
		File[] tls = TestIntegrator.tlsStores();
		System.setProperty("javax.net.ssl.trustStore", tls[1].getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		int ediPort = TestIntegrator.freePort();
		int ngPort = TestIntegrator.freePort();
		// The receiver should fetch both documents and write them as a.txt and b.txt into
		// received.
		edi.addDocument(n + "-1", "out/a.txt", "document A");
		edi.addDocument(n + "-2", "out/b.txt", "document B");
		edi.start(ediPort, "/edi", tls[0].getPath(), "changeit");
		ngProxy.addDocument(n + "-ng", "<c/>");
		ngProxy.start(ngPort, "/ws/*", tls[0].getPath(), "changeit");
		// Connection attributes shared by the EDI receiver and sender; keyStore is the same store
		// the server uses.
		String ediConf = "url=\"https://127.0.0.1:" + ediPort + "/edi?wsdl\" wsdlIsURL=\"true\" port=\"" + ediPort
				+ "\" keyStore=\"" + tls[0] + "\" ksPassword=\"Y2hhbmdlaXQ=\" certificate=\"server\" authentCnpj=\"111\""
				+ " userName=\"edi\" password=\"c2VjcmV0\" docType=\"5\"";
		// Leaves the password out so each NGProxy component can add its own, letting the NgBad
		// sender use a different one.
		String ngConf = "host=\"127.0.0.1:" + ngPort + "\" userName=\"ng\" docType=\"1\"";
		// three files in one poll: the sender gets them at once
		for (String name : new String[] {"e", "g", "h"}) {
			FileUtils.writeStringToFile(new File(toNg, name + ".xml"), "<" + name + "/>");
		}

		// Five flows: EDI documents to received; files to EDI with the reply written to status;
		// the NGProxy document to received as c.xml; files to NGProxy; and files to NGProxy with a
		// different password.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<TelnoliaEDIReceiver name=\"" + n + "In\" " + ediConf + " receiverCnpj=\"222\" fileNumber=\"10\" interval=\"300\">"
				+ "<FileSender name=\"" + n + "InOut\" directoryDef=\"" + received + "\"/></TelnoliaEDIReceiver>"
				+ "<FileReceiver name=\"" + n + "ToEdi\" directory=\"" + toEdi + "\" interval=\"300\">"
				+ "<TelnoliaEDISender name=\"" + n + "Out\" " + ediConf + " senderCnpj=\"222\">"
				+ "<FileSender name=\"" + n + "Status\" directoryDef=\"" + status + "\"/></TelnoliaEDISender></FileReceiver>"
				+ "<NGProxyReceiver name=\"" + n + "NgIn\" " + ngConf + " password=\"c2VjcmV0\" numberOfDocs=\"10\" interval=\"300\">"
				+ "<FileSender name=\"" + n + "NgInOut\" directoryDef=\"" + received + "\" fileName=\"c.xml\"/></NGProxyReceiver>"
				+ "<FileReceiver name=\"" + n + "ToNg\" directory=\"" + toNg + "\" interval=\"300\">"
				+ "<NGProxySender name=\"" + n + "NgOut\" " + ngConf + " password=\"c2VjcmV0\"/></FileReceiver>"
				+ "<FileReceiver name=\"" + n + "ToNgBad\" directory=\"" + toNgBad + "\" interval=\"300\">"
				+ "<NGProxySender name=\"" + n + "NgBad\" " + ngConf + " password=\"Z3Vlc3M=\"/></FileReceiver>"
				+ "</Integrator>");
		// Unlike the three toNg files, these two are written after start and are picked up by a
		// later poll.
		FileUtils.writeStringToFile(new File(toEdi, "d.xml"), "<d/>");
		FileUtils.writeStringToFile(new File(toNgBad, "f.xml"), "<f/>");

		final String bad = n + "ToNgBad";
		assertTrue(TestIntegrator.waitFor(30000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// All conditions must hold at once: both EDI documents received, one status reply,
				// e.xml delivered, the NGProxy document's row at STATUS 2, no rows left for the
				// two EDI identifiers, and the refused login's message at STATUS 2.
				return new File(received, "b.txt").exists() && new File(received, "c.xml").exists()
						&& status.list().length == 1 && ngProxy.received.containsKey("e.xml")
						&& Integer.valueOf(2).equals(TestIntegrator.queryValue(
								"select STATUS from EDI_DOCUMENT where IDENTIFIER = ?", n + "-ng"))
						&& Long.valueOf(0).equals(TestIntegrator.queryValue(
								"select count(*) from EDI_DOCUMENT where IDENTIFIER in (?, ?)", n + "-1", n + "-2"))
						&& Integer.valueOf(2).equals(TestIntegrator.queryValue(
								"select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ? and SERVICE = ?", bad, bad));
			}
		}));
		assertEquals("document A", FileUtils.readFileToString(new File(received, "a.txt")));
		assertEquals("<c/>", FileUtils.readFileToString(new File(received, "c.xml")));
		assertTrue(edi.confirmed.containsAll(Arrays.asList(n + "-1", n + "-2")));
		assertTrue(ngProxy.confirmed.contains(n + "-ng"));
		assertEquals("<d/>", edi.received.get("d.xml"));
		String reply = FileUtils.readFileToString(status.listFiles()[0]);
		// The reply written by the sender's FileSender must carry status 0.
		assertTrue(reply, reply.contains("<status>0</status>"));
		// Waits again, because g.xml and h.xml may arrive after e.xml was already seen.
		assertTrue(TestIntegrator.waitFor(10000, () -> ngProxy.received.size() == 3));
		for (String name : new String[] {"e", "g", "h"}) {
			assertEquals("<" + name + "/>", ngProxy.received.get(name + ".xml"));
		}
	}

	@Test
	public void aBatchIsDoneOnlyWhenNoneOfItsDocumentsIsLeftInProcess() throws Exception {
		// An empty container is started only so DBPersistence has its database.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/></Integrator>");
		DBPersistence db = DBPersistence.getInstance();
		EdiMessage batch = new EdiMessage();
		batch.setMessage("<documents/>".getBytes());
		long id = db.createEdiMessage(batch);
		EdiDocument[] documents = {new EdiDocument(), new EdiDocument()};
		for (EdiDocument document : documents) {
			document.setEdiMessageId(id);
			document.setIdentifier("batch" + id);
			db.createEdiDocument(document);
		}
		// Passed to updateEdiMessage as the statuses that count as still in process.
		Integer[] inProcess = {0, 1};
		db.deleteEdiDocument(documents[0]);
		// With one document still stored, updating the batch to 2 leaves its status at 0.
		db.updateEdiMessage(2, id, inProcess);
		assertEquals(0, db.findEdiMessageById(id).getStatus());
		db.deleteEdiDocument(documents[1]);
		// With both documents deleted, the same update now sets the batch to 2.
		db.updateEdiMessage(2, id, inProcess);
		assertEquals(2, db.findEdiMessageById(id).getStatus());
	}

	@Test
	public void anUntrustedServerCertificateIsTakenIntoTheTrustedStoreOnlyFromIcpBrasil() throws Exception {
		System.setProperty("integrator.home", TestIntegrator.folder("home").getPath());
		File icp = new File(TestIntegrator.folder("icp"), "icp.jks");
		// keytool generates a self-signed RSA key pair under alias server, valid for two days,
		// with the subject the test relies on. Exit code 0 is asserted next.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=127.0.0.1, O=ICP-Brasil, C=BR", "-storetype", "JKS",
				"-keystore", icp.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		// A server using the shared test key store must not be added to the trusted store.
		assertNull(registered(edi, TestIntegrator.tlsStores()[0]));
		// A second server serves the generated key; its certificate is expected to be added.
		EDIStandIn icpEdi = new EDIStandIn("edi", "secret");
		try {
			assertNotNull(registered(icpEdi, icp));
		} finally {
			icpEdi.stop();
		}
	}

	/**
	 * Serves the stand-in with the key store's key, reports a failed handshake with it, and gives
	 * the alias under which its certificate is trusted now, or null.
	 */
	private static String registered(EDIStandIn server, File keyStore) throws Exception {
		int port = TestIntegrator.freePort();
		server.start(port, "/edi", keyStore.getPath(), "changeit");
		// Hands checkAndRegisterUrl an SSLHandshakeException wrapped in another exception,
		// together with the server's URL.
		TelnoliaEDIUtils.checkAndRegisterUrl(new Exception(new SSLHandshakeException("PKIX path building failed")),
				"https://127.0.0.1:" + port + "/edi?wsdl");
		KeyStore keys = KeyStore.getInstance("JKS");
		keys.load(new FileInputStream(keyStore), "changeit".toCharArray());
		// getCertificateAlias returns null when the certificate is not in the trusted store, which
		// is the null that registered reports.
		return CACertsManager.getInstance().getTrustedCACertsKeyStore().getCertificateAlias(keys.getCertificate("server"));
	}
}
