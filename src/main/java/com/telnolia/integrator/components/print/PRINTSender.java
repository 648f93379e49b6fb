package com.telnolia.integrator.components.print;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.SenderLegacyComponent;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jbi.JBIException;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.servicemix.jbi.MissingPropertyException;

public class PRINTSender extends SenderLegacyComponent {
	private boolean askDialog;
	private String docType;
	private int numCopies;
	private transient PrintManager printMgr;
	private PrintService selectedPrinter;
	private MediaTray selectedTray;
	private final transient Map<String, MediaTray[]> printersTrays = new HashMap<String, MediaTray[]>();
    
	private static final String PDF_TYPE = "PDF";
	
	/**
	 * Inicialização do objeto.
	 */
	@Override
	protected void init() throws JBIException {
		super.init();
		printMgr = PrintManagerFactory.newPrintManager();
		// Copies are passed to the print manager once here; later changes to numCopies reach only
		// the PDF path, which reads the field on each print.
		printMgr.setCopies(numCopies);
		// The printer has to be set before init; setSelectedPrinter fails on unknown names, so a
		// null here means it was never given.
		if (this.selectedPrinter == null) {
			MissingPropertyException exception = new MissingPropertyException("SELECT PRINTER");
			log.error("The field 'Select Printer' in PRINTSender component must be informed.", exception);
			throw exception;
		}
	}
	
	/**
	 * Synchronized so concurrent messages do not interleave jobs on the shared print manager and
	 * selection.
	 */
	public synchronized IntegratorMessage sendMessage(IntegratorMessage msg) throws Exception {
		// Exact, case-sensitive match on "PDF"; every other value goes through the print manager.
		if (this.docType.equals(PDF_TYPE)) {
			log.debug("Imprimindo pdf");
			printPDF(msg);
		} else {
			log.debug("Imprimindo outro tipo: html, txt, etc");
			printMgr.print(msg.getMessage(), askDialog, selectedPrinter, selectedTray);
		}
		return NO_MESSAGE;
	}
	
	private void printPDF(IntegratorMessage msg) throws Exception {
		PDDocument document = null;
		try {
			document = PDDocument.load(msg.getMessageAsInputStream());
			//Get the access permissions for the document
			AccessPermission currentPermissions = document.getCurrentAccessPermission();                
			//See if the current user can print
			if (!currentPermissions.canPrint()) { throw new PrinterException("You do not have permission to print this document."); }

			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
			if (selectedTray != null) {aset.add(selectedTray); }

			PrinterJob printJob = PrinterJob.getPrinterJob();
			printJob.setJobName("TelnoLia Integrator " + msg.getUniqueID());
			log.debug("Printer Job: " + printJob.getJobName());
			printJob.setPrintService(selectedPrinter);
			printJob.setPageable(document);
			printJob.setCopies(numCopies);
			// With no tray chosen the job is printed without an attribute set.
			if (aset.isEmpty()) {
				printJob.print();
			} else {
				printJob.print(aset);
			}
		} finally {
			// Closed even when the permission check or the print fails, releasing the loaded
			// document.
			if (document != null) { document.close(); }
		}
	}

	/**
	 * A propriedade AskDialog permite definir se o dialogo de opções de impressão será exibido ou não.
	 * @return boolean
	 */
	public boolean isAskDialog() { return askDialog; }
	/**
	 * A propriedade AskDialog permite definir se o dialogo de opções de impressão será exibido ou não.
	 */	
	public void setAskDialog(boolean askDialog) { this.askDialog = askDialog; }
	/**
	 * A propriedade DocType indica o tipo de arquivo que será impresso na impressora informada no mesmo componente
	 * @return string
	 */
	public String getDocType() { return docType; }
	/**
	 * A propriedade DocType indica o tipo de arquivo que será impresso na impressora informada no mesmo componente
	 */
	public void setDocType(String value) { this.docType = value; }
	/**
	 * A propriedade SelectedPrinter permite definir a Impressora alvo.
	 * @return string
	 */		
	public String getSelectedPrinter() { return this.selectedPrinter.getName(); }
	/**
	 * A propriedade SelectedTray permite definir a bandeja de saída onde o 
	 * arquivo deve ser encaminhado
	 * @return string
	 */		
	public String getSelectedTray() { return this.selectedTray.toString(); }
	/**
	 * A propriedade NumCopies permite definir o número de cópias do documento 
	 * a ser impresso.
	 * @return int number of copies.
	 */		
	public int getNumCopies() { return numCopies; }
	public void setNumCopies(int value) { this.numCopies = value; }

	public void setSelectedPrinter(String selectedPrinter) throws IOException{
		// Null or empty leaves the current printer unchanged.
		if (selectedPrinter == null) { return; }
		if (selectedPrinter.length() < 1) { return; }
		this.selectedPrinter = null;
		PrintService[] printers = PrinterJob.lookupPrintServices();
		for (PrintService printer : printers) {
			// Matched by exact name; if several services share the name, the last one wins.
			if (printer.getName().equals(selectedPrinter)) { this.selectedPrinter = printer; }
		}
		if (this.selectedPrinter == null) { throw new IOException("Impressora \"" + selectedPrinter + "\" não encontrada"); }
	}

	/**
	 * Depends on selectedPrinter, so the printer property must be set before the tray.
	 */
	public void setSelectedTray(String selectedTray) throws IOException{
		if (selectedTray == null) { return; }
		if (selectedTray.length() < 1) { return; }
		this.selectedTray = null;
		MediaTray[] trays = this.printersTrays.get(selectedPrinter.getName());
		if (trays == null) {
			trays = PrinterUtils.enumerateTrays(selectedPrinter);
			// Only non-null results are cached, so printers without listed trays are queried again
			// on each call.
			if (trays != null) { this.printersTrays.put(selectedPrinter.getName(), trays); }
		}
		// When no trays can be listed, any tray name is accepted and no tray is selected.
		if (trays != null) {
			for (MediaTray tray : trays) {
				if (tray.toString().equals(selectedTray)) { this.selectedTray = tray; }
			}
			if (this.selectedTray == null) { throw new IOException("Bandeja \"" + selectedTray + "\" não encontrada"); }
		}
	}
}
