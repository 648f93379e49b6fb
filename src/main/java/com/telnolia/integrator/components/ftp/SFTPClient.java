/*
 * Implements FTPClientInterface over SSH with the j2ssh library, listing, uploading, downloading
 * and deleting files through an SFTP subsystem channel. Construction only prepares the SshClient.
 * login must run first to connect, authenticate with the password, and open and initialize the
 * channel that every other method uses. The remote working directory is tracked locally in dir and
 * prefixed to every path. An inner event handler reconnects on socket timeout or unexpected
 * disconnect by logging in again with the stored credentials. A failed reconnect is kept in error
 * and thrown by the next dir call.
 */
package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.util.IntegratorLog;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.SshEventAdapter;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.sftp.SftpFile;
import com.sshtools.j2ssh.sftp.SftpFileInputStream;
import com.sshtools.j2ssh.sftp.SftpFileOutputStream;
import com.sshtools.j2ssh.sftp.SftpSubsystemClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;
import com.sshtools.j2ssh.transport.TransportProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cliente SFTP. Implementado utilizando a API Sshtools (j2ssh).
 */
public class SFTPClient implements FTPClientInterface {
	/** Log */
	private static IntegratorLog log = new IntegratorLog(SFTPClient.class);

	public transient SshClient ssh;
	/**
	 * Recreated by every successful login, including reconnects, so a reference to it taken before
	 * a reconnect points at the closed channel.
	 */
	public transient SftpSubsystemClient sftp;
	private final transient String hostname;
	private final transient int port;
	/**
	 * Message of the last failed reconnect; dir throws it once and clears it.
	 */
	private transient String error;
	/**
	 * Absolute working directory kept on the client side, starting at the root; no method sends a
	 * directory change to the server.
	 */
	private transient String dir = "/";
	private transient String user;
	private transient String password;
	/** Set by quit, so the disconnect that follows opens no new connection. */
	private transient boolean quitting;
	/** Indica se o tratador de eventos já foi registrado no cliente SSH. */
	private transient boolean handlerAdded;

	public SFTPClient(String hostname, int port) throws IOException {
		this.hostname = hostname;
		this.port = port;
		// inicializa a configuração da biblioteca j2ssh
		ConfigurationLoader.initialize(false);
		ssh = new SshClient();
	}

	/* (non-Javadoc)
	 * @see com.telnolia.integrator.components.ftp.FTPClientInterface#login(java.lang.String, java.lang.String)
	 */
	public void login(String user, String password) throws FTPException {
		this.user = user;
		this.password = password;
		try {
			// Registered only once because login runs again on the same SshClient at every
			// reconnect, which would otherwise stack handlers.
			if (!handlerAdded) {
				ssh.addEventHandler(new EventHandler());
				handlerAdded = true;
			}
			// IgnoreHostKeyVerification accepts whatever host key the server presents.
			ssh.connect(hostname, port, new IgnoreHostKeyVerification());
			log.debug("Conectou via SSH com servidor " + hostname);
			PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
			pwd.setUsername(user);
			pwd.setPassword(password);
			int result = ssh.authenticate(pwd);
			// Any state other than COMPLETE, such as a rejected password or a partial success,
			// ends in FTPException.
			if (result == AuthenticationProtocolState.COMPLETE) {
				// A sessão foi criada e agora produzimos um channel para usar o SFTP
				sftp = (SftpSubsystemClient) new SftpSubsystemClient();
				if (!ssh.openChannel(sftp))
					throw new FTPException("Não foi possível abrir um canal de comunicação com o servidor SFTP");
				if (!sftp.initialize())
					throw new FTPException("Não foi possível inicializar o subsistema SFTP");
				log.debug("Login com sucesso do usuario " + user);
			} else {
				throw new FTPException("Could not authenticate user " + user);
			}
		} catch (IOException e) {
			throw new FTPException("Could not authenticate user " + user, e);
		}

	}

