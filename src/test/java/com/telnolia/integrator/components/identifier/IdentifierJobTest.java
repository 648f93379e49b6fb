/*
 * Starts an Integrator from an XML flow built for each test, drops input files into the folder its
 * FileReceiver polls, and checks where they land or what the INTEGRATOR_MESSAGE table records.
 * flow() wraps the given components in one FileReceiver, std() writes the .std standard the
 * identifier components read, and waitForFiles() waits for the expected outputs. Names carry the
 * id suffix so that rows from earlier runs in the same database cannot match the queries. stop()
 * shuts the Integrator after each test so the next test can start its own.
 */
package com.telnolia.integrator.components.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Routing by what a .std file identifies, the message confirmer and the document identifier.
 */
public class IdentifierJobTest {

	/**
	 * A timestamp taken for each test instance, since JUnit makes one instance per test method; it
	 * makes the receiver names and the document number unique.
	 */
	private final String id = String.valueOf(System.currentTimeMillis());

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	private static String flow(String receiver, File in, String inside) {
		return "<Integrator version=\"2.0\"><InternalConfig/><FileReceiver name=\"" + receiver + "\" directory=\""
				+ in + "\" interval=\"300\">" + inside + "</FileReceiver></Integrator>";
	}

	/**
	 * Writes test.std under the std folder with the given identifier body and returns the path
	 * without its extension. The components add .std themselves, as the error text in the
	 * missing-standard test shows.
	 */
	private static String std(String identifier) throws Exception {
		File std = new File(TestIntegrator.folder("std"), "test");
		FileUtils.writeStringToFile(new File(std + ".std"), "<STD><IDENTIFIER>" + identifier + "</IDENTIFIER></STD>");
		return std.getPath();
	}

	/**
	 * True once every given file exists. The result comes from TestIntegrator.waitFor with a 20000
	 * limit, so the asserts on it fail if any file never appears.
	 */
	private static boolean waitForFiles(final File... files) throws Exception {
		return TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				for (File file : files) {
					if (!file.exists()) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void eachMessageGoesToTheFirstMatchingWhenElseToOtherwise() throws Exception {
		File in = TestIntegrator.folder("in");
		File[] out = {TestIntegrator.folder("ord"), TestIntegrator.folder("inv"), TestIntegrator.folder("other")};
		FileUtils.writeStringToFile(new File(in, "a.txt"), "ORD 1\nline 2");
		FileUtils.writeStringToFile(new File(in, "b.txt"), "INV 2");
		FileUtils.writeStringToFile(new File(in, "c.txt"), "XYZ 3");
		String std = std("<TXT><LINENUMBER>1</LINENUMBER><START>1</START><LENGTH>3</LENGTH></TXT>");

		TestIntegrator.start(flow("route" + id, in, "<IdentifierTransformer name=\"route" + id + "Id\" standard=\"" + std + "\">"
				+ "<When name=\"route" + id + "Ord\" value=\"ORD\" operation=\"0\"><FileSender name=\"route" + id + "OrdOut\" directoryDef=\"" + out[0] + "\"/></When>"
				+ "<When name=\"route" + id + "Inv\" value=\"INV\" operation=\"0\"><FileSender name=\"route" + id + "InvOut\" directoryDef=\"" + out[1] + "\"/></When>"
				+ "<Otherwise name=\"route" + id + "Other\"><FileSender name=\"route" + id + "OtherOut\" directoryDef=\"" + out[2] + "\"/></Otherwise>"
				+ "</IdentifierTransformer>"));

		assertTrue(waitForFiles(new File(out[0], "a.txt"), new File(out[1], "b.txt"), new File(out[2], "c.txt")));
		// Exactly one file per folder: a message that took more than one branch would leave a
		// second file somewhere.
		for (File dir : out) {
			assertEquals(1, dir.list().length);
		}
	}

	@Test
	public void aConfirmationMarksItsStoredMessageAsTheProtocolOfTheOneItNames() throws Exception {
		File in = TestIntegrator.folder("in");
		FileUtils.writeStringToFile(new File(in, "conf.txt"), "CONF 4711 OK");
		final String receiver = "confirm" + id;

		TestIntegrator.start(flow(receiver, in, "<MessageConfirmerSender name=\"" + receiver + "Conf\" sdtIdentifierMessage=\""
				+ std("<TXT><REGEXP>CONF (\\d+)</REGEXP><GROUP>2</GROUP></TXT>") + "\"/>"));

		// The confirmation is stored with ISPROTOCOL = 1, and the 4711 that the regular expression
		// takes from "CONF 4711 OK" must become its SOURCEID.
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TestIntegrator.queryValue("select SOURCEID from INTEGRATOR_MESSAGE where DOMAIN = ? and ISPROTOCOL = 1", receiver) != null;
			}
		}));
		assertEquals(4711L, ((Number) TestIntegrator.queryValue("select SOURCEID from INTEGRATOR_MESSAGE where DOMAIN = ?", receiver)).longValue());
	}

	/** The file name comes from docIn-docOut_info.props (test resources), which names the shipped standards. */
	@Test
	public void aDocumentGetsItsTypeAndNumberFromTheShippedStandards() throws Exception {
		File in = TestIntegrator.folder("in");
		File out = TestIntegrator.folder("out");
		FileUtils.writeStringToFile(new File(in, "doc.xml"), "<invoice from=\"ACME\" to=\"SHOP\" number=\"" + id + "\"><item/></invoice>");
		String std = "com/telnolia/arch/comm/telnolia_";

		TestIntegrator.start(flow("docIn", in, "<IdentifierDocTransformer name=\"docId\" billing=\"false\" typeDoc=\"" + std + "doctype\" nrDoc=\""
				+ std + "docidentifier\" fromDoc=\"" + std + "origin\" toDoc=\"" + std + "receiver\"/>"
				+ "<FileSender name=\"docOut\" directoryDef=\"" + out + "\" fileName=\"context()\"/>"));

		// context() names the output by type and number, here invoice and the id. The stored row
		// must carry that type and number and both partners read from the from and to attributes.
		assertTrue(waitForFiles(new File(out, "invoice-" + id + ".xml")));
		assertEquals(1L, ((Number) TestIntegrator.queryValue("select count(*) from INTEGRATOR_MESSAGE where DOMAIN = 'docIn'"
				+ " and TYPE = 'invoice' and NRDOC = ? and FROMPARTNER = 'ACME' and TOPARTNER = 'SHOP'", id)).longValue());
	}

	@Test
	public void aMissingStandardStopsTheStart() throws Exception {
		try {
			TestIntegrator.start(flow("nostd" + id, TestIntegrator.folder("in"), "<IdentifierTransformer name=\"nostd" + id
					+ "Id\" standard=\"nothere\"><Otherwise name=\"nostd" + id + "Other\"/></IdentifierTransformer>"));
			// fail() throws AssertionError, which is not an Exception, so a start that succeeds is
			// not swallowed by the catch below.
			fail();
		} catch (Exception e) {
			assertTrue(ExceptionUtils.getFullStackTrace(e), ExceptionUtils.getFullStackTrace(e).contains("File nothere.std not found !"));
		}
	}
}
