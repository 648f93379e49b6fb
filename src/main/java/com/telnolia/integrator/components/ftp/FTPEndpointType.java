package com.telnolia.integrator.components.ftp;

/**
 * Interface implemented by any endpoint that is an FTP one.
 *
 */
public interface FTPEndpointType {
}
