/*
 * Wraps the Apache Commons Net FTP client behind FTPClientInterface. The constructor connects and
 * checks the greeting. The caller then logs in, picks the type and mode, and calls dir, get, put,
 * delete or site before quit. Each command that the server refuses throws an FTPException built by
 * replyError from the last reply. Directory listings go through RawParserFactory, so long listings
 * return the server's own lines.
 */
package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.FTPFileEntryParserImpl;
import org.apache.commons.net.ftp.parser.FTPFileEntryParserFactory;

/**
 * Cliente FTP. O protocolo fica com o FTPClient do Apache Commons Net; esta classe conecta no
 * construtor e transforma as respostas de erro do servidor em FTPException.
 */
public class FTPClient implements FTPClientInterface {
	/** Log */
	private static IntegratorLog log = new IntegratorLog(FTPClient.class);

	/** Chave de parser da listagem: as linhas do LIST voltam como o servidor as enviou */
	private static final String RAW_LIST = "RAW";

	/**
	 * One Commons Net client per instance, made when the object is created and closed by quit.
	 * Every method shares its connection and last reply code.
	 */
	private final transient org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	/**
	 * Read by DebugListener on every event, so turning debugging off silences the listener without
	 * removing it.
	 */
	private transient boolean debugOn;

	/**
	 * Conecta na porta padrao do FTP (21).
	 */
	public FTPClient(String remoteHost) throws IOException, FTPException {
		this(remoteHost, FTP.DEFAULT_PORT);
	}

