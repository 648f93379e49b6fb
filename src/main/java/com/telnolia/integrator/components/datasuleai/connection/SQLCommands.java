/*
 * Builds SQL text for a message-queue table whose table and column names differ by database code.
 * getFieldName maps a database code and a numeric field code to a quoted identifier. Each builder
 * writes a MessageFormat pattern with numbered placeholders such as {0}, collects the matching
 * identifiers and values in a params list, and passes both to formatSQL. Data values are mostly
 * left as ? markers for the caller to bind. Placeholder {n} is filled by params entry n, so the
 * pattern and the list must change together.
 */
package com.telnolia.integrator.components.datasuleai.connection;

import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class SQLCommands.
 */
public final class SQLCommands {

	/**
	 * Instantiates a new sQL commands.
	 */
	private SQLCommands() {
	}

	/** The Constant DELIMITER. */
	private static final String DELIMITER = "}, {";

	/**
	 * Removes the chars.
	 * 
	 * @param field
	 *            the field
	 * @return the string
	 */
	public static String removeChars(final String field) {
		// Strips at most one wrapper character of each kind: at the start it checks [, then ",
		// then ', and at the end ], then ", then ', always in that order. For example ["A"] loses
		// [ and " at the front, leaving A"], then ] and " at the end, giving A. Because of the
		// order, '[A]' only loses its quotes and comes back as [A]. The argument must be non-null,
		// since startsWith on null throws NullPointerException.
		String retorno = field;

		if (retorno.startsWith("[")) {
			retorno = retorno.substring(1);
		}
		if (retorno.startsWith("\"")) {
			retorno = retorno.substring(1);
		}
		if (retorno.startsWith("'")) {
			retorno = retorno.substring(1);
		}
		if (retorno.endsWith("]")) {
			retorno = retorno.substring(0, retorno.length() - 1);
		}
		if (retorno.endsWith("\"")) {
			retorno = retorno.substring(0, retorno.length() - 1);
		}
		if (retorno.endsWith("'")) {
			retorno = retorno.substring(0, retorno.length() - 1);
		}

		return retorno;
	}

