/*
 * Polls a mail folder over a configurable store protocol and turns each attachment into an
 * IntegratorMessage. init validates the settings, filling in defaults, then connects the store and
 * opens the folder read-write; every later call shares that one folder. listKeysToReceive expunges
 * where the folder supports it and returns the attachments as keys. receiveMessages builds a
 * message from one key, skipping keys whose mail is already deleted. commit only flags the source
 * mail DELETED, so removal happens at a later expunge. rollback does nothing, which leaves the
 * mail in place to be listed again on the next pass.
 */
package com.telnolia.integrator.components.mail;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.ReceiverLegacyMultiComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.jbi.JBIException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessageRemovedException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * ReceiverComponent that uses mail to recieve the pattern.
 */
public class MAILReceiver extends ReceiverLegacyMultiComponent {

    public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0011$";

    private String hostName;
    private String userName;
    private String password;
    private int deleteTime;
    private String protocol;
    private String mailBox;
    /**
     * Opened once in init and used by listing, receiving and commit; transient, so it is not
     * serialized with the component.
     */
    private transient Folder folder;

    protected void init() throws JBIException {
        super.init();
        // Must run before the properties are built, because it supplies the default protocol, host
        // and mailbox used below.
        validate();
        Properties props = new Properties();
        props.setProperty("mail.debug", System.getProperty("mail.debug", "false"));
        // With protocol "imap" this sets "mail.imap.host".
        props.setProperty(new StringBuffer("mail.").append(protocol).append(".host").toString(), hostName);
        // Read timeout is 15 seconds and connect timeout 5 seconds, so a stalled server fails init
        // instead of hanging it.
        props.setProperty("mail." + protocol + ".timeout", "15000");
        props.setProperty("mail." + protocol + ".connectiontimeout", "5000");
        Session session = Session.getInstance(props);
        Store store;
        try {
            // Lower-cases with the English locale so a value such as "IMAP" becomes "imap"
            // whatever the default locale is.
            store = session.getStore(protocol.toLowerCase(Locale.ENGLISH));
            store.connect(hostName, userName, password);
        } catch (Exception e) {
            throw new JBIException("Failed to open " + protocol + " mail store at " + hostName + ": " + e.getMessage(), e);
        }
        try {
            folder = store.getFolder(mailBox);
            // The store can return a Folder object for a name that does not exist, so exists() is
            // checked explicitly.
            if (folder == null || !folder.exists()) {
                throw new JBIException("Folder not found or invalid: " + mailBox);
            }
            // Read-write access is required so commit can set the DELETED flag.
            folder.open(Folder.READ_WRITE);
        } catch (Exception e) {
            // The not-found JBIException thrown above is also caught here and wrapped in this
            // message.
            throw new JBIException("Failed to open the '" + mailBox + "' folder: " + e.getMessage(), e);
        }
    }

    private void validate() throws JBIException {
        // pop3 is the default when no protocol is configured.
        if (protocol == null) protocol = "pop3";
        if (hostName == null) {
            // Falls back to the JVM property for the chosen protocol, e.g. "mail.pop3.host".
            hostName = System.getProperty("mail." + protocol + ".host");
            if (hostName == null) {
                throw new JBIException("HOSTNAME inválido: verifique se uma das propriedades foi definida: 'mail.pop3.host', 'mail.imap.host' ou 'mail.imaps.host'");
            }
        }
        if (mailBox == null) {
            mailBox = "INBOX";
            log.warn("Mailbox not set, defaulting to 'INBOX'");
        }
        // Missing credentials fail init; an empty string still passes this check.
        if (userName == null) throw new JBIException("User Name not set");
        if (password == null) throw new JBIException("Password not set");
    }

    /**
     * No receiver resources are released here; the store and folder stay open.
     */
    public void stopReceiver() {
        ;
    }

    /**
     * Where the folder supports it, expunging first removes the messages flagged by earlier
     * commits, so their attachments are not listed again.
     */
    public Object[] listKeysToReceive() throws Exception {
        // no file filter here: every attachment is trusted ("*.*", as a blank trustExts on the endpoint)
        MailUtils mailUtils = new MailUtils(1, new ArrayList<String>(), Collections.singletonList("*.*"));
        log.debug("Listando chaves do MAILReceiver");
        List messages = new ArrayList();
        try {
            folder.expunge();
        } catch (MethodNotSupportedException e) {
            // pop3 folders cannot expunge; flagged messages are skipped in receiveMessages
        }
        // Each attachment found in the folder becomes one key for receiveMessages and commit.
        messages.addAll(mailUtils.getAllAttachments(folder));
        return messages.toArray();
    }

    public IntegratorMessage receiveMessages(Object key) throws Exception {
        Attachment att = (Attachment) key;
        // listed again while an earlier pass committed it: nothing to receive
        if (att.getMessage().isExpunged() || att.getMessage().isSet(Flags.Flag.DELETED)) {
            return null;
        }
        // The payload is the attachment's raw bytes.
        IntegratorMessage msg = new IntegratorMessage(att.getData());
        msg.setProperty("RECEIVED_FILENAME", att.getFilename());
        // The size is the byte count as a decimal string, so a 2048-byte attachment gives "2048".
        msg.setProperty("RECEIVED_FILENAME_SIZE", Integer
                .toString(att.getData().length));
        return msg;
    }

    public void rollback(Object key) throws Exception {
        // Nothing is undone, so the mail is not flagged and its attachment is listed again on the
        // next pass.
        ;
    }

    public void commit(Object key) throws Exception {
        Attachment att = (Attachment) key;
        try {
            // Flagging is enough here; the mail is removed when the folder is next expunged.
            att.getMessage().setFlag(Flags.Flag.DELETED, true);
        } catch (MessageRemovedException e) {
            // A mail already removed from the folder is treated as committed.
            log.debug("ignore exception " + e.getMessage());
        }
    }

    public int getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(int deleteTime) {
        this.deleteTime = deleteTime;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getMailBox() {
        return mailBox;
    }

    public void setMailBox(String mailBox) {
        this.mailBox = mailBox;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
