/*
 * Wraps data in a zip with a single entry and reads the first entry back, both entirely in memory.
 */
package com.telnolia.utils.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Zip data with one entry.
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * @return the zip bytes holding the stream's content as one entry named entryName
	 */
	public static byte[] compress(InputStream in, String entryName) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		zos.putNextEntry(new ZipEntry(entryName));
		// The caller's stream is read to its end but is not closed here.
		IOUtils.copy(in, zos);
		zos.closeEntry();
		// close finishes the archive, including its central directory, before the bytes are taken;
		// bytes read from baos any earlier would be an incomplete zip.
		zos.close();
		return baos.toByteArray();
	}

	/**
	 * @return the content of the zip's first entry, read into memory (available() gives its
	 *         size)
	 * @throws IOException when the data holds no zip entry
	 */
	public static InputStream decompress(InputStream zip) throws IOException {
		ZipInputStream zis = new ZipInputStream(zip);
		// Data that is not a zip at all also yields no entry, so it ends in the same IOException.
		if (zis.getNextEntry() == null) {
			throw new IOException("Zip data holds no entry");
		}
		// Only the first entry is returned, and any later entries are ignored.
		return new ByteArrayInputStream(IOUtils.toByteArray(zis));
	}

	/**
	 * @return the content of the zip's first entry
	 */
	public static byte[] decompress(byte[] zip) throws IOException {
		// A round trip through compress and then decompress gives back the original bytes, while
		// the entry name is lost.
		return IOUtils.toByteArray(decompress(new ByteArrayInputStream(zip)));
	}
}
