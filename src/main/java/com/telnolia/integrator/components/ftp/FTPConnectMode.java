package com.telnolia.integrator.components.ftp;

/**
 * Enum-like class used to define a connection mode in FTP component.
 *
 */
public final class FTPConnectMode {

    /**
     * Only ACTIVE and PASV can exist because the constructor is private, so modes compare by
     * identity.
     */
    public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0003$";
    
    /** Active connection mode */ 
    public static final FTPConnectMode ACTIVE = new FTPConnectMode();
    
    /** Passive connection mode */
    public static final FTPConnectMode PASV = new FTPConnectMode();
    
    /** Private constructor */
    private FTPConnectMode() {
    }

}
