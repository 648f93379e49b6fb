/*
 * Builds, checks and closes the FTP or SFTP client connections held in a keyed commons-pool pool,
 * where each key is a Properties set describing one server and login. makeObject reads the key,
 * creates the client, sets a two-minute timeout, debug flag and connection mode, then logs in and
 * only after that sets the transfer type. validateObject probes a pooled client with a round trip
 * to the server, and destroyObject quits it.
 */
package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.util.IntegratorLog;

import java.util.Properties;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class FTPConnectionPoolFactory extends BaseKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory {

    protected transient IntegratorLog log = new IntegratorLog(getClass());

    /* (non-Javadoc)
     * @see org.apache.commons.pool.KeyedPoolableObjectFactory#makeObject(java.lang.Object)
     */
    public Object makeObject(final Object obj) throws Exception {
        // The key must be a Properties instance; any other key fails here with a
        // ClassCastException, which the pool receives from makeObject.
        final Properties props = (Properties) obj;
        final String host = props.getProperty("host");
        final String port = props.getProperty("port");
        // Only the exact text "ACTIVE" selects active mode, and only "ASCII" selects ASCII
        // transfer; a missing or other value gives passive mode or binary transfer.
        final boolean isActive = props.getProperty("conMode", "").equals("ACTIVE");
        final boolean sshClient = props.getProperty("sshClient", "false").equals("true");
        final boolean isAscii = props.getProperty("transferType", "").equals("ASCII");

        FTPClientInterface ftpClient = null;
        // Creates client
        if (sshClient) {
            // A missing or non-numeric port property makes Integer.parseInt throw
            // NumberFormatException before any client is created.
            ftpClient = new SFTPClient(host, Integer.parseInt(port));
        } else {
            ftpClient = new FTPClient(host, Integer.parseInt(port));
        }

        // Sets timeout (2 minutes)
        ftpClient.setTimeout(120000);
        // Sets debug?
        ftpClient.debugResponses(Boolean.getBoolean("ftp.debug"));
        //FTP connection mode
        ftpClient.setConnectMode(isActive ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV);

        // Performs login
        String user = props.getProperty("user");
        String pass = props.getProperty("pass");
        ftpClient.login(user, pass);
        ftpClient.setType(isAscii ? FTPTransferType.ASCII : FTPTransferType.BINARY);

        return ftpClient;
    }

    /**
     * An evicted or invalidated client quits, so its connection is closed. A failure to quit is
     * only logged, so it never replaces the error that made the caller invalidate it.
     */
    public void destroyObject(Object key, Object obj) {
        try {
            ((FTPClientInterface) obj).quit();
        } catch (Exception exc) {
            log.warn("Failed to quit FTPClient " + obj + ": " + exc.getMessage(), exc);
        }
    }

    /**
     * Changing to the root directory is a cheap server round trip; it also resets the working
     * directory. Any failure, or an unknown client type, returns false so the pool discards the
     * client.
     */
    public boolean validateObject(Object key, Object obj) {
        boolean result = true;
        try {
            if (obj instanceof FTPClient) {
                FTPClient ftpClient = (FTPClient) obj;
                ftpClient.chdir("/");
            } else if (obj instanceof SFTPClient) {
                SFTPClient sftpClient = (SFTPClient) obj;
                sftpClient.chdir("/");
            } else {
                log.warn("Failed to validate " + obj + ": incorrect type: " + obj.getClass().getName());
                result = false;
            }
        } catch (Exception exc) {
            log.warn("Failed to validate FTPClient " + obj + ": " + exc.getMessage(), exc);
            result = false;
        }
        return result;
    }
}
