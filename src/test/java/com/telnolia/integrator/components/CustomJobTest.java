/*
 * Defines two plug-in classes and starts an integrator that loads them by class name. A
 * CUSTOMReceiver polls Source, each message passes through Upper as a CUSTOMSender, and a nested
 * FileSender writes it under its RECEIVED_FILENAME property. Both plug-ins read one shared
 * properties file: texts for the receiver and suffix for the sender. A second test expects start
 * to fail with the missing class's name in the error.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.Receiver;
import com.telnolia.integrator.Sender;
import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Plug-in classes that a user supplies, loaded by class name with their properties file: a
 * receiver's messages go through a sender to a file sender.
 */
public class CustomJobTest {

	/** A user's receiver: the texts of its "texts" property, once. */
	public static class Source implements Receiver {
		private Properties props;
		private boolean done;

		public void setProperties(Properties properties) {
			props = properties;
		}

		/**
		 * Returns messages only on the first poll and null on every later one. With texts=a,b this
		 * gives two messages, a and b, named a.txt and b.txt.
		 */
		public IntegratorMessage[] receiveMessages() {
			if (done) {
				return null;
			}
			done = true;
			// An empty texts value splits into one empty message; a missing texts property throws
			// NullPointerException here.
			String[] texts = props.getProperty("texts").split(",");
			IntegratorMessage[] msgs = new IntegratorMessage[texts.length];
			for (int i = 0; i < texts.length; i++) {
				msgs[i] = new IntegratorMessage(texts[i].getBytes());
				msgs[i].setProperty("RECEIVED_FILENAME", texts[i] + ".txt");
			}
			return msgs;
		}

		public void stopReceiver() {
		}

		public void commit() {
		}

		public void afterProcess(Object result) {
		}

		public void rollback() {
		}
	}

	/** A user's sender: the text in upper case with its "suffix" property. */
	public static class Upper implements Sender {
		private String suffix;

		public void setProperties(Properties properties) {
			suffix = properties.getProperty("suffix");
		}

		public IntegratorMessage sendMessage(IntegratorMessage message) {
			// The message's toString is taken as its text, so a becomes A plus the suffix, giving
			// A!; a missing suffix property would append the word null.
			message.setMessage((message.toString().toUpperCase() + suffix).getBytes());
			return message;
		}
	}

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	@Test
	public void theCustomReceiversMessagesReachAFileSender() throws Exception {
		final File out = TestIntegrator.folder("customout");
		File props = new File(TestIntegrator.folder("custom"), "plugin.properties");
		// One file serves both plug-ins, since each reads only its own key.
		FileUtils.writeStringToFile(props, "texts=a,b\nsuffix=!\n");
		String name = "custom" + System.currentTimeMillis();

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<CUSTOMReceiver name=\"" + name + "\" className=\"" + Source.class.getName() + "\" propFile=\"" + props + "\" interval=\"300\">"
				+ "<CUSTOMSender name=\"" + name + "Up\" className=\"" + Upper.class.getName() + "\" propFile=\"" + props + "\">"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\" fileName=\"property(RECEIVED_FILENAME)\"/>"
				+ "</CUSTOMSender></CUSTOMReceiver></Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				// Exactly two files are expected, one per text, named by the property the receiver
				// set.
				return out.list().length == 2;
			}
		}));
		assertEquals("A!", FileUtils.readFileToString(new File(out, "a.txt")));
		assertEquals("B!", FileUtils.readFileToString(new File(out, "b.txt")));
	}

	@Test
	public void aClassThatDoesNotExistStopsTheStart() throws Exception {
		try {
			TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/><CUSTOMReceiver name=\"custom"
					+ System.currentTimeMillis() + "\" className=\"com.example.NoSuchReceiver\"/></Integrator>");
			fail("started");
		} catch (Exception e) {
			// The exception text must name the class that could not be loaded.
			assertTrue(String.valueOf(e), String.valueOf(e).contains("com.example.NoSuchReceiver"));
		}
	}
}
