package com.telnolia.integrator.components;

import com.telnolia.integrator.ContextMessageBuilder;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.utils.io.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.jbi.management.DeploymentException;

import org.apache.commons.io.IOUtils;

/**
 * 
 * Java documentation for the component FileSenderEndpoint.
 * 
 */
public class FileSenderEndpoint extends IntegratorProviderComponent implements
		FileEndpointType {

	private static final String COUNTER_FUNCTION = "counter(";
	private File directory;
	private String directoryDef;
	/**
	 * default file name, case the exchange property RECEIVED_FILENAME dont
	 * exist.
	 */
	private String fileName;
	/**
	 * Format counter to use (if needed).
	 */
	private transient String formatCounterType;
	private boolean append;
	private boolean decompress;

	private transient ContextMessageBuilder ctxt;

	/**
	 * <code>true</code> if there is any function on the directory parameter.
	 */
	private boolean hasFunctionsOnDir;

	/**
	 * Invalid caracters for a file name.
	 */
	private static final char[] invalidChars = { '?', '\\', ':', '*', '\"',
			'<', '>', '|' };

	private static final IntegratorLog LOG = new IntegratorLog(FileSenderEndpoint.class);
    
	@Override
	public void validate() throws DeploymentException {
		super.validate();
		if (directoryDef == null) {
			throw new DeploymentException("DIRECTORY");
		}
		// Only a fixed directory is checked here. Evaluated directories are created per message in
		// getDirectoryName.
		if (!hasFunctionsOnDir) {
			if ((!directory.exists() || !directory.isDirectory())) {
				throw new DeploymentException("'" + directory
						+ "' is not a valid directory or cannot be accessed.");
			}
		}

	}

	protected IntegratorMessage processMessage(IntegratorMessage msg)
			throws Exception {

		/**
		 * If FileName attribute is not set, who sets is the FILE POOLER
		 * COMPONENT
		 */
		String myFileName = this.fileName;
		// A configured fileName always wins over the received file name.
		if (myFileName == null) {
			myFileName = msg.getProperty("RECEIVED_FILENAME");
		}
		
		File finalDir = hasFunctionsOnDir ? getDirectoryName(msg) : this.directory;

		String fName = getUniqueFileName(finalDir, msg, myFileName);
		File file = new File(finalDir, fName);
		// The character check allows '/', so a name like "../x" is caught here by canonical path.
		if (!isInsideDirectory(finalDir, file)) {
			throw new IOException("File Name is Invalid: " + fName);
		}

		if (file.exists()) {
			if (LOG.isDebugEnabled()) {
				LOG.info("File already exist: "+ fName);
			}
		}

		String path = file.getAbsolutePath();
		FileOutputStream fos = null;
		try{
			// With append false an existing file is truncated and overwritten.
			fos = new FileOutputStream(path, append);
			byte[] data = msg.getMessage();
			if (decompress) {
				IOUtils.copy(ZipUtils.decompress(new ByteArrayInputStream(data)), fos);
			} else {
				IOUtils.copy(new ByteArrayInputStream(data), fos);
			}
			fos.flush();
		}
		finally{
			IOUtils.closeQuietly(fos);
		}
		
		msg.setSendInfoProperty("SENT_FILENAME", fName);
		LOG.info("File sent: " + fName, msg);
		return msg;
	}

	/**
	 * Gets a valid, non existent filename, based on fileName attribute.
	 * 
	 * @param directory
	 *            the directory to store the file.
	 * @param msg
	 *            the current jbi exchange.
	 * @param fileName
	 *            the filename to put on directory.
	 * @return the file name.
	 * @throws IOException
	 *             case the evaluated file name is invalid.
	 */
	private String getUniqueFileName(File directory, IntegratorMessage msg,
			String fileName) throws IOException {
		String fName = fileName;
		final String receiverName = msg.getProperty("RECEIVER");

		// With no name from either source, a counter-based TMP_ name is returned without the
		// validity check or the retry loop.
		if (fName == null) {
			fName = IntegratorUtil.evalFileName("TMP_counter(format:00000)",
					name, msg);
			return fName;
		}

		boolean hasCounter;
		do {
			// Starting each pass from the template keeps the counter arguments from being inserted
			// twice.
			fName = fileName;
			hasCounter = false;

			if ("context()".equals(fName)) {
				// Built once from the first message's RECEIVER and reused for every later message.
				if (ctxt == null) {
					ctxt = new ContextMessageBuilder(receiverName + "-" + name);
				}
				fName = ctxt.getMessage(msg);
			}

			// In case there is a counter on filename, add the format
			// and the counter name
			int idx = fName.indexOf(COUNTER_FUNCTION);
			if (idx != -1) {
				hasCounter = true;
				StringBuffer stringBuffer = new StringBuffer(fName);
				if (this.formatCounterType != null) {
					stringBuffer.insert(idx + COUNTER_FUNCTION.length(),
							"format:" + formatCounterType + ";");
				}
				// Inserted at the same position after the format, so the name comes first. For
				// example, name "snd" with format "000" turns "counter(x)" into
				// "counter(snd;format:000;x)".
				stringBuffer.insert(idx + COUNTER_FUNCTION.length(), name + ";");
				fName = stringBuffer.toString();
			}

			/* evaluates expressions only one time per loop */
			fName = IntegratorUtil.evalFileName(fName, name, msg);

			if (!isFilenameValid(fName)) {
				throw new IOException("File Name is Invalid: " + fName);
			}
		} while (!append && !fName.equals(fileName) && hasCounter
				&& new File(directory, fName).exists());

		return fName;
	}

	/**
	 * Retorna se foi setado um Filename valido.
	 * 
	 * @param fName
	 *            a ser validado.
	 * @return boolean (true) se o nome do arquivo esta correto para ser
	 *         utilizado.
	 */
	private static boolean isFilenameValid(String fName) {
		if (fName == null)
			return false;

		char []charName = fName.toCharArray();
		for(char element : charName) {
			
			for(char invalidChar : invalidChars){
				if (element == invalidChar) {
					return false;
				}	
			}
			
		}
		
		return true;
	}

	/**
	 * Checks that the given file resolves to a location inside the directory.
	 * 
	 * @param directory
	 *            the base directory.
	 * @param file
	 *            the file to check.
	 * @return <code>true</code> if the file lies within the directory.
	 * @throws IOException
	 *             case the paths cannot be resolved.
	 */
	private static boolean isInsideDirectory(File directory, File file)
			throws IOException {
		String base = directory.getCanonicalPath();
		// The trailing separator stops base "/data/out" from accepting "/data/out2/file".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Evaluate the directory name to use on component
	 * 
	 * @param msg
	 *            current exchange
	 * @return a reference to the directory
	 */
	private File getDirectoryName(IntegratorMessage msg) {
		String tempDir = IntegratorUtil.evalFileName(directoryDef, name, msg);
		File dir = new File(tempDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * @return Returns the append.
	 */
	public boolean isAppend() {
		return append;
	}

	/**
	 * @param append
	 *            The append to set.
	 */
	public void setAppend(boolean append) {
		this.append = append;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	public String getDirectoryDef() {
		return directoryDef;
	}

	public void setDirectoryDef(String directoryDef) {
		this.directoryDef = directoryDef;
		// Any of these functions makes the directory evaluated per message. Otherwise it is fixed
		// here once, as a File.
		if ((this.directoryDef.indexOf("counter(") <= -1)
				&& (this.directoryDef.indexOf("date(") <= -1)
				&& (this.directoryDef.indexOf("identifier(") <= -1)
				&& ((this.directoryDef.indexOf("property(") <= -1)))
			this.directory = new File(this.directoryDef);
		else
			this.hasFunctionsOnDir = true;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the decompress
	 */
	public boolean isDecompress() {
		return decompress;
	}

	/**
	 * @param decompress
	 *            the decompress to set
	 */
	public void setDecompress(boolean decompress) {
		this.decompress = decompress;
	}
}
