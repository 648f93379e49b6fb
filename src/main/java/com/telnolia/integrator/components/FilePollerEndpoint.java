/*
 * Polls a directory for files that match configured patterns and turns each file into an
 * IntegratorMessage. validate builds the DirectoryScanner include patterns from the extension and
 * filter strings. listKeysToReceive scans, orders the files with this class's compare and reserves
 * each one in processList, so a file already handed out is not returned by a later poll.
 * processKey reads the file, optionally compressing it, and sets name, extension, size and
 * modification-time properties. afterProcess optionally deletes the file and releases it, while
 * onError only releases it. start enables multithreaded receiving, which is why the shared set and
 * the date formatter are synchronized.
 */
package com.telnolia.integrator.components;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.utils.io.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jbi.management.DeploymentException;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.DirectoryScanner;

/**
 * 
 * Java documentation for the component FilePollerEndpoint.
 * 
 */
public class FilePollerEndpoint extends ReceiverComponent implements
		FileEndpointType, Comparator<Object> {

	private File directory;
	private boolean deleteFile = true;
	private String filter;
	/**
	 * Raw semicolon-separated string. The tokenized array below stays null until validate succeeds
	 * on an existing directory.
	 */
	private transient String extension;
	private boolean compress;
	private transient String[] extensions;

    /**
     * Pattern is day, month, four-digit year, 24-hour hour, minutes and seconds, with no
     * separators. SimpleDateFormat keeps mutable state, so it is used only under its own lock.
     */
    private final transient SimpleDateFormat sdf = new SimpleDateFormat(
            "ddMMyyyyHHmmss", Locale.ENGLISH);

    private final transient DirectoryScanner dScanner = new DirectoryScanner();
    
    /**
     * Holds files handed out but not yet finished. It is shared by poller and worker threads,
     * hence the synchronized wrapper.
     */
    private final transient Set<File> processList = Collections.synchronizedSet(new HashSet<File>());
    
	@Override
	public void validate() throws DeploymentException {
		super.validate();
		
		// The defaults give a match-all filter and no extension patterns.
		if(filter == null)
			filter = "*";
		if(extension == null)
			extension = "";
		

		if (directory == null) {
			throw new DeploymentException("DIRECTORY");
		}
		if (directory.exists() && directory.isDirectory()) {
			dScanner.setBasedir(directory);
			// Patterns match regardless of letter case.
			dScanner.setCaseSensitive(false);
            String[] filters = IntegratorUtil.tokenize(filter, ";");
            extensions = IntegratorUtil.tokenize(extension, ";");
            // The extension tokens come first, then the filter tokens. The scanner includes a file
            // that matches any of them.
            String[] merge = new String[filters.length + extensions.length];
            System.arraycopy(extensions, 0, merge, 0, extensions.length);
            System.arraycopy(filters, 0, merge, extensions.length, filters.length);
            if(filter != null)
            	dScanner.setIncludes(merge);            	
		} else {
			throw new DeploymentException("Directory '" + directory
					+ "' does not exists or cannot be accessed.");
		}
	}

	public String getLocationURI() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(getService()).append('#').append(getEndpoint());
		return sBuilder.toString();
	}

	@Override
	public void start() throws Exception {
		// Must be set before super.start() so the receiver starts in multithreaded mode.
		multiThreaded = true;
		super.start();
		if (log.isInfoEnabled()) {
			log.info("Start JBI Component: " + getService().getLocalPart());
		}

	}

	public List<Object> listKeysToReceive() throws Exception {
		List<Object> result = new ArrayList<Object>();
		// This branch runs only while extensions is null and keeps files directly in directory.
		// The other branch also returns files from subdirectories.
		if(extensions == null) {			
			File[] files = listFiles();
			Arrays.sort(files, this);
			if (files != null) {
				for (File file : files) {
					// add returns false for a file still being processed, so each file is returned
					// by at most one poll until it is released.
					if (processList.add(file)) {
						result.add(file);
					}
				}
			}  	
		} else {
			dScanner.scan();
			String []files = dScanner.getIncludedFiles();
	        // The TreeSet orders by compare and drops files that compare equal, which are logged
	        // as not added.
	        SortedSet<File> set = new TreeSet<File>(this);
			result = new ArrayList<Object>();
	        for (String file : files) {
	        	File newFile = new File(directory, file);
	        	if(processList.add(newFile)){
		        	// The comparator orders files by modification time, then by name ignoring case,
		        	// then by path, so files in different subdirectories are kept apart.
		        	if(!set.add(newFile))
	                	log.error("File not added to be processed: "+newFile.getName());
	        	}
	        }
	        result.addAll(set);
		}
		return result;
	}
	
	public IntegratorMessage processKey(Object key) throws Exception {
		File file = (File) key;
		IntegratorMessage msg = new IntegratorMessage();
		log.info("Processing file: " + file.getName(), msg);
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] data;
			// The whole file is read into memory, either zipped by ZipUtils under its own name or
			// as raw bytes.
			if (compress)
				data = ZipUtils.compress(fis, file.getName());
			else
				data = IOUtils.toByteArray(fis);
			msg.setMessage(data);
			msg.setProperty("RECEIVED_FILENAME", file.getName());

			// get the last dot position, if exist.
			int idx = file.getName().lastIndexOf('.');
			String prefix;
			String ext;
			// "report.tar.gz" gives prefix "report.tar" and extension "gz". "README" gives the
			// whole name and an empty extension. ".env" gives an empty prefix and "env".
			if (idx > -1) {
				prefix = file.getName().substring(0, idx);
				ext = file.getName().substring(idx + 1);
			} else {
				prefix = file.getName();
				ext = "";
			}
			msg.setProperty("RECEIVED_FILENAME_PREFIX", prefix);
			msg.setProperty("RECEIVED_FILENAME_EXTENSION", ext);
			msg.setProperty("RECEIVED_FILENAME_SIZE", String.valueOf(file
					.length()));
			String lastModified;
			synchronized (sdf) {
				lastModified = sdf.format(new Date(file.lastModified()));
			}
			msg.setProperty("RECEIVED_FILENAME_LASTMODIFIED", lastModified);
			return msg;
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	@Override
	protected void afterProcess(Object key) throws Exception {
		File file = (File) key;
		// Deletion happens before the file leaves processList, so a concurrent poll cannot pick it
		// up again first.
		if (deleteFile) {
			log.info("Deleting file: " + file.getName());
			file.delete();
		}
		processList.remove(file);
	}

	/**
	 * Releases the file without deleting it, so the next poll offers it again.
	 */
	protected void onError(Object key) throws Exception {
		File file = (File) key;
		processList.remove(file);
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		int result = 0;
		if(obj1 instanceof File) {
			final File file1 = (File) obj1;
			final File file2 = (File) obj2;
			result = Long.compare(file1.lastModified(), file2.lastModified());
			if (result == 0) {
				String str1 = file1.getName();
				String str2 = file2.getName();
				result = str1.compareToIgnoreCase(str2);
				if (result == 0) {
					result = file1.compareTo(file2);
				}
			}
		}else {
			String str1 = (String) obj1;
			String str2 = (String) obj2;
			result = str1.compareToIgnoreCase(str2);
		}
		return result;
	}
	
	/**
	 * Keeps only scanned files whose parent equals directory, dropping matches in subdirectories.
	 */
	private File[] listFiles() {
		dScanner.scan();
		String[] files = dScanner.getIncludedFiles();
		int size = files.length;
		List contentsList = new ArrayList();
		for (int i = 0; i < size; i++) {
			File file = new File(directory, files[i]);
			if (file.getParentFile().equals(directory)) {
				contentsList.add(file);
			}
		}
		return (File[])contentsList.toArray(new File[contentsList.size()]);
	}

	/**
	 * @return the deleteFile
	 */
	public boolean isDeleteFile() {
		return deleteFile;
	}

	/**
	 * @param deleteFile
	 *            the deleteFile to set
	 */
	public void setDeleteFile(boolean deleteFile) {
		this.deleteFile = deleteFile;
	}

	/**
	 * @return the directory
	 */
	public File getDirectory() {
		return directory;
	}

	/**
	 * @param directory
	 *            the directory to set
	 */
	public void setDirectory(File directory) {
		this.directory = directory;
	}

	/**
	 * @param filter
	 *            the filter to set
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * @return the filter
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * @param extensions
	 *            the extensions to set
	 */
	public void setExtensions(String extensions) {
		this.extension = extensions;
	}

	/**
	 * @return the extensions
	 */
	public String getExtensions() {
		return extension;
	}
	
	/**
	 * @return interval
	 */
	public long getInterval() {
		// The interval is the receiver's polling period under another name.
		return getPeriod();
	}

	/**
	 * @param period the interval to set
	 */
	public void setInterval(long period) {
		setPeriod(period);
	}
	
	/**
	 * @return the compress
	 */
	public boolean isCompress() {
		return compress;
	}
	
	/**
	 * @param compress
	 *            the compress to set
	 */
	public void setCompress(boolean compress) {
		this.compress = compress;
	}
}
