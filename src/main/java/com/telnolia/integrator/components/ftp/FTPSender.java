package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.jbi.SenderLegacyComponent;

import javax.jbi.JBIException;

import org.apache.servicemix.jbi.MissingPropertyException;

/**
 * ftpSender
 * <p>
 * A FTP Sender Class
 * </p>
 */
public class FTPSender extends SenderLegacyComponent {
	private String hostName;
	private transient String userName;
	private String password;
	private String directory;
	private String fileName;
	/**
	 * Unlike in the receiver, a port of 0 is kept as given.
	 */
	private int port = 21;
	private boolean appendable;
	private int timeout = 120000;//FTP timeout default is 120 seconds
	private transient FTPConnectMode conMode;
	private transient FTPTransferType transferType;
	private boolean active;
	private boolean sshClient;
	private String transferMode;
	
	protected void init() throws JBIException {
		super.init();
		// An empty name counts as unset, so each message is stored under its RECEIVED_FILENAME.
		if (fileName != null && fileName.equals(""))
			fileName = null;
		if (hostName == null)
			throw new MissingPropertyException("HOSTNAME");
		if (directory == null)
			directory = "";
		conMode = active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV;
		// Only an exact "A" selects ASCII; anything else, null included, gives binary.
		transferType = "A".equals(transferMode) ? FTPTransferType.ASCII : FTPTransferType.BINARY;
	}

	/**
	 * Opens a fresh connection for every message and quits it after the upload. Returns NO_MESSAGE
	 * on success; on failure it quits and rethrows.
	 */
	public IntegratorMessage sendMessage(IntegratorMessage msg) 
			throws Exception {
		FTPClientInterface ftpClient;
		if (sshClient) {
			ftpClient = new SFTPClient(hostName, port);
		} else {
			ftpClient = new FTPClient(hostName, port);
		}
		ftpClient.setTimeout(timeout);
		ftpClient.debugResponses(Boolean.getBoolean("ftp.debug"));
		try {
			ftpClient.setConnectMode(conMode);
			ftpClient.login(userName, password);
			ftpClient.setType(transferType);
			// An empty directory keeps the login directory.
			if (!("".equals(directory)))
				ftpClient.chdir(directory);
			String myFileName = fileName;
			if (myFileName == null) {
				// Falls back to the name the receiver set on the message.
				myFileName = msg.getProperty("RECEIVED_FILENAME");
			}
			// evalFileName receives the name, the service's local part and the message; appendable
			// goes straight to put.
			ftpClient.put(msg.getMessage(), 
					IntegratorUtil.evalFileName(myFileName, this.getService().getLocalPart(), msg), 
					appendable);
			ftpClient.quit();
			log.debug("Mensagem enviada " + msg.getUniqueID(), msg);
			return NO_MESSAGE;
		} catch (Exception e) {
			try {
				// A failing quit is only logged, so the original exception is the one rethrown.
				ftpClient.quit();
			} catch (Exception ex) {
				log.debug("ignore exception " + ex.getMessage());
			}
			throw e;
		}
	}

	/** Getter for property directory.
	 * @return Value of property directory.
	 */
	public String getDirectory() {
		return directory;
	}
	/** Getter for property fileName.
	 * @return Value of property fileName.
	 */
	public String getFileName() {
		return fileName;
	}
	/** Getter for property hostName.
	 * @return Value of property hostName.
	 */
	public String getHostName() {
		return hostName;
	}
	/** Getter for property password.
	 * @return Value of property password.
	 */
	public String getPassword() {
		return password;
	}
	/** Getter for property port.
	 * @return Value of property port.
	 */
	public int getPort() {
		return port;
	}
	/** Getter for property timeout.
	 * @return Value of property timeout, in seconds.
	 */
	public int getTimeout() {
		return timeout / 1000;
	}
	/** Getter for property username.
	 * @return Value of property username.
	 */
	public String getUsername() {
		return userName;
	}
	/** Setter for property directory.
	 * @param value New value of property directory.
	 */
	public void setDirectory(String value) {
		directory = value;
	}
	/** Setter for property fileName.
	 * @param value New value of property fileName.
	 */
	public void setFileName(String value) {
		fileName = value;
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
		// Seconds in, milliseconds stored: 120 gives the default 120000.
		timeout = secs * 1000;
	}

	/** Setter for property username.
	 * @param value New value of property username.
	 */
	public void setUsername(String value) {
		userName = value;
	}
	public boolean isAppendable() {
		return appendable;
	}
	public void setAppendable(boolean appendable) {
		this.appendable = appendable;
	}
	public String getTransferMode() {
		return transferMode;
	}
	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isSshClient() {
		return sshClient;
	}
	public void setSshClient(boolean sshClient) {
		this.sshClient = sshClient;
	}
	
}
