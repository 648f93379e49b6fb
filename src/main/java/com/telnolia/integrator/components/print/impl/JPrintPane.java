/*
 * Editor pane that renders HTML through MyHTMLEditorKit, with a default 800 by 600 size that sets
 * its layout width.
 */
package com.telnolia.integrator.components.print.impl;

import javax.swing.JEditorPane;

public class JPrintPane extends JEditorPane {

	private static final long serialVersionUID = -4718013669219329182L;

	public JPrintPane() {
        this.setEditorKitForContentType("text/html", new MyHTMLEditorKit());
        this.setSize(800, 600);
    }

   
}