	public void chdir(String dir) throws FTPException {
		// Absolute paths replace dir, and relative ones are appended with a trailing slash.
		// Starting from "/", chdir("out") gives "/out/", then chdir("in/") gives "/out/in/", and
		// chdir("/data") gives "/data".
		if (dir.startsWith("/")) {
			this.dir = dir;
		} else {
			if (dir.endsWith("/")) {
				this.dir += dir;
			} else {
				this.dir = this.dir + dir + "/";
			}
		}

		// garante caminho absoluto
		if (!this.dir.startsWith("/")) {
			this.dir = "/" + this.dir;
		}
		try {
			// Opening and closing the directory only checks that it exists and is readable;
			// nothing stays open.
			SftpFile file = sftp.openDirectory(this.dir);
			sftp.closeFile(file);
		} catch (IOException e) {
			throw new FTPException("Não foi possível acessar o diretório " + dir
					+ ": o diretório não existe ou o usuário não possui permissão para acessá-lo.", e);
		}

	}

	public void debugResponses(boolean debugOn) {
		// esse debug não dá pra usar em sftp
	}

	public void delete(String remoteFile) throws FTPException {
		try {
			// Opening for write first makes a missing or unwritable file fail with IOException
			// before removeFile runs.
			sftp.closeFile(sftp.openFile(dir + "/" + remoteFile, SftpSubsystemClient.OPEN_WRITE));
			sftp.removeFile(dir + "/" + remoteFile);
		} catch (IOException e) {
			throw new FTPException("Não foi possível excluir o arquivo " + remoteFile
					+ ": o arquivo não existe ou o usuário não possui permissão para excluí-lo.", e);
		}
	}

	public String[] dir(String mask, boolean full) throws FTPException {
		try {
			// A failure left by reconnect is thrown here once and then cleared, so the next
			// listing uses the connection again.
			if (error != null) {
				String msg = error;
				error = null;
				throw new FTPException(msg);
			}
			SftpFile dir = this.sftp.openDirectory(this.dir);
			List sftpFiles = new ArrayList();
			while (true) {
				//I should keep calling it until 0 is returned
				if (sftp.listChildren(dir, (List) sftpFiles) <= 0) {
					break;
				}
			}
			sftp.closeFile(dir);
			// só ficam os arquivos que atendem à máscara (* e ?)
			for (Iterator iter = sftpFiles.iterator(); mask != null && !"".equals(mask) && iter.hasNext();) {
				// Only * and ? are translated: "*.txt" becomes the regex ".*\.txt", so "a.txt"
				// stays and "a.txt.bak" is removed. A null or empty mask skips the loop and keeps
				// every entry.
				if (!((SftpFile) iter.next()).getFilename().matches(mask.replace(".", "\\.").replace("*", ".*").replace("?", "."))) {
					iter.remove();
				}
			}
			String files[] = new String[sftpFiles.size()];
			int counter = 0;
			log.debug("Lendo arquivos:");
			for (Iterator iter = sftpFiles.iterator(); iter.hasNext();) {
				SftpFile file = (SftpFile) iter.next();
				// Each result is the entry's long listing line, not its bare file name.
				String fileLongName = file.getLongname();
				log.debug(fileLongName);
				files[counter++] = fileLongName;

			}
			return files;
		} catch (IOException e) {
			throw new FTPException("Não foi possível listar o diretório " + dir
					+ ": o diretório não existe ou o usuário não possui permissão para acessá-lo.", e);
		}
	}

