/*
 * Polling receiver for a single file on an FTP host. listKeysToReceive opens a connection, lists
 * the file and, when it exists, reads it into one IntegratorMessage. The connection is then kept
 * in the ftp field. Afterwards the framework calls either afterProcess, which deletes the file and
 * closes the connection, or onError, which only closes it. The file therefore stays on the host
 * when processing fails.
 */
package com.telnolia.integrator.components.proceda;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ftp.FTPClient;
import com.telnolia.integrator.components.ftp.FTPConnectMode;
import com.telnolia.integrator.components.ftp.FTPTransferType;
import com.telnolia.integrator.core.ReceiverComponent;

import java.util.ArrayList;
import java.util.List;

import javax.jbi.management.DeploymentException;

/**
 * Receives the file fileName from the PROCEDA host by FTP (port 21, ASCII, active mode, like
 * PROCEDASenderEndpoint) and deletes it there once the message is sent.
 */
public class PROCEDAReceiverEndpoint extends ReceiverComponent implements
		PROCEDAEndpointType {

	private String hostName;

	private String userName;

	private String password;

	private String fileName;

	/** Connection held from the listing until the file is deleted */
	private transient FTPClient ftp;

	/**
	 * Checks run in order and report only the first missing property.
	 */
	public void validate() throws DeploymentException {
		// The inherited checks run before the FTP properties are checked.
		super.validate();
		if (hostName == null) {
			throw new DeploymentException("Property HOSTNAME not informed.");
		} else if (userName == null) {
			throw new DeploymentException("Property USERNAME not informed.");
		} else if (password == null) {
			throw new DeploymentException("Property PASSWORD not informed.");
		} else if (fileName == null) {
			throw new DeploymentException("Property FILENAME not informed.");
		}
	}

	/**
	 * Returns the file as a one-message list, or null when the host has no such file.
	 */
	public List<Object> listKeysToReceive() throws Exception {
		// The constructor connects on the default FTP port. Any failure from here on reaches the
		// catch below, which closes the connection.
		ftp = new FTPClient(hostName);
		try {
			// The two-minute limit applies both to the control connection and to data transfers.
			ftp.setTimeout(120 * 1000); // timeout de 2 min.
			// Debug logging is on only when the ftp.debug system property is "true".
			ftp.debugResponses(Boolean.getBoolean("ftp.debug"));
			ftp.login(userName, password);
			ftp.setType(FTPTransferType.ASCII);
			ftp.setConnectMode(FTPConnectMode.ACTIVE);
			// fileName is used as the NLST mask. An empty result, which includes the 450/550 "no
			// files" reply, closes the connection and returns null, meaning nothing to receive.
			if (ftp.dir(fileName, false).length == 0) {
				close();
				return null;
			}
			// The whole file is read into memory, decoded as ASCII transfer type.
			IntegratorMessage msg = new IntegratorMessage(ftp.get(fileName));
			msg.setProperty("RECEIVER", getService().getLocalPart());
			msg.setProperty("SERVICE", getService().getLocalPart());
			msg.setProperty("RECEIVED_FILENAME", fileName);
			List<Object> result = new ArrayList<Object>();
			result.add(msg);
			// The connection stays open on purpose: afterProcess needs it to delete the file.
			return result;
		} catch (Exception e) {
			// Whatever fails, the connection is closed before the exception goes up, so no socket
			// is left open.
			close();
			throw e;
		}
	}

	/**
	 * Deletes the received file on the host, so the next listing does not find it again.
	 */
	protected void afterProcess(Object key) throws Exception {
		try {
			// close runs in finally, so the connection is released even when the delete is
			// refused.
			ftp.delete(fileName);
		} finally {
			close();
		}
	}

	protected void onError(Object key) throws Exception {
		// On error the file is not deleted, so the next poll receives it again.
		close();
	}

	private void close() {
		// Failures of QUIT or disconnect are only logged at debug level, so closing never throws.
		try {
			if (ftp != null) {
				ftp.quit();
			}
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
		// Cleared so that the next poll always opens a new connection.
		ftp = null;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
