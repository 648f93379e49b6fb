/*
 * Three flows are linked by folders: the first zips each file from in into zipped, the second
 * unpacks everything in zipped into out, and the third gzips and then gunzips in a single flow
 * into gzout. A file that is not a zip and a hand-built zip with a folder entry are also dropped
 * into zipped. The test waits for all outputs and an error status for the bad file, then checks
 * the contents, the number of files in out, and that each zip was received under a name taken from
 * its source file.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Files zipped each under its own name, the zips unpacked again (also a zip that holds a folder
 * entry before its file), and a GZIP round trip; a file that is no zip fails to unpack and is
 * marked as an error.
 */
public class ZIPJobTest {

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	@Test
	public void zipAndGzipCompressAndDecompress() throws Exception {
		File in = TestIntegrator.folder("in");
		File zipped = TestIntegrator.folder("zipped");
		final File out = TestIntegrator.folder("out");
		File gzIn = TestIntegrator.folder("gzin");
		final File gzOut = TestIntegrator.folder("gzout");
		String name = "zip" + System.currentTimeMillis();
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<ZIPTransformer name=\"" + name + "Pack\" algorithm=\"ZIP\" compress=\"true\"/>"
				+ "<FileSender name=\"" + name + "Zipped\" directoryDef=\"" + zipped + "\"/></FileReceiver>"
				+ "<FileReceiver name=\"" + name + "Unzip\" directory=\"" + zipped + "\" interval=\"300\">"
				+ "<ZIPTransformer name=\"" + name + "Unpack\" algorithm=\"ZIP\" compress=\"false\"/>"
				+ "<FileSender name=\"" + name + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>"
				+ "<FileReceiver name=\"" + name + "Gz\" directory=\"" + gzIn + "\" interval=\"300\">"
				+ "<ZIPTransformer name=\"" + name + "Gzip\" algorithm=\"GZIP\" compress=\"true\"/>"
				+ "<ZIPTransformer name=\"" + name + "Gunzip\" algorithm=\"GZIP\" compress=\"false\"/>"
				+ "<FileSender name=\"" + name + "GzOut\" directoryDef=\"" + gzOut + "\"/></FileReceiver>"
				+ "</Integrator>");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "zipped text");
		FileUtils.writeStringToFile(new File(in, "c.txt"), "zipped too");
		FileUtils.writeStringToFile(new File(gzIn, "b.txt"), "gzipped text");
		// Written straight into zipped, so only the unpacking flow sees it; its bytes are plain
		// text, not an archive.
		FileUtils.writeStringToFile(new File(zipped, "bad.zip"), "no zip");
		// The entry d/ comes before d/e.txt. The wait below expects e.txt directly in out, not
		// under d.
		ZipOutputStream folderZip = new ZipOutputStream(new FileOutputStream(new File(zipped, "d.zip")));
		folderZip.putNextEntry(new ZipEntry("d/"));
		folderZip.putNextEntry(new ZipEntry("d/e.txt"));
		folderZip.write("in a folder".getBytes());
		folderZip.close();

		// The unpacking flow's name, which is the DOMAIN of every message it receives.
		final String unzip = name + "Unzip";
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// bad.zip is marked as an error (2)
				return new File(out, "a.txt").exists() && new File(out, "c.txt").exists() && new File(gzOut, "b.txt").exists()
						&& new File(out, "e.txt").exists()
						&& Integer.valueOf(2).equals(TestIntegrator.queryValue(
								"select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ? and PROPERTIES like ?", unzip, "%bad.zip%"));
			}
		}));
		assertEquals("zipped text", FileUtils.readFileToString(new File(out, "a.txt")));
		assertEquals("gzipped text", FileUtils.readFileToString(new File(gzOut, "b.txt")));
		assertEquals("zipped too", FileUtils.readFileToString(new File(out, "c.txt")));
		assertEquals("in a folder", FileUtils.readFileToString(new File(out, "e.txt")));
		// Three entries means the bad zip wrote nothing and the folder entry produced no folder in
		// out.
		assertEquals(3, out.list().length);
		// each zip named after its own file
		for (String zip : new String[] {"a.txt.zip", "c.txt.zip"}) {
			// SERVICE = DOMAIN picks the rows the unzip flow received itself; one row for each zip
			// name shows a.txt and c.txt were each packed under their own name.
			assertEquals(1L, ((Number) TestIntegrator.queryValue("select count(*) from INTEGRATOR_MESSAGE where DOMAIN = ?"
					+ " and SERVICE = DOMAIN and PROPERTIES like ?", unzip, "%" + zip + "%")).longValue());
		}
	}
}
