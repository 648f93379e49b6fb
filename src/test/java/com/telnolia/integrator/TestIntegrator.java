/*
 * Test support that brings up the Integrator container from configuration text and reaches its
 * database directly. start writes integrator-config.xml into a per-run folder that also holds a
 * copy of conf/integrator-db.xml, points integrator.conf.dir at it, and builds the Spring context.
 * start always stops the previous context first, so only one container runs at a time. queryValue
 * and update open their own JDBC connection from the same database settings. The other helpers
 * make work folders, free ports, TLS key and trust stores, a SoftHSM2 token and a polling wait.
 */
package com.telnolia.integrator;

import com.telnolia.integrator.spring.IntegratorClassPathXmlApplicationContext;

import com.telnolia.integrator.util.IntegratorDBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.servicemix.jbi.container.SpringJBIContainer;

/**
 * Starts the container from an integrator-config.xml the way Bootstrap goes on after its licence
 * check: DBPersistence, then the converted configuration and its bean "jbi". The configuration
 * folder is target/integrator-conf/<one per test run>, so that runs in the same tree at once don't
 * share it, with conf/integrator-db.xml.
 */
public final class TestIntegrator {

	/**
	 * Computed once per class load; adding nanoTime to the milliseconds keeps two JVMs that start
	 * in the same millisecond apart.
	 */
	public static final File CONF_DIR = new File("target/integrator-conf/" + System.currentTimeMillis() + "-"
			+ System.nanoTime()).getAbsoluteFile();

	/**
	 * The running container's context, or null when none runs; being static, it is shared by every
	 * test in the JVM.
	 */
	private static IntegratorClassPathXmlApplicationContext context;

	/**
	 * Cache for tlsStores, filled on the first call.
	 */
	private static File[] tlsStores;

	private TestIntegrator() {
	}

	/**
	 * A new folder under target/work for one test.
	 */
	public static File folder(String name) throws Exception {
		// nanoTime makes the name unique per call, so two calls with the same name get different
		// folders.
		File dir = new File("target/work/" + name + "-" + System.nanoTime()).getAbsoluteFile();
		FileUtils.forceMkdir(dir);
		return dir;
	}

	/**
	 * Starts the container from the configuration given as text (the root element and what it
	 * holds), after stopping one that a previous call started.
	 */
	public static SpringJBIContainer start(String config) throws Exception {
		stop();
		// The database file is copied only on the first start of a run, and later starts reuse it.
		if (!CONF_DIR.exists()) {
			FileUtils.forceMkdir(CONF_DIR);
			FileUtils.copyFileToDirectory(new File("conf/integrator-db.xml"), CONF_DIR);
		}
		// The property is JVM-wide, so every test in this JVM uses the same folder.
		System.setProperty("integrator.conf.dir", CONF_DIR.getPath());
		File file = new File(CONF_DIR, "integrator-config.xml");
		// Overwritten on every start, with an XML declaration placed before the given root
		// element.
		FileUtils.writeStringToFile(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + config, "UTF-8");
		// Called to create the singleton; the returned instance is not used here.
		DBPersistence.getInstance();
		context = new IntegratorClassPathXmlApplicationContext(file.getPath());
		return (SpringJBIContainer) context.getBean("jbi");
	}

	public static void stop() {
		if (context != null) {
			// context is cleared after closing, so a second stop does nothing.
			context.close();
			context = null;
		}
	}

	/**
	 * The first column of the first row of a query on the Integrator's database.
	 */
	public static Object queryValue(String sql, Object... params) throws Exception {
		Connection con = connect();
		try {
			ResultSet rs = prepare(con, sql, params).executeQuery();
			// Returns null when the query yields no rows; closing the connection also releases its
			// statement and result set.
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			con.close();
		}
	}

	/**
	 * Runs an insert, update or delete on the Integrator's database.
	 */
	public static int update(String sql, Object... params) throws Exception {
		Connection con = connect();
		try {
			// Returns the number of rows changed.
			return prepare(con, sql, params).executeUpdate();
		} finally {
			con.close();
		}
	}

