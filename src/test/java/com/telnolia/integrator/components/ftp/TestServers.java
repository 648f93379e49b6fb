/*
 * ftp wires a loopback listener, one user with write permission and an optional Ftplet into an
 * FtpServerFactory, then starts the server. sftp sets up a MINA SSHD server with exactly one
 * algorithm each for key exchange, cipher, MAC and signature, checks the password against the same
 * fixed user, and adds an SFTP subsystem rooted in the home folder. Both return a started server
 * that the caller must stop.
 */
package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.TestIntegrator;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * FTP (Apache FtpServer) and SFTP (Apache MINA SSHD, limited to the algorithms that j2ssh 0.2.9
 * speaks) servers on loopback, user USER with password PASSWORD, home in a given folder; port 0
 * takes a free port (port(server), SshServer.getPort()).
 */
public final class TestServers {

	public static final String USER = "u";
	public static final String PASSWORD = "p";

	private TestServers() {
	}

	public static int freePort() throws Exception {
		return TestIntegrator.freePort();
	}

	/**
	 * The port that a server started on port 0 listens on.
	 */
	public static int port(FtpServer server) {
		// Relies on ftp registering its listener under default and on the server being a
		// DefaultFtpServer; once started, the listener reports the port it actually bound even
		// when 0 was asked for.
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	public static FtpServer ftp(int port, File home, Ftplet ftplet) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the user could only read, and the receivers' deletes and the
		// senders' uploads and appends would be refused.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		// The user is saved into the factory's user manager before createServer, so the server is
		// built knowing this user.
		factory.getUserManager().save(user);
		// The Ftplet is optional; when one is given it is registered under the name test.
		if (ftplet != null) {
			factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("test", ftplet)));
		}
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static SshServer sftp(int port, File home) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		// The host key is generated at run time as RSA to match the single rsa signature allowed
		// below.
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// Each list holds a single algorithm, so a client that does not offer it cannot complete
		// the handshake.
		sshd.setKeyExchangeFactories(Collections.singletonList(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
		sshd.setCipherFactories(Arrays.<NamedFactory<Cipher>>asList(BuiltinCiphers.tripledescbc));
		sshd.setMacFactories(Arrays.<NamedFactory<Mac>>asList(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(Arrays.<NamedFactory<Signature>>asList(BuiltinSignatures.rsa));
		// Only USER with PASSWORD is accepted, which the wrong-password test relies on to make the
		// SFTP login fail.
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Every session is rooted at home, so SFTP paths such as in and out resolve inside the
		// same folder the FTP server serves.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();
		return sshd;
	}
}
