/*
 * Runs file receivers with one step made to fail, and checks where the error report and the
 * message end up. Each test builds a configuration whose FileReceiver points through existOnError
 * at an OnErrorReceiver; that receiver's FileSender writes into an errors folder, which the test
 * then polls. The receiver name carries the current time, so folders and database rows from
 * different runs do not mix.
 */
package com.telnolia.integrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * A step that fails: the message is marked as an error and its error report goes through the
 * receiver's existOnError to the OnErrorReceiver and its sender, and nowhere else.
 */
public class OnErrorJobTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own name.
	 */
	private final String receiver = "failing" + System.currentTimeMillis();

	@After
	public void stop() {
		// Runs after every test, including a failing one, so a container never outlives its test.
		TestIntegrator.stop();
	}

	private static File report(File errors, String service) {
		for (File file : errors.listFiles()) {
			// Reports are matched on the name prefix only; the rest of the file name is not
			// checked.
			if (file.getName().startsWith("Error_On_" + service + "-")) {
				return file;
			}
		}
		return null;
	}

	private String onError(File errors) {
		// The OnErrorReceiver is named after the receiver with Err appended, matching the
		// existOnError value that each test sets.
		return "<OnErrorReceiver name=\"" + receiver + "Err\" sendType=\"1\">"
				+ "<FileSender name=\"" + receiver + "ErrOut\" directoryDef=\"" + errors + "\"/></OnErrorReceiver>";
	}

	@Test
	public void aFailingSenderLeadsToOnError() throws Exception {
		File in = TestIntegrator.folder("in");
		File out = TestIntegrator.folder("out");
		final File errors = TestIntegrator.folder("errors");
		// The recognisable text lets the test tell the payload apart from the report.
		FileUtils.writeStringToFile(new File(in, "a.txt"), "<t>original text</t>");

		// The sender's fileName contains *, which the FileSender rejects, so the failure happens
		// after the receiver has already taken the file.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + receiver + "\" directory=\"" + in + "\" interval=\"300\" existOnError=\"" + receiver + "Err\">"
				+ "<FileSender name=\"" + receiver + "Out\" persist=\"true\" directoryDef=\"" + out + "\" fileName=\"bad*name\"/></FileReceiver>"
				+ onError(errors) + "</Integrator>");

		// the report of the sender, and (persist="true") the failed message through the shared error sender
		assertTrue(TestIntegrator.waitFor(20000, () -> report(errors, receiver + "Out") != null && new File(errors, "a.txt").exists()));
		String text = FileUtils.readFileToString(report(errors, receiver + "Out"));
		assertTrue(text, text.contains("<ComponenteName>" + receiver + "Out</ComponenteName>"));
		assertTrue(text, text.contains("File Name is Invalid: bad*name"));
		// The report must describe the failure without carrying the payload.
		assertTrue(text, !text.contains("original text"));
		assertTrue(FileUtils.readFileToString(new File(errors, "a.txt")).contains("original text"));
		// The received message's row is left at status 2, the error status.
		assertEquals(2, ((Number) TestIntegrator.queryValue(
				"select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ? and SERVICE = ?", receiver, receiver)).intValue());
	}

	@Test
	public void aFailingStepSendsItsReportToOnErrorAndNothingToItsSenders() throws Exception {
		File in = TestIntegrator.folder("in");
		final File one = TestIntegrator.folder("one");
		final File two = TestIntegrator.folder("two");
		final File errors = TestIntegrator.folder("errors");
		File xsl = new File(in.getParentFile(), receiver + ".xsl");
		// xsl:message with terminate set to yes aborts every transformation, so this step fails on
		// any input.
		FileUtils.writeStringToFile(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><xsl:message terminate=\"yes\">refused</xsl:message></xsl:template></xsl:stylesheet>");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a/>");

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + receiver + "\" directory=\"" + in + "\" interval=\"300\" existOnError=\"" + receiver + "Err\">"
				+ "<XSLTransformer name=\"" + receiver + "Xsl\" source=\"" + xsl + "\"/>"
				+ "<FileSender name=\"" + receiver + "One\" directoryDef=\"" + one + "\"/>"
				+ "<FileSender name=\"" + receiver + "Two\" directoryDef=\"" + two + "\"/></FileReceiver>"
				+ onError(errors) + "</Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, () -> report(errors, receiver + "Xsl") != null));
		// The extra second gives a late sender time to write, which it must not do.
		Thread.sleep(1000);
		// Both sender folders must be empty, because the transformer failed before either sender
		// ran.
		assertEquals(0, one.list().length + two.list().length);
	}
}
