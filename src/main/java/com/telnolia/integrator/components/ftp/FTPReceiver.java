/*
 * Polls an FTP or SFTP directory and turns one remote file per call into an IntegratorMessage.
 * init normalises the configured properties. receiveMessages connects lazily, takes the head of a
 * sorted cache of parsed listing entries, waits until its size stops changing, downloads it and
 * tags the message with its name, size and date. commit deletes the file when configured and drops
 * the cache head, while rollback and any failure disconnect and clear the cache, so the next call
 * reconnects and lists again. FTPFile parses listing lines in IEFTP, DOS, AS400 or UNIX layout
 * through one shared SimpleDateFormat.
 */
package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.ReceiverLegacyComponent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.jbi.JBIException;

import org.apache.servicemix.jbi.MissingPropertyException;

public class FTPReceiver extends ReceiverLegacyComponent {
	private String hostName;
	private transient String userName;
	private String password;
	private String directory;
	private String filterMask;
	//"date" sorts by date, anything else by file name
	private String sortOrder;
	private String transferMode;
	/**
	 * 0 sorts the cache by date and 1 by name, as set by init from sortOrder.
	 */
	private transient int sortIndex;
	private int port;
	private boolean deletableOnCommit=true;
	private boolean sshClient;
	private transient FTPConnectMode conMode;
	private transient FTPTransferType transferType;
	private transient FTPClientInterface ftpClient;
	/**
	 * Held in milliseconds; getTimeout and setTimeout convert from and to seconds, so 30 becomes
	 * 30000.
	 */
	private int timeout = 120000;//FTP timeout default is 120 seconds
	/**
	 * Set on each fresh listing when its first line is the IEFTP header; it also selects how
	 * getFileInfo matches a file.
	 */
	private transient boolean isIEFTP;
	/**
	 * Name of the file last handed out by receiveMessages, or null when there is none; commit
	 * deletes this name.
	 */
	private transient String fileName;
	/**
	 * Parsed, sorted listing entries whose head is the current file; only commit removes it, so
	 * repeated calls without commit return the same file.
	 */
	private final transient LinkedList fileCache = new LinkedList();
	private boolean active;

	private static final String IEFTP_MODE_PATTERN = "yyMMdd HHmmss";
	private static final String DOS_MODE_PATTERN = "MM-dd-yy  hh:mmaa";
	private static final String UNIX_MODE_PATTERN = "MMM dd HH:mm";
	private static final String UNIX_MODE_PATTERN_2 = "MMM dd yyyy";
	private static final String AS400_MODE_PATTERN = "dd/MM/yy HH:mm:ss";

	/**
	 * Every FTPFile parse re-applies its own pattern here, so RECEIVED_FILENAME_LASTMODIFIED is
	 * formatted with the pattern of the most recently parsed line.
	 */
	private final transient SimpleDateFormat sdf = new SimpleDateFormat(DOS_MODE_PATTERN, Locale.US);
	
	protected void init() throws JBIException {
		super.init();
		if (hostName == null)
			throw new MissingPropertyException("HOSTNAME");
		if (port == 0)
			port = 21;
		if (directory == null)
			directory = "";
		// Any sortOrder other than "date", including null, sorts by name.
		sortIndex = "date".equalsIgnoreCase(sortOrder) ? 0 : 1;
		conMode = active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV;
		if (filterMask == null) {
			filterMask = "";
		}
		// Only the exact value "A" selects ASCII; anything else, including null, means binary.
		transferType = "A".equals(transferMode) ? FTPTransferType.ASCII : FTPTransferType.BINARY;
	}