	/**
	 * Insert message.
	 * 
	 * @param database
	 *            the database
	 * @return the string
	 */
	public static String insertMessage(final int database) {
		int count = 0;
		final StringBuilder insert = new StringBuilder();
		// Entry 0 is the table name; the following entries are column names in the order the
		// pattern lists them.
		final Vector<Object> params = new Vector<Object>();
		params.add( getFieldName( database, 0 ) );
		params.add( getFieldName( database, 1 ) );
		params.add( getFieldName( database, 2 ) );
		params.add( getFieldName( database, 24 ) );
		params.add( getFieldName( database, 3 ) );
		params.add( getFieldName( database, 4 ) );
		params.add( getFieldName( database, 5 ) );
		params.add( getFieldName( database, 6 ) );
		params.add( getFieldName( database, 7 ) );
		params.add( getFieldName( database, 8 ) );
		params.add( getFieldName( database, 9 ) );
		params.add( getFieldName( database, 10 ) );
		params.add( getFieldName( database, 15 ) );
		params.add( getFieldName( database, 18 ) );
		params.add( getFieldName( database, 19 ) );
		params.add( getFieldName( database, 20 ) );
		params.add( getFieldName( database, 16 ) );
		// Only database code 3 adds these columns; getSQLServerField returns null for 9999, and
		// getProgressField returns null for 993 to 9999.
		if (database == 3) {
			params.add( getFieldName( database, 993 ) );
			params.add( getFieldName( database, 997 ) );
			params.add( getFieldName( database, 998 ) );
			params.add( getFieldName( database, 9999 ) );
		}

		// count numbers the placeholders as they are written: {0} is the table and the column list
		// starts at {1}.
		insert.append( "INSERT INTO {" ).append( count++ ).append( "} ( {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( "}, {" );
		insert.append( count++ ).append( '}' );

		// The column list continues from the current count, so these placeholders take the entries
		// added in the database == 3 branch above.
		if (database == 3) {
			insert.append( ",{" ).append( count++ ).append( "}, {" );
			insert.append( count++ ).append( "}, {" );
			insert.append( count++ ).append( "}, {" );
			insert.append( count++ ).append( '}' );
		}

		insert.append( ") VALUES (" );

		// The first two values are literals, not markers: params entries 1 and 2 are field codes 1
		// and 2, so column {1} gets 2 and column {2} gets 0.
		insert.append( "2," );
		insert.append( "0," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( "?," );
		insert.append( '?' );

		if (database == 3) {
			insert.append( ",?" );
			insert.append( ",?" );
			insert.append( ",?" );
			insert.append( ",FILA_EAI_SEQ.NEXTVAL" );
		}

		insert.append( ") " );

		return formatSQL( insert.toString(), params.toArray() );
	}

	/**
	 * Update status.
	 * 
	 * @param database
	 *            the database
	 * @param estado
	 *            the estado
	 * @param iCdnTipoFila
	 *            the i cdn tipo fila
	 * @param iNumSeqFila
	 *            the i num seq fila
	 * @param strDtGeracao
	 *            the str dt geracao
	 * @return the string
	 */
	public static String updateStatus( int database, int estado,
			int iCdnTipoFila, int iNumSeqFila, String strDtGeracao ) {
		// Produces UPDATE {0} SET {1} = estado WHERE {2} = 0 AND {3} = {4} AND {5} = {6,number,#}
		// AND {7} = {8}. Only a row still in state 0 with the given queue type, sequence number
		// and generation date changes. estado is written into the pattern as plain digits, which
		// MessageFormat copies unchanged.
		int count = 0;
		final StringBuffer update = new StringBuffer( 78 );
		final Vector<Object> params = new Vector<Object>();
		update.append( "UPDATE {" ).append( count++ ).append( "} SET {" );
		update.append( count++ ).append( "} = " ).append( estado );
		update.append( " WHERE {" ).append( count++ ).append( "} = 0 AND {" );
		update.append( count++ ).append( "} = {" ).append( count++ ).append(
				"} AND {" );
		// The number,# format prints the sequence without grouping separators, so 12345 stays
		// 12345 rather than a grouped form such as 12,345.
		update.append( count++ ).append( "} = {" ).append( count++ ).append(
				",number,#} AND {" );
		update.append( count++ ).append( "} = {" ).append( count++ )
				.append( '}' );

		// Both {1} and {2} name the state column: one is the SET target and the other is the WHERE
		// check that the row is still 0.
		params.add( getFieldName( database, 0 ) );
		params.add( getFieldName( database, 2 ) );
		params.add( getFieldName( database, 2 ) );
		params.add( getFieldName( database, 1 ) );
		params.add( Integer.valueOf( iCdnTipoFila ) );
		params.add( getFieldName( database, 4 ) );
		params.add( Integer.valueOf( iNumSeqFila ) );
		params.add( getFieldName( database, 3 ) );
		params.add( quoteLiteral( strDtGeracao ) );

		return formatSQL( update.toString(), params.toArray() );
	}

	/**
	 * Writes a value as an SQL string literal, doubling embedded quotes.
	 * 
	 * @param value
	 *            the value
	 * @return the quoted literal
	 */
	private static String quoteLiteral( final String value ) {
		// String.valueOf turns null into the text null, so a null date becomes the string literal
		// 'null', not SQL NULL. For example it's becomes 'it''s'.
		return "'" + String.valueOf( value ).replace( "'", "''" ) + "'";
	}

	/**
	 * Find messages.
	 * 
	 * @param database
	 *            the database
	 * @param documentType
	 *            the document type
	 * @param application
	 *            the application
	 * @return the string
	 */
	public static String findMessages(final int database, final String documentType, final String application) {
		// Selects eleven columns from rows where {1} (field 1) is 1, {2} (field 2) is 0 and {3}
		// (field 7) is 0. Optional filters on field 8 and field 19 narrow the rows, and the result
		// is ordered by fields 1, 2, 24, 3, 4, 5.
		int count = 0;
		final StringBuffer select = new StringBuffer(77);
		final Vector<Object> params = new Vector<Object>();
		select.append( "SELECT " );
		select.append( getFieldName( database, 24 ) ).append( ',' );
		select.append( getFieldName( database, 8 ) ).append( ',' );
		select.append( getFieldName( database, 18 ) ).append( ',' );
		select.append( getFieldName( database, 20 ) ).append( ',' );
		select.append( getFieldName( database, 19 ) ).append( ',' );
		select.append( getFieldName( database, 10 ) ).append( ',' );
		select.append( getFieldName( database, 1 ) ).append( ',' );
		select.append( getFieldName( database, 4 ) ).append( ',' );

		select.append( getFieldName( database, 3 ) ).append( ',' );
		select.append( getFieldName( database, 5 ) ).append( ',' );
		select.append( getFieldName( database, 6 ) );

		select.append( " FROM {" ).append( count++ ).append( "}" );
		select.append( " WHERE {" ).append( count++ ).append( "} = 1" );
		select.append( " AND {" ).append( count++ ).append( "} = 0" );
		select.append( " AND {" ).append( count++ ).append( "} = 0" );
		// Each semicolon-separated token becomes one ? marker: A gives = ?, and A;B;C gives IN (?,
		// ?, ?). The caller binds documentType tokens first, then application tokens.
		if (documentType != null && documentType.length() > 0) {
			select.append( " AND {" ).append( count++ ).append( '}' );
			final StringTokenizer tokenizer = new StringTokenizer(documentType, ";");
			if (tokenizer.countTokens() == 1) {
				select.append( " = ? " );
			} else {
				select.append( " IN (" );
				String comma = "";
				// countTokens stays constant because nextToken is never called, so the loop runs
				// once per token.
				for (int i = 0; i < tokenizer.countTokens(); i++) {
					select.append( comma ).append( '?' );
					comma = ", ";
				}
				select.append( ')' );
			}
		}
		// Takes the next free placeholder, which is {4} when no documentType filter was added and
		// {5} otherwise.
		if (application != null && application.length() > 0) {
			select.append( " AND {" ).append( count++ ).append( "} " );
			final StringTokenizer tokenizer = new StringTokenizer(
					application, ";" );
			if (tokenizer.countTokens() == 1) {
				select.append( "  = ? " );
			} else {
				select.append( " IN ( " );
				String comma = "";
				for (int i = 0; i < tokenizer.countTokens(); i++) {
					select.append( comma ).append( '?' );
					comma = ", ";
				}
				select.append( ')' );
			}
		}
		select.append( " ORDER BY " );
		select.append( getFieldName( database, 1 ) ).append( ',' );
		select.append( getFieldName( database, 2 ) ).append( ',' );
		select.append( getFieldName( database, 24 ) ).append( ',' );
		select.append( getFieldName( database, 3 ) ).append( ',' );
		select.append( getFieldName( database, 4 ) ).append( ',' );
		select.append( getFieldName( database, 5 ) );

		params.add( getFieldName( database, 0 ) );
		params.add( getFieldName( database, 1 ) );
		params.add( getFieldName( database, 2 ) );
		params.add( getFieldName( database, 7 ) );
		// These entries must be added in the same order and under the same tests as the filters
		// above. Otherwise a placeholder receives the wrong column name.
		if (documentType != null && documentType.length() > 0) {
			params.add( getFieldName( database, 8 ) );
		}
		if (application != null && application.length() > 0) {
			params.add( getFieldName( database, 19 ) );
		}

		return formatSQL( select.toString(), params.toArray() );
	}

	/**
	 * Gets the field name.
	 * 
	 * @param database
	 *            the database
	 * @param field
	 *            the field
	 * @return the field name
	 */
	public static String getFieldName( final int database, final int field ) {
		// Codes 0 and 1 share the Progress names. Any other code yields null, which the builders
		// write into the SQL as the text null.
		switch (database) {
		case 0:
			// Progress
			return getProgressField( field );
		case 1:
			// Progress
			return getProgressField( field );
		case 2:
			// SQL Server
			return getSQLServerField( field );
		case 3:
			// Oracle
			return getOracleField( field );
		default:
			return null;
		}
	}

	/**
	 * Gets the oracle field.
	 * 
	 * @param field
	 *            the field
	 * @return the oracle field
	 */
	private static String getOracleField( final int field ) {
		// Field codes not listed here return null, so the builders would write null into the SQL.
		switch (field) {
		case 0:
			return "\"FILA_EAI\"";
		case 1:
			return "\"CDN_TIPO_FILA\"";
		case 2:
			return "\"NUM_ESTADO\"";
		case 3:
			return "\"DTA_GERACAO\"";
		case 4:
			return "\"NUM_SEQUENCIA_FILA\"";
		case 5:
			return "\"NUM_PARTE\"";
		case 6:
			return "\"NUM_TOTAL_PARTES\"";
		case 7:
			return "\"CDN_TIPO_MENSAGEM\"";
		case 8:
			return "\"COD_TIPO_TRANSACAO\"";
		case 9:
			return "\"DES_VERSAO_TRANSACAO\"";
		case 10:
			return "\"DES_CONTEUDO\"";
		case 15:
			return "\"NUM_VARIACAO_HORA\"";
		case 16:
			return "\"DESREFERENCIACONTEUDO\"";
		case 18:
			return "\"DES_VERSAO_PROGRAMA\"";
		case 19:
			return "\"COD_PROGRAMA\"";
		case 20:
			return "\"TRACKING_ID\"";
		case 24:
			return "\"NUM_PRIORIDADE\"";

		case 993:
			return "\"U##DTA_GERACAO\"";
		case 997:
			return "\"U##CDN_TIPO_MENSAGEM\"";
		case 998:
			return "\"U##COD_TIPO_TRANSACAO\"";
		case 9999:
			return "\"PROGRESS_RECID\"";

		default:
			return null;
		}
	}

	/**
	 * Gets the sQL server field.
	 * 
	 * @param field
	 *            the field
	 * @return the sQL server field
	 */
	private static String getSQLServerField(final int field) {
		// Covers the same codes as getOracleField except 9999.
		switch (field) {
		case 0:
			return "[FILA_EAI]";
		case 1:
			return "[CDN_TIPO_FILA]";
		case 2:
			return "[NUM_ESTADO]";
		case 3:
			return "[DTA_GERACAO]";
		case 4:
			return "[NUM_SEQUENCIA_FILA]";
		case 5:
			return "[NUM_PARTE]";
		case 6:
			return "[NUM_TOTAL_PARTES]";
		case 7:
			return "[CDN_TIPO_MENSAGEM]";
		case 8:
			return "[COD_TIPO_TRANSACAO]";
		case 9:
			return "[DES_VERSAO_TRANSACAO]";
		case 10:
			return "[DES_CONTEUDO]";
		case 15:
			return "[NUM_VARIACAO_HORA]";
		case 16:
			return "[DES_REFERENCIA_CONTEUDO]";
		case 18:
			return "[DES_VERSAO_PROGRAMA]";
		case 19:
			return "[COD_PROGRAMA]";
		case 20:
			return "[TRACKING_ID]";
		case 24:
			return "[NUM_PRIORIDADE]";

		case 993:
			return "[U##DTA_GERACAO]";
		case 997:
			return "[U##CDN_TIPO_MENSAGEM]";
		case 998:
			return "[U##COD_TIPO_TRANSACAO]";

		default:
			return null;
		}
	}

	/**
	 * Gets the progress field.
	 * 
	 * @param field
	 *            the field
	 * @return the progress field
	 */
	private static String getProgressField(final int field) {
		// The table name carries the pub. prefix.
		switch (field) {
		case 0:
			return "pub.\"fila-eai\"";
		case 1:
			return "\"cdn-tipo-fila\"";
		case 2:
			return "\"num-estado\"";
		case 3:
			return "\"dta-geracao\"";
		case 4:
			return "\"num-sequencia-fila\"";
		case 5:
			return "\"num-parte\"";
		case 6:
			return "\"num-total-partes\"";
		case 7:
			return "\"cdn-tipo-mensagem\"";
		case 8:
			return "\"cod-tipo-transacao\"";
		case 9:
			return "\"des-versao-transacao\"";
		case 10:
			return "\"des-conteudo\"";
		case 15:
			return "\"num-variacao-hora\"";
		case 16:
			return "\"des-referencia-conteudo\"";
		case 18:
			return "\"des-versao-programa\"";
		case 19:
			return "\"cod-programa\"";
		case 20:
			return "\"tracking-id\"";
		case 24:
			return "\"num-prioridade\"";
		default:
			return null;
		}
	}

	/**
	 * Format sql.
	 * 
	 * @param arg
	 *            the arg
	 * @param obj
	 *            the obj
	 * @return the string
	 */
	public static String formatSQL(final String arg, final Object[] obj) {
		// In the pattern, a single quote starts a quoted section and an unmatched brace throws
		// IllegalArgumentException. Literal text in a pattern must therefore avoid both;
		// identifiers and quoted values are passed in obj instead.
		final MessageFormat format = new MessageFormat( "" );
		format.applyPattern( arg );
		return format.format( obj );
	}

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 */
	public static void main(final String[] args) {
		// Logs the SELECT text for each database code, with one token per filter, so each filter
		// shows as = ?.
		final Log log = LogFactory.getLog( SQLCommands.class );
		log.info( SQLCommands.findMessages(0, "docType", "app") );
		log.info( "-------------------" );
		log.info( SQLCommands.findMessages(1, "docType", "app") );
		log.info( "-------------------" );
		log.info( SQLCommands.findMessages(3, "docType", "app") );
		log.info( "-------------------" );
		log.info( SQLCommands.findMessages(2, "docType", "app") );
	}

}
