/*
 * Bracket-quoting dialect, chosen by code 2: names are upper-cased inside square brackets, so
 * fila_eai becomes [FILA_EAI]. Writes are committed, and inserts use no extra columns.
 */
package com.telnolia.integrator.components.datasuleai.connection;

import java.util.Locale;

public class FilaEAIDAOSQL extends AbstractFilaEAIDAO {
	public static final String NG_VERSION = "$PRODUCTVERSION$1.00$COMPONENTVERSION$0001$";

	protected FilaEAIDAOSQL() {
		// nothing
	}

	@Override
	public String formatField(String field) {
		return field;
	}

	@Override
	protected String formatQueryTable(String table) {
		return "[" + table.toUpperCase(Locale.ENGLISH) + "]";
	}

	@Override
	protected String formatQueryField(String field) {
		return "[" + field.toUpperCase(Locale.ENGLISH) + "]";
	}

	@Override
	protected boolean usesTransaction() {
		return true;
	}

	@Override
	protected boolean hasExtraFields() {
		return false;
	}
}