	/**
	 * Opens a new session and must run after init, because it uses the derived connect mode and
	 * transfer type. The directory change is skipped when directory is empty, so the login
	 * directory is used.
	 */
	private void initFTPClient() throws Exception {
		if (sshClient) {
			ftpClient = new SFTPClient(hostName, port);
		} else {
			ftpClient = new FTPClient(hostName, port);
		}
		ftpClient.login(userName,  password);
		ftpClient.setTimeout(timeout);
		// Setting the ftp.debug system property to true turns on response logging.
		ftpClient.debugResponses(Boolean.getBoolean("ftp.debug"));
		ftpClient.setConnectMode(conMode);
		ftpClient.setType(transferType);
		if (!("".equals(directory)))
			ftpClient.chdir(directory);
	}
	/**
	 * Requests a message to the FTP server
	 *
	 * @return The retrieved message, or null if there is none
	 */
	public synchronized IntegratorMessage[] receiveMessages() throws Exception {
		IntegratorMessage msg;
		try {
			// stopReceiver sets the client to null, so the first call after a failure, rollback or
			// empty poll reconnects.
			if (ftpClient == null) {
				initFTPClient();
			}
			FTPFile ftpFile = fetchFile();
			fileName = null;
			if (ftpFile != null) {
				fileName = ftpFile.getName();
				long size;
				// Polls twice a second: the size is recorded, then re-read from a new listing. The
				// loop ends when two reads agree or, outside IEFTP mode, when the file has
				// vanished. A file that grows from 100 to 200 bytes and then stays at 200 needs
				// two re-reads.
				do {//Wait until the file size stops changing
					size = ftpFile.getSize();
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {}
				} while ((ftpFile = getFileInfo(fileName, ftpClient, ftpFile)) != null &&
						ftpFile.getSize() != size);
			}
			// A file that disappeared while being watched yields no message.
			if (ftpFile == null) {
				fileName = null;
			}
			msg = null;
			if (fileName == null) {
				// With no file, this disconnects and clears the cache so the next poll lists the
				// directory again.
				stopReceiver();
			} else {
				msg = new IntegratorMessage(ftpClient.get(fileName));
				msg.setProperty("RECEIVER", this.getService().getLocalPart());
				msg.setProperty("SERVICE", this.getService().getLocalPart());
				msg.setProperty("RECEIVED_FILENAME", fileName);
				// Size and date are optional extras; a failure while setting them is only logged.
				try {
					// ftpFile is the last listing entry read, so this is the size once it stopped
					// changing.
					msg.setProperty("RECEIVED_FILENAME_SIZE", String.valueOf(ftpFile.getSize()));
					msg.setProperty("RECEIVED_FILENAME_LASTMODIFIED", sdf.format(ftpFile.getDate()));
				} catch (Exception e) {
					log.debug("ignore exception " + e.getMessage());
				}
				// Tells the caller whether the file stays on the server after commit.
				msg.setProperty("wait", String.valueOf(!deletableOnCommit));
			}
			return msg==null?null:new IntegratorMessage[] {msg};
		}
		catch (Exception e) {
			// Any failure drops the session and the cache before rethrowing, so the next call
			// starts with a new connection and listing.
			stopReceiver();
			throw e;
		}
	}

	/**
	 * Returns the cache head without removing it and refills the cache from a single listing only
	 * when it is empty. Returns null when the listing holds no usable entry.
	 */
	private FTPFile fetchFile() throws Exception {
		FTPFile file;
		file = null;
		if (fileCache.isEmpty()) {
			String[] files;
			files = ftpClient.dir(filterMask, true);
			if (files.length > 0) {
				// An IEFTP listing starts with a header line, which the counter then skips.
				isIEFTP = files[0].trim().startsWith("Filename (MSGKEY)");
				int counter = isIEFTP ? 1 : 0;
				// At most the first 3000 listing lines, header included, are examined per refill.
				for (; counter < files.length && counter < 3000; counter++) {
					String line = files[counter];
					log.debug("Line Read: " + line);
					// Lines containing *MEM are skipped along with directories and headers.
					if (!(isDirectoryOrHeader(line)) && line.indexOf("*MEM") <= -1)
						try {
							log.debug("Adding Line: " + line);
							fileCache.add(new FTPFile(line, isIEFTP));
						}
						catch (Exception sio) {
							log.debug("Line Not Compatible with FTP: " + line);
						}
				}
				// Order comes from FTPFile.compareTo and sortIndex. By name, a.txt comes before
				// B.txt because case is ignored.
				Collections.sort(fileCache);
			}
		}
		if (!fileCache.isEmpty())
			file = (FTPFile) fileCache.getFirst();
		return file;
	}

	/**
	 * Looks the file up in a fresh listing. IEFTP matches by the leading name token and returns old
	 * when nothing matches. Other modes need an exact name match and return null once the file is gone.
	 * A line that cannot be parsed is skipped.
	 */
	private FTPFile getFileInfo(String filename, FTPClientInterface ftpClient,
			FTPFile old) throws Exception {
		if (isIEFTP) {
			String list[] = ftpClient.dir(filterMask, true);
			for (int i = 0; i < list.length; i++) {
				// The trailing space stops a name like AB from matching ABC.
				if (list[i].trim().startsWith(filename + " "))
					return new FTPFile(list[i], true);
			}
			return old;
		} else {
			String list[] = ftpClient.dir(filterMask, true);
			for (int i = 0; i < list.length; i++) {
				if (!isDirectoryOrHeader(list[i]) && list[i].indexOf("*MEM") <= -1) {
					FTPFile ftpFile;
					try {
						ftpFile = new FTPFile(list[i], false);
					} catch (Exception e) {
						log.debug("Line Not Compatible with FTP: " + list[i]);
						continue;
					}
					if (ftpFile.getName().equals(old.getName()))
						return ftpFile;
				}
			}
			if (old != null)
				log.debug("File " + old.getName() + "Not Found in FTP after 1 second");
			return null;
		}
	}
 
