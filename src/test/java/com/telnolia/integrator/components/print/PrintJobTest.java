/*
 * Deploys file flows whose PRINTSender prints to the IntegratorPDF printer, then checks the PDF
 * files that appear in PRINTED; a separate test expects an unknown printer to stop deployment.
 * flow writes each message into the flow's input folder and returns its XML. pdf builds a one-page
 * PDF for messages prefixed "PDF:". printed reads back the text of new PDFs, compared against a
 * listing taken before the start.
 */
package com.telnolia.integrator.components.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.After;
import org.junit.Test;

/**
 * Prints on the CUPS printer IntegratorPDF (cups-pdf, set up by .ci/setup-services.sh), which
 * writes each job as a PDF file to /var/spool/cups-pdf/[user].
 */
public class PrintJobTest {

	/**
	 * One folder per user that runs the tests.
	 */
	public static final File PRINTED = new File("/var/spool/cups-pdf", System.getProperty("user.name"));

	/**
	 * Marks this run's texts and component names so that jobs from earlier runs cannot match.
	 */
	private final String id = String.valueOf(System.currentTimeMillis());

	@After
	public void stop() {
		TestIntegrator.stop();
	}

	private String flow(String name, String sender, String... messages) throws Exception {
		File in = TestIntegrator.folder(name);
		for (int i = 0; i < messages.length; i++) {
			String message = messages[i];
			// Message i is written as file m0, m1 and so on. For a "PDF:" message the
			// four-character prefix is dropped and the rest rendered by pdf; other messages are
			// written as their bytes.
			FileUtils.writeByteArrayToFile(new File(in, "m" + i), message.startsWith("PDF:") ? pdf(message.substring(4)) : message.getBytes());
		}
		return "<FileReceiver name=\"" + name + id + "\" directory=\"" + in + "\" interval=\"300\"><PRINTSender name=\""
				+ name + id + "Out\" selectedPrinter=\"IntegratorPDF\" numCopies=\"1\" " + sender + "/></FileReceiver>";
	}

	/**
	 * Draws the text in 24-point Helvetica at (100, 700) on a default-size page and returns the
	 * saved bytes.
	 */
	private static byte[] pdf(String text) throws Exception {
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		PDPageContentStream content = new PDPageContentStream(doc, page);
		content.beginText();
		content.setFont(PDType1Font.HELVETICA, 24);
		content.moveTextPositionByAmount(100, 700);
		content.drawString(text);
		content.endText();
		content.close();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		doc.save(out);
		doc.close();
		return out.toByteArray();
	}

	/**
	 * The PDF files printed (and complete) since the given listing: their texts without white
	 * space, or the names of those with none (PDFBox draws a PDF's letters as shapes).
	 */
	public static Set<String> printed(Set<String> before) throws Exception {
		Set<String> texts = new HashSet<String>();
		for (File file : PRINTED.listFiles()) {
			// Names listed in before are skipped, and so are files not ending in .pdf.
			if (!before.contains(file.getName()) && file.getName().endsWith(".pdf")) {
				try {
					PDDocument doc = PDDocument.load(file);
					// White space is removed, so the heading "Invoice 123A" is matched as
					// "Invoice123A".
					String text = new PDFTextStripper().getText(doc).replaceAll("\\s", "");
					texts.add(text.length() > 0 ? text : file.getName());
					doc.close();
				} catch (java.io.IOException e) {
					// still being written
				}
			}
		}
		return texts;
	}

	@Test
	public void htmlPdfAndScriptJobsComeOutOfThePrinter() throws Exception {
		// Names in the printer folder before the start; only files added after it count.
		final Set<String> before = new HashSet<String>(Arrays.asList(PRINTED.list()));
		File script = new File(TestIntegrator.folder("script"), "print.sh");
		// The script takes its first, third and fourth arguments as printer, copy count and file
		// for lp.
		FileUtils.writeStringToFile(script, "#!/bin/sh\n# printer tray copies file\nlp -d \"$1\" -n \"$3\" \"$4\"\n");
		script.setExecutable(true);

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				// two HTML pages at once, each printed as itself, the second one three pages long
				+ flow("printHtml", "docType=\"HTML\"", "<html><body><h1>Invoice " + id + "A</h1></body></html>",
						"<html><body><h1>Invoice " + id + "B</h1>" + StringUtils.repeat("<p>x</p>", 80) + "<h1>End</h1></body></html>")
				+ flow("printPdf", "docType=\"PDF\"", "PDF:Order " + id)
				+ flow("printScript", "docType=\"PDF\" printViaScript=\"true\" script=\"" + script
						+ "\" pdfDir=\"" + script.getParent() + "\"", "PDF:Script " + id)
				+ "</Integrator>");

		// Four jobs are expected: two HTML pages, the PDF and the script's PDF. The count is
		// asserted afterwards, so a timeout here shows up as a failed size check.
		TestIntegrator.waitFor(60000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return printed(before).size() >= 4;
			}
		});
		// One more second lets a job arriving after the fourth show up, so the exact size check
		// would catch it.
		Thread.sleep(1000);
		Set<String> printed = printed(before);
		assertEquals(printed.toString(), 4, printed.size());
		// The long page is one entry whose text runs from its heading through the 80 x paragraphs
		// to End, so only its start and end are matched.
		assertTrue(printed.toString(), printed.contains("Invoice" + id + "A") && printed.toString().contains("Invoice" + id + "Bx")
				&& printed.toString().contains("xEnd") && printed.contains("Script" + id));
		// the PDF message's job: its title names the file
		assertTrue(printed.toString(), printed.toString().contains("TelnoLia_Integrator_"));
	}

	@Test
	public void aPrinterThatDoesNotExistStopsTheStart() throws Exception {
		try {
			TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>" + flow("noPrinter", "docType=\"TXT\"", "x")
					.replace("IntegratorPDF", "NoSuchPrinter") + "</Integrator>");
			fail();
		} catch (Exception e) {
			// Searches the full stack trace, because the message may sit in a nested cause.
			assertTrue(ExceptionUtils.getFullStackTrace(e).contains("Impressora \"NoSuchPrinter\" não encontrada"));
		}
	}
}