	public byte[] get(String remoteFile) throws FTPException {
		try {
			// Reads the whole remote file into memory in 32 KB chunks; read returns -1 at end of
			// file, which ends the loop.
			SftpFile inf = sftp.openFile(this.dir + "/" + remoteFile, SftpSubsystemClient.OPEN_READ);
			BufferedInputStream in = new BufferedInputStream(new SftpFileInputStream(inf));
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					byte buf[] = new byte[32 * 1024];
					int len = 0;
					while ((len = in.read(buf)) >= 0) {
						out.write(buf, 0, len);
					}
					log.debug("Arquivo recebido: " + remoteFile);
					return out.toByteArray();
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new FTPException("Não foi possível abrir o arquivo " + remoteFile
					+ " para leitura: o arquivo não existe, o usuário não possui a permissão para"
					+ " gravá-lo ou outro erro de E/S ocorreu. Veja a causa para detalhes.", e);
		}

	}

	public void put(byte[] bytes, String remoteFile, boolean append) throws FTPException {
		try {
			// WRITE and CREATE are always set, plus APPEND when append is true or TRUNCATE
			// otherwise, so an existing file is either extended or overwritten.
			SftpFile outf = sftp.openFile(this.dir + "/" + remoteFile, SftpSubsystemClient.OPEN_WRITE
					| SftpSubsystemClient.OPEN_CREATE | (append ? SftpSubsystemClient.OPEN_APPEND : SftpSubsystemClient.OPEN_TRUNCATE));
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			try {
				BufferedOutputStream out = new BufferedOutputStream(new SftpFileOutputStream(outf));
				try {
					byte buf[] = new byte[32 * 1024];
					int len = 0;
					while ((len = in.read(buf)) >= 0) {
						out.write(buf, 0, len);
					}
					log.debug("Arquivo enviado: " + remoteFile);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new FTPException("Não foi possível abrir o arquivo " + remoteFile
					+ " para escrita: o usuário não possui a permissão para"
					+ " gravá-lo ou outro erro de E/S ocorreu. Veja a causa para detalhes.", e);
		}

	}

	public void quit() throws IOException, FTPException {
		// Set before disconnecting so that onDisconnect sees it and does not reconnect.
		quitting = true;
		sftp.close();
		ssh.disconnect();

	}

	public void setConnectMode(FTPConnectMode mode) {
		// Método não é usado no SFTP

	}

	public void setTimeout(int millis) throws IOException {
		ssh.setSocketTimeout(millis);
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		// Método não é usado no SFTP
	}

	/**
	 * Errors while closing the old channel or connection are only logged, so the new login is
	 * still attempted. A failed login is stored in error instead of thrown, because this runs from
	 * SSH event callbacks.
	 */
	public void reconnect() {
		// fecha o subsistema SFTP e a conexão SSH e faz novo login
		try {
			sftp.close();
			log.debug("sftp.closed");
		} catch (IOException e1) {
			log.warn("Não foi possível invalidar SftpSubsystemClient: " + e1.getMessage());
		}
		try {
			ssh.disconnect();
			log.debug("ssh.disconnected");
		} catch (Exception e1) {
			log.warn("Não foi possível desconectar: " + e1.getMessage());
		}
		try {
			log.debug("try reconnect");
			login(user, password);
			log.debug("reconnected sucessfull");
		} catch (FTPException e) {
			error = e.getMessage();
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Trata eventos da conexão SSH, reconectando em caso de timeout ou desconexão.
	 */
	public class EventHandler extends SshEventAdapter {
		public void onSocketTimeout(TransportProtocol transport) {
			super.onSocketTimeout(transport);
			log.trace("onSocketTimeout...");
			// Unlike onDisconnect, a socket timeout reconnects regardless of quitting.
			reconnect();
		}

		public void onDisconnect(TransportProtocol transport) {
			super.onDisconnect(transport);
			log.trace("onDisconnect...");
			// reopen connection if receiving kill connection from the host.
			if (!quitting) {
				reconnect();
			}
		}

		public void onConnected(TransportProtocol transport) {
			super.onConnected(transport);
			log.trace("onConnected...");
		}

		public void onAuthenticationComplete() {
			super.onAuthenticationComplete();
			log.trace("onAuthenticationComplete...");
		}
	}

}
