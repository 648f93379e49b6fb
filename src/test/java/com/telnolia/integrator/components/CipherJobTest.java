/*
 * Builds integrator configurations from XML snippets, starts them through TestIntegrator and
 * checks which files land in which folders. The first test chains three file-polling flows. One
 * flow encrypts into mid. The test then moves the files into back, where a second flow decrypts
 * them into out. A copy of a.txt goes into wrong, where a third flow decrypts it with another AES
 * password; that message's status is then read from INTEGRATOR_MESSAGE by domain. The second test
 * expects start to throw when the AES password is too short.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.After;
import org.junit.Test;

/**
 * AES with a password, then RSA with a key pair from a key store on the class path, and back, three
 * messages at once; a wrong password fails the message, a password too short for AES stops the start.
 */
public class CipherJobTest {

	/**
	 * JUnit runs this after every test, failed or not, so the integrator a test started is always
	 * stopped before the next test starts its own.
	 */
	@After
	public void stop() {
		TestIntegrator.stop();
	}

	/**
	 * The password attribute carries the key's bytes in Base64, so a 16-character key decodes back
	 * to 16 bytes; the tests pass action 1 on the way in and 2 on the way back.
	 */
	private static String aes(String name, String key, int action) {
		return "<CipherTransformer name=\"" + name + "\" algorithm=\"AES\" action=\"" + action + "\" password=\""
				+ java.util.Base64.getEncoder().encodeToString(key.getBytes()) + "\"/>";
	}

	/**
	 * Uses the key pair under alias test in cipher-test.jks; keyType chooses the public key for
	 * the forward flow and the private key for the way back, and mode 2 is passed as it stands.
	 */
	private static String rsa(String name, String keyType, int action) {
		return "<CipherTransformer name=\"" + name + "\" mode=\"2\" algorithm=\"RSA\" action=\"" + action
				+ "\" keystore=\"cipher-test.jks\" keyAlias=\"test\" keyType=\"" + keyType + "\"/>";
	}

	/**
	 * Wraps the given steps in a FileReceiver polling every 300 ms and ends the chain with a
	 * FileSender named after the flow plus Out; each File's toString puts its path into the
	 * attribute.
	 */
	private static String flow(String name, File in, String steps, File out) {
		return "<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">" + steps
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>";
	}

	@Test
	public void encryptsAndDecryptsWithPasswordAndKeyStore() throws Exception {
		// The key store is placed in the location the test classes were loaded from, so the
		// keystore attribute can find cipher-test.jks on the class path; it is created once and
		// reused on later runs.
		File store = new File(new File(CipherJobTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				"cipher-test.jks");
		// The keytool of the running JDK makes a 2048-bit RSA pair, and the exit-code assertion
		// fails the test if generation did not succeed.
		if (!store.exists()) {
			// CipherEndpoint opens the key store with the password KEYSTORE_PASSWORD
			assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-storetype", "JKS",
					"-keystore", store.getPath(), "-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD")
					.inheritIO().start().waitFor());
		}
		// Twelve characters repeated 25 times gives the 300-byte text whose encrypted size is
		// checked below.
		String plain = StringUtils.repeat("cipher text ", 25);
		File in = TestIntegrator.folder("in");
		final File mid = TestIntegrator.folder("mid");
		File back = TestIntegrator.folder("back");
		final File out = TestIntegrator.folder("out");
		File wrong = TestIntegrator.folder("wrong");
		File wrongOut = TestIntegrator.folder("wrongout");
		// A time-based name keeps this run's message records apart from earlier ones, which
		// matters because the wrong-password check queries by domain.
		String name = "cipher" + System.currentTimeMillis();
		// all waiting at the start: one poll lists them, the steps' threads take them at once
		final String[] names = { "a.txt", "b.txt", "c.txt" };
		// The other two texts are 30000 and 28000 bytes, far more than one RSA block, so they test
		// the splitting on larger input.
		String[] texts = { plain, StringUtils.repeat("second message ", 2000), StringUtils.repeat("third message ", 2000) };
		for (int i = 0; i < names.length; i++) {
			FileUtils.writeStringToFile(new File(in, names[i]), texts[i]);
		}
		// The forward flow runs AES then the public RSA key. The back flow undoes this in reverse
		// order: private RSA, then the same AES password. The wrong flow uses the same reverse
		// order but a different 16-character password.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ flow(name, in, aes(name + "Aes", "0123456789abcdef", 1) + rsa(name + "Rsa", "public", 1), mid)
				+ flow(name + "Back", back, rsa(name + "UnRsa", "private", 2) + aes(name + "UnAes", "0123456789abcdef", 2), out)
				+ flow(name + "Wrong", wrong, rsa(name + "WrongRsa", "private", 2) + aes(name + "WrongAes", "fedcba9876543210", 2), wrongOut)
				+ "</Integrator>");
		// The three files are taken at once and may finish in any order, so the wait needs all
		// three.
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File(mid, "a.txt").exists() && new File(mid, "b.txt").exists() && new File(mid, "c.txt").exists();
			}
		}));
		// 300 bytes, 304 in AES, cut in 245 + 59 for RSA: 2 blocks of 256 bytes
		assertEquals(512, new File(mid, "a.txt").length());
		// The copy must be made before the move: the copy feeds the wrong-password flow and the
		// original goes to back; false means back is not created here, it already exists.
		FileUtils.copyFileToDirectory(new File(mid, "a.txt"), wrong);
		for (String each : names) {
			FileUtils.moveFileToDirectory(new File(mid, each), back, false);
		}

		// The failing flow's records are stored under its receiver's name, the base name plus
		// Wrong.
		final String wrongName = name + "Wrong";
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// the message of the wrong password is marked as an error (2)
				return new File(out, "a.txt").exists() && new File(out, "b.txt").exists() && new File(out, "c.txt").exists() && Integer.valueOf(2).equals(TestIntegrator.queryValue(
						"select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ?", wrongName));
			}
		}));
		// Each decrypted file must equal its original text byte for byte after the AES and RSA
		// round trip.
		for (int i = 0; i < names.length; i++) {
			assertEquals(texts[i], FileUtils.readFileToString(new File(out, names[i])));
		}
		// The failed decryption writes nothing to wrongOut.
		assertFalse(new File(wrongOut, "a.txt").exists());
	}

	@Test
	public void aPasswordTooShortForAesStopsTheStart() throws Exception {
		// The configuration gets a 10-character AES key; start must throw, and fail() is reached
		// only if it returns.
		try {
			TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
					+ flow("short" + System.currentTimeMillis(), TestIntegrator.folder("in"), aes("short" + System.currentTimeMillis() + "Aes", "0123456789", 1), TestIntegrator.folder("out"))
					+ "</Integrator>");
			fail();
		} catch (Exception e) {
			// The whole stack trace is searched because the message may sit in a nested cause; the
			// trace also serves as the assertion message when the text is missing.
			assertTrue(ExceptionUtils.getFullStackTrace(e), ExceptionUtils.getFullStackTrace(e).contains("AES Key must have 16 characters minimum."));
		}
	}
}
