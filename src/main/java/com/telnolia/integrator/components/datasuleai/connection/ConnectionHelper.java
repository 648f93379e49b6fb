/*
 * Keeps one JDBC connection per helper and shares a static, blocking commons-pool pool of helpers
 * among all callers. getInstance creates the pool on its first call, borrows a helper, gives it
 * the caller's properties and log, and opens a connection with auto-commit off and read-committed
 * isolation. getConnection reopens the connection when it is missing or closed. close closes the
 * connection and gives the helper back to the pool, so each getInstance needs a matching close.
 */
package com.telnolia.integrator.components.datasuleai.connection;

import com.telnolia.integrator.util.IntegratorLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class ConnectionHelper {

	private transient IntegratorLog log;
	private transient Connection connection;
	/**
	 * Shared by every helper; it is created once, under the synchronized getInstance, and never
	 * replaced.
	 */
	private static KeyedObjectPool pool;
	private static int poolSize = 8;

	private transient Properties props = new Properties();

	public static synchronized ConnectionHelper getInstance(Properties props, IntegratorLog log) throws Exception {

		if (pool == null) {
			// Maximum number of active connections
			String sPoolSize = System.getProperty("integrator.datasul.poolSize", String.valueOf(poolSize));
			// The pool size comes from the system property integrator.datasul.poolSize, default 8,
			// and is read only when the pool is first built; later changes to the property are
			// ignored.
			poolSize = Integer.parseInt(sPoolSize);
			log.debug("Pool Size:" + poolSize);
			// Borrowers block once all slots are out, and a wait of 0 lets them wait with no time
			// limit until some helper is returned by close.
			pool = new GenericKeyedObjectPool(new ConnectionPoolFactory(), poolSize, GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK, 0L);
		}

		ConnectionHelper conn = null;

		try {
			// The key is always null, so all helpers share one keyed sub-pool.
			conn = (ConnectionHelper) pool.borrowObject(null);
			conn.setProperties(props);
			conn.setLog(log);
			conn.createConnection();
		} catch (Exception e) {
			log.error("Erro ao estabelecer conexão com Datasul EAI: " + e.getMessage(), e);
		}

		return conn;
	}

	public void close() {
		try {
			// close connection
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
				log.debug("Datasul EAI disconected");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Runs in finally, so the helper goes back to the pool even when closing the
				// connection failed.
				pool.returnObject(null, this);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * @param log
	 *            The log to set.
	 */
	public void setLog(IntegratorLog log) {
		this.log = log;
	}

	/**
	 * @param props
	 *            The props to set.
	 */
	public void setProperties(Properties props) {
		this.props = props;
	}

	/**
	 * 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private Connection createConnection() throws ClassNotFoundException, SQLException {

		log.debug("Conecting Datasul EAI");

		String jdbcURL = this.props.getProperty("JDBC_URL");
		String jdbcDriver = this.props.getProperty("JDBC_DRIVER");
		String jdbcUser = props.getProperty("JDBC_USER");
		String jdbcPass = props.getProperty("JDBC_PASS");

		log.debug("URL : " + jdbcURL);
		log.debug("Driver Manager : " + jdbcDriver);
		log.debug("USER : " + jdbcUser);
		log.debug("PASS : ******");

		// Loads the driver class named by JDBC_DRIVER; a missing class throws
		// ClassNotFoundException before any connection attempt.
		Class.forName(jdbcDriver);

		try {
			// Without JDBC_USER the URL-only overload is used, so credentials may sit in the URL
			// itself.
			if (jdbcUser == null) {
				this.connection = DriverManager.getConnection(jdbcURL);
			} else {
				this.connection = DriverManager.getConnection(jdbcURL, jdbcUser, jdbcPass);
			}
			this.connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			log.debug("Datasul EAI Conected");
		} catch (SQLException e) {
			// This message from DriverManager is wrapped in a new exception telling the operator
			// to check that the Progress native libraries are installed and match the JVM's
			// 32/64-bit build.
			if (e.getMessage().startsWith("No suitable driver found")) {
				String message = "Verifique se as DLLs do Progress estão devidamente instaladas e se são compatíveis com a especificação da JVM (32/64bits).";
				log.info("************************************************************");
				log.info(e.getMessage());
				log.info(message);
				log.info("************************************************************");
				SQLException exc = new SQLException(message, e);
				throw exc;
			} else {
				throw e;
			}
		}

		// With auto-commit off, writes stay pending until a DAO calls commit.
		this.connection.setAutoCommit(false);

		return this.connection;
	}

	protected boolean tinyintToBoolean(Integer value) {
		// Only 1 maps to true, any other number to false; a null argument throws
		// NullPointerException when unboxed.
		return value.intValue() == 1 ? true : false;
	}

	protected int booleanToTinyint(Boolean flag) {
		return flag.booleanValue() ? 1 : 0;
	}

	public void closeConnection() {

		this.log.debug("Close Database Connection...");

		try {
			// Unlike close, this keeps the field set and does not return the helper to the pool;
			// getConnection later sees the closed connection and reopens it.
			this.connection.close();
			this.log.debug("Database connection is closed");
		} catch (SQLException sqlex) {
			this.log.error(sqlex.getMessage(), sqlex);
		}
	}

	/**
	 * Reconnects when the connection is null or closed. Errors from that reconnect are logged
	 * and rethrown; a SQL failure gets one more attempt first. If isClosed itself throws, it
	 * reconnects once and rethrows any failure.
	 */
	public Connection getConnection() throws ClassNotFoundException, SQLException {
		try {
			if ((this.connection == null) || (this.connection.isClosed())) {
				try {
					this.createConnection();
				} catch (ClassNotFoundException e) {
					this.log.error(e.getMessage(), e);
					throw e;
				} catch (SQLException e) {
					// A refused connection logs a short timeout message and keeps the stack trace
					// at debug level; either way the exception is rethrown.
					if (e.getMessage().contains("Connection refused: connect")) {
						this.log.error("Não foi possível conectar-se ao Datasul EAI: timeout.");
						this.log.debug(e.getMessage(), e);
					} else {
						this.log.error(e.getMessage(), e);
					}
					throw e;
				}
			}

		} catch (SQLException se) {

			try {
				this.createConnection();
			} catch (ClassNotFoundException e) {
				this.log.error(e.getMessage(), e);
				throw e;
			} catch (SQLException e) {
				this.log.error(e.getMessage(), e);
				throw e;
			}

		}
		return this.connection;
	}

}
