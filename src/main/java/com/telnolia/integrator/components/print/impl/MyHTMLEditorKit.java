/*
 * HTML editor kit whose documents load synchronously and whose view factory swaps in a custom view
 * for image elements. Each other element goes to the standard HTMLFactory. JPrintPane registers
 * this kit for text/html, so pages shown or printed through that pane get these views.
 */
package com.telnolia.integrator.components.print.impl;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class MyHTMLEditorKit extends HTMLEditorKit {

	private static final long serialVersionUID = 2463448516061105913L;

	/**
	 * The page is read before setPage returns, so it is complete when it is printed.
	 */
	public Document createDefaultDocument() {
		Document doc = super.createDefaultDocument();
		((AbstractDocument) doc).setAsynchronousLoadPriority(-1);
		return doc;
	}

	public ViewFactory getViewFactory() {
		return new HTMLFactoryX();
	}

	public static class HTMLFactoryX extends HTMLEditorKit.HTMLFactory implements ViewFactory {

		public View create(Element elem) {
			Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
			// The tag is stored under the name attribute as a shared HTML.Tag constant, so
			// comparing references is enough to spot an IMG element.
			if (o == HTML.Tag.IMG) {
				return new MyImageView(elem);
			}
			return super.create(elem);
		}
	}
}
