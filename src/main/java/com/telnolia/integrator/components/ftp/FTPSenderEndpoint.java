/*
 * Sends each incoming message's bytes as a file to a remote server through FTPClientInterface,
 * reusing connections from a single pool shared by every instance. Configuration arrives through
 * the setters, and validate must then run before any message. validate normalizes fileName and
 * directory, rejects a missing host and fills ftpInfo, the Properties object used as the pool key.
 * processMessage borrows a client for that key, changes directory, resolves the target name and
 * uploads. It then returns the client on success or invalidates it on any failure. Because
 * Properties compares by content, endpoints with identical settings share the same pooled
 * connections.
 */
package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.util.Locale;
import java.util.Properties;

import javax.jbi.management.DeploymentException;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Componente sender de FTP.
 * Utiliza conexões persistentes para envio de vários arquivos através do Pool de Conexões do FTP.
 */
public class FTPSenderEndpoint extends IntegratorProviderComponent implements FTPEndpointType {
	private String hostName;

	private transient String userName;

	private String password;

	private String directory;

	private String fileName;

	/**
	 * Default control port 21; the port becomes part of the pool key, so endpoints on different
	 * ports never share a connection.
	 */
	private int port = 21;

	private boolean appendable;

	/**
	 * Stored in milliseconds although the getter and setter work in seconds: setTimeout(90) stores
	 * 90000 and getTimeout returns 90, and the default 120000 reads back as 120.
	 */
	private int timeout = 120000;

	private boolean active;

	private boolean sshClient;

	private String transferMode;

	/** Chave das conexões no pool */
	private final transient Properties ftpInfo = new Properties();

	/**
	 * Static, so one pool serves every FTPSenderEndpoint in the JVM; its objects are keyed by
	 * ftpInfo and created by FTPConnectionPoolFactory.
	 */
	private static final KeyedObjectPool POOL;

	/** Inicializando o pool de FTP */
	static {
		// Limits come from system properties, e.g. -Dftpsender.pool.maxActive=10. When unset, they
		// default to 30 active connections per key and a 30000 ms wait for a free one before
		// borrowObject gives up.
		final int maxActive = Integer.getInteger("ftpsender.pool.maxActive", 30).intValue();
		final int maxWait = Integer.getInteger("ftpsender.pool.maxWait", 30000).intValue();
		final GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
		config.maxActive = maxActive;
		config.maxWait = maxWait;
		// Makes the pool validate each connection through the factory before handing it out, so a
		// connection dropped while idle is discarded rather than used.
		config.testOnBorrow = true;
		POOL = new GenericKeyedObjectPool(new FTPConnectionPoolFactory(), config);
	}

	public FTPSenderEndpoint() {
		super();
	}

	public void validate() throws DeploymentException {

		// valida o filename
		if (fileName != null && fileName.equals("")) {
			// An empty name becomes null so that processMessage falls back to the
			// RECEIVED_FILENAME message property.
			fileName = null;
		}

		if (hostName == null) {
			throw new DeploymentException("Property HOSTNAME is not informed.");
		}
		if (directory == null) {
			// An empty directory makes processMessage skip chdir, so the upload goes to whatever
			// directory the pooled client is currently in.
			directory = "";
		}

		/** Inicializando a Key para trabalhar com conexões persistentes */
		ftpInfo.setProperty("host", hostName.toLowerCase(Locale.getDefault()));
		ftpInfo.setProperty("port", String.valueOf(port));
		// Properties, like Hashtable, rejects null values, so userName and password must be set
		// before validate or it throws NullPointerException.
		ftpInfo.setProperty("user", userName);
		ftpInfo.setProperty("pass", password);
		ftpInfo.setProperty("sshClient", String.valueOf(sshClient));

		// opção de conexão ativa
		if (active) {
			ftpInfo.setProperty("conMode", "ACTIVE");
		}

		// opção transferência ASCII
		if (FTPTransferType.ASCII_CHAR.equals(transferMode)) {
			// Only the exact value "A" adds this entry; any other transferMode, including null,
			// leaves it out.
			ftpInfo.setProperty("transferType", "ASCII");
		}

	}

	/** Método que faz o envio da mensagem de forma transacional. */
	protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
		// The timeout is applied on every borrow because a pooled client may still carry the
		// timeout of another endpoint with the same key.
		FTPClientInterface ftpClient = (FTPClientInterface) POOL.borrowObject(ftpInfo);
		ftpClient.setTimeout(timeout);
		try {
			// se tiver diretório, então vai pra lá...
			if (!"".equals(directory)) {
				ftpClient.chdir(directory);
			}
			// sem fileName configurado, usa o nome recebido na propriedade da mensagem
			String myFileName = fileName;
			if (myFileName == null ) {
				myFileName = msg.getProperty("RECEIVED_FILENAME");
			}
			
			ftpClient.put(msg.getMessage(), IntegratorUtil.evalFileName(myFileName, getService().getLocalPart(), msg), appendable);

			log.debug("Mensagem enviada " + msg.getUniqueID(), msg);

			// não tem retorno
			return null;
		} catch (Exception e) {
			// Any failure discards the client instead of returning it, since its state is unknown.
			// Setting the variable to null keeps the finally block from also returning it to the
			// pool.
			POOL.invalidateObject(ftpInfo, ftpClient);

			ftpClient = null;
			throw e;
		} finally {
			if (null != ftpClient) {
				POOL.returnObject(ftpInfo, ftpClient);
			}
		}
	}

	public String getDirectory() {
		return directory;
	}

	public String getFileName() {
		return fileName;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout / 1000;
	}

	public String getUsername() {
		return userName;
	}

	/**
	 * @param directory a ser definido
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * @param fileName a ser definido
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param hostName a ser definido
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @param password a ser definido
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param port a ser definido
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param secs a ser definido
	 */
	public void setTimeout(int secs) {
		this.timeout = secs * 1000;
	}

	/**
	 * @param userName a ser definido
	 */
	public void setUsername(String userName) {
		this.userName = userName;
	}

	/**
	 * @return se deve ou não realizar append a fileName informado
	 */
	public boolean isAppendable() {
		return appendable;
	}

	/**
	 * @param appendable a ser definido
	 */
	public void setAppendable(boolean appendable) {
		this.appendable = appendable;
	}

	/**
	 * @return A - ASCII; demais valores - binário
	 */
	public String getTransferMode() {
		return transferMode;
	}

	/**
	 * @param transferMode a ser definido
	 */
	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	/**
	 * @return se a conexão será ativa
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active a ser definido
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return se utiliza cliente SSH (SFTP)
	 */
	public boolean isSshClient() {
		return sshClient;
	}

	public void setSshClient(boolean sshClient) {
		this.sshClient = sshClient;
	}

}
