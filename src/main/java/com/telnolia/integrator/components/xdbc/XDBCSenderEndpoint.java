/*
 * Executes the XDBC statements carried by each incoming message against a pooled connection and
 * replies with the XML result. activate builds a new BasicDataSource from the configured driver,
 * URL and credentials, and deactivate closes it. processMessage borrows a connection, runs the
 * message through a new StatementProcessor, commits, and returns the connection to the pool
 * whatever the outcome. Each message therefore runs in its own transaction, and a failure rolls
 * back everything that message did.
 */
package com.telnolia.integrator.components.xdbc;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.sql.Connection;

import javax.jbi.management.DeploymentException;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Sender Endpoint for XDBC BC. Runs the statements of each received message
 * and returns the result as a message.
 */
public class XDBCSenderEndpoint extends IntegratorProviderComponent implements XDBCEndpointType{
	private String driver;
	private String url;
	private String user;
	private String password;
	private boolean ignoreSqlErrors;
		
	/**
	 * Replaced on every activate; volatile so threads processing messages see the pool created
	 * there.
	 */
	private transient volatile BasicDataSource dataSource = new BasicDataSource();
	
	/**
	 * Activates the endpoint and configures the connection pool.
	 */
	public synchronized void activate() throws Exception {
		super.activate();
		log.info("Creating BasicDataSource.");
		dataSource = new BasicDataSource();
		dataSource .setDriverClassName(driver);
		dataSource .setUrl(url);
		dataSource .setUsername(user);
		dataSource .setPassword(password);
		// The pool starts with 5 connections and hands out at most 20 at once.
		dataSource .setInitialSize(5);
		dataSource.setMaxActive(20);

		// Pooled connections start without auto-commit, so processMessage alone decides when to
		// commit or roll back.
		dataSource .setDefaultAutoCommit(false);
	}

	/**
	 * Deactivates the endpoint and closes the connection pool.
	 */
	public synchronized void deactivate() throws Exception {
		try {
			super.deactivate();
		} finally {
			// The pool is closed even when the base deactivate throws.
			dataSource.close();
		}
	}
	/**
	 * Validates the endpoint properties.
	 * 
	 * @throws DeploymentException
	 *             If anything goes wrong.
	 */
	public void validate() throws DeploymentException {
		super.validate();
		if (url == null) {
			throw new DeploymentException("Property URL not informed.");
		}
		if (user == null) {
			throw new DeploymentException("Property USERNAME not informed.");
		}

		if (password == null) {
			throw new DeploymentException("Property PASSWORD not informed.");
		}
	}

	/**
	 * Process the BC message.
	 * 
	 * @param msg
	 *            Received message.
	 * @return Response to the message (if necessary).
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception{
		Connection con=null;
		// A new processor per message keeps its variable table and date formatter apart from
		// messages processed at the same time.
		StatementProcessor stmtProc = new StatementProcessor();
		
		try{
			con = dataSource .getConnection();
			stmtProc.setConnection(con);
			stmtProc.setIgnoreSqlErrors(ignoreSqlErrors);
			// The message bytes are decoded with the platform default charset.
			String msgStr =  stmtProc.getMessage(new String(msg.getMessage()));
			con.commit();
			
			IntegratorMessage returnMsg=null;
			if(msgStr!=null){
				returnMsg = new IntegratorMessage(msgStr.getBytes());
			}
			return returnMsg;
		}catch(Exception e){
			try{
				if(con!=null){
					con.rollback();
				}
			}catch(Exception ex){
				log.debug("ignore exception: "+ex.getMessage());
			}
			// The original failure is rethrown after the rollback; the finally block still returns
			// the connection to the pool.
			throw e;
		}finally{
			if(con!=null){
				try{
					// Closing a pooled connection hands it back to the pool for the next message.
					con.close();
				}catch(Exception ex){
					log.debug("ignore exception: "+ex.getMessage());
				}
			}
		}
	}

	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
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
	 * @return Returns the driver.
	 */
	public String getDriver() {
		return driver;
	}
	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @param url The url to set.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @param user The user to set.
	 */
	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * @param driver The driver to set.
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}
	/**
	 * @return Returns the ignoreSqlErrors.
	 */
	public boolean isIgnoreSqlErrors() {
		return this.ignoreSqlErrors;
	}
	/**
	 * @param ignoreSqlErrors The ignoreSqlErrors to set.
	 */
	public void setIgnoreSqlErrors(boolean ignoreSqlErrors) {
		this.ignoreSqlErrors = ignoreSqlErrors;
	}
}
