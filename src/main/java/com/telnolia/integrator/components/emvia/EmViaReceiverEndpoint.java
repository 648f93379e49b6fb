/*
 * Polls an FTP server for one EmVia delivery at a time: an .SND marker file, the .CAB header with
 * the same name stem, and the data files that header lists. listKeysToReceive connects and takes
 * the first .SND from a sorted cache. It waits until each file's size stops changing, parses the
 * .CAB into an EmViaHeader and turns each listed file into an IntegratorMessage. When messages are
 * returned, the connection stays open for afterProcessAllKeys, which deletes the delivery and then
 * closes it. rollback and stopReceiver instead empty the caches and close it.
 */
package com.telnolia.integrator.components.emvia;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ftp.FTPClient;
import com.telnolia.integrator.components.ftp.FTPConnectMode;
import com.telnolia.integrator.components.ftp.FTPTransferType;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.integrator.util.IntegratorLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.jbi.management.DeploymentException;

/**
 * Recebe arquivos do EmVia via FTP: localiza um arquivo .SND, le o .CAB
 * correspondente e baixa os arquivos listados no cabecalho.
 */
public class EmViaReceiverEndpoint extends ReceiverComponent implements
		EmviaEndpointType {
	private String userId;

	private String password;

	private String hostName;

	private int port;

	private String directory;

	/**
	 * When true, afterProcessAllKeys deletes the data files. Each message also carries wait="true"
	 * when this is false.
	 */
	private boolean deletableOnCommit = true;

	/**
	 * Only "date", in any case, selects date order (sortIndex 0). Any other value, or none,
	 * selects case-insensitive name order (1).
	 */
	private String sortOrder;

	private transient int sortIndex;

	private transient FTPConnectMode conMode;

	/**
	 * Held in milliseconds. The timeout accessors convert to and from seconds, so the default
	 * reads as 120.
	 */
	private transient int timeout = 120000;

	private boolean active;

	private String filterMask;

	private String transferMode;

	private transient FTPTransferType transferType;

	private transient FTPClient ftpClient;

	/**
	 * Sorted .SND entries from the last listing. fetchFile lists the server again only when this
	 * cache is empty, so the first entry stays the candidate until it is removed.
	 */
	private final transient List<FTPFile> sndCache = new LinkedList<FTPFile>();

	/**
	 * Sorted .CAB entries, listed again only when the cache is empty. It is cleared after an
	 * incomplete delivery so that the next poll sees headers that arrived since.
	 */
	private final transient List<FTPFile> cabCache = new LinkedList<FTPFile>();

	/**
	 * Names from the last parsed header, kept for deletion in afterProcessAllKeys.
	 */
	private transient String[] files;

	/**
	 * Set by fetchFile when the first listing line starts with "Filename (MSGKEY)". It selects
	 * both the parser in FTPFile and the lookup in getFileInfo.
	 */
	private transient boolean isIEFTP;

	private static final String IEFTP_MODE_PATTERN = "yyMMdd HHmmss";

	private static final String DOS_MODE_PATTERN = "MM-dd-yy  hh:mmaa";

	private static final String UNIX_MODE_PATTERN = "MMM dd HH:mm";

	/**
	 * Shared by every FTPFile, which switches its pattern before parsing. receiveMessage therefore
	 * formats the last-modified property with whichever pattern was applied last.
	 */
	private final transient SimpleDateFormat sdf = new SimpleDateFormat(
			DOS_MODE_PATTERN, Locale.US);

	/**
	 * The SND and CAB of the delivery in progress; afterProcessAllKeys deletes them and removes
	 * them from the caches.
	 */
	private transient FTPFile fileSND;

	private transient FTPFile fileCAB;

	private String surname;

	private String givenname;

	private String organization;

	private String msgId;

	@Override
	public void validate() throws DeploymentException {
		super.validate();

		if (this.userId == null)
			throw new DeploymentException("Property USERID not informed.");
		if (this.surname == null)
			throw new DeploymentException("Property SURNAME not informed.");
		if (this.hostName == null)
			throw new DeploymentException("Property HOSTNAME not informed.");

		// Zero counts as unset and falls back to the standard FTP control port.
		if (this.port == 0)
			this.port = 21;
		if (this.tSelector == null)
			this.tSelector = "MHSRJ1";
		if (this.directory == null)
			this.directory = "";

		this.sortIndex = "date".equalsIgnoreCase(this.sortOrder) ? 0 : 1;
		this.conMode = this.active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV;
		if (this.filterMask == null)
			this.filterMask = "";
		// Only an exact "A" selects ASCII; "a", null or any other value gives BINARY.
		this.transferType = "A".equals(this.transferMode) ? FTPTransferType.ASCII
				: FTPTransferType.BINARY;
	}

	/**
	 * Returns null when there is no .SND, when its .CAB is absent, or when any listed file is
	 * missing, so a delivery is taken whole or not at all. Otherwise it returns one message per
	 * listed file, with RECEIVER and SERVICE set to the service's local name.
	 */
	public List<Object> listKeysToReceive() throws Exception {
		try {
			List<Object> result = null;

			log.debug("Connecting to EmVia");
			log.debug("Server: [" + this.hostName + "] Port [" + this.port + "]");
			this.ftpClient = new FTPClient(this.hostName, this.port);
			log.debug("Connected");
			this.ftpClient.setTimeout(this.timeout);
			// The ftp.debug system property turns on logging of server responses.
			this.ftpClient.debugResponses(Boolean.getBoolean("ftp.debug"));
			this.ftpClient.setConnectMode(this.conMode);
			log.debug("Doing login with user [" + this.userId + "]");
			this.ftpClient.login(this.userId, this.password);

			this.ftpClient.setType(this.transferType);

			if (!"".equals(this.directory)) {
				log.debug("Changing to directory [" + this.directory + "]");
				this.ftpClient.chdir(this.directory);
			}

			// Counts listed files that could not be found; any nonzero count makes the whole poll
			// return null.
			int nulos = 0;
			// verifica se existem arquivos snd
			log.debug("Buscando arquivos *.SND");
			FTPFile fSND = fetchFile("*.SND", sndCache, true);

			if (fSND != null) {

				// verifica se o arquivo nao esta sendo processado
				waitIfFileIsInUse(fSND);

				String file = fSND.getName();

				// The SND content is read only to be written to the trace log.
				byte[] fSNDContent = this.ftpClient.get(fSND.getName());
				log.trace("SND Content \"" + fSND.getName() + "\"-->"
						+ new String(fSNDContent));

				this.fileSND = fSND;
				// Cuts off the extension to get the name stem. For ORDER1.SND the stem is ORDER1,
				// which is then matched against ORDER1.cab and ORDER1.CAB.
				int extensao = file.indexOf(".snd");
				if (extensao < 0) {
					extensao = file.indexOf(".SND");
				}
				file = file.substring(0, extensao);
				log.debug("file -->" + this.fileSND);
				log.debug("file -->" + file);

				FTPFile fTemp;
				// verifica se existe o arquivo cab
				fetchFile("*.CAB", cabCache, true);

				// busca o arquivo cab do snd
				FTPFile fCAB = null;
				// The loop has no break, so if both letter cases of the CAB exist, the one later
				// in sort order wins.
				for (Iterator<FTPFile> iterator = this.cabCache.iterator(); iterator
				.hasNext();) {
					Object o = iterator.next();
					fTemp = (FTPFile) o;
					if (fTemp.getName().equals(file + ".cab")
							|| fTemp.getName().equals(file + ".CAB")) {
						fCAB = fTemp;
					}

				}

				// verifica se o arquivo nao esta sendo processado
				if (fCAB != null) {
					waitIfFileIsInUse(fCAB);
				}

				if (fCAB != null) {
					this.fileCAB = fCAB;
					EmViaHeader header = createEmViaHeader(fCAB);
					this.files = header.getArquivo();
					// Sized to the header's file count. A missing file adds nothing and increments
					// nulos instead.
					result = new ArrayList<Object>(this.files.length);

					// baixando os arquivos indicados dentro do cabeçalho
					for (String file2 : this.files) {
						log.debug("Receiving file " + file2);
						IntegratorMessage msg = receiveMessage(file2);
						if (msg == null) {
							nulos++;
						} else {
							msg.setProperty("RECEIVER", getService().getLocalPart());
							msg.setProperty("SERVICE", getService().getLocalPart());
							result.add(msg);
						}
					}
				}

				if (fCAB == null || nulos > 0) {
					// An incomplete delivery (its CAB, or a file that the CAB names, is not there yet)
					// stays on the server: the next poll takes the next SND and lists the CABs again.
					this.sndCache.remove(fSND);
					this.cabCache.clear();
				}
			}

			boolean closeClient = false;
			// One missing file drops the whole result, even if the other files arrived. result is
			// non-null here because nulos only grows after the CAB has been found.
			if (nulos > 0) {
				log.error("THERE IS INTEGRATOR MESSAGES NULLABLE");
				if (result.isEmpty()) {
					log.error("THE SIZE OF NULLABLE MESSAGES AND POSSIBLE MESSAGES IS THE SAME, GOING TO RETURN NULL!");
				}
				closeClient = true;
				result = null;
			}

			// Only a non-empty result keeps the connection open, because afterProcessAllKeys uses
			// it to delete the delivered files.
			if (result == null || result.isEmpty()) {
				closeClient = true;
			}

			if (closeClient) {
				try {
					if (this.ftpClient != null) {
						this.ftpClient.quit();
					}
				} catch (Exception et) {
					log.error(et.getMessage(), et);
				}

				this.ftpClient = null;
			}

			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Metodo acionado a partir do listKeysToReceive. Consulta o tamanho do
	 * arquivo no servidor a cada meio segundo e aguarda ate que ele pare de
	 * mudar ou que o arquivo nao seja mais encontrado.
	 */
	private void waitIfFileIsInUse(FTPFile ftpFile) throws Exception {

		FTPFile file = ftpFile;

		long size;
		String fname = null;

		fname = file.getName();

		while (true) {

			// Size from the previous listing, compared half a second later against a fresh
			// listing.
			size = file.getSize();

			log.debug("Waiting " + fname);
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				// Nao necessario colocar tratamento para a excecao em questao
			}

			// Sizes of 100 then 250 loop again; 250 then 250 stop. In IEFTP mode an unmatched name
			// returns the old entry, whose size equals itself, so the loop ends. In the other
			// formats a missing file returns null and also ends the loop.
			if ((file = getFileInfo(fname, this.ftpClient, file)) != null) {
				if (file.getSize() == size) {
					break;
				}

			} else {
				break;
			}
		}

	}

	private EmViaHeader createEmViaHeader(FTPFile ftpFile) throws Exception {
		// Downloads the whole .CAB; the caller then uses only the header's file list.
		byte[] content = this.ftpClient.get(ftpFile.getName());
		log.trace("CAB Content \"" + ftpFile.getName() + "\"-->"
				+ new String(content));
		return EmViaUtil.buildEmViaHeader(content);
	}

	/**
	 * Faz um get para ler o arquivo indicado; se ele nao for encontrado,
	 * retorna null.
	 */
	private IntegratorMessage receiveMessage(String file) throws Exception {
		String fileName;
		IntegratorMessage msg = null;
		fileName = null;
		// An exact name is used as the filter, without a cache. A missing file gives null.
		FTPFile ftpFile = fetchFile(file, null, false);
		if (ftpFile != null) {
			waitIfFileIsInUse(ftpFile);
			fileName = ftpFile.getName();
		}
		if (fileName == null) {
			log.warn("File " + file + " not found");
		} else {
			msg = new IntegratorMessage(this.ftpClient.get(fileName));
			msg.setProperty("RECEIVED_FILENAME", fileName);
			// Size and date are optional. A failure while formatting them is logged at debug
			// level, and the message is still returned.
			try {
				msg.setProperty("RECEIVED_FILENAME_SIZE", String.valueOf(ftpFile
						.getSize()));
				msg.setProperty("RECEIVED_FILENAME_LASTMODIFIED", this.sdf
						.format(ftpFile.getDate()));
			} catch (Exception e) {
				log.debug(e.getMessage(), e);
			}
			// For example, deletableOnCommit=false gives wait=true.
			msg.setProperty("wait", String.valueOf(!deletableOnCommit));

		}
		return msg;
	}

	/**
	 * Lista os arquivos que atendem ao filtro; com cache, preenche-o ordenado e
	 * retorna o primeiro, sem cache retorna o ultimo arquivo lido.
	 */
	private FTPFile fetchFile(String filter, List<FTPFile> cache,
			boolean caseSensitive) throws Exception {
		FTPFile file = null;

		// A non-empty cache is served as it is, without contacting the server. A null cache forces
		// a listing on every call.
		if (cache == null || cache.isEmpty()) {
			String[] files = null;

			// Case handling here means listing both the upper-case and the lower-case mask, for
			// example *.SND and *.snd, and joining the two results.
			if (caseSensitive) {
				String[] files1 = this.ftpClient.dir(filter.toUpperCase(), true);
				String[] files2 = this.ftpClient.dir(filter.toLowerCase(), true);

				files = new String[files1.length + files2.length];

				int pos = 0;
				for (String sFile : files1) {
					files[pos++] = sFile;
				}
				for (String sFile : files2) {
					files[pos++] = sFile;
				}

				// Fim do tratamento de concantenacao
			} else {
				files = this.ftpClient.dir(filter, true);
			}
			
			log.debug(files.length + " files found");
			if (files.length > 0) {
				// IEFTP listings begin with a title line, which is skipped by starting at index 1.
				// Lines at index 3000 or higher are not read.
				this.isIEFTP = files[0].trim().startsWith("Filename (MSGKEY)");
				for (int counter = this.isIEFTP ? 1 : 0; counter < files.length
						&& counter < 3000; counter++) {
					final String line = files[counter];
					log.debug("Line Read: " + line);
					// In IEFTP mode every line after the title is parsed; otherwise totals and
					// directories are skipped. Lines that fail to parse are logged and dropped.
					if (this.isIEFTP || !isDirectoryOrHeader(line)) {
						try {
							log.debug("Adding Line: " + line);
							file = new FTPFile(line, this.isIEFTP, log);
							if (cache != null) {
								cache.add(file);
							}
						} catch (Exception sio) {
							log.debug("Line Not Compatible with FTP: " + line);
						}
					}
				}

				if (cache != null) {
					// Order comes from FTPFile.compareTo, so the first entry is the oldest or the
					// alphabetically first, depending on sortIndex.
					Collections.sort(cache);
				}
			}
		}

		if (cache != null && !cache.isEmpty()) {
			// The cast holds because both caches are created as LinkedLists.
			file = ((LinkedList<FTPFile>) cache).getFirst();
		}

		return file;
	}

	private FTPFile getFileInfo(String filename, FTPClient ftpClient,
			FTPFile old) throws Exception {
		if (this.isIEFTP) {
			// Matching is by name prefix, so a longer name beginning with the same text also
			// matches. With no match, the old entry is returned unchanged.
			String[] list = ftpClient.dir(this.filterMask, true);
			for (String element : list) {
				if (element.startsWith(filename)) {
					return new FTPFile(element, true, log);
				}

			}
			return old;
		} else {
			String[] list = ftpClient.dir(this.filterMask, true);
			for (int i = 0; i < list.length; i++) {
				if (!isDirectoryOrHeader(list[i])) {
					FTPFile ftpFile;
					try {
						ftpFile = new FTPFile(list[i], false, log);
					} catch (Exception sio) {
						log.debug("Line Not Compatible with FTP: " + list[i]);
						continue;
					}
					// Here the match is an exact comparison with old's name.
					if (ftpFile.getName().equals(old.getName())) {
						return ftpFile;
					}
				}
			}

			if (old != null)
				log.debug("File [" + old.getName() + "] not found in FTP after 1 "
						+ "second");
			return null;
		}
	}

	/**
	 * Unix listings start with a total line and mark directories with a leading d; DOS listings
	 * mark them with <DIR>.
	 */
	private boolean isDirectoryOrHeader(String line) {
		// header: total x (unix)
		return line.startsWith("total") || line.startsWith("d") ||
		// directory : <DIR> (dos)
		(line.indexOf("<DIR>") > -1);

	}

	/**
	 * One listing entry parsed into name, size and date. It is an inner class because compareTo
	 * reads the endpoint's sortIndex and the constructor uses its shared sdf.
	 */
	private class FTPFile implements Comparable {
		private transient Date date;

		private transient String fileName;

		private transient long size;

		public FTPFile(String lineRead, boolean isIEFTP, IntegratorLog log)
				throws Exception {
			String line = lineRead;
			// Example: "A.SND 512 230115 103000". The name runs up to the first space, and the
			// last 13 characters are the date. prevSpace is index 9, the search back from index 8
			// finds the space at 5, and the size is "512".
			if (isIEFTP) {
				log.debug("Using IEFTP Mode");
				EmViaReceiverEndpoint.this.sdf.applyPattern(IEFTP_MODE_PATTERN);
				line = line.trim();
				this.fileName = line.substring(0, line.indexOf(' '));
				int len = line.length();
				this.date = EmViaReceiverEndpoint.this.sdf.parse(line.substring(len - 13));
				int prevSpace = len - 14;
				this.size = Long.parseLong(line.substring(line.lastIndexOf(' ',
						prevSpace - 1) + 1, prevSpace));
			} else if (Character.isDigit(line.charAt(0))) {
				log.debug("Using DOS Mode");
				EmViaReceiverEndpoint.this.sdf.applyPattern(DOS_MODE_PATTERN);
				this.date = EmViaReceiverEndpoint.this.sdf.parse(line.substring(0, 17));
				this.fileName = line.substring(39).trim();
				this.size = Long.parseLong(line.substring(line.lastIndexOf(' ', 37) + 1,
						38));
			} else {
				log.debug("Using UNIX Mode");
				EmViaReceiverEndpoint.this.sdf.applyPattern(UNIX_MODE_PATTERN);
				// Example: "... 1234 Jan 15 10:30 FILE.SND". Counted from the colon, the date
				// spans 9 characters back to 3 forward ("Jan 15 10:30"). The size ends before the
				// space at colon-10, and the name starts at colon+4.
				int lastTwoDots = line.lastIndexOf(":");
				int beginSize = line.lastIndexOf(" ", lastTwoDots - 11);
				this.size = Long.parseLong(line
						.substring(beginSize + 1, lastTwoDots - 10));
				this.date = EmViaReceiverEndpoint.this.sdf.parse(line.substring(lastTwoDots - 9,
						lastTwoDots + 3));
				this.fileName = line.substring(lastTwoDots + 4).trim();
			}

		}

		public Date getDate() {
			return this.date;
		}

		public String getName() {
			return this.fileName;
		}

		public long getSize() {
			return this.size;
		}

		@Override
		public int compareTo(Object obj) {
			FTPFile other = (FTPFile) obj;
			int val = 0;
			// Case 0 orders by date, 1 by name ignoring case, and 2 by size.
			switch (EmViaReceiverEndpoint.this.sortIndex) {
			case 0:
				val = this.date.compareTo(other.date);
				break;
			case 1:
				val = this.fileName.compareToIgnoreCase(other.fileName);
				break;
			case 2:
				val = (int) (this.size - other.size);
			}

			return val;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Name: ").append(this.fileName);
			builder.append("\n");
			builder.append("Date: ").append(this.date);
			builder.append("\n");
			builder.append("Size: ").append(this.size);
			return builder.toString();
		}

	}

	public void stopReceiver() {
		// The exception is created only so that the log shows the call stack of the stop; it is
		// never thrown.
		Exception exception = new Exception(" ****** Stoping Component ***** ");
		log.error(exception.getMessage(), exception);
		// Emptying both caches makes the next poll list the server again instead of reusing old
		// entries.
		this.sndCache.clear();
		this.cabCache.clear();
		try {
			if (this.ftpClient != null) {
				this.ftpClient.quit();
			}
		} catch (Exception et) {
			log.error(et.getMessage(), et);
		}

		this.ftpClient = null;
	}

	@Override
	protected void afterProcessAllKeys() throws Exception {
		// Data files are deleted only when deletableOnCommit is set, but the SND and CAB files are
		// always deleted. This uses the connection left open by listKeysToReceive.
		// A listing that received nothing closed it, and there is nothing of it to delete.
		if (this.ftpClient == null) {
			return;
		}
		if (this.deletableOnCommit && this.files != null) {
			for (String element : this.files) {
				log.debug("Removing " + element);
				this.ftpClient.delete(element);
			}
		}

		if (this.fileSND != null) {
			log.debug("Removing " + this.fileSND.getName());
			this.ftpClient.delete(this.fileSND.getName());
			// Removing these entries keeps the next poll from taking the just-deleted SND or CAB
			// out of the caches.
			this.sndCache.remove(this.fileSND);
		}

		if (this.fileCAB != null) {
			log.debug("Removing " + this.fileCAB.getName());
			this.ftpClient.delete(this.fileCAB.getName());
			this.cabCache.remove(this.fileCAB);
		}

		try {
			if (this.ftpClient != null) {
				this.ftpClient.quit();
			}
		} catch (Exception et) {
			log.error(et.getMessage(), et);
		}

		this.ftpClient = null;
	}

	public void rollback() throws Exception {
		// Nothing is deleted on the server, so the next poll lists the server again and can take
		// the same delivery again.
		stopReceiver();
	}

	public String getDirectory() {
		return this.directory;
	}

	public String getFilterMask() {
		return this.filterMask;
	}

	public String getHostName() {
		return this.hostName;
	}

	public String getPassword() {
		return this.password;
	}

	public int getPort() {
		return this.port;
	}

	public int getTimeout() {
		return this.timeout / 1000;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setFilterMask(String filterMask) {
		this.filterMask = filterMask;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int secs) {
		// setTimeout(90) stores 90000, which is applied to the client when the next
		// listKeysToReceive connects.
		this.timeout = secs * 1000;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isDeletableOnCommit() {
		return this.deletableOnCommit;
	}

	public void setDeletableOnCommit(boolean deleteFile) {
		this.deletableOnCommit = deleteFile;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getTransferMode() {
		return this.transferMode;
	}

	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	public String getGivenname() {
		return this.givenname;
	}

	public void setGivenname(String givenname) {
		this.givenname = givenname;
	}

	public String getMsgId() {
		return this.msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getOrganization() {
		return this.organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getSurname() {
		return this.surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	/**
	 * validate sets this to MHSRJ1 when it is not configured.
	 */
	private String tSelector;

	public String getTSelector() {
		return tSelector;
	}

	public void setTSelector(String selector) {
		tSelector = selector;
	}

}
