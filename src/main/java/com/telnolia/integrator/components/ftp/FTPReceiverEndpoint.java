package com.telnolia.integrator.components.ftp;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.ReceiverComponent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jbi.management.DeploymentException;

/**
 * Implements the FTP receiver component. The messages will be received from
 * some folder in an FTP server.
 *
 */
public class FTPReceiverEndpoint extends ReceiverComponent implements FTPEndpointType {

    private String hostName;
    private transient String userName;
    private String password;
    private String directory;
    private String filterMask;
    private String sortOrder;
    private String transferMode;
    private transient int sortIndex;
    private int port;
    private boolean deletableOnCommit = true;
    private boolean sshClient;
    private transient FTPConnectMode conMode;
    private transient FTPTransferType transferType;

    private transient FTPClientInterface ftpClient;
    private int timeout = 120 * 1000; // 2 minutes
    private transient boolean isIEFTP;

    private transient String fileName;

    private final transient LinkedList<FTPFile> fileCache = new LinkedList<FTPFile>();

    /** is it in active mode? */
    private boolean active;

    /** Date pattern for IEFTP */
    private static final String IEFTP_MODE_PATTERN = "yyMMdd HHmmss";

    /** Date pattern for DOS */
    private static final String DOS_MODE_PATTERN = "MM-dd-yy  hh:mmaa";

    /** Alternative Date pattern for DOS */
    private static final String DOS_MODE_PATTERN_2 = "MM-dd-yyyy hh:mmaa";

    /** Date pattern for UNIX */
    private static final String UNIX_MODE_PATTERN = "MMM dd HH:mm yyyy";

    /** Alternative Date pattern for UNIX */
    private static final String UNIX_MODE_PATTERN_2 = "MMM dd yyyy";

    /** Date pattern for OS400 */
    private static final String AS400_MODE_PATTERN = "dd/MM/yy HH:mm:ss";

    /** Date pattern for STRATUS VOS */
    private static final String VOS_MODE_PATTERN = "yy-MM-dd HH:mm:ss";

    /** simple date formatter */
    private transient SimpleDateFormat sdf;
    
    /** Files on ERROR state **/
    private final transient Map<String, Date> errorFiles = new HashMap<String, Date>();
    
    /** Time (in minutes) to wait before processing file in error **/
    private transient int onErrorTime;
    
    /* (non-Javadoc)
     * @see com.telnolia.integrator.core.ReceiverComponent#validate()
     */
    @Override
    public void validate() throws DeploymentException {
        // The formatter starts with the DOS pattern, but the listing parsers reassign or
        // re-pattern it, so its state follows the last parsed line.
        super.validate();

        this.sdf = new SimpleDateFormat(DOS_MODE_PATTERN,
                   Locale.US);
        this.validateEmpty();
        // Only "date" (any case) sorts by date; every other value, including null, sorts by file
        // name. Size order (2) is never chosen here.
        this.sortIndex = "date".equalsIgnoreCase(this.sortOrder) ? 0 : 1;
        this.conMode = this.active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV;
        // Only the exact value "A" selects ASCII; anything else, including null, is binary.
        this.transferType = "A".equals(this.transferMode) ? FTPTransferType.ASCII : FTPTransferType.BINARY;
        
        // Minutes a failed file is skipped before it is retried; defaults to 2 when the system
        // property is absent or not a number.
        this.onErrorTime = Integer.getInteger("ftpreceiver.onerror.wait.time", 2);
    }

    /**
     * Checks all properties.
     *
     * @throws DeploymentException If some property is wrong
     */
    private void validateEmpty() throws DeploymentException {
        if (this.hostName == null) {
            throw new DeploymentException("Property HOSTNAME not informed.");
        }
        // A port of 0 means unset and becomes the standard FTP port.
        if (this.port == 0) {
            this.port = 21;
        }
        // Empty strings stand for "none", so later checks compare with "" and dir() never gets a
        // null mask.
        if (this.directory == null) {
            this.directory = "";
        }
        if (this.filterMask == null) {
            this.filterMask = "";
        }
    }

