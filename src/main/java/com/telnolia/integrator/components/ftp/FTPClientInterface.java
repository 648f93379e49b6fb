package com.telnolia.integrator.components.ftp;

import java.io.IOException;

/**
 * Interface which defines contract for classes that provide FTP client functionalities.
 *
 */
public interface FTPClientInterface {

    /**
     * Sets the timeout of the connection.
     *
     * @param timeout The timeout value.
     * @throws IOException If there is a serious error.
     */
    void setTimeout(final int timeout) throws IOException;

    /**
     * Enables or disables the debugging of server responses.
     *
     * @param debug Whether responses should be debugged.
     */
    void debugResponses(final boolean debug);

    /**
     * Sets the connection mode.
     *
     * @param connMode The connection mode.
     */
    void setConnectMode(final FTPConnectMode connMode);

    /**
     * Makes the login to the server.
     * 
     * @param user The user name.
     * @param pwd The password.
     * @throws IOException If there is a serious error.
     * @throws FTPException If there is a validation error.
     */
    void login(final String user, final String pwd) throws IOException, FTPException;

    /**
     * Sets the transfer type.
     * 
     * @param type The transfer type.
     * @throws IOException If there is a serious error.
     * @throws FTPException If there is a validation error.
     */
    void setType(final FTPTransferType type) throws IOException, FTPException;

    /**
     * Changes the working directory to the specified one.
     * 
     * @param dir The new path to change.
     * @throws IOException If there is a serious error.
     * @throws FTPException If there is a validation error.
     */
    void chdir(final String dir) throws IOException, FTPException;

    /**
     * Gets data from the server.
     * 
     * @param fileName The path to get.
     * @throws IOException If there is a serious error.
     * @throws FTPException If there is a validation error.
     */
    byte[] get(final String fileName) throws IOException, FTPException;

    /**
     * Get content of directory.
     * 
     * @return the server's reply to the DIR command
     * @throws IOException
     *             If there is a serious error.
     * @throws FTPException
     *             If there is a validation error.
     */
    String[] dir(final String mask, final boolean longList) throws IOException, FTPException;

    /**
     * Delete file into server.
     * 
     * @param pathname
     *            The file to be deleted.
     * @throws IOException
     *             If there is a serious error.
     * @throws FTPException
     *             If there is a validation error.
     */
    void delete(final String pathname) throws IOException, FTPException;

    /**
     * Logout, and disconnect.
     * 
     * @throws IOException
     *             If there is a serious error.
     * @throws FTPException
     *             If there is a validation error.
     */
    void quit() throws IOException, FTPException;

    /**
     * Sends data to the server.
     *
     * @param data The data to send.
     * @param fileName The remote file name.
     * @param append Whether the data is appended to the remote file.
     * @throws IOException If there is a serious error.
     * @throws FTPException If there is a validation error.
     */
    void put(final byte[] data, final String fileName, boolean append) throws IOException, FTPException;
}
