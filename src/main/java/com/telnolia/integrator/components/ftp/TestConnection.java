/*
 * Checks whether an FTP server is reachable with the given settings. It logs in, applies the
 * timeout, connect mode and transfer type, changes to the directory if one is set, and always
 * quits afterwards. test returns true or false and keeps the failure text for getException.
 */
package com.telnolia.integrator.components.ftp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestConnection {

	private final transient String host;

	private final transient int port;

	private final transient String user;

	private final transient String pass;

	private transient String dir;
	
	private final transient FTPConnectMode conMode;
	
	private final transient FTPTransferType transferType;
	
	private transient String exception;

	private static final Log LOG = LogFactory.getLog(TestConnection.class); 
	
	/**
	 * @param host
	 * @param port
	 * @param user
	 * @param pass
	 * @param dir
	 */
	public TestConnection(String host, int port, String user, String pass, String dir, boolean active, String transferType) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;

		if (dir == null) {
			this.dir = "";
		} else {
			this.dir = dir;
		}

		this.conMode = active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV;
		// Only "A" selects ASCII; any other value, including null, gives BINARY.
		this.transferType = FTPTransferType.ASCII_CHAR.equals(transferType) ? FTPTransferType.ASCII : FTPTransferType.BINARY;

		LOG.info("Host: "+host);
		LOG.info("Port: "+port);
		LOG.info("User: "+user);
		LOG.info("Pass: ******");
		LOG.info("Dir : "+dir);
		LOG.info("ConMode: "+active);
		LOG.info("TranferType: "+transferType);
		
		
	}

	/**
	 * Realiza o teste de conexão
	 * 
	 * @return true se a conexão foi realizada com sucesso
	 */
	public boolean test() {
		FTPClient ftpClient = null;
		try {
			ftpClient = new FTPClient(host, port);
			ftpClient.login(user, pass);
			// Set only after login, so connecting and logging in happen before this two-minute
			// timeout applies.
			ftpClient.setTimeout(2 * 60 * 1000); //2min
			ftpClient.debugResponses(Boolean.getBoolean("ftp.debug"));

			ftpClient.setConnectMode(conMode);
			ftpClient.setType(transferType);

			if (!"".equals(dir)) {
				ftpClient.chdir(dir);
			}
		} catch (Exception e) {
			// Only the message is kept, and it is null for exceptions without one, so test can
			// return false while getException returns null.
			exception = e.getMessage();
			return false;
		} finally {
			try {
				if (ftpClient != null) {
					// Errors from quit are swallowed so they never turn a successful test into a
					// failure.
					ftpClient.quit();
				}
			} catch (Exception e) { /*ignora*/
				LOG.debug("ignore exception "+e.getMessage());
			}
		}

		return true;
	}

	/**
	 * @return mensagem da falha do último teste
	 */
	public String getException() {
		return exception;
	}

}
