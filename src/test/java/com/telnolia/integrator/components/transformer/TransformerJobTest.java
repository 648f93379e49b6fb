/*
 * Runs each transformer type between a FileReceiver and a FileSender and compares the file written
 * out with the expected text. flow() appends one receiver, with its own folders and a unique name,
 * to a shared config and records that name in receiver. start() wraps the config in the Integrator
 * element and starts it, and run() does both for a single flow. result() then waits for the output
 * file and reads it as UTF-8. Tests with two flows call flow() twice and start() once, so both are
 * in the one configuration.
 */
package com.telnolia.integrator.components.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnolia.integrator.AbstractTransformer;
import com.telnolia.integrator.TestIntegrator;
import com.telnolia.integrator.components.mapping.AbstractMapping;
import com.telnolia.integrator.components.mapping.TagMetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Test;

/**
 * Each transformer type of the converter's table between a FileReceiver and a FileSender: a file
 * in, the transformed file out.
 */
public class TransformerJobTest {

	/**
	 * The name of the flow flow() added last; a second call overwrites it, so a test copies the
	 * earlier name into a local first.
	 */
	private String receiver;

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	/**
	 * Adds to config a flow with the given transformer elements (NAME stands for the receiver's
	 * name) on one file and returns the folder that its FileSender writes to.
	 */
	private File flow(StringBuilder config, String transformers, String fileName, byte[] content) throws Exception {
		// nanoTime keeps two flows added in one test apart, and keeps rows from earlier runs from
		// matching isError.
		receiver = "transform" + System.nanoTime();
		File in = TestIntegrator.folder("in");
		File out = TestIntegrator.folder("out");
		FileUtils.writeByteArrayToFile(new File(in, fileName), content);
		config.append("<FileReceiver name=\"" + receiver + "\" directory=\"" + in + "\" interval=\"300\">"
				+ transformers.replace("NAME", receiver)
				+ "<FileSender name=\"" + receiver + "Out\" directoryDef=\"" + out + "\"/></FileReceiver>");
		return out;
	}

	private static void start(StringBuilder config) throws Exception {
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>" + config + "</Integrator>");
	}

	/**
	 * Starts one flow (see flow) and returns its output folder.
	 */
	private File run(String transformers, String fileName, byte[] content) throws Exception {
		StringBuilder config = new StringBuilder();
		File out = flow(config, transformers, fileName, content);
		start(config);
		return out;
	}

