package com.telnolia.integrator;

import com.telnolia.integrator.spring.IntegratorClassPathXmlApplicationContext;

import com.telnolia.integrator.util.IntegratorDBUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.servicemix.jbi.container.SpringJBIContainer;

/**
 * Starts the container from an integrator-config.xml the way Bootstrap goes on after its licence
 * check: DBPersistence, then the converted configuration and its bean "jbi". The configuration
 * folder is target/integrator-conf, with conf/integrator-db.xml.
 */
public final class TestIntegrator {

	public static final File CONF_DIR = new File("target/integrator-conf").getAbsoluteFile();

	private static IntegratorClassPathXmlApplicationContext context;

	private TestIntegrator() {
	}

	/**
	 * A new folder under target/work for one test.
	 */
	public static File folder(String name) throws Exception {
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
		if (!CONF_DIR.exists()) {
			FileUtils.forceMkdir(CONF_DIR);
			FileUtils.copyFileToDirectory(new File("conf/integrator-db.xml"), CONF_DIR);
		}
		System.setProperty("integrator.conf.dir", CONF_DIR.getPath());
		File file = new File(CONF_DIR, "integrator-config.xml");
		FileUtils.writeStringToFile(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + config, "UTF-8");
		DBPersistence.getInstance();
		context = new IntegratorClassPathXmlApplicationContext(file.getPath());
		return (SpringJBIContainer) context.getBean("jbi");
	}

	public static void stop() {
		if (context != null) {
			context.close();
			context = null;
		}
	}

	/**
	 * The first column of the first row of a query on the Integrator's database.
	 */
	public static Object queryValue(String sql, Object... params) throws Exception {
		Properties db = IntegratorDBUtils.getIntegratorDBConfiguration();
		Connection con = DriverManager.getConnection(db.getProperty(IntegratorDBUtils.URL),
				db.getProperty(IntegratorDBUtils.USERNAME),
				new String(java.util.Base64.getDecoder().decode(db.getProperty(IntegratorDBUtils.PASSWORD))));
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			con.close();
		}
	}

	/**
	 * Waits up to the given time for the condition; returns whether it came true.
	 */
	public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}
}
