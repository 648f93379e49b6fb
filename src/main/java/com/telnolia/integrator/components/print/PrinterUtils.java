/*
 * Lists the input trays a print service reports. It takes the service's supported Media values,
 * keeps only the MediaTray instances, and keeps those whose lowercased name contains one of the
 * known tray keywords. A null service yields null. A service with no media list, or one whose
 * query fails with ArrayIndexOutOfBoundsException, yields an empty array.
 */
package com.telnolia.integrator.components.print;

import java.util.ArrayList;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PrinterUtils {

	private PrinterUtils() {}

	private static final Log LOG = LogFactory.getLog(PrinterUtils.class);
	
	/**
	 * Lowercase keywords matched as substrings of the lowercased tray name, so "Manual Feed" and
	 * "Tray 2" qualify while a name containing none of them is dropped.
	 */
	private static final String[] VALID_TRAY_NAMES = new String[] { "top", "bottom", "tray", "bandeja", "cassete", "cassette", "feeder", "main", "middle", "manual", "form" };

	public static MediaTray[] enumerateTrays(final PrintService svc) {
		if (svc == null) {
			return null;
		}
		
		try {
			// Passing null for flavor and attributes asks for the media values supported in
			// general, not for one document format.
			final Media[] med = (Media[]) svc.getSupportedAttributeValues(Media.class, null, null);
			if (med == null) {
				return new MediaTray[0];
			}
			final ArrayList<MediaTray> trays = new ArrayList<MediaTray>();
			
			for (final Media element : med) {
				if (element instanceof MediaTray) {
					final String name = element.toString().toLowerCase();
					
					LOG.debug("Found tray: " + name + " -- " + element.getClass() + " -- " + element.getCategory());
					
					if (isValidTrayName(name)) {
						trays.add((MediaTray) element);
					}
				}
			}
			return trays.toArray(new MediaTray[trays.size()]);
		}
		catch (final ArrayIndexOutOfBoundsException e) {
			LOG.warn("Could not enumerate trays of printer " + svc.getName());
			return new MediaTray[0];
		}
	}
	
	/**
	 * Returns true on the first keyword contained in the name; the caller lowercases the name
	 * first because the match is case-sensitive.
	 */
	private static boolean isValidTrayName(final String name) {
		for (final String element : VALID_TRAY_NAMES) {
			if (name.contains(element)) {
				return true;
			}
		}
		return false;
	}
}
