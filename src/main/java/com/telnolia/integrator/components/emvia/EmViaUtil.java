/*
 * Parses the bytes of an EmVia .CAB header into an EmViaHeader, and formats dates in the header's
 * DataHora pattern. buildEmViaHeader reads the content line by line and maps each recognised key
 * to its setter. Repeated Arquivo lines are gathered into the header's file array.
 */
package com.telnolia.integrator.components.emvia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Le e escreve o cabecalho EmVia (arquivo .CAB): linhas "Chave=valor" entre [HEADER] e
 * [EndHEADER], como EmViaHeader.toString as escreve.
 */
public final class EmViaUtil {

	private static final Log LOG = LogFactory.getLog(EmViaUtil.class);

	/** Formato do campo DataHora */
	private static final String DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";

	/** Codificacao do arquivo .CAB */
	private static final String CAB_ENCODING = "ISO-8859-1";

	private EmViaUtil() {
	}

	/**
	 * @return a data no formato do campo DataHora.
	 */
	public static String formatDate(Date date) {
		// A new SimpleDateFormat is made on each call because SimpleDateFormat instances are not
		// thread-safe, so no shared formatter can be corrupted by parallel calls.
		return new SimpleDateFormat(DATE_PATTERN).format(date);
	}

	/**
	 * Monta o cabecalho a partir do conteudo de um arquivo .CAB. Chaves desconhecidas e linhas
	 * sem "=" sao ignoradas; cada linha Arquivo= acrescenta um arquivo, na ordem lida.
	 */
	public static EmViaHeader buildEmViaHeader(byte[] content) throws IOException {
		EmViaHeader header = new EmViaHeader();
		List<String> arquivos = new ArrayList<String>();
		// Bytes are decoded as ISO-8859-1, so every byte maps to one character and no input fails
		// to decode.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content),
				CAB_ENCODING));
		String line;
		while ((line = reader.readLine()) != null) {
			// The line is split at the first '=' only, so "Assunto=a=b" gives key "Assunto" and
			// value "a=b".
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			// Worked out once for every line: "S", "s" or "true" in any case gives true, and
			// anything else, "N" or empty included, gives false. Only the boolean keys use it.
			boolean flag = "S".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
			// Keys are matched ignoring case. A key that appears twice keeps the later value,
			// except Arquivo, whose values are all kept.
			if ("Tipo".equalsIgnoreCase(key)) {
				header.setTipo(value);
			} else if ("Assunto".equalsIgnoreCase(key)) {
				header.setAssunto(value);
			} else if ("Compacta".equalsIgnoreCase(key)) {
				header.setCompacta(value);
			} else if ("Converte".equalsIgnoreCase(key)) {
				header.setConverte(flag);
			} else if ("DataHora".equalsIgnoreCase(key)) {
				try {
					// A DataHora that does not match dd/MM/yyyy HH:mm:ss leaves the date unset and
					// is only logged at debug level.
					header.setDataHora(new SimpleDateFormat(DATE_PATTERN).parse(value));
				} catch (ParseException e) {
					LOG.debug("DataHora not understood: " + value);
				}
			} else if ("EndCC".equalsIgnoreCase(key)) {
				header.setEndCC(value);
			} else if ("EndCCO".equalsIgnoreCase(key)) {
				header.setEndCCO(value);
			} else if ("EndOrig".equalsIgnoreCase(key)) {
				header.setEndOrig(value);
			} else if ("EndPara".equalsIgnoreCase(key)) {
				header.setEndPara(value);
			} else if ("MsgId".equalsIgnoreCase(key)) {
				header.setMsgId(value);
			} else if ("IdX400".equalsIgnoreCase(key)) {
				header.setIdx400(value);
			} else if ("Arquivo".equalsIgnoreCase(key)) {
				arquivos.add(value);
			} else if ("NDR".equalsIgnoreCase(key)) {
				header.setNDR(flag);
			} else if ("NRN".equalsIgnoreCase(key)) {
				header.setNRN(flag);
			} else if ("Prioridade".equalsIgnoreCase(key)) {
				header.setPrioridade(value);
			} else if ("DR".equalsIgnoreCase(key)) {
				header.setDR(flag);
			} else if ("RN".equalsIgnoreCase(key)) {
				header.setRN(flag);
			}
		}
		// Always set, so a header without Arquivo lines gets an empty array, not null.
		header.setArquivo(arquivos.toArray(new String[arquivos.size()]));
		return header;
	}
}
