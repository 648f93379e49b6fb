package com.telnolia.integrator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * Facade class to DecimalFormat format and parse calls. It adds some features
 * that are not supported by the original class. IMPORTANT: Telnolia format patterns
 * are compatible with but not the same as the ones used by original class
 * java.text.DecimalFormat.
 */
public class NGDecimalFormat {
	
	public static final String NG_VERSION	= "$" + "PRODUCTVERSION$2.00$COMPONENTVERSION$0004$";
	
	private final transient String				pattern;		// format pattern
	private final transient DecimalFormat		decFmt;			// decimal format object
	
	/**
	 * Constructor. It will only intercept calls and redirect them to the DecimalFormat
	 * object that it contains.
	 * @param pattern A pattern to the format
	 * @param symbols DecimalFormatSymbols object with the corresponding symbols
	 */
	public NGDecimalFormat(String pattern, DecimalFormatSymbols symbols) {
		this.pattern = pattern;
		
		// format pattern is compatible with original Java pattern. However, it has additional
		//		behavior for Z symbol (see below);
		// in Telnolia pattern, a symbol Z has the same behavior of number symbol (#) regarding
		//		the number itself; however, it pads the result with spaces (' ') on the left
		//		up to the length of the pattern

		// the symbol Z is changed to # to build the DecimalFormat object
		String patt = pattern.replace('Z', '#');
		decFmt = new DecimalFormat(patt, symbols);
	}

	/**
	 * Formats a double value
	 * @param value Value. If the pattern contains Z, spaces are inserted on the left
	 * up to the pattern length.
	 * @return Formatted value.
	 */
	public String format(double value) {
		return format(decFmt.format(value));
	}
	
	/**
	 * Formats a long value
	 * @param value Value. If the pattern contains Z, spaces are inserted on the left
	 * up to the pattern length.
	 * @return Formatted value.
	 */
	public String format(long value) {
		return format(decFmt.format(value));
	}
	
	/**
	 * Parses a text value.
	 * @param value Text to be parsed according to instance pattern
	 * @return Parsed value.
	 * @throws ParseException if text is not valid against instance pattern
	 */
	public Number parse(String value) throws ParseException {
		return decFmt.parse(value);
	}

	private String format(String value) {
		StringBuffer ret = new StringBuffer(value);
		// The target width is the whole pattern length, separators included. With "ZZ0.00" (6
		// characters), 5 formats as "5.00" and gets 2 leading spaces. Values longer than the
		// pattern are left as they are.
		if (pattern.indexOf('Z') > -1) {
			// work around alignment issue by adding as many spaces as the mask has,
			//		minus the size of the returned value
			ret.insert(0, repeat(" ", pattern.length() - value.length()));
		}
		
		return ret.toString();
	}

	/**
	 * Gives an empty string when times is zero or negative.
	 */
	private String repeat(String string, int times) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < times; buf.append(string), i++);
		return buf.toString();
	}
	
}
