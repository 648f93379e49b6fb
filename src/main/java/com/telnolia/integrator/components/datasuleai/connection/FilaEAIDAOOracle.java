/*
 * Oracle dialect: names are upper-cased and double-quoted, one column is renamed, writes are not
 * committed by the DAO, and inserts add the extra U## and sequence columns.
 */
package com.telnolia.integrator.components.datasuleai.connection;

import java.io.Serializable;
import java.util.Locale;

public class FilaEAIDAOOracle extends AbstractFilaEAIDAO implements Serializable {
	public static final String NG_VERSION = "$PRODUCTVERSION$1.00$COMPONENTVERSION$0001$";

	private static final long serialVersionUID = -7814949126434039060L;

	protected FilaEAIDAOOracle() {
		// nothing
	}

	@Override
	public String formatField(String field) {
		return field;
	}

	@Override
	protected String formatQueryTable(String table) {
		return "\"" + table.toUpperCase(Locale.ENGLISH) + "\"";
	}

	@Override
	protected String formatQueryField(String field) {
		String ret;
		// This one column loses its underscores, so des_referencia_conteudo becomes
		// "DESREFERENCIACONTEUDO"; other names stay as they are, e.g. "NUM_ESTADO".
		if ("des_referencia_conteudo".equalsIgnoreCase(field)) {
			ret = "\"DESREFERENCIACONTEUDO\"";
		} else {
			ret = "\"" + field.toUpperCase(Locale.ENGLISH) + "\"";
		}
		return ret;
	}

	@Override
	protected boolean usesTransaction() {
		// False, so executeInsert and executeUpdate skip con.commit for this dialect.
		return false;
	}

	@Override
	protected boolean hasExtraFields() {
		return true;
	}
}
