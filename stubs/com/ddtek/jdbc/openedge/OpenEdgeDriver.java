package com.ddtek.jdbc.openedge;

import com.progress.sql.jdbc.JdbcProgressDriver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * STAND-IN, not the OpenEdge JDBC driver (which is not served). It takes the URL that the Datasul
 * EAI endpoints build,
 * jdbc:datadirect:openedge://server:port;databaseName=database;user=..;password=.., and hands the
 * connection to the H2 database served at server:port, as the Progress stand-in
 * (com.progress.sql.jdbc.JdbcProgressDriver) does.
 */
public class OpenEdgeDriver extends JdbcProgressDriver {

	static {
		try {
			DriverManager.registerDriver(new OpenEdgeDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	protected String[] parse(String url) {
		String prefix = "jdbc:datadirect:openedge://";
		if (!url.startsWith(prefix)) {
			return null;
		}
		String[] parts = url.substring(prefix.length()).split(";");
		String[] location = parts[0].split(":", 2);
		Properties props = options(parts);
		return new String[] { location[0], location[1], props.getProperty("databaseName"), props.getProperty("user"),
				props.getProperty("password", "") };
	}
}
