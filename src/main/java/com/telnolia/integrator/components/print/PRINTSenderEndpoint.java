/*
 * Provider endpoint that prints each incoming message. Text goes through a PrintManager; a PDF
 * goes one of three ways: a direct DocPrintJob, an external script given a temporary file, or a
 * PDFBox document sent through a PrinterJob. As configuration is applied, the setters turn the
 * printer and tray names into PrintService and MediaTray objects, caching tray lists per printer.
 * validate() then creates the print manager and rejects a missing printer or tray unless the
 * printer.validate system property is false. All printing, across every instance, is serialised on
 * one static lock, and PDF attempts are retried up to three times on PrinterException.
 */
package com.telnolia.integrator.components.print;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jbi.management.DeploymentException;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaTray;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

/**
 * Endpoint that prints the received messages.
 */
public class PRINTSenderEndpoint extends IntegratorProviderComponent implements PRINTEndpointType {

    /**
     * Garante se haverá tela de escolha de impressora
     */
    private boolean askDialog;

    /**
     * Formato da mensagem a ser impressa: "PDF" ou, caso contrário, texto.
     */
    private String docType;
    
    /**
     * Copy count passed to the print manager, to the direct job as a Copies attribute, to
     * PrinterJob, and to the script as its fourth argument.
     */
    private int numCopies;
    /**
     * Created fresh in validate(), so validate() must run before any text message is processed.
     */
    transient private PrintManager printManager;
    
    /**
     * Indica se impressão deve ser feita por um script externo.
     */
    private transient boolean printViaScript;
    
    /**
     * Indica se impressão deve ser direta (via {@link DocPrintJob}), em vez de utilizar a versão sequencial (via {@link PrinterJob}).
     */
    private transient boolean directPrint;
    
    /**
     * Caminho para o script utilizado para impressão de PDFs, caso printViaScript = true
     */
    private String script;
    
    /**
     * Diretório temporário utilizado para gravar arquivos PDF antes de serem enviados para impressão.
     */
    private String pdfDir;
    
    /**
     * Impressora selecionada para a impressão.
     */
    private PrintService selectedPrinter;

    /**
     * Bandeja de impressão.
     */
    private MediaTray selectedTray;
    
    /**
     * Nome da impressora selecionada.
     */
    transient private String printerName;
    
    /**
     * Nome da bandeja de impressão selecionada.
     */
    transient private String trayName;
    
    /**
     * Starts true and is set only by setSelectedTray when the printer's tray list could be read;
     * false means the configured tray name matched no tray.
     */
    transient private boolean trayFound = true;

    /**
     * Tray lists keyed by printer name, filled lazily by getTrays so each printer is enumerated at
     * most once per instance.
     */
    private transient final Map<String, MediaTray[]> printersTrays = new HashMap<String, MediaTray[]>();

    private static final String PDF_TYPE = "PDF";
    
    /**
     * Static, so it serialises printing across every endpoint instance in the class loader, not
     * just within one endpoint.
     */
    private static final Object LOCK_OBJECT = new Object();
    
    /**
     * Shared counter added to temporary PDF names so files created in the same millisecond still
     * get distinct names.
     */
    private static AtomicInteger scriptCounter = new AtomicInteger();
    
    /**
     * Read once per instance from the printer.validate system property, defaulting to true; false
     * turns printer and tray lookup failures into log entries instead of exceptions.
     */
    private final transient boolean validatePrinter = Boolean.parseBoolean(System.getProperty("printer.validate", "true"));

	@Override
	public void validate() throws DeploymentException {
		super.validate();
		
		// Replaced on every validate call, and the copy count is copied into it here, so a later
		// setNumCopies reaches the text path only after validate runs again.
		printManager = PrintManagerFactory.newPrintManager();
		printManager.setCopies(numCopies);
		
		// Validations specific to printing
		if (!printViaScript) {
			// Skipped entirely in script mode, where the printer is identified by printerName
			// alone and selectedPrinter may stay null.
			if (selectedPrinter == null) {
				final DeploymentException depEx = new DeploymentException("Property SELECT PRINTER not informed.");
				log.error("The field 'Select Printer' in PRINTSender component must be informed.", depEx);
				if (validatePrinter) {
					throw depEx;
				}
				else {
					log.info("Ignoring printer errors. Integrator property printer.validate is false.");
				}
			}
			
			// trayFound is false only after setSelectedTray read a tray list and found no tray
			// with the configured name.
			if (!trayFound && !"".trim().equals(trayName)) {
				final DeploymentException depEx = new DeploymentException("Bandeja não encontrada no componente " + this.getService().getLocalPart());
				log.error("Bandeja não encontrada no componente " + this.getService().getLocalPart(), depEx);
				// With validation on, an unknown tray fails this deployment.
				if (validatePrinter) {
					throw depEx;
				}
				else {
					log.info("Ignoring printer errors. Integrator property printer.validate is false.");
				}
			}
		}
	}
    