    /**
     * Initiates the FTP Client
     */
    private void initFTPClient() throws IOException, FTPException {

        // The field is assigned only after every step succeeds, so a failed login or chdir leaves
        // it null and the next poll reconnects.
        FTPClientInterface temp = null;
        if (this.sshClient) {
            temp = new SFTPClient(this.hostName, this.port);
        } else {
            temp = new FTPClient(this.hostName, this.port);
        }

        boolean ready = false;
        try {
            this.log.debug("Logging FTP.");
            temp.setTimeout(this.timeout);
            temp.login(this.userName, this.password);
            temp.debugResponses(Boolean.getBoolean("ftp.debug"));
            temp.setConnectMode(this.conMode);
            temp.setType(this.transferType);

            // Changes to the informed directory (if specified)
            if (!"".equals(this.directory)) {
                temp.chdir(this.directory);
            }

            this.ftpClient = temp;
            ready = true;
        } finally {
            if (!ready) {
                try {
                    temp.quit();
                } catch (Exception e) {
                    this.log.trace("Ignored exception: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Receives the next file from the FTP server (if any).
     * @return List that contains the messages read.
     * @throws Exception If some error occurs
     */
    public List<Object> listKeysToReceive() throws Exception {
        // Returns null when there is nothing to receive, and a one-element list with the file's
        // message otherwise.
        try {
            if (this.ftpClient == null) {
                initFTPClient();
            }
            // Loads the messages received
            FTPFile ftpFile = fetchFile();
            
            // Determines the fileName
            this.fileName = null;
            if(ftpFile == null){
                this.fileName = null;
            } else {
                this.fileName = ftpFile.getName();
            }
           
            // Creates the list of message to be returned
            IntegratorMessage msg = null;
            if (this.fileName == null) {
                // no files found, stop receiver..
                this.stopReceiver();
            } else {
                this.log.info("Processing file: " + this.fileName, msg);
                msg = new IntegratorMessage(this.ftpClient.get(this.fileName));
                msg.setProperty("RECEIVER", this.getService().getLocalPart());
                msg.setProperty("SERVICE", this.getService().getLocalPart());
                msg.setProperty("RECEIVED_FILENAME", this.fileName);
                // Size and last-modified are extras; if either fails, the message is still sent.
                // The date is formatted with whatever pattern the shared formatter last held.
                try {
                    msg.setProperty("RECEIVED_FILENAME_SIZE", String
                            .valueOf(msg.getMessage().length));
                    msg.setProperty("RECEIVED_FILENAME_LASTMODIFIED",
                            this.sdf.format(ftpFile.getDate()));
                } catch (Exception e) {
                    this.log.trace("Ignored exception: " + e.getMessage(), e);
                }
                // If the receiver don't delete the file, the file will be wait...
                msg.setProperty("wait", String.valueOf(!this.deletableOnCommit));
            }
            List<Object> result = null;
            if(msg!=null){
                result = new ArrayList<Object>();
                result.add(msg);
            }
            return result;
        } catch (Exception e) {
            this.stopReceiver();
            this.log.error("Error on FTP component: " + e.getMessage(), e);
            //Algorithm developed to avoid file processing loop on ERROR
            if(!this.errorFiles.containsKey(this.fileName)) {
                Calendar calErr = Calendar.getInstance();
                calErr.add(Calendar.MINUTE, this.onErrorTime);
                this.errorFiles.put(this.fileName, calErr.getTime());
            }
            throw e;
        }
    }

    /**
     * Loads the messages received
     * 
     * @throws IOException
     * @throws FTPException
     */
    private FTPFile fetchFile() throws IOException, FTPException {
        this.log.debug("Fetching files from server...");
       
        // The directory is listed only when the cache is empty; otherwise the already sorted
        // entries are served first.
        if (this.fileCache.isEmpty()) {
            updateCache();
        }
        return getFile();
    }

    /**
     * Reads the directory listing into the file cache and sorts it.
     *
     * @throws IOException
     * @throws FTPException
     */
    private void updateCache() throws IOException, FTPException {
        String[] files = this.ftpClient.dir(this.filterMask, true);
        
        if (files.length > 0) {
            // An IEFTP listing starts with a header line, which is skipped by starting at index 1.
            this.isIEFTP = files[0].trim().startsWith("Filename (MSGKEY)");

            // Loads files in cache, no more than 50 lines to avoid large lists and
			// out of memory errors
            for (int idx = this.isIEFTP ? 1 : 0; idx < files.length && idx < 50; idx++) {
                String line = files[idx];
                this.log.debug("Line Read: " + line);
                this.checkLine(line);
            }
            // Ordering comes from FTPFile.compareTo, which uses the sort mode chosen in
            // validate().
            Collections.sort(this.fileCache);
        }
    }

    /**
     * Adds the line to the file cache if it describes a file.
     *
     * @param line
     */
    private void checkLine(String line) {
        // Blank lines, summary lines, directory and header lines, and lines containing *MEM are
        // never cached. Lines that fail to parse are dropped with a debug message.
        if (!("".equals(line) || line.startsWith("Files:")
                || line.startsWith("Dirs:") || line.startsWith("Links:")
                || isDirectoryOrHeader(line) || (line.indexOf("*MEM") > -1))) {
            this.log.debug("Adding Line: " + line);
            try {
                this.fileCache.add(new FTPFile(line, this.isIEFTP));
            } catch (Exception sio) {
                this.log.debug("Line Not Compatible with FTP: " + line);
            }
        }
    }

    /**
     * Return the file object
     * 
     * @return FTPFile
     */
    private FTPFile getFile() {
        FTPFile file = null;
        if (!this.fileCache.isEmpty()) {
            Iterator<FTPFile> i = this.fileCache.iterator();
            // Files still waiting out an error delay are removed from the cache rather than
            // skipped, so the file returned is always the head of the cache. afterProcess()
            // depends on this when it calls removeFirst(). Waiting files come back only on the
            // next listing.
            while(i.hasNext()) {
                file = i.next();
                Date errTime = this.errorFiles.get(file.getName());
                if(errTime == null) {
                    break;
                }
                else if(new Date().after(errTime)) {
                    // Once the wait has expired the entry is dropped, so a new failure starts a
                    // fresh wait.
                    this.errorFiles.remove(file.getName());
                    break;
                }
                else {
                    i.remove();
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Return true if line represents a directory or a header...
     * 
     * @param String line
     * @return boolean
     */
    private boolean isDirectoryOrHeader(String line) {
        // Any line starting with "d" is treated as a directory, whatever the listing style.
        return line.startsWith("total") || line.startsWith("d")
        	|| line.indexOf("<DIR>") > -1;
    }

    /**
     * Class representing a file localized on an FTP filesystem.
     *
     */
    private class FTPFile implements Comparable {
        /**
         * Creates an FTPFile
         *
         * @param lineParam The string describing the file
         * @param isIEFTP Is it an IE type FILE?
         * @throws ParseException Any error parsing file
         */
        public FTPFile(final String lineParam, final boolean isIEFTP) throws ParseException {
            String line = lineParam;
            if (line == null || "".equals(line.trim())) {
                FTPReceiverEndpoint.this.log.trace("Ignoring empty line");
                return;
            }

            // The format is chosen in this order: the IEFTP flag, then a leading digit (DOS), then
            // AS400 markers, then VOS markers, and Unix otherwise. Malformed lines throw
            // ParseException or a runtime exception, which checkLine() catches.
            if (isIEFTP) {
                FTPReceiverEndpoint.this.log.debug("Using IEFTP Mode");
                this.parseIEFTP(line);
            } else if (Character.isDigit(line.charAt(0))) {
                FTPReceiverEndpoint.this.log.debug("Using DOS Mode");
                this.parseDOS(line);
            } else if ((line.indexOf(" *STMF ")>-1) || (line.indexOf(" *FILE ")>-1)) {
                FTPReceiverEndpoint.this.log.debug("Using AS400 Mode");
                this.parseAS400(line);
            } else if ((line.indexOf(" seq ")>-1) || (line.indexOf(" stm ")>-1)) {
                FTPReceiverEndpoint.this.log.debug("Using Stratus VOS Mode");
                this.parseVOS(line);
            } else {
                FTPReceiverEndpoint.this.log.debug("Using UNIX Mode");
                this.parseUnix(line);
            }

        }

        /**
         * Parses the information of an UNIX mode FTP.
         *
         * @param line The information line
         * @throws ParseException Any error in parsing data
         */
        private void parseUnix(final String line) throws ParseException {
            // Spaces are returned as tokens and skipped until state 9, so a file name containing
            // spaces keeps them.
            StringTokenizer tokenizer = new StringTokenizer(line, " ", true);
            int state = 1;
            String xDate = "";
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (" ".equals(token) && state < 9) {
                    continue;
                }
                switch (state) {
                    case 1: // Permission
                        state++;
                        break;

                    case 2: // Number of links - skip
                        state++;
                        break;

                    case 3: // Username - skip
                        state++;
                        break;

                    case 4: // Group or size
                        // With a group column this token is not a number and size stays 0. The
                        // real size then arrives in state 5.
                        try {
                            this.size = Long.parseLong(token);
                        } catch (final NumberFormatException nfe) {
                            // can't parse size... skip
                            FTPReceiverEndpoint.this.log.debug("Could not parse size: " + token);
                        }
                        state++;
                        break;
                    case 5: // size or month
                        final SimpleDateFormat sdfMonthUS = new SimpleDateFormat("MMM", Locale.US);
                        try {
                            sdfMonthUS.parse(token);
                            xDate = token;
                            state++;
                        } catch (final ParseException pe) {
                            final SimpleDateFormat sdfMonthBR = new SimpleDateFormat("MMM", new Locale("pt", "BR"));
                            try {
                                sdfMonthBR.parse(token);
                                xDate = token;
                                state++;
                            } catch (final ParseException pe2) {
                                // A number that is not a month is the size, and the state stays at
                                // 5 so the month is read next. A token that is neither throws
                                // NumberFormatException. Example: "-rw-r--r-- 1 u grp 1234 Mar 05
                                // 14:30 a b.txt" gives size 1234, name "a b.txt".
                                this.size = Long.parseLong(token);
                            }
                        }
                        break;
                    case 6: // Day
                        xDate += " " + token;
                        state++;
                        break;
                    case 7: // Time or year
                        xDate += " " + token;
                        // A time instead of a year means the current year is assumed and appended.
                        // Example: "Mar 05 14:30" is parsed as "Mar 05 14:30 <current year>".
                        if (token.contains(":")) {
                            final Calendar cal = Calendar.getInstance();
                            xDate += " " + cal.get(Calendar.YEAR);
                        }
                        state++;
                        try {
                            if (token.contains(":")) {
                                // This replaces the shared formatter, so later applyPattern()
                                // calls for other formats keep this formatter's locale. The pt-BR
                                // locale is tried only after US parsing fails.
                                FTPReceiverEndpoint.this.sdf = new SimpleDateFormat(UNIX_MODE_PATTERN, Locale.US);
                            } else {
                                FTPReceiverEndpoint.this.sdf = new SimpleDateFormat(UNIX_MODE_PATTERN_2, Locale.US);
                            }
                            this.date = FTPReceiverEndpoint.this.sdf.parse(xDate);
                        } catch (final ParseException pe) {
                            if (token.contains(":")) {
                                FTPReceiverEndpoint.this.sdf = new SimpleDateFormat(UNIX_MODE_PATTERN, new Locale("pt", "BR"));
                            } else {
                                FTPReceiverEndpoint.this.sdf = new SimpleDateFormat(UNIX_MODE_PATTERN_2, new Locale("pt", "BR"));
                            }
                            this.date = FTPReceiverEndpoint.this.sdf.parse(xDate);
                        }
                        break;
                    case 8: // Start of file name
                        this.fileName = token;
                        state++;
                        break;
                    case 9: // Rest of file name
                        this.fileName += token;
                        break;
                    default: // any other
                        break;
                }
            }
        }

        /**
         * Parses the information of an STRATUS VOS OS mode FTP.
         *
         * @param line The information line
         * @throws ParseException Any error in parsing data
         */
        private void parseVOS(final String line) throws ParseException {
            FTPReceiverEndpoint.this.sdf.applyPattern(VOS_MODE_PATTERN);
            this.size = 0;
            // The name is the text after the last space, and size is always 0. The date is read
            // from the 18 characters before that space; parse() ignores the name that follows.
            this.fileName = line.substring(line.lastIndexOf(' ') + 1);
            this.date = FTPReceiverEndpoint.this.sdf.parse(line.substring(line.lastIndexOf(' ') - 18));
        }

        /**
         * Parses the information of an AS400 OS mode FTP.
         *
         * @param line The information line
         * @throws ParseException Any error in parsing data
         */
        private void parseAS400(final String line) throws ParseException {
            FTPReceiverEndpoint.this.sdf.applyPattern(AS400_MODE_PATTERN);
            final int asterisk = line.lastIndexOf('*');
            // The date is the 18 characters ending at the last '*'. The size is the last token
            // before the date, and the name starts 5 characters after the '*', past the type
            // marker.
            this.date = FTPReceiverEndpoint.this.sdf.parse(line.substring(asterisk - 18, asterisk).trim());
            final String aux = line.substring(0, asterisk - 19).trim();
            final int beginSize = aux.lastIndexOf(' ');
            this.size = Long.parseLong(aux.substring(beginSize).trim());
            this.fileName = line.substring(asterisk + 5).trim();
        }

        /**
         * Parses the information of an DOS mode FTP.
         *
         * @param line The information line
         * @throws ParseException Any error in parsing data
         */
        private void parseDOS(final String line) throws ParseException {
            try {
                FTPReceiverEndpoint.this.sdf.applyPattern(DOS_MODE_PATTERN);
                // Fixed columns: a 17-character date, the size ending at column 38, and the name
                // from column 39 on. Any failure falls back to the four-digit-year layout below.
                this.date = FTPReceiverEndpoint.this.sdf.parse(line.substring(0, 17));
                this.fileName = line.substring(39).trim();
                this.size = Long.parseLong(line.substring(line.lastIndexOf(' ', 37) + 1, 38));
            } catch (final Exception pe) {
                FTPReceiverEndpoint.this.sdf.applyPattern(DOS_MODE_PATTERN_2);
                this.date = FTPReceiverEndpoint.this.sdf.parse(line.substring(0, 19));
                // In this layout only the text after the last space becomes the name, and the
                // token before it is the size.
                this.fileName = line.substring(line.lastIndexOf(' ') + 1);
                final String startSize = line.substring(0, line.lastIndexOf(' '));
                this.size = Long.parseLong(startSize.substring(startSize.lastIndexOf(' ') + 1));
            }
        }
        /**
         * Parses the information of an IEFTP mode FTP.
         *
         * @param line The information line
         * @throws ParseException Any error in parsing data
         */
        private void parseIEFTP(final String lineParam) throws ParseException {
            String line = lineParam;
            FTPReceiverEndpoint.this.sdf.applyPattern(IEFTP_MODE_PATTERN);
            line = line.trim();
            // The name runs up to the first space. The last 13 characters are the date, and the
            // size is the token ending at the space just before the date.
            this.fileName = line.substring(0, line.indexOf(' '));
            final int len = line.length();
            this.date = FTPReceiverEndpoint.this.sdf.parse(line.substring(len - 13));
            final int prevSpace = len - 14;
            this.size = Long.parseLong(line.substring(line.lastIndexOf(' ', prevSpace - 1) + 1, prevSpace));
        }

        /**
         * Returns the modification date of the file.
         *
         * @return The modification date of the file.
         */
        public Date getDate() {
            return this.date;
        }

        /**
         * Returns the file name.
         *
         * @return The file name
         */
        public String getName() {
            return this.fileName;
        }

        /**
         * Returns the size of the file.
         *
         * @return The file size
         */
        public long getSize() {
            return this.size;
        }

        /** Modification date of this file */
        private transient Date date;

        /** Name of this file */
        private transient String fileName;

        /** Size of this file */
        private transient long size;

        // Public operations (from Comparable interface)
        //-----------------------------------------------------------

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final Object obj) {
            FTPFile other = (FTPFile) obj;
            int val = 0;
            switch (FTPReceiverEndpoint.this.sortIndex) {
                case 0 :  // date mode
                    // Date order needs a non-null date on both files.
                    val = this.date.compareTo(other.date);
                    break;
                case 1 :  // filename mode
                    val = this.fileName.compareToIgnoreCase(other.fileName);
                    break;
                case 2 :  // size mode
                    val = (int) (this.size - other.size);
                    break;
                default : // fallback
                    val = this.date.compareTo(other.date);
                break;

            }
            return val;
        }

        /**
         * Returns a String representation of the properties of this file.
         *
         * @return String representation of the properties of this file.
         */
        @Override
        public String toString() {
            final StringBuffer buf = new StringBuffer(22);
            buf.append("Name: ").append(this.fileName);
            buf.append("\nDate: ").append(this.date);
            buf.append("\nSize: ").append(this.size);
            return buf.toString();
        }
    }

    /**
     * Closes the connection with server.
     */
    public void stopReceiver() {
        this.log.debug("Closing connection...");
        // Clearing the cache here forces a new listing after reconnecting.
        this.fileCache.clear();
        try {
            if (this.ftpClient != null) {
                this.ftpClient.quit();
            }
        } catch (Exception e) {
            // Ignore exception...
            this.log.trace("Ignored exception: " + e.getMessage(), e);
        }
        // Set to null even when quit() fails, so the next poll always opens a new connection.
        this.ftpClient = null;
    }

    /* (non-Javadoc)
     * @see com.telnolia.integrator.core.ReceiverComponent#afterProcess(java.lang.Object)
     */
    @Override
    protected void afterProcess(final Object key) throws Exception {
        super.afterProcess(key);
        try {
            // fileName holds the file just received, and it is deleted only when deletableOnCommit
            // is set. Otherwise the message carried wait=true.
            if (this.deletableOnCommit && this.fileName!=null) {
                this.log.debug("Deleting file " + this.fileName);
                this.ftpClient.delete(this.fileName);
            }
            // Process the next received message (aka next file)
            if (!this.fileCache.isEmpty()) {
                // Drops the file just processed, which getFile() left at the head of the cache.
                this.fileCache.removeFirst();
            }
        } catch (Exception e) {
            this.log.error("Error on FTP component: " + e.getMessage(), e);
            //Algorithm developed to avoid file processing loop on ERROR
            if(!this.errorFiles.containsKey(this.fileName)) {
                Calendar calErr = Calendar.getInstance();
                calErr.add(Calendar.MINUTE, this.onErrorTime);
                this.errorFiles.put(this.fileName, calErr.getTime());
            }
            throw e;
        }
    }

    /**
     * Closes the connection with server.
     */
    public void rollback() {
        // Drops both the connection and the cached listing, so the next poll starts over from a
        // fresh listing.
        this.stopReceiver();
    }

    /**
     * @return the name of the directory in the FTP server.
     */
    public String getDirectory() {
        return this.directory;
    }

    /**
     * @return the filterMask
     */
    public String getFilterMask() {
        return this.filterMask;
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return this.hostName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * @return the timeout in seconds
     */
    public int getTimeout() {
        // Stored in milliseconds and exposed in seconds: setTimeout(30) stores 30000, and this
        // returns 30.
        return this.timeout / 1000;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return this.userName;
    }

    /**
     * @param string
     */
    public void setDirectory(final String string) {
        this.directory = string;
    }

    /**
     * @param string
     */
    public void setFilterMask(final String string) {
        this.filterMask = string;
    }

    /**
     * @param string
     */
    public void setHostName(final String string) {
        this.hostName = string;
    }

    /**
     * @param string
     */
    public void setPassword(final String string) {
        this.password = string;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param secs the timeout to set in seconds.
     */
    public void setTimeout(final int secs) {
        this.timeout = secs * 1000;
    }

    /**
     * @param string
     */
    public void setUsername(final String string) {
        this.userName = string;
    }

    /**
     * @return the deletableOnCommit
     */
    public boolean isDeletableOnCommit() {
        return this.deletableOnCommit;
    }

    /**
     * @param deletableOnCommit the deletableOnCommit to set
     */
    public void setDeletableOnCommit(final boolean deletableOnCommit) {
        this.deletableOnCommit = deletableOnCommit;
    }

    /**
     * @return the sshClient
     */
    public boolean isSshClient() {
        return this.sshClient;
    }

    /**
     * @param sshClient the sshClient to set
     */
    public void setSshClient(final boolean sshClient) {
        this.sshClient = sshClient;
    }

    /**
     * @return the if active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return the sortOrder
     */
    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * @param sortOrder the sortOrder to set
     */
    public void setSortOrder(final String sortOrder) {
        this.sortOrder = sortOrder;
    }

	public String getTransferMode() {
		return transferMode;
	}

	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

}
