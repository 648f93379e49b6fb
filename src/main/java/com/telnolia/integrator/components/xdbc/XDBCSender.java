/*
 * Runs the statements carried in each outgoing message against a database and returns the result
 * as a reply message. Each sendMessage call opens its own connection with auto-commit off, passes
 * the message text to the StatementProcessor, commits, and closes the connection in finally
 * whether or not it succeeded.
 */
package com.telnolia.integrator.components.xdbc;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.SenderLegacyComponent;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.jbi.JBIException;

import org.apache.servicemix.jbi.MissingPropertyException;

public class XDBCSender extends SenderLegacyComponent {

    private transient Connection con;

    private String driver;
    private String url;
    private String user;
    private String password;
    private final transient StatementProcessor stmtProc = new StatementProcessor();

    public void init() throws JBIException {
        super.init();
        if (url == null){
            throw new MissingPropertyException("URL");
        }
        if (user == null){
            throw new MissingPropertyException("USERNAME");
        }
        if (password == null){
            throw new MissingPropertyException("PASSWORD");
        }
    }


    public IntegratorMessage sendMessage(IntegratorMessage msg) throws Exception {
        try {
            con = DriverManager.getConnection(url, user, password);
            con.setAutoCommit(false);
            stmtProc.setConnection(con);
            // The message bytes are decoded with the platform default charset before processing.
            String msgStr = stmtProc.getMessage(new String(msg.getMessage()));
            con.commit();
            // When the processor returns null the inherited NO_MESSAGE constant is returned
            // instead of null.
            IntegratorMessage returnMsg = NO_MESSAGE;
            if (msgStr != null){
                returnMsg = new IntegratorMessage(msgStr.getBytes());
            }
            return returnMsg;
        } catch (Exception e) {
            // On failure the transaction is rolled back and the exception rethrown; a failing
            // rollback is only logged so it cannot hide the original error.
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (Exception ex) {
                log.debug(ex.getMessage());
            }
            throw e;
        } finally {
            if (con != null){
                try { con.close(); } catch (Exception ex){
                    log.debug(ex.getMessage());
                }
            }
        }
    }


    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getDriver() {
        return driver;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public void setDriver(String value) {
        this.driver = value;
    }
}
