/*
 * Sends mail over SMTP. init checks the settings: the host comes from configuration or the
 * mail.smtp.host property, a To list is required, and the sender and attachment name get defaults.
 * A Base64 authorization value can supply the user name and password.
 * sendMessage(IntegratorMessage) builds one mail from the configured subject and body, carrying
 * the payload either as an attachment (optionally zipped) or appended to the body. The HashMap
 * overload builds an ISO-8859-1 mail with named To and Cc recipients and one attachment per map
 * entry. Both paths go through sendMail, which authenticates only when a user name and password
 * are both set, and isZip picks the attachment content type.
 */
package com.telnolia.integrator.components.mail;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.commons.security.NGBase64;
import com.telnolia.integrator.jbi.SenderLegacyComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jbi.JBIException;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.xml.namespace.QName;

import org.apache.servicemix.jbi.MissingPropertyException;
import org.apache.servicemix.jbi.util.ByteArrayDataSource;

/**
 * SendComponent that uses mail to deliver the pattern.
 */
public class MAILSender extends SenderLegacyComponent {
    
    /**
     * Qualified service name of this sender binding.
     */
    public static final QName SERVICE = new QName("http://www.telnolia.com.br/integrator/bindings", "mailsender");

    protected String from;
    /**
     * Semicolon-separated recipient list, set through setTo; toName holds display names matched to
     * it by position.
     */
    protected transient String toAddr;
    /**
     * Semicolon-separated Cc list, set through setCc; ccName holds display names matched to it by
     * position.
     */
    protected transient String ccAddrs;
    protected String toName;
    protected String ccName;
    /**
     * Subject and body default to empty strings so the mail builders are never given null from
     * these fields.
     */
    protected String subject = "";
    protected String body = "";
    protected boolean attached;
    protected boolean sendAsHtml;
    protected boolean compact;
    protected String fileName;
    protected transient String hostName;
    protected transient String name;
    protected String userName;
    protected String password;
    /**
     * Base64 text that decodes to the user name and password separated by a newline; init reads
     * it.
     */
    protected String encodedAuthorization;

    
    public MAILSender(){
    }

    public void init() throws JBIException {
        super.init();
        if (hostName == null) {
            hostName = System.getProperty("mail.smtp.host");
            if(hostName == null){
                throw new MissingPropertyException("HOSTNAME and/or System Property mail.smtp.host");
            }
        }
        if (toAddr == null) {
            throw new MissingPropertyException("To");
        }
        if (from == null) {
            from = "Integrator@" + hostName;
        }
        if (fileName == null || fileName.trim().equals("")) {
            fileName = "message.xml";
        }
        // Only a non-blank value is decoded; otherwise any separately configured userName and
        // password are kept.
        if (!(encodedAuthorization == null || encodedAuthorization.trim().equals(""))) {
            String decoded = new String(NGBase64.decode(encodedAuthorization));
            int idx;
            // Splits at the first newline, so "user\npass" gives user "user" and password "pass".
            // A decoded value without a newline leaves the credentials unchanged.
            if ((idx = decoded.indexOf('\n')) > -1) {
                userName = decoded.substring(0, idx);
                password = decoded.substring(idx + 1);
            }
        }
    }
    
    /**
     * Each semicolon-separated token is used as both the address and its display name.
     * StringTokenizer skips empty tokens, so "a@x;;b@y" yields two recipients, and tokens are not
     * trimmed.
     */
    public void addRecipients(javax.mail.Message msg, String toAddr) throws Exception {
        StringTokenizer stToAddress = new StringTokenizer(toAddr, ";");
        // The token count is taken before the loop to size the array exactly.
        int toSize = stToAddress.countTokens();
        Address[] toAds = new Address[toSize];
        for (int i = 0; i < toSize; i++) {
            String token = stToAddress.nextToken();
            toAds[i] = new InternetAddress(token, token);
        }
        msg.setRecipients(Message.RecipientType.TO, toAds);
    }

