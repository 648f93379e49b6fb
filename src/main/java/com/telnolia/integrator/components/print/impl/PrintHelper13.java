package com.telnolia.integrator.components.print.impl;

import com.telnolia.integrator.components.print.PrintManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.URL;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;
import javax.swing.RepaintManager;

/**
 * Class PrintHelper13
 */
public class PrintHelper13 implements Printable, PrintManager {

    /**
     * Constructors
     */
    public PrintHelper13() {
        // nothing todo
    }

    /**
     * Getter componentToBePrinted
	 * 
	 * @return Value Component
	 */
    public Component getComponentToBePrinted() {
        return componentToBePrinted;
    }

    /**
     * Setter componentToBePrinted
	 * 
	 * @param componentToBePrinted
	 *            Component
	 */
    public void setComponentToBePrinted(Component componentToBePrinted) {
        this.componentToBePrinted = componentToBePrinted;
    }

    /**
     * Getter askDialog
	 * 
	 * @return Value boolean
	 */
    public boolean isAskDialog() {
        return askDialog;
    }

    /**
     * Setter askDialog
	 * 
	 * @param askDialog
	 *            boolean
	 */
    public void setAskDialog(boolean askDialog) {
        this.askDialog = askDialog;
    }

    public void setCopies(int numCopies) {
        this.numCopies = numCopies;
    }

    public int getCopies() {
        return numCopies;
    }

    /**
     * A null printer keeps the job's default service, and a null tray sends no request attributes.
     * When the dialog is shown and cancelled, nothing prints and no exception is thrown.
     */
    public void print(PrintService printer, MediaTray selectedTray) throws PrinterException {
        PrinterJob printJob = PrinterJob.getPrinterJob();

        // set the printer
        if (printer != null) {
            printJob.setPrintService(printer);
        }

        // set the printable and the number of copies
        printJob.setPrintable(this);
        // Copies default to 1 unless setCopies was called first.
        printJob.setCopies(numCopies);

        // Print, showing a print dialog if requested
        if (!askDialog || printJob.printDialog()) {
            if (selectedTray == null) {
                printJob.print();
            } else {
                PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                pras.add(selectedTray);
                printJob.print(pras);
            }
        }
    }

    /**
     * Called once per page index. componentToBePrinted must be set before printing starts. The
     * component is scaled to fit the printable width, and its scaled height is cut into page-high
     * slices.
     */
    public int print(Graphics gfx, PageFormat pageFmt, int pageIndex) {
        int response = NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) gfx;

        // disable double buffering
        disableDoubleBuffering(componentToBePrinted);

        // get the size of the component
        Dimension dim = componentToBePrinted.getSize();

        // get the width of the component
        double panelWidth = dim.width;

        // get the current height of the component
        double panelHeight = dim.height;

        // get the height of the printable area
        double pageHeight = pageFmt.getImageableHeight();

        // get the width of the printable area
        double pageWidth = pageFmt.getImageableWidth();

        // calculate by what factor we should scale the page width
        double scale = pageWidth / panelWidth;

        // calculate the total number of pages needed
        int totalNumPages = (int) Math.ceil(scale * panelHeight / pageHeight);

        // Example: width 800, height 3000, printable area 400 x 700. The scale is 0.5, so the
        // scaled height is 1500 and ceil(1500 / 700) = 3 pages, indexes 0 to 2.
        if (pageIndex >= totalNumPages) {
            // there are no more pages to print
            response = NO_SUCH_PAGE;
        } else {
            // set offset (top left)
            g2.translate(pageFmt.getImageableX(), pageFmt.getImageableY());

            // translate page by x * pageHeight on the y axis
            g2.translate(0f, -pageIndex * pageHeight);

            // apply the scale
            g2.scale(scale, scale);
            // paint the component
            componentToBePrinted.paint(g2);

            // enable double buffering
            enableDoubleBuffering(componentToBePrinted);
            // The shift by pageIndex * pageHeight is applied before the scale, so it is in page
            // units. That is why each page shows the next slice of the scaled component.
            response = PAGE_EXISTS;
        }
        return response;
    }

    /**
     * The RepaintManager is shared. This switches double buffering for every component it manages,
     * not only comp.
     */
    public static void disableDoubleBuffering(Component comp) {
        RepaintManager currentManager = RepaintManager.currentManager(comp);

        currentManager.setDoubleBufferingEnabled(false);
    }

    public static void enableDoubleBuffering(Component comp) {
        RepaintManager currentManager = RepaintManager.currentManager(comp);

        currentManager.setDoubleBufferingEnabled(true);
    }

    /**
     * Content is decoded with the platform default charset and trimmed. Any failure, including a
     * null array, is rethrown as a PrinterException that carries only the message.
     */
    public void print(byte[] contents, boolean ask, PrintService selectedPrinter, MediaTray selectedTray)
		    throws PrinterException {
        try {
            String data = new String(contents).trim();

            JPrintPane printPane = new JPrintPane();

            // A case-insensitive check for a leading <HTML> tag. Such content is loaded through a
            // URL backed by the original bytes; anything else is set as text.
            if (data.regionMatches(true, 0, "<HTML>", 0, 6)) {
                URL url = URLByteArrayHandler.getURL(contents);

                printPane.setPage(url);
            } else {
                printPane.setText(data);
            }

            // The pane takes the height of its laid-out content, so every page of it is printed.
            printPane.setSize(printPane.getWidth(), printPane.getPreferredSize().height);

            // State set here stays on this instance for later prints.
            setComponentToBePrinted(printPane);
            setAskDialog(ask);
            print(selectedPrinter, selectedTray);
        } catch (Exception e) {
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * The componentToBePrinted attribute holds the results of the associated
     * <code>getComponentToBePrinted()</code> member function call.
     */
    private Component componentToBePrinted;

    /**
     * The askDialog attribute holds the results of the
     * associated <code>isAskDialog()</code> member function call.
     */
    private boolean askDialog;

    private transient int numCopies = 1;
}
