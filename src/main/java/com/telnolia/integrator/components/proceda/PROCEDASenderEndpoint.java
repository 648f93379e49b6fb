/*
 * Provider endpoint that sends each message to a host over FTP and answers with the contents of a
 * local protocol file. The protocol file must exist first, with one waiting retry. Then the
 * message is uploaded under fileName and an optional JCL file is submitted. Finally the protocol
 * file is read into memory, deleted and returned as the reply. Host, user, password and file name
 * are checked by validate at deployment.
 */
package com.telnolia.integrator.components.proceda;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ftp.FTPClient;
import com.telnolia.integrator.components.ftp.FTPConnectMode;
import com.telnolia.integrator.components.ftp.FTPTransferType;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import javax.jbi.management.DeploymentException;

public class PROCEDASenderEndpoint extends IntegratorProviderComponent implements
		PROCEDAEndpointType {

	private String hostName;

	private String userName;

	private String password;

	private String fileName;

	private String protocol;

	private String jclFile;

	/**
	 * Measured in seconds, because processMessage passes it to TimeUnit.SECONDS.sleep; the default
	 * of 120 gives one two-minute wait.
	 */
	private long protocolInterval = 120L;

	/**
	 * Properties are checked in this order, so only the first missing one is reported.
	 */
	public void validate() throws DeploymentException {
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

	@SuppressWarnings("all")
	protected IntegratorMessage processMessage(IntegratorMessage msg)
			throws Exception {

		File file = new File(protocol);

		// Only one wait and recheck is made; if the file is still absent, the message fails before
		// any FTP connection is opened.
		if (!file.exists()) {
			TimeUnit.SECONDS.sleep(protocolInterval); // wait before the next try...
			if (!file.exists()) {
				throw new Exception("Protocol not available");
			}
		}

		FTPClient ftp = new FTPClient(hostName);
		// The timeout is in milliseconds: 120 * 1000 = 120000 ms, two minutes.
		ftp.setTimeout(120 * 1000); // timeout de 2 min.
		// Boolean.getBoolean reads the ftp.debug system property and is true only when it equals
		// "true", ignoring case.
		ftp.debugResponses(Boolean.getBoolean("ftp.debug"));

		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			ftp.login(userName, password);
			ftp.setType(FTPTransferType.ASCII);
			// Record attributes are sent as a SITE command before the upload, so they apply to the
			// file written by put.
			ftp.site("lrecl=341 recfm=vb");
			ftp.setConnectMode(FTPConnectMode.ACTIVE);

			ftp.put(msg.getMessage(), fileName);

			if (jclFile != null){
				// FILETYPE=JES makes the server treat the next put as a job submission rather than
				// a file store.
				ftp.site("FILETYPE=JES");
				ftp.put(jclFile, jclFile);
			}

			// Copies the protocol file into memory in 32 KB chunks until read returns -1 at end of
			// file.
			int len;
			byte buf[] = new byte[32 * 1024]; // 32k buffer
			while ((len = fis.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}

			fis.close();
			baos.close();

			// The file is deleted only after a successful upload and full read, so a failed
			// attempt leaves it in place for the next message.
			file.delete();

			return new IntegratorMessage(baos.toByteArray());
		} finally {
			// Closing again here covers the exception path; any failure is only logged at debug so
			// it does not mask the result or the original exception.
			try {
				fis.close();
				baos.close();
				ftp.quit();
			} catch (Exception e) {
				log.debug(e.getMessage(), e);
			}
		}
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

	public String getJclFile() {
		return jclFile;
	}

	public void setJclFile(String jclFile) {
		this.jclFile = jclFile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public long getProtocolInterval() {
		return protocolInterval;
	}

	public void setProtocolInterval(long protocolInterval) {
		this.protocolInterval = protocolInterval;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