    public IntegratorMessage sendMessage(IntegratorMessage intMsg) throws Exception {
        byte contents[] = intMsg.getMessage();
        // System properties act as defaults, so unset keys fall back to the JVM's mail settings
        // while the keys set here override them.
        Properties props = new Properties(System.getProperties());
        props.setProperty("mail.smtp.host", hostName);
        // Authentication is used only when both a user name and a password are present.
        boolean auth = (userName != null && password != null);
        props.setProperty("mail.smtp.auth", String.valueOf(auth));
        props.setProperty("mail.smtp.timeout", String.valueOf(15000));
        props.setProperty("mail.smtp.connectiontimeout", String.valueOf(15000));
        Session session = Session.getInstance(props, null);
        javax.mail.Message msg = new MimeMessage(session);
        // The configured sender is used as both the address and its display name.
        msg.setFrom(new InternetAddress(from, from));

        addRecipients(msg, toAddr);

        msg.addHeader("X-Mailer", "ExampleCorp® Mail Sender");
        msg.setSubject(subject);

        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setText(body);

        if (attached) {
            MimeBodyPart attachPart = new MimeBodyPart();
            attachPart.setFileName(IntegratorUtil.evalFileName(fileName, name, intMsg));
            if (compact) {
                // compress
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    ZipOutputStream zos = new ZipOutputStream(baos);
                    zos.setLevel(Deflater.BEST_COMPRESSION);
                    // The entry inside the zip is named with the raw fileName setting, while the
                    // attachment part above carries the evaluated name.
                    ZipEntry entry = new ZipEntry(fileName);
                    entry.setSize(contents.length);
                    entry.setTime(System.currentTimeMillis());
                    zos.putNextEntry(entry);
                    zos.write(contents);
                    zos.closeEntry();
                    // The stream must be closed before reading the bytes so the zip's trailing
                    // directory is written; otherwise the archive would be incomplete.
                    zos.close();
                    contents = baos.toByteArray();
                } finally {
                    baos.close();
                }
            }
            // Compacted output is a zip and so is sent as application/zip; an uncompacted payload
            // that is already a zip is labelled the same way.
            String contentType = (isZip(contents) ? "application/zip" : "application/octet-stream");
            attachPart.setDataHandler(new DataHandler(new ByteArrayDataSource(contents, contentType)));
            // The text body is the first part and the attachment the second.
            Multipart mpart = new MimeMultipart();
            mpart.addBodyPart(bodyPart);
            mpart.addBodyPart(attachPart);
            msg.setContent(mpart);
        } else {
            if (sendAsHtml) {
                // Body and payload are joined by a newline; the payload bytes are decoded with the
                // platform default charset.
                msg.setContent(body + "\n" + new String(contents), "text/html");
            } else {
                msg.setContent(body + "\n" + new String(contents), "text/plain");
            }
        }
        sendMail(session, msg, auth);
        // NO_MESSAGE signals that this sender produces no reply message.
        return NO_MESSAGE;
    }

    /**
     * Envia o e-mail.
     *
     * @param attachs anexos a enviar, indexados pelo nome do arquivo.
     */
    public void sendMessage(HashMap<String, byte[]> attachs) throws Throwable {
        try {

            Properties props = new Properties(System.getProperties());
            props.setProperty("mail.smtp.host", hostName);
            boolean auth = (userName != null && password != null);
            props.setProperty("mail.smtp.auth", String.valueOf(auth));
            Session session = Session.getInstance(props, null);
            // getFromName also rewrites the from field, so the encoded and truncated value
            // persists for later sends.
            String fromName = getFromName();
            javax.mail.Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(fromName, fromName));
            msg.setRecipients(Message.RecipientType.TO, getToAddresses());
            Address[] ccAddr = getCcAddresses();
            if (ccAddr != null && ccAddr.length > 0) {
                msg.setRecipients(Message.RecipientType.CC, ccAddr);
            }
            // The subject is encoded as ISO-8859-1 so non-ASCII characters survive in the header.
            msg.setSubject(MimeUtility.encodeText(subject, "ISO-8859-1", null));
            msg.setSentDate(new Date());
            // A null or empty map produces a plain single-part mail instead of a multipart one.
            if ((attachs != null) && !(attachs.isEmpty())) {
                addAttachs(msg, body, sendAsHtml, attachs);
            } else {
                msg.setContent(body, (sendAsHtml ? "text/html" : "text/plain") + "; charset=iso-8859-1");
            }
            sendMail(session, msg, auth);
        } catch (SendFailedException sfe) {
            log.warn("Erro ao enviar o email", sfe);
        } catch (Throwable t) {
            // Any other failure is logged and rethrown to the caller.
            log.error("Invalid Mail Pattern", t);
            throw t;
        }
    }
    
    /**
     * Addresses are trimmed, and display names are paired by position. With toAddr "a@x; b@y" and
     * toName "Sales", a@x gets "Sales" and b@y gets no name.
     */
    private Address[] getToAddresses() throws Exception {
        StringTokenizer stToAddress = new StringTokenizer(toAddr, ";");
        StringTokenizer stToName = new StringTokenizer(toName == null ? "" : toName, ";");
        int toSize = stToAddress.countTokens();
        Address[] toAds = new Address[toSize];
        for (int i = 0; i < toSize; i++) {
            String name = null;
            if (stToName.hasMoreTokens()) {
                name = getToName(stToName.nextToken());
            }
            String addressToken = getToAddress(stToAddress.nextToken().trim());
            toAds[i] = new InternetAddress(addressToken, name);
        }
        return toAds;
    }

    private Address[] getCcAddresses() throws Exception {
        Address[] ccAds = null;
        // A null or blank Cc setting returns null, and the caller then adds no Cc header.
        if (ccAddrs != null && !ccAddrs.trim().equals("")) {
            StringTokenizer stCcAddress = new StringTokenizer(ccAddrs, ";");
            StringTokenizer stCcName = new StringTokenizer(ccName == null ? "" : ccName, ";");
            int ccSize = stCcAddress.countTokens();
            ccAds = new Address[ccSize];
            for (int i = 0; i < ccSize; i++) {
                String name = null;
                if (stCcName.hasMoreTokens()) {
                    name = getToName(stCcName.nextToken());
                }
                String addressToken = getToAddress(stCcAddress.nextToken().trim());
                ccAds[i] = new InternetAddress(addressToken, name);
            }
        }
        return ccAds;
    }

    /**
     * Encodes the sender as ISO-8859-1 and keeps only the part before the first semicolon, so
     * "ops@x;dev@y" becomes "ops@x". When no sender is set, it uses the default.frommail.name
     * property, or an empty string if that is unset.
     */
    private String getFromName() throws Exception {
        if (this.from != null && !this.from.trim().equals("")) {
            this.from = MimeUtility.encodeText(this.from, "ISO-8859-1", null);
        } else {
            String from = System.getProperty("default.frommail.name", "");
            this.from = MimeUtility.encodeText(from, "ISO-8859-1", null);
        }
        int firstDotComma;
        if ((firstDotComma = this.from.indexOf(";")) != -1) {
            this.from = this.from.substring(0, firstDotComma);
        }
        return this.from;
    }

    /**
     * A blank address throws IllegalArgumentException, which aborts the whole send.
     */
    private static String getToAddress(String toAddress) throws Exception {
        if (toAddress != null && !toAddress.trim().equals("")) {
            return MimeUtility.encodeText(toAddress, "ISO-8859-1", null);
        }
        throw new IllegalArgumentException("Destination address is invalid: " + toAddress);
    }

    /**
     * A blank name returns null, so that address is sent without a display name.
     */
    private static String getToName(String toName) throws Exception {
        if (toName != null && !toName.trim().equals("")) {
            return MimeUtility.encodeText(toName, "ISO-8859-1", null);
        }
        return null;
    }

    /**
     * The body becomes the first part, with its charset in the content type. Each map entry then
     * adds one attachment named by its key. HashMap iteration order decides the attachment order,
     * so that order is not fixed.
     */
    private void addAttachs(Message msg, String message, boolean asHTML, HashMap<String, byte[]> attachs) throws Exception {
        MimeBodyPart bodyPart;
        Multipart mpart = new MimeMultipart("mixed");
        DataSource bodySource = new ByteArrayDataSource(message.getBytes("iso-8859-1"), (asHTML ? "text/html" : "text/plain") + "; charset=iso-8859-1");
        bodyPart = new MimeBodyPart();
        bodyPart.setDataHandler(new DataHandler(bodySource));
        mpart.addBodyPart(bodyPart);
        for (Iterator itKeys = attachs.keySet().iterator(); itKeys.hasNext();) {
            String fileName = (String) itKeys.next().toString();
            byte[] attach = attachs.get(fileName);
            bodyPart = new MimeBodyPart();
            String contentType = (isZip(attach) ? "application/zip" : "application/octet-stream");
            bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(attach, contentType)));
            bodyPart.setDisposition("attachment");
            bodyPart.setFileName(fileName);
            mpart.addBodyPart(bodyPart);
        }
        msg.setContent(mpart);
    }
    
    /**
     * With authentication, the transport is connected explicitly with the credentials, and
     * saveChanges updates the headers before sending. The finally block closes the connection even
     * when sending fails.
     */
    private void sendMail(Session session, Message msg, boolean auth) throws SendFailedException, MessagingException {
        if (auth) {
            Transport transport = null;
            try {
                transport = session.getTransport("smtp");
                transport.connect(hostName, userName, password);
                msg.saveChanges();
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                if (transport != null) {
                    transport.close();
                }
            }
        } else {
            // The static send connects using only the session properties, without credentials.
            Transport.send(msg);
        }
    }

    /**
     * Returns true when a first zip entry header can be read. Data that is not a zip either yields
     * no entry or throws, and both cases return false.
     */
    public static boolean isZip(byte[] contents) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(contents));
            ZipEntry zipEntry = zis.getNextEntry();
            return (zipEntry != null);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // If construction failed, zis is still null; that failure and any close error are
                // only logged at debug level.
                zis.close();
            } catch (Exception e) {
                log.debug("ignore exception " + e.getMessage());
            }
        }
    }

    public boolean isSendAsHtml() {
        return sendAsHtml;
    }

    public void setSendAsHtml(boolean sendAsHtml) {
        this.sendAsHtml = sendAsHtml;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getHostname() {
        return hostName;
    }

    public void setHostname(String hostname) {
        this.hostName = hostname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSubject() {
        return subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTo() {
        return toAddr;
    }

    /**
     * Takes the semicolon-separated To list that init requires.
     */
    public void setTo(String toAddr) {
        this.toAddr = toAddr;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEncodedAuthorization() {
        return encodedAuthorization;
    }

    public void setEncodedAuthorization(String authorization) {
        encodedAuthorization = authorization;
    }

    public String getCc() {
        return ccAddrs;
    }

    /**
     * Takes the semicolon-separated Cc list; a blank value means no Cc recipients.
     */
    public void setCc(String cc) {
        this.ccAddrs = cc;
    }

    public String getCcName() {
        return ccName;
    }

    public void setCcName(String ccName) {
        this.ccName = ccName;
    }
}
