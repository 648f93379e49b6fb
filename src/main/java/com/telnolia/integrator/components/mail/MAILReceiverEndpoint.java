/*
 * Polls a mail store, pop3 unless configured otherwise, for attachments and turns each into an
 * IntegratorMessage. listKeysToReceive reconnects when needed, purges mail flagged on the previous
 * poll and returns what MailUtils extracts from the folder. processKey casts each key back to
 * Attachment and builds a message from its bytes and filename, and afterProcess flags that mail as
 * DELETED. The session, store and folder fields carry the connection between polls, and closeStore
 * clears them after a failure so the next poll reconnects.
 */
package com.telnolia.integrator.components.mail;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.ReceiverComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.jbi.management.DeploymentException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class MAILReceiverEndpoint extends ReceiverComponent implements MAILEndpointType {

    private String hostName;
    private transient String port;
    private String userName;
    private String password;
    private int deleteTime;
    private String protocol;
    private String mailBox;
    private String zipExts;
    private String trustExts;
    /**
     * Parsed forms of the two setter strings; these lists, not the raw strings, are what MailUtils
     * receives.
     */
    private transient List<String> zipExtsList;
    private transient List<String> trustExtsList;
    private boolean acceptNoExt;
    private boolean retrieveBody;
	/**
	 * Defaults are attachments on and body off; both flags are only passed on to MailUtils.
	 */
	private boolean retrieveAttachs = true;
    
    /**
     * Connection state shared by connect, ensureIsConnected, closeStore and listKeysToReceive. A
     * null field means the next poll must reconnect.
     */
    private transient Session session;
    private transient Store store;
    private transient Folder folder;

    @Override
    public void validate() throws DeploymentException {
        super.validate();
        // pop3 is the default protocol. The host may instead come from the system property
        // mail.<protocol>.host, for example mail.imaps.host for protocol imaps.
        if (this.protocol == null) {
            this.protocol = "pop3";
        }
        if (this.hostName == null) {
            this.hostName = System.getProperty("mail." + this.protocol + ".host");
            if (this.hostName == null) {
                throw new DeploymentException(
                        "HOSTNAME inválido: verifique se uma das propriedades foi definida: 'mail.pop3.host', 'mail.imap.host' ou 'mail.imaps.host'");
            }
        }

        if (this.mailBox == null) {
            this.mailBox = "INBOX";
            this.log.warn("Mailbox not set, defaulting to 'INBOX'");
        }

        if (this.userName == null) {
            throw new DeploymentException("User Name not set");
        }

        if (this.password == null) {
            throw new DeploymentException("Password not set");
        }
    }

    /**
     * port may be unset, in which case the protocol's default port is used; when set it must be a
     * numeric string, as it goes into the session properties and through Integer.parseInt.
     */
    private void connect() throws DeploymentException {
        Properties props = new Properties();
        // A fresh Properties object is used, not the system properties, so only the keys set here
        // reach the session; mail.debug is copied across explicitly.
        props.setProperty("mail.debug", System.getProperty("mail.debug", "false"));
        props.setProperty("mail." + this.protocol + ".host", this.hostName);
        if (this.port != null) {
            props.setProperty("mail." + this.protocol + ".port", this.port);
        }

        // One value, in milliseconds and 30000 by default, is used for the read, connect,
        // status-cache and connection-pool timeouts.
        String timeout = System.getProperty("mail.connection.timeout", "30000");
        this.log.debug("Mail timeout: " + timeout);

        props.setProperty("mail." + this.protocol + ".timeout", timeout);
        props.setProperty("mail." + this.protocol + ".connectiontimeout", timeout);
        props.setProperty("mail." + this.protocol + ".statuscachetimeout", timeout);
        props.setProperty("mail." + this.protocol + ".connectionpooltimeout", timeout);

        this.log.debug(">> Mail User: " + this.userName);
        this.log.debug("***************************");

        // A user name containing a slash turns off the PLAIN, NTLM and GSSAPI mechanisms for this
        // protocol.
        if (this.userName.contains("/")) {
            props.setProperty("mail." + this.protocol + ".auth.plain.disable", "true");
            props.setProperty("mail." + this.protocol + ".auth.ntlm.disable", "true");
            props.setProperty("mail." + this.protocol + ".auth.gssapi.disable", "true");
        }

        this.session = Session.getInstance(props);

        try {
            this.store = this.session.getStore(this.protocol);
            // Any failure here, including a non-numeric port, is reported as a DeploymentException
            // naming the host.
            this.store.connect(this.hostName, this.port == null ? -1 : Integer.parseInt(this.port), this.userName, this.password);
        } catch (final Exception e) {
            throw new DeploymentException("Failed to open " + this.protocol + " mail store at " + this.hostName + ": " + e.getMessage(), e);
        }

        try {
            this.folder = this.store.getFolder(this.mailBox);
            if ((this.folder == null) || !this.folder.exists()) {
                throw new DeploymentException("Folder not found or invalid: " + this.mailBox);
            }
            // READ_WRITE is needed for afterProcess to set the DELETED flag and for the purge in
            // ensureIsConnected.
            this.folder.open(Folder.READ_WRITE);
        } catch (Exception ex) {
            throw new DeploymentException("Failed to open the '" + this.mailBox + "' folder: " + ex.getMessage(), ex);
        }
    }

    public List<Object> listKeysToReceive() throws Exception {
        this.log.debug("Listando chaves do MAILReceiver");

        try {
            ensureIsConnected();

            List<Object> messages = new ArrayList<Object>();
            MailUtils mailUtils = new MailUtils(1, this.zipExtsList, this.trustExtsList, this.acceptNoExt, this.retrieveAttachs, this.retrieveBody);

            this.log.debug("Há " + this.folder.getMessageCount() + " mensagens na caixa " + this.mailBox);

            messages.addAll(mailUtils.getAllAttachments(this.folder));
            this.log.debug("Recebeu " + messages.size() + " mensagens");
            return messages;
        } catch (Exception e) {
            this.log.info("Lost connection to mail server. Closing store...");
            closeStore();

            throw e;
        }
    }

    private void closeStore() {
        // A null store or an error on close is only logged, and the fields are cleared either way.
        try {
            this.store.close();
        } catch (Exception e1) {
            this.log.debug("Erro ao fechar conexao de email: " + e1.getMessage());
        } finally {
            // the folder closes with its store: the next poll opens both again
            this.store = null;
            this.folder = null;
        }
    }

    private void ensureIsConnected() throws DeploymentException {
        // Reconnects when any part of the connection is missing or the store has dropped. An open
        // folder is first closed with expunge, so mail already flagged DELETED is removed.
        if (this.session == null || this.store == null || this.folder == null || !this.store.isConnected()) {
            if ((this.folder != null) && this.folder.isOpen()) {
                try {
                    this.folder.close(true);
                } catch (final MessagingException e) {
                    this.log.error("Erro ao fechar pasta: " + e.getMessage(), e);
                }
            }

            connect();
        } else if (!this.folder.isOpen()) {
            try {
                this.folder.open(Folder.READ_WRITE);
            } catch (Exception e) {
                this.log.error("Erro ao abrir pasta: " + e.getMessage(), e);
            }
        }

        // Purges mail that afterProcess flagged on earlier polls. POP3 folders remove flagged mail
        // only when closed with expunge, hence the close and reopen; other protocols call expunge
        // directly. Errors are logged and the poll goes on.
        try {
            if (this.protocol.equalsIgnoreCase("pop3")) {
                this.folder.close(true);
                this.folder.open(Folder.READ_WRITE);
            } else {
                this.folder.expunge();
            }
        } catch (Exception e) {
            this.log.error("Erro ao remover e-mails: " + e.getMessage(), e);
        }
    }

    public IntegratorMessage processKey(Object key) throws Exception {
        Attachment att = (Attachment) key;
        String filename = att.getFilename();
        this.log.debug("Processando anexo: " + filename + " - mensagem: " + att.getMessage().getSubject());

        IntegratorMessage msg = null;
        // A null data array yields a null message.
        if (att.getData() != null) {
            try {
                msg = new IntegratorMessage(att.getData());
                String fName = att.getFilename();
                // Body text arrives under the fixed name BodyContent. The unique-id suffix, as in
                // BodyContent_<id>, keeps received filenames distinct.
                if ("BodyContent".equals(att.getFilename())) {
                    fName += "_" + msg.getUniqueID();
                }
                msg.setProperty("RECEIVED_FILENAME", fName);
                // Size is the byte count as a decimal string, for example "2048" for a 2048-byte
                // attachment.
                msg.setProperty("RECEIVED_FILENAME_SIZE", Integer.toString(att.getData().length));
            } catch (java.lang.UnsupportedOperationException uoe) {
                this.log.info("Erro com algum anexo. Ignorando ...");
            }
        }
        return msg;
    }

    @Override
    protected void afterProcess(Object key) throws Exception {
        Attachment att = (Attachment) key;
        try {
            // The flag is set only while the folder is open; actual removal waits for the next
            // poll's purge or a close with expunge. Several attachments of one mail flag the same
            // message again, which changes nothing.
            if (att.getMessage().getFolder().isOpen()) {
                att.getMessage().setFlag(Flags.Flag.DELETED, true);
            }
        } catch (MessageRemovedException e) {
            this.log.debug("ignore exception: " + e.getMessage());
        }
    }

    public void setDeleteTime(int deleteTime) {
        this.deleteTime = deleteTime;
    }

    public int getDeleteTime() {
        return this.deleteTime;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setMailBox(String mailBox) {
        this.mailBox = mailBox;
    }

    public String getMailBox() {
        return this.mailBox;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setProtocol(String protocol) {
        // Lower-cased so that the property keys built from it, such as mail.imaps.host, and the
        // pop3 check in ensureIsConnected match whatever case was given.
        this.protocol = protocol.toLowerCase(Locale.getDefault());
    }

    public String getProtocol() {
        return this.protocol;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setZipExts(String zipExts) {
        this.zipExtsList = new ArrayList<String>();
        // Each entry keeps only the trimmed text after its last dot: "*.zip; *.ZIP" becomes [zip,
        // ZIP], and an entry with no dot is kept whole.
        String[] exts = zipExts.split(";");
        for (String ext2 : exts) {
            String ext = ext2.substring(ext2.lastIndexOf('.') + 1).trim();
            this.zipExtsList.add(ext);
        }
        this.zipExts = zipExts;
    }

    public String getZipExts() {
        return this.zipExts;
    }

    public void setTrustExts(String trustExts) {
        this.trustExts = trustExts;
        // A blank value means "*.*". Unlike zip extensions, entries are only trimmed and otherwise
        // kept whole: "*.xml; *.txt" gives [*.xml, *.txt].
        if (trustExts.trim().equals("")) {
            this.trustExts = "*.*";
        }
        this.trustExtsList = new ArrayList<String>();
        String[] exts = this.trustExts.split(";");
        for (String ext2 : exts) {
            String ext = ext2.trim();
            this.trustExtsList.add(ext);
        }
    }

    public String getTrustExts() {
        return this.trustExts;
    }

    public void setAcceptNoExt(boolean acceptNoExt) {
        this.acceptNoExt = acceptNoExt;
    }

    public boolean isAcceptNoExt() {
        return this.acceptNoExt;
    }

    public boolean isRetrieveBody() {
        return this.retrieveBody;
    }

    public void setRetrieveBody(boolean msgBodyEnabled) {
        this.retrieveBody = msgBodyEnabled;

    }

    public boolean isRetrieveAttachs() {
        return this.retrieveAttachs;
    }

    public void setRetrieveAttachs(boolean retrieveAttachs) {
        this.retrieveAttachs = retrieveAttachs;
    }
}
