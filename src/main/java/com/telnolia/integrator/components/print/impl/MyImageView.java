/*
 * Image view that loads its picture synchronously.
 */
package com.telnolia.integrator.components.print.impl;

import javax.swing.text.Element;
import javax.swing.text.html.ImageView;

/**
 * The view of an IMG element: the image is loaded before the page is painted, so it is on the
 * printed page.
 */
public class MyImageView extends ImageView {

	public MyImageView(Element elem) {
		super(elem);
		// Without this, Swing loads the image in the background and the page could be painted
		// before the image arrives.
		setLoadsSynchronously(true);
	}
}
