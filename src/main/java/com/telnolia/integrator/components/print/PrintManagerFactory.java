package com.telnolia.integrator.components.print;

import com.telnolia.integrator.components.print.impl.PrintHelper13;

public final class PrintManagerFactory {

	private PrintManagerFactory() {}
	
	/**
	 * Each call returns a new instance, so each endpoint owns its own manager.
	 */
	public static PrintManager newPrintManager() {
		return new PrintHelper13();
	}
}
