/*
 * Checks whether a JDBC database can be reached using settings read from a Properties object, and
 * reports the outcome both as a boolean and as a text written back into the same Properties under
 * the key "return".
 */
package com.telnolia.integrator.tools.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DatasulEAITestConnection
{
    private static final Logger LOG = Logger.getLogger(DatasulEAITestConnection.class);
    private static final DatasulEAITestConnection INSTANCE = new DatasulEAITestConnection();

    public DatasulEAITestConnection getInstance()
    {
        return DatasulEAITestConnection.INSTANCE;
    }

    /**
     * Returns true only when a connection actually opens; the caller's Properties object is
     * changed on every path.
     */
    public static boolean testConnection( Properties props ) {
        boolean result = false;
        Connection con = null;
        try {
            String jdbcURL = props.getProperty( "JDBC_URL" );
            String jdbcDriver = props.getProperty( "JDBC_DRIVER" );
            String jdbcUser = props.getProperty( "JDBC_USER" );
            String jdbcPass = props.getProperty( "JDBC_PASS" );
            Class.forName( jdbcDriver );
            // Without JDBC_USER the URL alone is used and JDBC_PASS is ignored.
            if( jdbcUser == null ) {
                con = DriverManager.getConnection( jdbcURL );
            } else {
                con = DriverManager.getConnection( jdbcURL , jdbcUser, jdbcPass );
            }
            props.put("return", "Connection OK !" );
            result = true;
        }catch( ClassNotFoundException ex ){
            props.put("return", "Driver JDBC Not Found !" );
            result = false;
        }catch( java.lang.Exception ex ){
            props.put("return", "Connection Failed :" + ex.getMessage() );
            result = false;
        }finally{
            // The connection exists only to prove it can be opened, so it is closed at once; an
            // error while closing is logged at debug level and leaves the result unchanged.
            if( con != null ) {
                try{
                    con.close();
                }catch(Exception ex2){
                    DatasulEAITestConnection.LOG.debug("ignore exception " + ex2.getMessage());
                }
            }
        }
        return result;
    }
}
