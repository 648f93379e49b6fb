/*
 * Constants shared by the Datasul EAI receiver. They cover server kind selectors compared against
 * the configured database, status codes written back to queue rows, date patterns used when
 * formatting, and fixed values passed into protocol inserts.
 */
package com.telnolia.integrator.components.datasuleai;

public final class DATASULConstants {

	/**
	 * These are matched against the endpoint's database setting, which setProgressVersion parses
	 * from a string. Kinds 0 and 1 build the JDBC URL from a template in validate, while 2 and 3
	 * take the configured JDBC properties as they are.
	 */
	public static final int SERVER_OPENEDGE = 0;
	public static final int SERVER_PROGRESS = 1;
	public static final int SERVER_SQL_SERVER = 2;
	public static final int SERVER_ORACLE = 3;

	public static final int TABLE_FILA_EAI = 0;

	public static final int FIELD_CDN_TIPO_FILA = 1;
	public static final int FIELD_NUM_ESTADO = 2;
	public static final int FIELD_DTA_GERACAO = 3;
	public static final int FIELD_NUM_SEQUENCIA_FILA = 4;
	public static final int FIELD_NUM_PARTE = 5;
	public static final int FIELD_NUM_TOTAL_PARTES = 6;
	public static final int FIELD_CDN_TIPO_MENSAGEM = 7;
	public static final int FIELD_COD_TIPO_TRANSACAO = 8;
	public static final int FIELD_DES_VERSAO_TRANSACAO = 9;
	public static final int FIELD_DES_CONTEUDO = 10;
	public static final int FIELD_NUM_VARIACAO_HORA = 15;
	public static final int FIELD_DES_REFERENCIA_CONTEUDO = 16;
	public static final int FIELD_DES_VERSAO_PROGRAMA = 18;
	public static final int FIELD_COD_PROGRAMA = 19;
	public static final int FIELD_TRACKING_ID = 20;
	public static final int FIELD_NUM_PRIORIDADE = 24;

	public static final int FIELD_ORACLE_DTA_GERACAO = 993;
	public static final int FIELD_ORACLE_CDN_TIPO_MENSAGEM = 997;
	public static final int FIELD_ORACLE_COD_TIPO_TRANSACAO = 998;

	/**
	 * The receiver also uses this value, 9999, as the part number of the final row of a multi-part
	 * protocol.
	 */
	public static final int FIELD_PROGRESS_RECID = 9999;
	
	/**
	 * These codes are passed to executeUpdate on the source queue row: 99 after a successful read
	 * and 97 when reading or building the protocol failed.
	 */
	public static final int STATUS_ERROR = 97;
	public static final int STATUS_OK = 99;
	
	public static final String DATE_FORMAT_MESSAGE = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FORMAT_DATABASE = "yyyy/MM/dd HH:mm:ss";

	/**
	 * This is kept as a string but run through Integer.parseInt before each insert, so it must
	 * remain a valid integer literal.
	 */
	public static final String VALUE_TIME_ZONE = "0";
	
}
