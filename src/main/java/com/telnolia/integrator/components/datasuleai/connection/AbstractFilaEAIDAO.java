/*
 * Builds and runs the SQL for the fila_eai queue table over a JDBC connection taken from a
 * ConnectionHelper, with each database dialect supplied by a subclass. getInstance picks the
 * subclass from a numeric code and hands it the helper; createSelect then reads pending rows,
 * executeInsert writes new ones and executeUpdate moves a row from one num_estado to another.
 * Every table and column name goes through the abstract formatQueryTable and formatQueryField
 * hooks. usesTransaction, hasExtraFields, prepareStatement and addWithClause let a dialect add a
 * commit, extra insert columns, statement options or a trailing clause.
 */
package com.telnolia.integrator.components.datasuleai.connection;

import com.telnolia.integrator.util.IntegratorLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public abstract class AbstractFilaEAIDAO {

	/**
	 * Set only by getInstance here; every query method calls its getConnection, so a DAO not built
	 * through getInstance has no helper.
	 */
	protected transient ConnectionHelper connHelper;
	private final static IntegratorLog LOG = new IntegratorLog(AbstractFilaEAIDAO.class);

	/**
	 * Codes 0 and 1 both give the Progress dialect, 2 the bracket-quoting dialect and 3 the Oracle
	 * dialect. Any other code returns null without storing the helper, so callers must check the
	 * result.
	 */
	public static AbstractFilaEAIDAO getInstance(int database, ConnectionHelper connHelper) {
		AbstractFilaEAIDAO dao;
		if (database == 2) {
			dao = new FilaEAIDAOSQL();
		} else if (database == 3) {
			dao = new FilaEAIDAOOracle();
		} else if (database == 1) {
			dao = new FilaEAIDAOProgress();
		} else if (database == 0) {
			dao = new FilaEAIDAOProgress();
		} else {
			dao = null;
		}
		if (dao != null) {
			dao.connHelper = connHelper;
		}
		return dao;
	}

	/*
	 * DATABASE DEPENDENT METHODS
	 */

	protected abstract String formatQueryTable(String table);

	/**
	 * Used for every name placed in SQL text, whereas formatField is public and only turns a plain
	 * name into the dialect's spelling, without quoting.
	 */
	protected abstract String formatQueryField(String field);

	public abstract String formatField(String field);

	/**
	 * When true, executeInsert and executeUpdate call commit on the connection after the statement
	 * runs.
	 */
	protected abstract boolean usesTransaction();

	/**
	 * When true, executeInsert adds three upper-cased copy columns and a sequence-filled
	 * PROGRESS_RECID to the insert.
	 */
	protected abstract boolean hasExtraFields();

	/**
	 * Dialects override this to change cursor type or concurrency; executeUpdate does not use it.
	 */
	protected PreparedStatement prepareStatement(Connection con, String query) throws SQLException {
		return con.prepareStatement(query);
	}

	/*
	 * QUERIES
	 */

	public ResultSet createSelect(String documentType, String application, int lastMaxRows) {
		// Builds the SELECT, binds the filter values and returns the open ResultSet; any SQL or
		// driver-loading failure is logged and null is returned instead.
		try {

			Connection con = this.connHelper.getConnection();

			StringBuilder query = new StringBuilder();

			// Reads the system property datasul.max.rows (default 20) and takes the larger of it
			// and lastMaxRows; with no property, lastMaxRows 50 gives 50 and lastMaxRows 5 gives
			// 20.
			int maxRows = Math.max(Integer.getInteger("datasul.max.rows", 20).intValue(), lastMaxRows);

			query.append(" SELECT ");
			query.append(formatQueryField("num_prioridade"));
			query.append(", ").append(formatQueryField("cod_tipo_transacao"));
			query.append(", ").append(formatQueryField("des_versao_programa"));
			query.append(", ").append(formatQueryField("tracking_id"));
			query.append(", ").append(formatQueryField("cod_programa"));
			query.append(", ").append(formatQueryField("des_conteudo"));
			query.append(", ").append(formatQueryField("cdn_tipo_fila"));
			query.append(", ").append(formatQueryField("num_sequencia_fila"));
			query.append(", ").append(formatQueryField("dta_geracao"));
			query.append(", ").append(formatQueryField("num_parte"));
			query.append(", ").append(formatQueryField("num_total_partes"));
			query.append(" FROM ").append(formatQueryTable("fila_eai"));

			// The WHERE clause must come first because its placeholders are bound below in the
			// same order, documentType values before application values; ORDER BY and then the
			// dialect's trailing clause follow.
			addSelectWhere(query, documentType, application);

			addSelectOrderBy(query);

			addWithClause(query);

			LOG.debug("Query: " + query);

			PreparedStatement stmt = this.prepareStatement(con, query.toString());

			stmt.setMaxRows(maxRows);

			int count = 1;

			// A value with one token is bound as the whole string; with several, each token gets
			// its own placeholder. For example, "A;B" binds "A" to 1 and "B" to 2, and the
			// application values then start at 3.
			if (documentType != null && documentType.length() > 0) {
				StringTokenizer tokenizer = new StringTokenizer(documentType, ";");
				if (tokenizer.countTokens() == 1) {
					stmt.setString(count++, documentType);
				} else {
					for (int i = 0, countTokens = tokenizer.countTokens(); i < countTokens; i++) {
						stmt.setString(count++, tokenizer.nextToken());
					}
				}
			}

			if (application != null && application.length() > 0) {
				StringTokenizer tokenizer = new StringTokenizer(application, ";");
				if (tokenizer.countTokens() == 1) {
					stmt.setString(count++, application);
				} else {
					for (int i = 0, countTokens = tokenizer.countTokens(); i < countTokens; i++) {
						stmt.setString(count++, tokenizer.nextToken());
					}
				}
			}

			// The statement is not closed here, since closing it would close the ResultSet that
			// the caller reads.
			return stmt.executeQuery();

		} catch (SQLException se) {
			LOG.error(se.getMessage(), se);

		} catch (ClassNotFoundException cnfe) {
			LOG.error(cnfe.getMessage(), cnfe);
		}

		return null;
	}

	protected void addWithClause(StringBuilder query) {
		// do nothing
	}

	private void addSelectWhere(StringBuilder query, String documentType, String application) {
		// Only rows with cdn_tipo_fila 1, num_estado 0 and cdn_tipo_mensagem 0 are read;
		// executeInsert writes cdn_tipo_fila 2, so rows it adds never match here.
		query.append(" WHERE ").append(formatQueryField("cdn_tipo_fila")).append(" = 1");
		query.append(" AND ").append(formatQueryField("num_estado")).append(" = 0");
		query.append(" AND ").append(formatQueryField("cdn_tipo_mensagem")).append(" = 0");

		// Emits one placeholder per semicolon-separated token, so "A;B;C" becomes IN (?, ?, ?).
		// The loop can test countTokens each pass because no token is consumed, so the count stays
		// fixed.
		if (documentType != null && documentType.length() > 0) {
			query.append(" AND ").append(formatQueryField("cod_tipo_transacao")).append(" IN (");
			String comma = "";
			StringTokenizer tokenizer = new StringTokenizer(documentType, ";");
			if (tokenizer.countTokens() == 1) {
				query.append('?');
			} else {
				for (int i = 0; i < tokenizer.countTokens(); i++) {
					query.append(comma).append('?');
					comma = ", ";
				}
			}
			query.append(") ");
		}
		if (application != null && application.length() > 0) {
			query.append(" AND ").append(formatQueryField("cod_programa")).append(" IN (");
			String comma = "";
			StringTokenizer tokenizer = new StringTokenizer(application, ";");
			if (tokenizer.countTokens() == 1) {
				query.append('?');
			} else {
				for (int i = 0; i < tokenizer.countTokens(); i++) {
					query.append(comma).append('?');
					comma = ", ";
				}
			}
			query.append(") ");
		}

	}

	private void addSelectOrderBy(StringBuilder query) {

		// Rows come back grouped by queue type and state, then by priority and generation date,
		// with the sequence and part number keeping a multi-part message's parts in order.
		query.append(" ORDER BY ").append(formatQueryField("cdn_tipo_fila"));
		query.append(", ").append(formatQueryField("num_estado"));
		query.append(", ").append(formatQueryField("num_prioridade"));
		query.append(", ").append(formatQueryField("dta_geracao"));
		query.append(", ").append(formatQueryField("num_sequencia_fila"));
		query.append(", ").append(formatQueryField("num_parte"));
	}

	/**
	 * Always returns null. A failure is logged and thrown, so the caller rolls its message back.
	 */
	public String executeInsert(int priority, String dbDate, int numSeq, int insertNumPart, int insertTotalPartes,
			String insertTransactionType, String msg, int value_time_zone, String insertApplicationVersion,
			String insertApplication, int insertTrackingID, String referenciaConteudo, String valueOracle)
			throws SQLException, ClassNotFoundException {

		try {

			Connection con = this.connHelper.getConnection();

			// The column list and the bind calls below must stay in the same order: cdn_tipo_fila
			// and num_estado get the literals 2 and 0, and the 14 remaining columns take the 14
			// placeholders.
			String query = "INSERT INTO " + formatQueryTable("fila_eai") + " (" + formatQueryField("cdn_tipo_fila")
					+ ", " + formatQueryField("num_estado") + ", " + formatQueryField("num_prioridade") + ", "
					+ formatQueryField("dta_geracao") + ", " + formatQueryField("num_sequencia_fila") + ", "
					+ formatQueryField("num_parte") + ", " + formatQueryField("num_total_partes") + ", "
					+ formatQueryField("cdn_tipo_mensagem") + ", " + formatQueryField("cod_tipo_transacao") + ", "
					+ formatQueryField("des_versao_transacao") + ", " + formatQueryField("des_conteudo") + ", "
					+ formatQueryField("num_variacao_hora") + ", " + formatQueryField("des_versao_programa") + ", "
					+ formatQueryField("cod_programa") + ", " + formatQueryField("tracking_id") + ", "
					+ formatQueryField("des_referencia_conteudo")
					+ (hasExtraFields() ? ", " + "\"U##DTA_GERACAO\", \"U##CDN_TIPO_MENSAGEM\","
							+ "\"U##COD_TIPO_TRANSACAO\", \"PROGRESS_RECID\"" : "")
					+ ") VALUES (2,0,?,?,?,?,?,?,?,?,?,?,?,?,?,?" + (hasExtraFields() ? ",?,?,?,FILA_EAI_SEQ.NEXTVAL" : "")
					+ ")";

			if (LOG.isTraceEnabled()) {
				LOG.trace("Query: " + query);
			}

			PreparedStatement stmt = this.prepareStatement(con, query);

			try {
				String transactionType;

				// A null or empty type becomes a single space, so the column always gets a value
				// and the toUpperCase call in the extra-fields branch never sees null.
				if ((insertTransactionType == null) || ("".equals(insertTransactionType)))
					transactionType = " ";
				else {
					transactionType = insertTransactionType;
				}

				int cont = 1;
				stmt.setInt(cont++, priority);
				stmt.setString(cont++, dbDate);
				stmt.setInt(cont++, numSeq);

				stmt.setInt(cont++, insertNumPart);
				stmt.setInt(cont++, insertTotalPartes);

				// valueOracle fills cdn_tipo_mensagem and, on dialects with extra fields, its U##
				// copy too.
				stmt.setString(cont++, valueOracle);

				stmt.setString(cont++, transactionType);

				// des_versao_transacao is always written as the fixed text "204.000".
				stmt.setString(cont++, "204.000");

				stmt.setString(cont++, msg);

				stmt.setInt(cont++, value_time_zone);

				stmt.setString(cont++, insertApplicationVersion);

				stmt.setString(cont++, insertApplication);

				stmt.setInt(cont++, insertTrackingID);

				stmt.setString(cont++, referenciaConteudo);

				// These three values match the three placeholders before FILA_EAI_SEQ.NEXTVAL, in
				// the column order U##DTA_GERACAO, U##CDN_TIPO_MENSAGEM, U##COD_TIPO_TRANSACAO.
				if (hasExtraFields()) {
					stmt.setString(cont++, dbDate.toUpperCase());
					stmt.setString(cont++, valueOracle);
					stmt.setString(cont++, transactionType.toUpperCase());
				}

				stmt.executeUpdate();

				// Connections come with auto-commit off, so for dialects that use transactions
				// this commit is what makes the row permanent.
				if (this.usesTransaction()) {
					con.commit();
				}

			} finally {
				try {
					// The statement is closed even when the insert fails; an error while closing
					// is only logged at debug and does not hide the original exception.
					stmt.close();

				} catch (SQLException e) {
					LOG.debug("ignore exception", e);
				}
			}

		} catch (SQLException se) {
			LOG.error(se.getMessage(), se);
			// Rethrown after logging so the caller sees the failure, unlike createSelect, which
			// swallows it.
			throw se;
		} catch (ClassNotFoundException cnfe) {
			LOG.error(cnfe.getMessage(), cnfe);
			throw cnfe;
		}

		return null;
	}

	/**
	 * Changes num_estado only while it still equals oldStatus. The row is matched by
	 * cdn_tipo_fila, num_sequencia_fila and dta_geracao. Always returns null; a failure is logged
	 * and thrown. It uses con.prepareStatement directly, bypassing the dialect override.
	 */
	public String executeUpdate(int status, int oldStatus, int iCdnTipoFila, int iNumSeqFila, String strDtGeracao)
			throws SQLException, ClassNotFoundException {
		try {

			Connection con = this.connHelper.getConnection();

			// The num_estado = ? test makes the change conditional: when no row still has
			// oldStatus, nothing changes and the method returns normally.
			String SQLUpdate = "UPDATE " + formatQueryTable("fila_eai") + " SET " + formatQueryField("num_estado")
					+ " = ? WHERE " + formatQueryField("num_estado") + " = ? AND " + formatQueryField("cdn_tipo_fila")
					+ " = ? AND " + formatQueryField("num_sequencia_fila") + " = ? AND "
					+ formatQueryField("dta_geracao") + " = ?";

			PreparedStatement psUpdate = con.prepareStatement(SQLUpdate);

			try {

				int cont = 1;
				psUpdate.setInt(cont++, status);
				psUpdate.setInt(cont++, oldStatus);
				psUpdate.setInt(cont++, iCdnTipoFila);
				psUpdate.setInt(cont++, iNumSeqFila);
				psUpdate.setString(cont++, strDtGeracao);
				// The count of updated rows is not read, so zero and one updated rows look the
				// same to the caller.
				psUpdate.executeUpdate();

				if (this.usesTransaction()) {
					con.commit();
				}

			} finally {
				try {
					psUpdate.close();

				} catch (SQLException e) {
					LOG.error(e.getMessage(), e);
				}

			}

		} catch (SQLException se) {
			LOG.error(se.getMessage(), se);
			throw se;
		} catch (ClassNotFoundException cnfe) {
			LOG.error(cnfe.getMessage(), cnfe);
			throw cnfe;
		}

		return null;
	}

}
