package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;

/**
 * A folder polled, each file (one over 64 KB) written to another folder by its file-name rule, and recorded;
 * a folder tree polled, where two subfolders hold a file of the same name and time.
 */
public class FileJobTest {

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	@Test
	public void filesMoveByTheirNameRuleAndAreRecorded() throws Exception {
		File in = TestIntegrator.folder("in");
		final File out = TestIntegrator.folder("out");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a/>");
		// Ten characters times 30000 plus the tags gives 300007 characters.
		String large = "<b>" + StringUtils.repeat("0123456789", 30000) + "</b>";
		FileUtils.writeStringToFile(new File(in, "b.xml"), large);
		// c.txt does not match *.xml, so it must stay where it is.
		FileUtils.writeStringToFile(new File(in, "c.txt"), "left alone");
		String receiver = "files" + System.currentTimeMillis();
		final File tree = TestIntegrator.folder("tree");
		for (String sub : new String[] {"x", "y"}) {
			File same = new File(tree, sub + "/d.xml");
			FileUtils.writeStringToFile(same, "<" + sub + "/>");
			// Both files get the same fixed time and equal lengths, so only their folders tell
			// them apart.
			assertTrue(same.setLastModified(1000000000000L));
		}

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + receiver + "\" directory=\"" + in + "\" filter=\"*.xml\" interval=\"300\">"
				+ "<FileSender name=\"" + receiver + "Out\" directoryDef=\"" + out
				+ "\" fileName=\"property(RECEIVED_FILENAME_PREFIX).out\"/>"
				+ "</FileReceiver>"
				+ "<FileReceiver name=\"" + receiver + "Tree\" directory=\"" + tree + "\" filter=\"**/*.xml\" interval=\"300\">"
				+ "<FileSender name=\"" + receiver + "TreeOut\" directoryDef=\"" + TestIntegrator.folder("treeOut") + "\"/>"
				+ "</FileReceiver></Integrator>");

		// The tree counts as done when a recursive listing with no extension filter is empty,
		// meaning both d.xml files were taken from their subfolders.
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File(out, "a.out").exists() && new File(out, "b.out").exists()
						&& FileUtils.listFiles(tree, null, true).isEmpty();
			}
		}));
		assertEquals("<a/>", FileUtils.readFileToString(new File(out, "a.out")));
		assertEquals(large, FileUtils.readFileToString(new File(out, "b.out")));
		assertTrue(new File(in, "c.txt").exists());
		// Two records per receiver: a and b for the first flow, and both d.xml files for the tree,
		// so files with the same name and time were not merged.
		assertEquals(2L, ((Number) TestIntegrator.queryValue(
				"select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ?", receiver)).longValue());
		assertEquals(2L, ((Number) TestIntegrator.queryValue(
				"select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ?", receiver + "Tree")).longValue());
	}
}