	/**
	 * Summary lines begin with total, UNIX directories begin with d, and DOS directories contain
	 * <DIR>.
	 */
	private boolean isDirectoryOrHeader(String line) {
		return line.startsWith("total") ||
			line.startsWith("d") ||
			line.indexOf("<DIR>") > -1;
	}

	/**
	 * Gives a date parsed without a year the current year, or the previous one if it would lie
	 * in the future.
	 */
	private Date withRecentYear(Date parsed) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(parsed);
		cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
		// A parsed month later than the current one lands in the previous year.
		if (cal.after(now))
			cal.add(Calendar.YEAR, -1);
		return cal.getTime();
	}
	/**
	 * One parsed listing entry. The layout is chosen in this order: the IEFTP flag, a leading
	 * digit (DOS), an *STMF or *FILE marker (AS400), and otherwise UNIX. Any parse failure throws,
	 * and callers treat that line as unusable.
	 */
	private class FTPFile implements Comparable {
		private transient Date date;
		private transient String fileName;
		private transient long size;
	
		public FTPFile(String entry, boolean isIEFTP) throws Exception {
			String line = entry;
			String text = line;
			if (isIEFTP) {
				log.debug("Using IEFTP Mode");
				sdf.applyPattern(IEFTP_MODE_PATTERN);
				text = text.trim();
				// The name is the first token, the last 13 characters are the yyMMdd HHmmss date,
				// and the size is the token ending at the space before it. For a trimmed line of
				// length 30, the date is characters 17 to 29 and the size ends before index 16.
				fileName = text.substring(0, text.indexOf(' '));
				int len = text.length();
				date = sdf.parse(text.substring(len - 13));//yyMMdd HHmmss
				int prevSpace = len - 14;
				size = Long.parseLong(text.substring(text.lastIndexOf(' ', prevSpace - 1) + 1, prevSpace));
			}
			else if (Character.isDigit(text.charAt(0))) {
				log.debug("Using DOS Mode");
				sdf.applyPattern(DOS_MODE_PATTERN);
				// DOS lines use fixed columns: the 17-character date starts the line, the size is
				// right-aligned to end before column 38, and the name starts at column 39.
				date = sdf.parse(text.substring(0, 17));//MM-dd-yy  hh:mmaa
				fileName = text.substring(39).trim();
				size = Long.parseLong(text.substring(text.lastIndexOf(' ', 37) + 1, 38));
			} else if (line.indexOf(" *STMF ") > -1 || line.indexOf(" *FILE ") > -1) {
				log.debug("Using AS400 Mode");
				sdf.applyPattern(AS400_MODE_PATTERN);
				// Anchored on the last asterisk: the 17-character stamp sits in the 18 characters
				// before it, the size is the last token before that, and the name follows the
				// five-character marker.
				int asterisk = line.lastIndexOf('*');
				date = sdf.parse(line.substring(asterisk - 18, asterisk).trim());
				String aux = line.substring(0, asterisk - 19).trim();
				int beginSize = aux.lastIndexOf(' ');
				size = Long.parseLong(aux.substring(beginSize).trim());
				fileName = line.substring(asterisk + 5).trim();
			}
			else {
				log.debug("Using UNIX Mode");
				sdf.applyPattern(UNIX_MODE_PATTERN);//MMM dd HH:mm
				// The last colon is taken as the time colon of MMM dd HH:mm. With the colon at 40,
				// the date spans 31 to 42, the size ends before 30 and the name starts at 44.
				int lastTwoDots = line.lastIndexOf(':');
				if (lastTwoDots >= 0) {
					int beginSize = line.lastIndexOf(" ", lastTwoDots - 11);
					size = Long.parseLong(line.substring(beginSize + 1, lastTwoDots - 10));
					// Listings that show a time omit the year, so withRecentYear supplies it.
					date = withRecentYear(sdf.parse(line.substring(lastTwoDots - 9, lastTwoDots + 3)));
					fileName = line.substring(lastTwoDots + 4).trim();
				} else {
					// No colon means a year stands in place of the time, and the name is the last
					// space-separated token.
					sdf.applyPattern(UNIX_MODE_PATTERN_2);//MMM dd yyyy
					int beginFile = line.lastIndexOf(' ') + 1;
					fileName = line.substring(beginFile);
					line = line.substring(0,beginFile-1);
					int numWordsLeft = 4;
					boolean wasSpace = false;
					int counter = line.length()-1;
					// Walks back over four runs of spaces, those before the year, day, month and
					// size. It stops one character left of the fourth run's rightmost space, so
					// adding 2 lands on the first digit of the size.
					for (;counter >= 0 && numWordsLeft > 0; counter--) {
						if (line.charAt(counter)==' ' && !wasSpace) {
							wasSpace = true;
							numWordsLeft--;
						} else if (line.charAt(counter) != ' '){
							wasSpace = false;
						}
					}
					counter += 2;
					line = line.substring(counter);
					int endSize = line.indexOf(' ');
					size = Long.parseLong(line.substring(0, endSize));
					date = sdf.parse(line.substring(endSize + 1));
				}
			}
		}

		public Date getDate() {
			return date;
		}
		public String getName() {
			return fileName;
		}
		public long getSize() {
			return size;
		}

		/**
		 * Order follows sortIndex as set by init: 0 compares dates and 1 compares names ignoring
		 * case.
		 */
		public int compareTo(Object obj) {
			FTPFile other = (FTPFile) obj;
			int val = 0;
			switch (sortIndex) {
				case 0:
					val = date.compareTo(other.date);
					break;
				case 1:
					val = fileName.compareToIgnoreCase(other.fileName);
					break;
				case 2:
					val = (int) (size - other.size);
					break;
			}
			return val;
		}
	
		public String toString() {
			StringBuffer buffer = new StringBuffer(22);
			buffer.append("Name: ").append(fileName);
			buffer.append("\nDate: ").append(date);
			buffer.append("\nSize: ").append(size);
			return buffer.toString();
		}
	}
	
	/**
	 * disconnects from the FTP server. <p>
	 *
	 * Removes all entries in file list.
	 */

	public void stopReceiver() {
		// Clearing first means a later listing replaces stale entries even if quit fails.
		fileCache.clear();
		try {
			if (ftpClient != null)
				ftpClient.quit();
		} catch (Exception e) {
			log.debug("ignore exception " + e.getMessage());
		}
		ftpClient = null;
	}
	/**
	 * Deletes the current file if deletion on commit is enabled.
	 *
	 * Increments the list to the next item.
	 */
	public void commit() throws Exception {
		// fileName is null when the last poll found nothing, and then nothing is deleted.
		if (deletableOnCommit && (fileName != null))
			ftpClient.delete(fileName);
		// Dropping the head makes the next poll offer the next cached entry without a new listing.
		if (!fileCache.isEmpty())
			fileCache.removeFirst();
	}
	/**
	 * disconnect from the FTP Server
	 */
	public void rollback() throws Exception {
		// If the file is still on the server, the next poll's fresh listing can offer it again.
		stopReceiver();
	}
	public String getDirectory() {
		return directory;
	}
	public String getFilterMask() {
		return filterMask;
	}
	public String getHostName() {
		return hostName;
	}
	public String getPassword() {
		return password;
	}
	public int getPort() {
		return port;
	}
	public int getTimeout() {
		return timeout / 1000;
	}
	public String getUsername() {
		return userName;
	}
	/** Setter for property directory.
		 * @param value New value of property directory.
		 */
	public void setDirectory(String value) {
		directory = value;
	}
	/** Setter for property filterMask.
	 * @param value New value of property filterMask.
	 */
	public void setFilterMask(String value) {
		filterMask = value;
	}
	/** Setter for property hostName.
	 * @param value New value of property hostName.
	 */
	public void setHostName(String value) {
		hostName = value;
	}
	/** Setter for property password.
	 * @param value New value of property password.
	 */
	public void setPassword(String value) {
		password = value;
	}
	/** Setter for property port.
	 * @param tcpPort New value of property port.
	 */
	public void setPort(int tcpPort) {
		port = tcpPort;
	}
	/** Setter for property timeout.
	 * @param secs New value of property timeout, in seconds.
	 */
	public void setTimeout(int secs) {
		timeout = secs * 1000;
	}
	/** Setter for property username.
	 * @param value New value of property username.
	 */
	public void setUsername(String value) {
		userName = value;
	}

	public boolean isDeletableOnCommit() {
		return deletableOnCommit;
	}

	public void setDeletableOnCommit(boolean deletable) {
		deletableOnCommit = deletable;
	}

	public boolean isSshClient() {
		return sshClient;
	}

	public void setSshClient(boolean sshClient) {
		this.sshClient = sshClient;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getTransferMode() {
		return transferMode;
	}

	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

}