	/**
	 * Conecta no servidor e valida a saudacao.
	 */
	public FTPClient(String remoteHost, int controlPort) throws IOException, FTPException {
		// The parser factory is installed before connecting so that every later LIST uses the raw
		// parser.
		ftp.setParserFactory(new RawParserFactory());
		ftp.connect(remoteHost, controlPort);
		// The exception is built before disconnecting so that it carries the greeting reply read
		// on the open connection.
		if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			FTPException exc = replyError("Connection refused by " + remoteHost + ":" + controlPort);
			ftp.disconnect();
			throw exc;
		}
	}

	public void setTimeout(int millis) throws IOException {
		// The same limit applies to waits on the control connection and on data transfers.
		ftp.setSoTimeout(millis);
		ftp.setDataTimeout(Duration.ofMillis(millis));
	}

	public void debugResponses(boolean on) {
		// The listener is added only when debugging goes from off to on.
		if (on && !debugOn) {
			ftp.addProtocolCommandListener(new DebugListener());
		}
		debugOn = on;
	}

	public void setConnectMode(FTPConnectMode connMode) {
		// Any mode other than ACTIVE, null included, gives passive mode. Commons Net applies the
		// choice to the next data connection.
		if (connMode == FTPConnectMode.ACTIVE) {
			ftp.enterLocalActiveMode();
		} else {
			ftp.enterLocalPassiveMode();
		}
	}

	public void login(String user, String pwd) throws IOException, FTPException {
		if (!ftp.login(user, pwd)) {
			throw replyError("Could not authenticate user " + user);
		}
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		// Any type other than ASCII, null included, gives binary.
		int fileType = type == FTPTransferType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
		if (!ftp.setFileType(fileType)) {
			throw replyError("Could not set transfer type");
		}
	}

	public void chdir(String dir) throws IOException, FTPException {
		if (!ftp.changeWorkingDirectory(dir)) {
			throw replyError("Could not change to directory " + dir);
		}
	}

	public byte[] get(String remoteFile) throws IOException, FTPException {
		// The whole remote file is held in memory before it is returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ftp.retrieveFile(remoteFile, out)) {
			throw replyError("Could not get file " + remoteFile);
		}
		return out.toByteArray();
	}

	/**
	 * Lista o diretorio corrente: com longList, as linhas do LIST (nome, tamanho, data) como o
	 * servidor as envia; sem, os nomes (NLST). Uma mascara vazia lista tudo. A resposta "nenhum
	 * arquivo" (450/550) da uma lista vazia.
	 */
	public String[] dir(String mask, boolean longList) throws IOException, FTPException {
		// A null or empty mask becomes a null argument, so the server lists the current directory.
		String arg = mask == null || mask.length() == 0 ? null : mask;
		String[] result;
		if (longList) {
			// The RAW_LIST key reaches RawParserFactory, so each FTPFile only carries its listing
			// line unchanged.
			FTPFile[] files = ftp.initiateListParsing(RAW_LIST, arg).getFiles();
			result = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				result[i] = files[i].getRawListing();
			}
		} else {
			result = ftp.listNames(arg);
		}
		// The reply code checked here is the one that ended the listing transfer.
		int code = ftp.getReplyCode();
		if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(code)) {
			// 450 and 550 are taken as "no such files". For example, an NLST for a mask with no
			// match that the server answers with 550 returns an empty array, not an exception.
			if (code == 450 || code == 550) {
				return new String[0];
			}
			throw replyError("Could not list " + (arg == null ? "directory" : arg));
		}
		// listNames can return null, which is turned into an empty array so callers can always
		// read length.
		return result == null ? new String[0] : result;
	}

	public void delete(String remoteFile) throws IOException, FTPException {
		if (!ftp.deleteFile(remoteFile)) {
			throw replyError("Could not delete file " + remoteFile);
		}
	}

	/**
	 * Envia um comando SITE. Retorna false quando o servidor nao implementa o comando (202/502).
	 */
	public boolean site(String command) throws IOException, FTPException {
		if (ftp.sendSiteCommand(command)) {
			return true;
		}
		int code = ftp.getReplyCode();
		// 202 and 502 mean the server does not implement SITE. Any other refusal throws.
		if (code == 202 || code == 502) {
			log.debug("SITE " + command + " not implemented: " + ftp.getReplyString().trim());
			return false;
		}
		throw replyError("SITE " + command + " refused");
	}

	public void quit() throws IOException, FTPException {
		try {
			ftp.logout();
		} finally {
			// disconnect runs in finally, so the socket is closed even when logout fails or
			// throws.
			ftp.disconnect();
		}
	}

	public void put(byte[] data, String remoteFile, boolean append) throws IOException, FTPException {
		put(new ByteArrayInputStream(data), remoteFile, append);
	}

	public void put(byte[] data, String remoteFile) throws IOException, FTPException {
		put(data, remoteFile, false);
	}

	/**
	 * Envia o arquivo local localPath com o nome remoteFile.
	 */
	public void put(String localPath, String remoteFile) throws IOException, FTPException {
		// The local file stream is closed in finally, whether the upload succeeds or throws.
		InputStream in = new FileInputStream(localPath);
		try {
			put(in, remoteFile, false);
		} finally {
			in.close();
		}
	}

	private void put(InputStream in, String remoteFile, boolean append) throws IOException, FTPException {
		// append chooses APPE, which adds to the remote file, over STOR, which replaces it.
		boolean done = append ? ftp.appendFile(remoteFile, in) : ftp.storeFile(remoteFile, in);
		if (!done) {
			throw replyError("Could not put file " + remoteFile);
		}
	}

	/**
	 * A excecao para a ultima resposta do servidor, com a descricao do codigo.
	 */
	private FTPException replyError(String action) {
		// A null reply string becomes empty. The message is the action, a colon, the trimmed reply
		// and, only when getDescription returns one, the description in parentheses.
		String reply = ftp.getReplyString() == null ? "" : ftp.getReplyString().trim();
		String description = FTPReply.getDescription(String.valueOf(ftp.getReplyCode()));
		return new FTPException(action + ": " + reply + (description == null ? "" : " (" + description + ")"));
	}

	/**
	 * Parser que guarda cada linha da listagem sem interpreta-la.
	 */
	private static final class RawParserFactory implements FTPFileEntryParserFactory {
		/**
		 * The key is ignored. Every listing, whatever parser was asked for, gets a parser that
		 * keeps each line as its raw listing.
		 */
		public FTPFileEntryParser createFileEntryParser(String key) {
			return new FTPFileEntryParserImpl() {
				public FTPFile parseFTPEntry(String line) {
					FTPFile file = new FTPFile();
					file.setRawListing(line);
					return file;
				}
			};
		}

		/**
		 * Calls that pass a client configuration get the same raw parser.
		 */
		public FTPFileEntryParser createFileEntryParser(FTPClientConfig config) {
			return createFileEntryParser(RAW_LIST);
		}
	}

	/**
	 * Registra os comandos enviados e as respostas do servidor (a senha nao).
	 */
	private final class DebugListener implements ProtocolCommandListener {
		public void protocolCommandSent(ProtocolCommandEvent event) {
			if (debugOn) {
				// PASS commands are logged as "PASS ******" so the password never reaches the log.
				String command = "PASS".equalsIgnoreCase(event.getCommand()) ? "PASS ******" : event.getMessage().trim();
				log.info("---> " + command);
			}
		}

		public void protocolReplyReceived(ProtocolCommandEvent event) {
			if (debugOn) {
				log.info(event.getMessage().trim());
			}
		}
	}
}
