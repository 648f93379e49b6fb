/*
 * Converts between fixed-width text and XML through a TCL map. readMap parses the map once per
 * call into the root and record names and an ordered list of {name, width}. Txt2XML and XML2Txt
 * then walk lines or record elements field by field in that order. The caller keeps and closes the
 * data and output streams, while readMap closes the map.
 */
package com.telnolia.integrator;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Converts fixed-width text lines to XML and back with a TCL map. The map is plain text: blank
 * lines and lines starting with '#' are skipped; the first line names the root element and the
 * record element; each further line names one field and its width in characters, in the order
 * the fields stand on a line. Example:
 * <pre>
 * Orders Order
 * id 4
 * name 10
 * </pre>
 * The text line "0001Paper     " becomes
 * &lt;Orders&gt;&lt;Order&gt;&lt;id&gt;0001&lt;/id&gt;&lt;name&gt;Paper&lt;/name&gt;&lt;/Order&gt;&lt;/Orders&gt;.
 * Text is read and written in UTF-8.
 */
public class TCLProcessor {

	private static final String ENCODING = "UTF-8";

	/**
	 * Each non-blank line of the text becomes one record element; each field is the text at its
	 * place on the line, with spaces trimmed (a short line gives empty fields at its end).
	 */
	public void Txt2XML(InputStream txt, InputStream map, OutputStream out) throws IOException {
		List<String[]> fields = new ArrayList<String[]>();
		String[] names = readMap(map, fields);
		XMLDoc doc = new XMLDoc(names[0]);
		BufferedReader reader = new BufferedReader(new InputStreamReader(txt, ENCODING));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			XMLElement record = doc.getRoot().addElement(names[1]);
			int pos = 0;
			for (String[] field : fields) {
				// Each field takes up to its width from where the last one stopped, with the end
				// capped at the line length. With the example map, "0001Paper" (9 chars) gives id
				// from 0 to 4 = 0001 and name from 4 to 9 = Paper; characters past the total width
				// are ignored.
				int end = Math.min(line.length(), pos + Integer.parseInt(field[1]));
				// Once the line is used up, pos equals end, so every later field is empty.
				record.addElement(field[0]).setString(pos < end ? line.substring(pos, end).trim() : "");
				pos = end;
			}
		}
		out.write(doc.toByteArray());
	}

	/**
	 * Each record element under the root becomes one line: every field's text, left-aligned and
	 * padded with spaces to its width, or cut to it; a missing field gives spaces.
	 */
	public void XML2Txt(InputStream xml, InputStream map, OutputStream out) throws Exception {
		List<String[]> fields = new ArrayList<String[]>();
		String[] names = readMap(map, fields);
		XMLDoc doc = XMLParser.parse(xml);
		StringBuilder text = new StringBuilder();
		for (Enumeration<XMLElement> e = doc.getRoot().getElements(); e.hasMoreElements();) {
			XMLElement record = e.nextElement();
			// Children of the root with another name are skipped and give no line.
			if (!record.getName().equals(names[1])) {
				continue;
			}
			for (String[] field : fields) {
				int width = Integer.parseInt(field[1]);
				XMLElement element = record.get(field[0]);
				String value = element == null ? "" : element.getString();
				// A value longer than its width is cut: "Paperwork Ltd" in a width of 10 becomes
				// "Paperwork ".
				if (value.length() > width) {
					value = value.substring(0, width);
				}
				text.append(value);
				for (int i = value.length(); i < width; i++) {
					text.append(' ');
				}
			}
			// Every line, the last one included, ends with a bare '\n'.
			text.append('\n');
		}
		out.write(text.toString().getBytes(ENCODING));
	}

	/**
	 * Reads the map: returns the root and record names and fills fields with {name, width}.
	 */
	private String[] readMap(InputStream map, List<String[]> fields) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(map, ENCODING));
		String[] names = null;
		String line;
		int number = 0;
		try {
			while ((line = reader.readLine()) != null) {
				// Counts every line read, skipped ones too, so error messages point at the real
				// line of the map.
				number++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Splitting on runs of whitespace lets the two words be separated by any amount of
				// spaces or tabs.
				String[] parts = line.split("\\s+");
				if (parts.length != 2) {
					throw new IOException("TCL map line " + number + ": expected two words, found '" + line + "'");
				}
				if (names == null) {
					names = parts;
				} else if (!parts[1].matches("[1-9][0-9]*")) {
					throw new IOException("TCL map line " + number + ": width '" + parts[1] + "' is not a number");
				} else {
					fields.add(parts);
				}
			}
		} finally {
			// Closing the reader closes the map stream too.
			reader.close();
		}
		// A map needs a names line and at least one field, so an empty or comment-only map is
		// rejected.
		if (names == null || fields.isEmpty()) {
			throw new IOException("TCL map names no root, record and field");
		}
		return names;
	}
}
