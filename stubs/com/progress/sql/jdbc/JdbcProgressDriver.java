package com.progress.sql.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * STAND-IN, not the Progress JDBC driver (which is not served). It takes the URL that the Datasul
 * EAI endpoints build, jdbc:jdbcprogress:T:server:port:database;user=..;password=.., and hands the
 * connection to the H2 database served at server:port (jdbc:h2:tcp://server:port/database; H2
 * must be on the class path). The Progress lock hint " WITH (READPAST NOWAIT)" that ends the
 * queue select has no H2 counterpart and is left out of the statements.
 */
public class JdbcProgressDriver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new JdbcProgressDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @return server, port, database, user and password of a URL of this driver, or null
	 */
	protected String[] parse(String url) {
		String prefix = "jdbc:jdbcprogress:T:";
		if (!url.startsWith(prefix)) {
			return null;
		}
		String[] parts = url.substring(prefix.length()).split(";");
		String[] location = parts[0].split(":", 3);
		Properties props = options(parts);
		return new String[] { location[0], location[1], location[2], props.getProperty("user"),
				props.getProperty("password", "") };
	}

	/**
	 * The name=value options that follow the location, separated by ';'.
	 */
	protected Properties options(String[] parts) {
		Properties props = new Properties();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				props.setProperty(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
		return props;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		String[] p = parse(url);
		if (p == null) {
			return null;
		}
		final Connection con = DriverManager.getConnection("jdbc:h2:tcp://" + p[0] + ":" + p[1] + "/" + p[2], p[3], p[4]);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("prepareStatement")) {
							args[0] = ((String) args[0]).replace(" WITH (READPAST NOWAIT)", "");
						}
						try {
							return method.invoke(con, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	public boolean acceptsURL(String url) {
		return parse(url) != null;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
