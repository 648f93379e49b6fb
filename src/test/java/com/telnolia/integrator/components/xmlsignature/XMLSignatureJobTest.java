/*
 * Starts TestIntegrator configurations that sign an order with XMLSignatureTransformer and check
 * signatures or a schema with XMLValidatorTransformer. The validator routes each message by its
 * result: When value "true" goes to the ok folder, and Otherwise goes to the bad folder. Tests
 * place input with drop and use waitFor to poll until the expected output files exist. The last
 * test drops its files before start and reads the JBI registry to check the order in which
 * components come up.
 */
package com.telnolia.integrator.components.xmlsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.servicemix.jbi.container.SpringJBIContainer;
import org.apache.servicemix.jbi.framework.ComponentMBeanImpl;
import org.junit.After;
import org.junit.Test;

/**
 * XML signing (a key store file; SoftHSM through SunPKCS11) and the XML validator downstream:
 * signature and schema, each routed to When "true" or Otherwise; a start with such files waiting.
 */
public class XMLSignatureJobTest {

	/**
	 * The item's Id value i1 is what the signature references. The qty text 2 is what the tests
	 * change to break either the signature or the schema.
	 */
	private static final String ORDER = "<o:order xmlns:o=\"urn:order\"><o:item Id=\"i1\"><o:qty>2</o:qty></o:item></o:order>";
	/**
	 * An instance field, and JUnit builds a new instance for each test, so every test gets its own
	 * suffix.
	 */
	private final String id = String.valueOf(System.currentTimeMillis());

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	/** A FileReceiver of folder in holding the given elements. */
	private static String receiver(String name, File in, String inside) {
		return "<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">" + inside + "</FileReceiver>";
	}

	private static String sign(String name, String type, String keys) {
		// referenceURI picks the item's Id attribute through the prefix o, which nsMappings ties
		// to urn:order. The signed output then shows it as URI="#i1".
		return "<XMLSignatureTransformer name=\"" + name + "\" signatureType=\"" + type + "\" " + keys
				+ " referenceURI=\"//o:item/@Id\" nsMappings=\"o\\urn:order\"/>";
	}

	private static String validator(String name, String check, File ok, File bad) {
		// There are only two routes: a result of true goes to ok, and anything else goes to bad.
		return "<XMLValidatorTransformer name=\"" + name + "\" " + check + ">"
				+ "<When name=\"" + name + "Ok\" value=\"true\"><FileSender name=\"" + name + "OkOut\" directoryDef=\"" + ok + "\"/></When>"
				+ "<Otherwise name=\"" + name + "Bad\"><FileSender name=\"" + name + "BadOut\" directoryDef=\"" + bad + "\"/></Otherwise>"
				+ "</XMLValidatorTransformer>";
	}

	private static boolean waitFor(final File... files) throws Exception {
		// Waits up to 30 seconds until every listed file exists. With no files listed, it is true
		// at once.
		return TestIntegrator.waitFor(30000, new Callable<Boolean>() {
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

	/** Writes beside the folder, then moves in, so that no poll reads half a file. */
	private static void drop(File folder, String name, String content) throws Exception {
		// The temporary file goes in the parent, outside the polled folder. nanoTime keeps two
		// drops with the same name apart.
		File tmp = new File(folder.getParentFile(), name + System.nanoTime());
		FileUtils.writeStringToFile(tmp, content, "UTF-8");
		// renameTo reports failure by returning false, so the assertion stops the test if the file
		// never landed.
		assertTrue(tmp.renameTo(new File(folder, name)));
	}

	@Test
	public void signedWithAKeyStoreFileItPassesTheValidatorAndChangedItIsRejected() throws Exception {
		// This store's key signs the order, and the validator gets the same store to check it
		// with.
		File jks = TestIntegrator.tlsStores()[0];
		File in = TestIntegrator.folder("in"), signed = TestIntegrator.folder("signed"), check = TestIntegrator.folder("check");
		File ok = TestIntegrator.folder("ok"), bad = TestIntegrator.folder("bad");
		drop(in, "a.xml", ORDER);
		String keys = "keystoreFile=\"" + jks + "\" usrID=\"server\" pwd=\"Y2hhbmdlaXQ=\" aliasPwd=\"Y2hhbmdlaXQ=\"";
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ receiver("sign" + id, in, sign("sign" + id + "Sig", "2", keys)
						+ "<FileSender name=\"sign" + id + "Out\" directoryDef=\"" + signed + "\"/>")
				+ receiver("check" + id, check, validator("check" + id + "Val",
						"typeValidation=\"2\" keystore=\"" + jks + "\" password=\"changeit\"", ok, bad))
				+ "</Integrator>");

		assertTrue(waitFor(new File(signed, "a.xml")));
		String signedOrder = FileUtils.readFileToString(new File(signed, "a.xml"), "UTF-8");
		// Shows the XPath reference resolved to the item's Id.
		assertTrue(signedOrder, signedOrder.contains("URI=\"#i1\""));
		drop(check, "a.xml", signedOrder);
		// Changing qty from 2 to 9 alters signed content, so b.xml must fail the check while a.xml
		// passes.
		drop(check, "b.xml", signedOrder.replace(">2<", ">9<"));

		assertTrue(waitFor(new File(ok, "a.xml"), new File(bad, "b.xml")));
		// Exactly one file on each side rules out a copy reaching both routes.
		assertEquals(1, ok.list().length);
		assertEquals(1, bad.list().length);
	}

	@Test
	public void aMessageThatBreaksTheSchemaIsRejectedWithItsErrors() throws Exception {
		File in = TestIntegrator.folder("in"), ok = TestIntegrator.folder("ok"), bad = TestIntegrator.folder("bad");
		drop(in, "d.xml", ORDER);
		// The qty text two is what the schema error must quote, while d.xml keeps 2 and passes.
		drop(in, "e.xml", ORDER.replace(">2<", ">two<"));
		File xsd = new File(getClass().getResource("/com/telnolia/integrator/components/xmlvalidator/order.xsd").toURI());
		// With returnType 1, the rejected copy arrives as an XMLValidatorResult carrying its
		// errors, while the accepted one arrives unchanged.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ receiver("schema" + id, in, validator("schema" + id + "Val",
						"typeValidation=\"1\" schemaResource=\"" + xsd + "\" returnType=\"1\"", ok, bad))
				+ "</Integrator>");