	/**
	 * docType must be set; only the exact, case-sensitive value "PDF" selects the PDF path, and
	 * any other value prints as text. The message is returned unchanged.
	 */
	protected IntegratorMessage processMessage(final IntegratorMessage msg) throws Exception {
        log.debug("Received message " + msg.getUniqueID(), msg);

        if (docType.equals(PDF_TYPE)) {
            printPDF(msg);
        } else {
            log.debug("Printing as TEXT");
            // the print manager keeps the page it prints: one message at a time, as printPDF does
            synchronized (LOCK_OBJECT) {
                printManager.print(msg.getMessage(), askDialog, selectedPrinter, selectedTray);
            }
        }

        return msg;
    }

    /**
     * Tries up to retryMax times, sleeping retrySleep ms after each failed attempt. directPrint
     * takes precedence over printViaScript, and the PDFBox route is used only when neither is set.
     * Only PrinterException is retried; any other exception is logged and rethrown at once.
     */
    private void printPDF(final IntegratorMessage msg) throws Exception {
        PDDocument document = null;
        
        log.debug("Printing as PDF");
            
        int retryCounter = 0;
        int retryMax = 3;
        int retrySleep = 1000;
        boolean retry = true;
        
        try {
            // Built once outside the loop and reused by every attempt; adding Copies or JobName
            // again on a retry replaces the earlier value of the same category in the set.
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            if (selectedTray != null) {
            	aset.add(selectedTray);
            }
            
            // A successful attempt sets retry to false, so the loop ends after one pass; failures
            // keep it true until the counter reaches retryMax.
            while (retry && retryCounter < retryMax) {
                try {
                    log.info("Creating print job - retry: " + (retryCounter + 1), msg);

                    if (msg.getProperties().containsKey("RECEIVED_FILENAME")) {
                        log.info("File Name Property: " + msg.getProperty("RECEIVED_FILENAME"), msg);
                    }
                    
                    // The lock is held for the whole attempt, including the wait for the script
                    // process, so other messages block until this one has been sent.
                    synchronized (LOCK_OBJECT) {
                    	if (directPrint) {
                    		aset.add(new Copies(numCopies));
                    		aset.add(new JobName("TelnoLia Integrator " + msg.getUniqueID(), null));
                    		
                			final DocPrintJob job = selectedPrinter.createPrintJob();
                			// AUTOSENSE hands the raw bytes to the print service to identify, so
                			// the printer itself must accept the PDF format.
                			final Doc doc = new SimpleDoc(msg.getMessage(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                			
                			job.print(doc, aset);
                		}
                		else if (printViaScript) {
                			doPrintViaScript(msg.getMessage());
                		}
                		else {
                			// loading the pdf
                			log.debug("Reading message...", msg);
                			// Reassigned on each PDFBox attempt; the finally block closes the
                			// document held by the last assignment.
                			document = PDDocument.load(msg.getMessageAsInputStream());

                			log.debug("Checking permissions...", msg);
                			final AccessPermission curPermissions = document.getCurrentAccessPermission();

                			// PDFBox reports whether the document's encryption permissions allow
                			// printing; refusal is raised as a PrinterException and so is retried
                			// like any other print failure.
                			if (!curPermissions.canPrint()) {
                				throw new PrinterException("You do not have permission to print this document.");
                			}

                			final PrinterJob printJob = PrinterJob.getPrinterJob();
                			printJob.setJobName("TelnoLia Integrator " + msg.getUniqueID());
                			printJob.setPrintService(selectedPrinter);
                			printJob.setPageable(document);
                			printJob.setCopies(numCopies);
                			
                			log.info("Printing message on " + selectedPrinter.getName(), msg);
                			// The set is empty when no tray was resolved, and PrinterJob then
                			// prints with its own defaults.
                			if (aset.isEmpty()) {
                				printJob.print();                				
                			}
                			else {
                				// There is a known Java bug (http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6446094)
                				// where spaces in the printer names are not accepted.
                				printJob.print(aset);
                			}
                		}

                		log.info("Job sent to print.", msg);
                		retry = false;
                        retryCounter++;
                    }
                }                
                catch (final PrinterException e) {
                    log.info("Error printing job: " + e.getMessage(), msg);
                    // "Invalid name" errors use up an attempt; on the last attempt they are
                    // passed to the caller.
                    if (e.getMessage().contains("Invalid name")) {
                        log.debug("It seems like a known Java bug (http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6446094)");
                        if (retryCounter == retryMax - 1) {
                            log.debug("Printing failed! Message ID: " + msg.getUniqueID());
                            throw e;
                        }
                    }                
                    else {
                    	if (retryCounter == retryMax - 1) {
                        	log.debug("Printing failed! Message ID: " + msg.getUniqueID());
                    		throw e;
                    	}
                    	
                        log.debug(e.getMessage());
                    }
                    
                    // Worked case with retryMax 3: failures at counter 0 and 1 sleep and continue,
                    // and a failure at counter 2 is rethrown, so there are three attempts and two
                    // sleeps.
                    Thread.sleep(retrySleep);
                    retryCounter++;
                }
                catch (final Exception e) {
                    log.info("Error printing job: " + e.getMessage(), msg);
                    throw e;
                }
            }
        }
        finally {
            if (document != null)
                document.close();
        }
    }
    
    /**
     * Escreve o conteúdo do documento para a mídia especificada, invocando um script externo.
     */
	private void doPrintViaScript(final byte[] data) throws IOException, InterruptedException {
		// Writes the bytes to pdfDir as PRINT_<millis>_<counter>.pdf and runs the script in that
		// directory, with stdout and stderr captured together. The process exit code is only
		// logged, never checked, so this method fails only on I/O or interruption.
		final File pdfDir = new File(this.pdfDir);
		
		// Construir os caminhos
		final File pdf = new File(pdfDir, "PRINT_" + System.currentTimeMillis() + "_" + scriptCounter.getAndIncrement() + ".pdf");
		
		// Valores vazios quando não informados.
		final String printer;
		if (printerName == null) {
			printer = "";
		}
		else {
			printer = printerName;
		}
		
		final String tray;
		if (trayName == null) {
			tray = "";
		}
		else {
			tray = trayName;
		}
		
		// Argument order the script receives: script path, printer name, tray name, copy count,
		// absolute PDF path. For example: script, "HP Laser", "", "2", "/tmp/PRINT_..._0.pdf",
		// which become quoted by formatCommands where needed.
		final String[] cmds = new String[5];
		cmds[0] = script;
		cmds[1] = printer;
		cmds[2] = tray;
		cmds[3] = Integer.toString(numCopies);
		cmds[4] = pdf.getAbsolutePath();

		// Colocar aspas quando tiver espaço nos nomes dos argumentos.
		formatCommands(cmds);
		
		// Gravar o conteúdo no arquivo.
		createFile(pdf, data);
		
		// Executar
		final ProcessBuilder procBuilder = new ProcessBuilder(cmds);
		// With stderr merged into stdout, one stream carries all of the script's output, and
		// reading it fully below drains both.
		procBuilder.directory(pdfDir).redirectErrorStream(true);
		final Process proc = procBuilder.start();
		
		final InputStream stdout = proc.getInputStream();
		// Ler a saída antes de aguardar o término, para o processo não bloquear com o buffer cheio.
		final String output = IOUtils.toString(stdout);
		final int exitCode = proc.waitFor();
		
		final BufferedReader reader = new BufferedReader(new StringReader(output));
		// The buffered output is read line by line only when debug logging is on; otherwise the
		// reader is discarded unread.
		if (log.isDebugEnabled()) {
			try {			
				log.debug("Printing via script finished. Process terminated with code " + exitCode);
				log.debug("Output:");
				log.debug("--------------");
				
				String line;
				while ((line = reader.readLine()) != null) {
					log.debug(line);
				}			
				
				log.debug("--------------");
			}
			finally {
				reader.close();
			}
		}
	}
	
	/**
	 * Creates or overwrites the file with the full byte array; the stream is closed quietly even
	 * if the write fails, and the write's exception still propagates.
	 */
	private void createFile(final File file, final byte[] data) throws FileNotFoundException, IOException {
		final FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		}
		finally {
			IOUtils.closeQuietly(fos);
		}
	}
	
	/**
	 * Wraps every argument that is empty or contains a space in double quotes, in place. Example:
	 * "HP Laser" becomes "\"HP Laser\"", an empty tray becomes "\"\"", and "2" stays as is.
	 */
	private void formatCommands(final String[] cmds) {
		for (int i = 0; i < cmds.length; i++) {
			if (hasSpace(cmds[i])) {
				cmds[i] = "\"" + cmds[i] + "\"";
			}
		}
	}

	/**
	 * Empty text counts too, so a missing printer or tray is passed as a quoted empty pair instead
	 * of an empty argument.
	 */
	private boolean hasSpace(final String text) {
		return "".equals(text) || text.indexOf(' ') > -1;
	}
	
    public boolean isAskDialog() {
        return askDialog;
    }

    public void setAskDialog(final boolean askDialog) {
        this.askDialog = askDialog;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(final String value) {
        this.docType = value;
    }

    /**
     * Returns the resolved service's name, not the configured string, and needs a resolved
     * printer.
     */
    public String getSelectedPrinter() {
        return selectedPrinter.getName();
    }
    
    /**
     * Returns the MediaTray's string form, which is also what setSelectedTray matches against.
     */
    public String getSelectedTray() {
    	return selectedTray.toString();
    }

    public int getNumCopies() {
        return numCopies;
    }
    
    public void setPrintViaScript(final boolean printViaScript) {
    	this.printViaScript = printViaScript;
    }
    
    public void setDirectPrint(final boolean directPrint) {
    	this.directPrint = directPrint;
    }

    public void setNumCopies(final int value) {
        this.numCopies = value;
    }
    
    /**
     * A null or empty name leaves the current printer unchanged. Otherwise every installed print
     * service is scanned and the last exact name match wins. printerName is stored even when no
     * service matches, which the script path relies on. With validation off, an unmatched name
     * leaves selectedPrinter null.
     */
    public void setSelectedPrinter(final String selectedPrinter) throws IOException {
    	if (selectedPrinter != null && selectedPrinter.length() > 0) {
    		printerName = selectedPrinter;
        	this.selectedPrinter = null;
        	
        	final PrintService[] printers = PrinterJob.lookupPrintServices();
        	for (final PrintService printer : printers) {        		
        		if (printer.getName().equals(selectedPrinter)) {
        			this.selectedPrinter = printer;
        		}
        	}
        	
            if (this.selectedPrinter == null && validatePrinter) {
                throw new IOException("Impressora \"" + selectedPrinter +
                        "\" não encontrada no componente " + name);
            }
    	}
    }

    /**
     * Must run after setSelectedPrinter, because getTrays reads the selected printer's name.
     * trayName is always recorded, even when null or empty. Any exception from the lookup,
     * including one from a missing printer, is swallowed when validation is off, leaving
     * selectedTray null.
     */
    public void setSelectedTray(final String selectedTray) throws Exception {
    	try {
	    	trayName = selectedTray;
	    	if (selectedTray != null && selectedTray.length() > 0) {
	    		this.selectedTray = null;
	    		
	    		final MediaTray[] trays = getTrays();
	    		
	    		if (trays != null) {
	    			for (final MediaTray tray : trays) {
	    				if (tray.toString().equals(selectedTray)) {
	    					this.selectedTray = tray;
	    				}
	    			}
	    			// Updated only when a tray list could be read; if getTrays returns null,
	    			// trayFound keeps its previous value.
	    			this.trayFound = this.selectedTray != null;
	    		}
	    	}
    	}
    	catch (final Exception e) {
    		if (validatePrinter) {
    			throw e;
    		}
    	}
    }
    
    /**
     * A null result is not cached, so a printer whose trays could not be listed is queried again
     * on the next call.
     */
    private MediaTray[] getTrays() {
    	MediaTray[] trays = printersTrays.get(selectedPrinter.getName());
    	if (trays == null) {
			trays = PrinterUtils.enumerateTrays(selectedPrinter);
			if (trays != null) {
				printersTrays.put(selectedPrinter.getName(), trays);
			}
		}
		
    	return trays;
    }
    
	public String getScript() {
		return script;
	}

	public void setScript(final String script) {
		this.script = script;
	}
	
	public String getPdfDir() {
		return pdfDir;
	}

	public void setPdfDir(final String pdfDir) {
		this.pdfDir = pdfDir;
	}
}
