package com.telnolia.integrator.components.print;

import java.awt.print.PrinterException;

import javax.print.PrintService;
import javax.print.attribute.standard.MediaTray;

/**
 * Prints raw contents on a printer and tray, using the copy count set beforehand.
 */
public interface PrintManager {

	void setCopies(int number);
	int getCopies();
	void print(final byte[] contents, final boolean askDialog, final PrintService selectedPrinter, final MediaTray selectedTray) throws PrinterException;
}