		assertTrue(waitFor(new File(ok, "d.xml"), new File(bad, "e.xml")));
		assertEquals(ORDER, FileUtils.readFileToString(new File(ok, "d.xml"), "UTF-8"));
		String errors = FileUtils.readFileToString(new File(bad, "e.xml"), "UTF-8");
		assertTrue(errors, errors.contains("<XMLValidatorResult>") && errors.contains("'two'"));
		// having routed them, the validator passes them on to no one, which is no error
		assertFalse(TestIntegrator.waitFor(2000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((Number) TestIntegrator.queryValue("select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ? and STATUS = 2",
						"schema" + id)).longValue() > 0;
			}
		}));
	}

	@Test(timeout = 120000)
	public void withFilesWaitingTheStartSignsOnSoftHsmAndValidatesThem() throws Exception {
		String pin = "1234";
		// Registered for the whole JVM for the PKCS#11 signer and validator, and removed in
		// finally so later tests don't see it.
		Provider pkcs11 = TestIntegrator.softHsmToken(pin, "sign");
		Security.addProvider(pkcs11);
		File jks = TestIntegrator.tlsStores()[0];
		File xsd = new File(getClass().getResource("/com/telnolia/integrator/components/xmlvalidator/order.xsd").toURI());
		// Four separate folders, one per receiver, each given its file before start, so every
		// receiver finds work waiting at its first poll.
		File[] in = new File[4];
		for (int i = 0; i < in.length; i++) {
			in[i] = TestIntegrator.folder("in");
			drop(in[i], i + ".xml", ORDER);
		}
		File signed = TestIntegrator.folder("signed"), errors = TestIntegrator.folder("errors");
		File ok = TestIntegrator.folder("ok"), bad = TestIntegrator.folder("bad");
		String w = "wait" + id;
		try {
			// Receiver 0 signs with the key store file and gets existOnError by string
			// replacement. Receiver 1 checks a signature on a plain order, and receiver 2 checks
			// the schema. Receiver 3 signs on the token with signatureType 4, then validates
			// against the PKCS11 key store using the PIN.
			SpringJBIContainer jbi = TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
					+ receiver(w + "0", in[0], sign(w + "0Sig", "2", "keystoreFile=\"" + jks + "\" usrID=\"server\" pwd=\"Y2hhbmdlaXQ=\""
							+ " aliasPwd=\"Y2hhbmdlaXQ=\"") + "<FileSender name=\"" + w + "0Out\" directoryDef=\"" + signed + "\"/>")
							.replace("interval=", "existOnError=\"" + w + "Err\" interval=")
					+ receiver(w + "1", in[1], validator(w + "1Val", "typeValidation=\"2\" keystore=\"" + jks + "\" password=\"changeit\"", ok, bad))
					+ receiver(w + "2", in[2], validator(w + "2Val", "typeValidation=\"1\" schemaResource=\"" + xsd + "\"", ok, bad))
					+ receiver(w + "3", in[3], sign(w + "3Sig", "4", "pwd=\"MTIzNA==\" aliasPwd=\"MTIzNA==\" keyID=\"sign\" certID=\"sign\"")
							+ validator(w + "3Val", "typeValidation=\"2\" keystore=\"PKCS11\" password=\"" + pin + "\"", ok, bad))
					+ "<OnErrorReceiver name=\"" + w + "Err\" sendType=\"1\"><FileSender name=\"" + w + "ErrOut\" directoryDef=\""
					+ errors + "\"/></OnErrorReceiver></Integrator>");

			// 1.xml lands in bad because its order was never signed. 3.xml lands in ok because it
			// was signed just before the check.
			assertTrue(waitFor(new File(signed, "0.xml"), new File(bad, "1.xml"), new File(ok, "2.xml"), new File(ok, "3.xml")));
			// the components start in the registry's order: each receiver after the steps and senders it feeds
			List<String> order = new ArrayList<String>();
			// The registry's component order is taken as the order the components were started in.
			for (ComponentMBeanImpl component : jbi.getRegistry().getComponents()) {
				order.add(component.getName());
			}
			assertTrue(order.toString(), order.indexOf(w + "3") > order.indexOf(w + "3ValOk")
					&& order.indexOf(w + "0") > order.indexOf(w + "0Out") && order.indexOf(w + "0") > order.indexOf(w + "Err"));
			assertTrue(FileUtils.readFileToString(new File(ok, "3.xml"), "UTF-8").contains("SignatureValue"));
			// An empty errors folder shows that signer 0 raised no error report.
			assertEquals(0, errors.list().length);
		} finally {
			Security.removeProvider(pkcs11.getName());
		}
	}
}
