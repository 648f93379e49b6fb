package com.telnolia.integrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * A sender that fails: the message is marked as an error and its error report goes through the
 * receiver's existOnError to the OnErrorReceiver and its sender.
 */
public class OnErrorJobTest {

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	@Test
	public void aFailingSenderLeadsToOnError() throws Exception {
		File in = TestIntegrator.folder("in");
		File out = TestIntegrator.folder("out");
		final File errors = TestIntegrator.folder("errors");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "original text");
		String receiver = "failing" + System.currentTimeMillis();

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + receiver + "\" directory=\"" + in + "\" interval=\"300\" existOnError=\"" + receiver + "Err\">"
				+ "<FileSender name=\"" + receiver + "Out\" directoryDef=\"" + out + "\" fileName=\"bad*name\"/></FileReceiver>"
				+ "<OnErrorReceiver name=\"" + receiver + "Err\" sendType=\"1\">"
				+ "<FileSender name=\"" + receiver + "ErrOut\" directoryDef=\"" + errors + "\"/></OnErrorReceiver>"
				+ "</Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return errors.list().length > 0;
			}
		}));
		File report = errors.listFiles()[0];
		assertTrue(report.getName().startsWith("Error_On_" + receiver + "Out-"));
		String text = FileUtils.readFileToString(report);
		assertTrue(text, text.contains("<ComponenteName>" + receiver + "Out</ComponenteName>"));
		assertTrue(text, text.contains("File Name is Invalid: bad*name"));
		assertTrue(text, !text.contains("original text"));
		assertEquals(2, ((Number) TestIntegrator.queryValue(
				"select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ? and SERVICE = ?", receiver, receiver)).intValue());
	}
}
