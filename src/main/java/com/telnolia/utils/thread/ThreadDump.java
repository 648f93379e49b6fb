/*
 * Produces thread dumps in two independent ways: by invoking a diagnostic MBean, or by walking
 * Thread.getAllStackTraces. saveDump writes the text from either one to a file named with the
 * time, in the directory that the integrator.home property names.
 */
package com.telnolia.utils.thread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Dumps of the threads of this JVM.
 */
public final class ThreadDump {

	private static final Logger LOG = Logger.getLogger(ThreadDump.class);

	private ThreadDump() {
	}

	/**
	 * Asks a diagnostic command MBean (e.g. JRockit's
	 * "oracle.jrockit.management:type=DiagnosticCommand") for its thread dump: operation
	 * execute("print_threads").
	 * 
	 * @return the dump, or null when the MBean does not exist or the call fails
	 */
	public static String createDumpByMBean(String mbeanName) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(mbeanName);
			// Checking the registration first turns an absent MBean into a plain null instead of
			// an exception.
			if (!server.isRegistered(name)) {
				return null;
			}
			// The signature array names String, so the server selects the execute operation that
			// takes one String; a result that is not a String fails the cast with
			// ClassCastException.
			return (String) server.invoke(name, "execute", new Object[] {"print_threads"},
					new String[] {String.class.getName()});
		} catch (JMException e) {
			LOG.debug("No thread dump from " + mbeanName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the stack traces of all live threads
	 */
	public static String createManualDump() {
		StringBuilder sb = new StringBuilder();
		sb.append("Thread dump ").append(new Date()).append("\n\n");
		// getAllStackTraces is a snapshot: threads that start or end after it are missing, and the
		// order of the threads is not fixed.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			sb.append('"').append(thread.getName()).append('"');
			if (thread.isDaemon()) {
				sb.append(" daemon");
			}
			sb.append(" prio=").append(thread.getPriority());
			sb.append(" id=").append(thread.getId());
			// Each thread starts with a line such as "worker" daemon prio=5 id=12 RUNNABLE,
			// followed by one tab-indented at line per frame and a blank line.
			sb.append(' ').append(thread.getState()).append('\n');
			for (StackTraceElement element : entry.getValue()) {
				sb.append("\tat ").append(element).append('\n');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Writes the dump to threaddump-yyyyMMdd-HHmmss.txt in ${integrator.home}; a failure is
	 * logged.
	 */
	public static void saveDump(String dump) {
		// The name has a resolution of one second, so two dumps saved in the same second share a
		// name and the later one overwrites the earlier.
		String name = "threaddump-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt";
		// When integrator.home is unset, the parent is null and the file goes to the working
		// directory.
		File file = new File(System.getProperty("integrator.home"), name);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// getBytes encodes with the platform's default charset.
				out.write(dump.getBytes());
			} finally {
				out.close();
			}
			LOG.info("Thread dump saved to " + file.getAbsolutePath());
		} catch (IOException e) {
			LOG.error("Could not save the thread dump to " + file.getAbsolutePath(), e);
		}
	}
}
