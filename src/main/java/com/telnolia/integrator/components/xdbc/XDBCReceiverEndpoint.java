/*
 * Polls a database by running a fixed XML statement file through a StatementProcessor and turning
 * any non-empty result into one message. validate checks the connection properties and the file,
 * then loads the driver class. Each listKeysToReceive call rereads the file only when its
 * modification time has changed, opens a connection lazily with auto-commit off, runs the
 * statements and commits. Any failure rolls back, closes and forgets the connection so the next
 * poll reconnects, and stopReceiver closes whatever connection remains.
 */
package com.telnolia.integrator.components.xdbc;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.ReceiverComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.jbi.management.DeploymentException;

/**
 * Receiver Endpoint for XDBC BC. Runs the statements read from the statement
 * file and returns the result as a message.
 */

public class XDBCReceiverEndpoint extends ReceiverComponent implements XDBCEndpointType {
	private String driver;
	private transient Connection con;
	private String url;
	private String user;
	private String password;
	private transient File statementFile;
	/**
	 * One processor serves every poll; it is handed each newly opened connection.
	 */
	private final transient StatementProcessor stmtProc = new StatementProcessor();

	private transient String fileContents;
	/**
	 * File.lastModified never returns -1, so the first poll always reads the file.
	 */
	private transient long lastModifiedDate = -1;

	/**
	 * Validates the endpoint properties and loads the driver class.
	 * 
	 * @throws DeploymentException
	 *             If anything goes wrong.
	 */
	public void validate() throws DeploymentException {
		super.validate();
		if (driver == null) {
			throw new DeploymentException("Property DRIVER not informed.");
		}

		if (url == null) {
			throw new DeploymentException("Property URL not informed.");
		}
		if (user == null) {
			throw new DeploymentException("Property USERNAME not informed.");
		}

		if (password == null) {
			throw new DeploymentException("Property PASSWORD not informed.");
		}

		if (statementFile == null) {
			throw new DeploymentException("Property StatementFile not informed.");
		}
		if (!statementFile.exists()) {
			throw new DeploymentException("Statement File does not exists: " + statementFile);
		}
		try {
			// Loading the class lets the driver register itself with DriverManager, which
			// getConnection relies on later.
			Class.forName(driver);
		} catch (Exception e) {
			throw new DeploymentException("Class not found: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the statements of the statement file and returns the resulting
	 * message, or null when the result document is empty.
	 * 
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	public List<Object> listKeysToReceive() throws Exception {
		try{
			this.log.info("receiveXDBCMessages");
			checkInputFile();
			// A connection is opened when there is none yet or the previous one was closed;
			// auto-commit is off so every statement of one poll commits or rolls back together.
			if ((con == null) || con.isClosed()) {
				con = DriverManager.getConnection(url, user, password);
				stmtProc.setConnection(con);
				con.setAutoCommit(false);
			}
			String msg = stmtProc.getMessage(fileContents);
			con.commit();
			List<Object> result=null;
			// A result containing the text "XDBCDoc/" makes the method return null instead of a
			// one-element list.
			if ((msg != null) && (msg.indexOf("XDBCDoc/") == -1)){
				result= new ArrayList<Object>(1);
				result.add(new IntegratorMessage(msg.getBytes()));
			}
			return result;
		}catch(Exception e){
			if(con!=null){
				try{
					con.rollback();
				}catch(Exception ex){
					log.debug("ignore exception: "+ex.getMessage());
				}
				try{
					con.close();
				}catch(Exception ex){
					log.debug("ignore exception: "+ex.getMessage());					
				}
			}
			// Forgetting the connection makes the next poll open a new one and pass it to the
			// processor.
			con=null;
			throw e;
		}
	}

	/**
	 * Fails when the file is gone; otherwise the cached text is replaced only when the
	 * modification time differs from the last read, for example after the file is edited between
	 * polls. The bytes are decoded with the platform default charset.
	 */
	private void checkInputFile() throws Exception {
		if (!statementFile.exists()) {
			throw new FileNotFoundException("File '" + statementFile + "' not found.");
		}
		long filelmd = statementFile.lastModified();
		if (lastModifiedDate != filelmd) {
			lastModifiedDate = filelmd;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[4096];
			int len;
			FileInputStream fis = new FileInputStream(statementFile);
			try {
				while ((len = fis.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
				fileContents = baos.toString();
			} finally {
				if (fis != null) {
					fis.close();
				}
				if (baos != null) {
					baos.close();
				}
			}
		}
	}

	/**
	 * Releases resources for XDBCReceiverEndpoint.<br>
	 * Closes the connection.
	 */
	public void stopReceiver() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception ex) {
			log.debug("ignore exception: "+ex.getMessage());
		}
	}

	/**
	 * Nothing to do here: listKeysToReceive commits or rolls back its own connection.
	 */
	public void rollback() throws Exception {
	}

	public void commit() throws Exception {
	}

	/**
	 * @return Returns the driver.
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return Returns the statementFile.
	 */
	public File getStatementFilePath() {
		return statementFile;
	}

	/**
	 * @return Returns the url.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return Returns the user.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param driver
	 *            The driver to set.
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * @param password
	 *            The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param statementFile
	 *            The statementFile to set.
	 */
	public void setStatementFile(File statementFile) {
		this.statementFile = statementFile;
	}

	/**
	 * @param url
	 *            The url to set.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @param user
	 *            The user to set.
	 */
	public void setUser(String user) {
		this.user = user;
	}
}
