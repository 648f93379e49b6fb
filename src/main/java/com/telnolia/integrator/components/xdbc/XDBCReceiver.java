/*
 * Polls a database using statements read from a file and turns each non-empty result into a single
 * internal message. init checks that all connection settings and the statement file are present
 * and loads the JDBC driver class. On every poll, receiveXDBCMessages reloads the statement file
 * if its modification time changed, opens a connection if none is open, runs the file text through
 * the StatementProcessor and commits. A failure rolls back, closes and drops the connection so the
 * next poll reconnects.
 */
package com.telnolia.integrator.components.xdbc;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.ReceiverLegacyComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.jbi.JBIException;

import org.apache.servicemix.jbi.MissingPropertyException;

public class XDBCReceiver extends ReceiverLegacyComponent {

    private transient Connection con;

    private String driver;
    private String url;
    private String user;
    private String password;
    private transient File statementFile;
    private final transient StatementProcessor stmtProc = new StatementProcessor();
    private transient String fileContents;
    /**
     * Starts at -1 so the first comparison in checkInputFile differs from the file's timestamp,
     * forcing the initial read on the first poll.
     */
    private transient long lastModifiedDate = -1;

    public void init() throws JBIException {
        super.init();
        if (driver == null){
            throw new MissingPropertyException("DRIVER");
        }
        if (url == null){
            throw new MissingPropertyException("URL");
        }
        if (user == null){
            throw new MissingPropertyException("USERNAME");
        }
        if (password == null){
            throw new MissingPropertyException("PASSWORD");
        }
        if (statementFile == null){
            throw new MissingPropertyException("StatementFile");
        }
        if (!statementFile.exists()){
            throw new JBIException("Statement File does not exists: " + statementFile);
        }

        try {
            // Loading the driver class lets older JDBC drivers register with DriverManager before
            // the first getConnection call.
            Class.forName(driver);
        } catch (Exception e) {
            throw new JBIException("Class not found: " + e.getMessage(), e);
        }
    }

    public IntegratorMessage[] receiveMessages() throws Exception {
        return receiveXDBCMessages();
    }

    public IntegratorMessage[] receiveXDBCMessages() throws Exception {
        try {
        	log.info("receiveXDBCMessages");
            checkInputFile();
            // The connection is kept across polls and reopened only when missing or closed;
            // auto-commit is turned off so the commit after each getMessage call ends one poll's
            // transaction.
            if (con == null || con.isClosed()) {
                con = DriverManager.getConnection(url, user, password);
                stmtProc.setConnection(con);
                con.setAutoCommit(false);
            }
            String msg = stmtProc.getMessage(fileContents);
            con.commit();
            // A null result, or one containing the text XDBCDoc/, yields null, meaning no message
            // this poll; otherwise the string's bytes in the platform charset become the one
            // message returned.
            if (msg == null || msg.indexOf("XDBCDoc/") != -1) {
                return null;
            } else {
                return new IntegratorMessage[] { new IntegratorMessage(msg.getBytes()) };
            }
        } catch (Exception e) {
            if (con != null) {
                try {
                    con.rollback();
                } catch (Exception ex) {
                    log.debug(ex.getMessage());
                }
                try {
                    con.close();
                } catch (Exception ex) {
                    log.debug(ex.getMessage());
                }
            }
            // Clearing the field makes the next call open a fresh connection; the original
            // exception is still rethrown to the caller.
            con = null;
            throw e;
        }
    }

    private void checkInputFile() throws Exception {
        if (!statementFile.exists()) {
            throw new FileNotFoundException("File '" + statementFile + "' not found.");
        }
        // Reading only when the timestamp changes means edits to the statement file are picked up
        // on the next poll without a restart.
        long filelmd = statementFile.lastModified();
        if (lastModifiedDate != filelmd) {
            lastModifiedDate = filelmd;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            FileInputStream fis = new FileInputStream(statementFile);
            try {
                while ((len = fis.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                // Decoded with the platform default charset.
                fileContents = baos.toString();
            } finally {
                baos.close();
                fis.close();
            }
        }
    }

    public void stopReceiver() {
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception ex) {
            log.debug(ex.getMessage());
        }
    }

    public void rollback() throws Exception {
    }

    public void commit() throws Exception {
    }

    public String getDriver() {
        return driver;
    }

    public String getPassword() {
        return password;
    }

    public File getStatementFilePath() {
        return statementFile;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public void setDriver(String value) {
        this.driver = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setStatementFile(File file) {
        statementFile = file;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setUser(String value) {
        this.user = value;
    }
}