	private static Connection connect() throws Exception {
		Properties db = IntegratorDBUtils.getIntegratorDBConfiguration();
		// The configured password is Base64 text and is decoded here with the JDK decoder, using
		// the platform charset.
		return DriverManager.getConnection(db.getProperty(IntegratorDBUtils.URL),
				db.getProperty(IntegratorDBUtils.USERNAME),
				new String(java.util.Base64.getDecoder().decode(db.getProperty(IntegratorDBUtils.PASSWORD))));
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are numbered from 1, so params[0] binds to the first question mark.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/**
	 * A port that no one listens on now.
	 */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			// The port is released on return and is free only as of this check.
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/**
	 * A key store (JKS, password changeit) with a self-signed server key for 127.0.0.1 and
	 * localhost, made by keytool, and a trust store (same password) holding its certificate:
	 * {keyStore, trustStore}. Made once per test run: the JVM's default TLS context keeps the trust
	 * store that it reads first, so all tests use these.
	 */
	public static synchronized File[] tlsStores() throws Exception {
		// Later calls return the same files without running keytool again.
		if (tlsStores != null) {
			return tlsStores;
		}
		File dir = folder("tls");
		File keyStore = new File(dir, "server.jks");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "JKS", "-keystore", keyStore.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		// Because stderr is merged into stdout, a non-zero exit reports keytool's whole output as
		// the exception message.
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException(IOUtils.toString(keytool.getInputStream()));
		}
		KeyStore keys = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(keyStore);
		keys.load(in, "changeit".toCharArray());
		in.close();
		KeyStore trust = KeyStore.getInstance("JKS");
		// Loading with two nulls creates an empty store to add the certificate to.
		trust.load(null, null);
		// Only the server's certificate goes into the trust store, never its private key.
		trust.setCertificateEntry("server", keys.getCertificate("server"));
		File trustStore = new File(dir, "trust.jks");
		FileOutputStream out = new FileOutputStream(trustStore);
		trust.store(out, "changeit".toCharArray());
		out.close();
		tlsStores = new File[] {keyStore, trustStore};
		return tlsStores;
	}

	/**
	 * A new SoftHSM2 token (softhsm2-util; its configuration is the file SOFTHSM2_CONF names, set
	 * by the build) with the PIN, holding the key and certificate of tlsStores under the alias; and
	 * a SunPKCS11 provider on its slot, not installed.
	 */
	public static Provider softHsmToken(String pin, String alias) throws Exception {
		// SOFTHSM2_CONF must be set, because new File with a null path throws
		// NullPointerException.
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "softhsm-tokens");
		FileUtils.forceMkdir(tokens);
		// The configuration file is rewritten on each call so that the token directory sits beside
		// it.
		FileUtils.writeStringToFile(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		// The free flag takes the next free slot, and the time in the label keeps labels distinct
		// across calls.
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", alias + System.nanoTime(),
				"--pin", pin, "--so-pin", "5678").redirectErrorStream(true).start();
		String out = IOUtils.toString(init.getInputStream());
		if (init.waitFor() != 0) {
			throw new IllegalStateException(out);
		}
		File cfg = new File(tokens, "pkcs11-" + System.nanoTime() + ".cfg");
		FileUtils.writeStringToFile(cfg, "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslot = "
				+ out.replaceAll("(?s).*slot (\\d+).*", "$1") + "\n");
		// configure builds a separate provider from the registered SunPKCS11 template, for this
		// configuration file only.
		Provider pkcs11 = Security.getProvider("SunPKCS11").configure(cfg.getPath());
		KeyStore jks = KeyStore.getInstance("JKS");
		FileInputStream file = new FileInputStream(tlsStores()[0]);
		jks.load(file, "changeit".toCharArray());
		file.close();
		KeyStore token = KeyStore.getInstance("PKCS11", pkcs11);
		// Logging in with the PIN opens the token so that entries can be written.
		token.load(null, pin.toCharArray());
		// The key is stored with a null entry password, together with the server's full
		// certificate chain from the tlsStores key store.
		token.setKeyEntry(alias, (PrivateKey) jks.getKey("server", "changeit".toCharArray()), null,
				jks.getCertificateChain("server"));
		return pkcs11;
	}

	/**
	 * Waits up to the given time for the condition; returns whether it came true.
	 */
	public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before any sleep, so a first true returns at once; exceptions
		// from the condition propagate to the caller.
		while (!condition.call()) {
			// With 20000, there are roughly 100 checks 200 ms apart before the method gives up and
			// returns false.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}
}
