/*
 * Progress dialect, chosen by codes 0 and 1: names are lower-cased with underscores turned into
 * hyphens and double-quoted, the table is put in the pub schema, writes are committed, statements
 * are scroll-insensitive and read-only, and selects get a trailing lock hint.
 */
package com.telnolia.integrator.components.datasuleai.connection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class FilaEAIDAOProgress extends AbstractFilaEAIDAO implements Serializable {
	public static final String NG_VERSION = "$PRODUCTVERSION$1.00$COMPONENTVERSION$0001$";

	private static final long serialVersionUID = -2985705193475899499L;

	protected FilaEAIDAOProgress() {
		// nothing
	}

	@Override
	public String formatField(String field) {
		// For example, num_estado becomes num-estado, without quotes.
		return field.replace('_', '-');
	}

	@Override
	protected String formatQueryTable(String table) {
		// For example, fila_eai becomes pub."fila-eai".
		return "pub.\"" + table.toLowerCase(Locale.ENGLISH).replace('_', '-') + "\"";
	}

	@Override
	protected String formatQueryField(String field) {
		return "\"" + field.toLowerCase(Locale.ENGLISH).replace('_', '-') + "\"";
	}

	@Override
	protected boolean usesTransaction() {
		return true;
	}

	@Override
	protected boolean hasExtraFields() {
		return false;
	}

	@Override
	protected PreparedStatement prepareStatement(Connection con, String query) throws SQLException {
		return con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	protected void addWithClause(StringBuilder query) {
		// createSelect calls this after ORDER BY, so the query ends with this clause.
		query.append(" WITH (READPAST NOWAIT)");
	}
}