	/**
	 * The text of the file once it is there.
	 */
	private static String result(final File file) throws Exception {
		// Fails, with the file's name as message, if the file does not appear within the 20000
		// limit.
		assertTrue(file.getName(), TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		}));
		return FileUtils.readFileToString(file, "UTF-8");
	}

	private File write(String name, String text) throws Exception {
		File file = new File(TestIntegrator.folder("maps"), name);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	@Test
	public void xslTransformerAppliesTheStylesheetWithTheMessageProperties() throws Exception {
		File xsl = write("order.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:fn=\"xalan://com.telnolia.integrator.XSLFunctions\" extension-element-prefixes=\"fn\">"
				+ "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/><xsl:template match=\"/order\">"
				+ "<done><fn:getProperty name=\"RECEIVED_FILENAME\"/>:<fn:toupper><xsl:value-of select=\"item\"/></fn:toupper>"
				+ "<fn:setProperty name=\"RECEIVED_FILENAME\">priced-o.xml</fn:setProperty></done></xsl:template></xsl:stylesheet>");
		// getProperty yields the received name o.xml and toupper gives PAPER. setProperty then
		// renames the output, giving priced-o.xml with <done>o.xml:PAPER</done>.
		File out = run("<XSLTransformer name=\"NAMExsl\" source=\"" + xsl + "\"/>", "o.xml",
				"<order><item>paper</item></order>".getBytes());
		assertEquals("<done>o.xml:PAPER</done>", result(new File(out, "priced-o.xml")));
	}

	@Test
	public void malformedXmlAndAMissingMapAreRecordedAsErrors() throws Exception {
		File xsl = write("copy.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><xsl:copy-of select=\".\"/></xsl:template></xsl:stylesheet>");
		StringBuilder config = new StringBuilder();
		File out = flow(config, "<XSLTransformer name=\"NAMExsl\" source=\"" + xsl + "\"/>", "bad.xml",
				"<order><item>paper</order>".getBytes());
		final String malformed = receiver;
		File mapOut = flow(config, "<MappingTransformer name=\"NAMEmap\" mapFile=\"nothere.map\"/>", "o.xml",
				"<Pedido><Item>paper</Item></Pedido>".getBytes());
		start(config);
		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return isError(malformed) && isError(receiver);
			}
		}));
		// Neither flow may write anything; both messages end as errors instead.
		assertEquals(0, out.list().length + mapOut.list().length);
	}

	private static boolean isError(String receiver) throws Exception {
		Object status = TestIntegrator.queryValue("select STATUS from INTEGRATOR_MESSAGE where DOMAIN = ?", receiver);
		// STATUS 2 marks the error here. null means the message is not stored yet, so the wait
		// goes on.
		return status != null && ((Number) status).intValue() == 2;
	}

	@Test
	public void tclTransformerTurnsFixedWidthTextIntoXmlAndBack() throws Exception {
		File map = write("orders.tcl", "# orders\nOrders Order\nid 4\nname 6\n");
		File out = run("<TCLTransformer name=\"NAMEtoXml\" source=\"" + map + "\" output=\"xml\"/>"
				+ "<TCLTransformer name=\"NAMEtoTxt\" source=\"" + map + "\" output=\"txt\"/>"
				+ "<TCLTransformer name=\"NAMEagain\" source=\"" + map + "\" output=\"xml\"/>",
				"o.txt", "0001Paper\n0002Ink & pens\n".getBytes());
		// Text to XML, back to text, then to XML again. "0001Paper" gives id 0001 and name Paper;
		// "0002Ink & pens" keeps only 6 name characters, shown as Ink & and escaped as &amp;.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orders>"
				+ "<Order><id>0001</id><name>Paper</name></Order>"
				+ "<Order><id>0002</id><name>Ink &amp;</name></Order></Orders>", result(new File(out, "o.xml")));
	}

	/** The user's class of the Java transformer. */
	public static class Upper extends AbstractTransformer {
		/**
		 * Appends the received file name and upper-cases the result, so "paper" from file order
		 * gives PAPER FROM ORDER. The flow names the class by Upper.class.getName().
		 */
		public byte[] transform(byte[] data, Properties add, Properties system, String extension) {
			return (new String(data) + " from " + system.getProperty("RECEIVED_FILENAME")).toUpperCase().getBytes();
		}
	}

	@Test
	public void javaTransformerRunsTheUsersClass() throws Exception {
		File out = run("<JavaTransformer name=\"NAMEjava\" className=\"" + Upper.class.getName() + "\" output=\".up\"/>",
				"order", "paper".getBytes());
		// output=".up" adds that extension to the received name order.
		assertEquals("PAPER FROM ORDER", result(new File(out, "order.up")));
	}

	@Test
	public void noneTransformerPassesTheMessageWithItsCleanups() throws Exception {
		// removeBrakeLine drops both CR and LF, so "a\r\nb\n" becomes ab.
		File out = run("<NONETransformer name=\"NAMEnone\" removeBrakeLine=\"true\"/>", "o.txt", "a\r\nb\n".getBytes());
		assertEquals("ab", result(new File(out, "o.txt")));
	}

	@Test
	public void excelTransformerWritesTheWorkbookAsXml() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFRow row = book.createSheet("Orders").createRow(0);
		// A1 holds the text paper and B1 the number 2, which comes back as 2.0 in a Numeric cell.
		row.createCell((short) 0).setCellValue(new HSSFRichTextString("paper"));
		row.createCell((short) 1).setCellValue(2);
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		File out = run("<ExcelTransformer name=\"NAMEexcel\"/>", "o.xls", xls.toByteArray());
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Workbook><Sheet name=\"Orders\"><Row>"
				+ "<Cell location=\"A1\" type=\"String\">paper</Cell><Cell location=\"B1\" type=\"Numeric\">2.0</Cell>"
				+ "</Row></Sheet></Workbook>", result(new File(out, "o.xml")));
	}

	/** The user's mapping class: names in capitals, numbers doubled. */
	public static class Capitals extends AbstractMapping {
		public void init() {
		}

		public void destroy() {
		}

		/**
		 * Used for text values: Item's paper becomes PAPER.
		 */
		public Object translate(TagMetaData context, String source) {
			return source.toUpperCase();
		}

		/**
		 * Used for numeric values: Qtd's 2.5 becomes 5.
		 */
		public Object convert(TagMetaData context, double source) {
			return new Double(source * 2);
		}
	}

	@Test
	public void mappingTransformerMapsByClassThenByMapAndBack() throws Exception {
		// Maps Pedido to Order, Item to Product, attribute ngtid to kind, and /Pedido/Qtd to
		// /Order/Quantity. revLookup applies these pairs the other way round.
		File map = write("order.map", "<DOCUMENTO mapclass=\"\"><TAGGROUP origem=\"Pedido\" destino=\"Order\"/>"
				+ "<TAG origem=\"Item\" destino=\"Product\"/><ATTR tagorigem=\"Item\" origem=\"ngtid\" destino=\"kind\"/>"
				+ "<GROUPITEM esgroup=\"N\" origem=\"/Pedido/Qtd\" destino=\"/Order/Quantity\"/></DOCUMENTO>");
		StringBuilder config = new StringBuilder();
		// The class transformer runs first, then the map renames; Qtd's ngcid attribute stays on
		// Quantity.
		File forth = flow(config, "<MappingTransformer name=\"NAMEclass\" mapFile=\"useclass\" mapClassStr=\""
				+ Capitals.class.getName() + "\"/><MappingTransformer name=\"NAMEmap\" mapFile=\"" + map + "\"/>",
				"o.xml", "<Pedido><Item ngtid=\"t\">paper</Item><Qtd ngcid=\"c\">2.5</Qtd></Pedido>".getBytes());
		// The reverse flow turns Order, Product and Quantity back into Pedido, Item and Qtd,
		// leaving ink and 1 unchanged.
		File back = flow(config, "<MappingTransformer name=\"NAMEmap\" mapFile=\"" + map + "\" revLookup=\"true\"/>",
				"o.xml", "<Order><Product kind=\"t\">ink</Product><Quantity>1</Quantity></Order>".getBytes());
		start(config);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Order><Product kind=\"t\">PAPER</Product>"
				+ "<Quantity ngcid=\"c\">5</Quantity></Order>", result(new File(forth, "o.xml")));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Pedido><Item ngtid=\"t\">ink</Item>"
				+ "<Qtd>1</Qtd></Pedido>", result(new File(back, "o.xml")));
	}
}
