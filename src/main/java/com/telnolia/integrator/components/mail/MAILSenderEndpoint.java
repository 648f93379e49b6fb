/*
 * Sends e-mail over SMTP in two ways: each integrator message that passes through processMessage
 * becomes one e-mail, and sendMessage sends the configured body with a map of named attachments.
 * validate() fills in the gaps in the configuration. It takes the host from the mail.smtp.host
 * system property, sets a default sender, and decodes the Base64 authorization into userName and
 * password. Both send paths build a fresh Session from a copy of the system properties, assemble a
 * MimeMessage and pass it to sendMail. sendMail logs in only when both userName and password are
 * set. isZip probes bytes for a zip entry to choose each attachment's content type.
 */
package com.telnolia.integrator.components.mail;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import javax.jbi.management.DeploymentException;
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

import org.apache.servicemix.jbi.util.ByteArrayDataSource;

/**
 * O Componente de E-mail é um túnel para envio de arquivos como anexos de e-mail.
 * O Remetente é o nome do servidor em que o componente está instalado.
 */
public class MAILSenderEndpoint extends IntegratorProviderComponent implements MAILEndpointType {

  /**
   * Sender address. validate() defaults it to "Integrator@" + hostName. In sendMessage,
   * getFromName overwrites it with its encoded form cut at the first ';', so every call there
   * changes this field.
   */
  protected String from;
  /**
   * Recipient addresses separated by ';'. validate() rejects null, and processMessage expands
   * variables in it before use.
   */
  protected transient String toAddrs;
  protected transient String ccAddrs;
  /**
   * Display names separated by ';', paired by position with toAddrs in getToAddresses. Addresses
   * beyond the last name get no display name.
   */
  protected String toName;
  protected String ccName;
  protected String subject = "", body = "";
  protected boolean includeMessage; // manda a mensagem como conteudo do corpo
  protected boolean attached; // manda como anexo
  protected boolean sendAsHtml; // se enviar como html (text/html)
  /**
   * Has an effect only when attached and includeMessage are both true.
   */
  protected boolean compact; // é compactado ?
  protected String fileName; // nome do arquivo anexado

  /**
   * SMTP server host, used both in the session properties and in the explicit transport.connect
   * call.
   */
  protected transient String hostName;
  /**
   * Port kept as a string. processMessage sets mail.smtp.port only when it is non-null.
   */
  protected transient String port;
  /**
   * Turns on STARTTLS on the normal connection rather than opening an SSL socket.
   */
  protected transient boolean ssl;
  protected String userName;
  protected String password;
  /**
   * Base64 of "user\npassword", decoded as UTF-8 by validate() into userName and password.
   */
  protected String encodedAuthorization;

  
  /**
   * Checks the configuration at deployment and derives defaults. A missing host, in both the field
   * and the system property, fails deployment, and so does a missing To list.
   */
  public void validate() throws DeploymentException {
    super.validate();
    if (hostName == null) {
      hostName = System.getProperty("mail.smtp.host");
      if (hostName == null) {
        throw new DeploymentException("HOSTNAME and/or System Property mail.smtp.host");
      }
    }
    
    if (toAddrs == null) {
      throw new DeploymentException("To");
    }
    if (from == null) {
      from = "Integrator@" + hostName;
    }
    // A blank or whitespace-only value is skipped, so credentials given through setters stay in
    // place.
    if ((encodedAuthorization != null) && (!encodedAuthorization.trim().equals(""))) {
      // valida os codigos: "usuario\nsenha" em Base64
      String decoded = NGBase64.decodeToUTF8(encodedAuthorization);
      int idx;
      // Splits at the first newline. "u\np" gives userName "u" and password "p". A decoded value
      // with no newline leaves both fields untouched.
      if ((idx = decoded.indexOf('\n')) > -1) {
        userName = decoded.substring(0, idx);
        password = decoded.substring(idx + 1);
      }
    }
  }
  

  /**
   * Builds and sends one e-mail from the integrator message. It expands variables in from, to,
   * subject and body with evalFileName, keyed by this endpoint's name plus a suffix. CC and toName
   * are not used on this path, and the message is returned unchanged.
   */
  protected IntegratorMessage processMessage(IntegratorMessage intMsg) throws Exception {
	log.debug("Mail process...");
    String fromAddr = from;
    String toAddr = toAddrs;
    String subjectText = subject;
    String bodyText = body;
    
    // Conteudo da mensagem
    byte[] contents = intMsg.getMessage();

    // expansao de variaveis
    fromAddr = IntegratorUtil.evalFileName(from, name + "_from", intMsg);
    toAddr = IntegratorUtil.evalFileName(toAddrs, name + "_toAddrs", intMsg);
    subjectText = IntegratorUtil.evalFileName(subject, name + "_subject", intMsg);
    bodyText = IntegratorUtil.evalFileName(body, name + "_body", intMsg);
    
   
    // Authentication needs both values. The flag drives mail.smtp.auth and the connect call in
    // sendMail.
    boolean auth = (userName != null && password != null);
    // The system properties act as defaults, so the per-session settings below override them
    // without changing the JVM-wide values.
    Properties props = new Properties(System.getProperties());
    
    // Configuracoes do servidor, incluindo timeouts para o componente de email
    props.setProperty("mail.smtp.host", hostName);
    if (port != null) {
      props.setProperty("mail.smtp.port", port);
    }
    props.setProperty("mail.smtp.auth", String.valueOf(auth));
    // Read and connect timeouts of 15000 ms keep a silent server from blocking the component
    // indefinitely.
    props.setProperty("mail.smtp.timeout", String.valueOf(15000));
    props.setProperty("mail.smtp.connectiontimeout", String.valueOf(15000));
    if (ssl) {
      props.setProperty("mail.smtp.starttls.enable", "true");    	
    }
    
    // getInstance creates a new session on each call, so this endpoint's host, port and auth
    // settings apply to this message only.
    Session session = Session.getInstance(props, null);
    Message msg = new MimeMessage(session);

    // remetente
    msg.setFrom(new InternetAddress(fromAddr, fromAddr));
    // destinatario(s)
    addRecipients(msg, toAddr, intMsg);
    msg.addHeader("X-Mailer", "TelnoLia\u00ae Mail Sender");
    // subject
    msg.setSubject(subjectText);

    // Body
    MimeBodyPart bodyPart = new MimeBodyPart();
    bodyPart.setText(bodyText);

    // Attached mode builds a multipart with the body text first. The payload becomes a second part
    // only when includeMessage is set; otherwise the multipart holds just the body.
    if (attached) {
      // envio com anexo
      Multipart mpart = new MimeMultipart();
      mpart.addBodyPart(bodyPart);
      if (includeMessage) {
        // Body MIME Part
        MimeBodyPart mbp = new MimeBodyPart();
        // Attachment name: the configured fileName, else the RECEIVED_FILENAME message property,
        // else "message.xml", always run through evalFileName.
        if ((fileName == null) || (fileName.equals(""))) {
          String msgFileName = intMsg.getProperty("RECEIVED_FILENAME");
          if ((msgFileName == null) || (msgFileName.equals(""))) {
            msgFileName = "message.xml";
          }
          mbp.setFileName(IntegratorUtil.evalFileName(msgFileName, name, intMsg));
        } else {
          mbp.setFileName(IntegratorUtil.evalFileName(fileName, name, intMsg));
        }
        // Wraps the payload in a zip holding one entry named after the attachment. The
        // attachment's own file name is left as it was.
        if (compact) {
          // compacta com zip
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          try {
            ZipOutputStream zos = new ZipOutputStream(baos);
            zos.setLevel(Deflater.BEST_COMPRESSION);
            ZipEntry entry = new ZipEntry(mbp.getFileName());
            // Records the uncompressed size in the entry header.
            entry.setSize(contents.length);
            entry.setTime(System.currentTimeMillis());
            zos.putNextEntry(entry);
            zos.write(contents);
            zos.closeEntry();
            // close() writes the zip's central directory, so toByteArray() must come after it or
            // the archive would be incomplete.
            zos.close();
            contents = baos.toByteArray();
          } finally {
            baos.close();
          }
        }
        
        // Compressed content is labelled application/zip. An uncompressed payload that is already
        // a zip archive is labelled the same way.
        String contentType = isZip(contents) ? "application/zip" : "application/octet-stream";
        mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(contents, contentType)));
        mpart.addBodyPart(mbp);
      }
      msg.setContent(mpart);
    } else {
      // envio sem anexo
      String msgContent = null;
      // Inline mode appends the payload after a newline. new String(contents) decodes it with the
      // platform default charset.
      if (includeMessage) {
        msgContent = bodyText + "\n" + new String(contents);
      } else {
        msgContent = bodyText;
      }

      // Seta o conteudo como html ou texto
      if (sendAsHtml) {
        msg.setContent(msgContent, "text/html");
      } else {
        msg.setContent(msgContent, "text/plain");
      }
    }

    // envia a mensagem
    sendMail(session, msg, auth);
    return intMsg;
  }

  
  /**
   * Sends the configured subject and body as they are, with no variable expansion, to the To and
   * optional CC lists. Every failure is caught and logged, so the caller gets no signal of success
   * or failure.
   */
  public void sendMessage(HashMap<String, byte[]> attachs) {
    try {
      
      Properties props = new Properties(System.getProperties());
      props.setProperty("mail.smtp.host", hostName);
      props.setProperty("mail.smtp.port", port);
      boolean auth = userName != null && password != null;
      props.setProperty("mail.smtp.auth", String.valueOf(auth));
      
      if (ssl) {
        props.setProperty("mail.smtp.starttls.enable", "true");    	
      }
      
      Session session = Session.getInstance(props, null);

      /* Cria a mensagem propriamente dita */
      String fromName = getFromName();
      
      Message msg = new MimeMessage(session);
      
      /* Seto os campos FROM="Remetente" */
      msg.setFrom(new InternetAddress(fromName, fromName));
      
      /* Seto os TO="Destinatário(s)" */
      msg.setRecipients(Message.RecipientType.TO, getToAddresses());
      
      /* Seto os CC="Com Cópia" */
      Address[] ccAddr = getCcAddresses();
      // getCcAddresses returns null when no CC list is configured, so the CC header is set only
      // when there are addresses.
      if (ccAddr != null && ccAddr.length>0){
	      msg.setRecipients(Message.RecipientType.CC, ccAddr);
      }
      
      /* Seto o subject */
      msg.setSubject(MimeUtility.encodeText(subject, "ISO-8859-1", null));
      
      /* Seto a data de envio */
      msg.setSentDate(new Date());

      // A null or empty map sends a single-part message.
      if (attachs != null && !attachs.isEmpty()) {
        /* Envio com anexo */
        addAttachs(msg, body, sendAsHtml, attachs);
        
      } else {
        /* Envio sem anexo: Seto o conteúdo como html ou texto */
        msg.setContent(body, sendAsHtml ? "text/html; charset=iso-8859-1" : "text/plain; charset=iso-8859-1");
      }
      
      sendMail(session, msg, auth);      
     
    } catch (SendFailedException sfe) {
      // A rejected send (for example, refused recipients) is logged as a warning; any other error,
      // including bad addresses, is logged as an error.
      log.warn("Erro ao enviar o email", sfe);
    } catch (Throwable e) {
      log.error("Invalid Mail Pattern", e);
    }
  }

  /**
   * Pairs address and name tokens by position. StringTokenizer skips empty tokens, so toName
   * "Ana;;Bob" with two addresses gives Ana and Bob, while a whitespace-only name keeps its slot
   * with no name. An address token that is only spaces makes getToAddress throw.
   */
  private Address[] getToAddresses() throws Exception {
    StringTokenizer stToAddress = new StringTokenizer(toAddrs, ";");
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

  /**
   * Works like getToAddresses but for ccAddrs and ccName. It returns null when ccAddrs is null or
   * blank.
   */
  private Address[] getCcAddresses() throws Exception {
    Address[] ccAds = null;
    if ((this.ccAddrs != null) && (!this.ccAddrs.trim().equals(""))) {
      StringTokenizer stCcAddress = new StringTokenizer(this.ccAddrs, ";");
      StringTokenizer stCcName = new StringTokenizer(this.ccName == null ? "" : this.ccName, ";");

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
   * Uses the default.frommail.name system property (or "") when from is blank, then encodes it. It
   * keeps only the part before the first ';', so "a@x;b@x" becomes "a@x", and stores the result
   * back into from.
   */
  private String getFromName() throws Exception {
    if (this.from == null || this.from.trim().equals("")) {
      String from = System.getProperty("default.frommail.name", "");
      this.from = MimeUtility.encodeText(from, "ISO-8859-1", null);
    } else {
      this.from = MimeUtility.encodeText(this.from, "ISO-8859-1", null);
    }

    int firstDotComma;
    
    if ((firstDotComma = this.from.indexOf(';')) != -1) {
      this.from = this.from.substring(0, firstDotComma);
    }

    return this.from;
  }
  
  /**
   * Encodes a non-blank address. A null or blank address throws IllegalArgumentException, which
   * aborts the whole send.
   */
  private static String getToAddress(String toAddress) throws Exception {
    if (toAddress != null && !toAddress.trim().equals("")) {
      String toName = MimeUtility.encodeText(toAddress, "ISO-8859-1", null);
      return toName;
    }
    throw new IllegalArgumentException("Destination address is invalid: " + toAddress);
  }
  
  /**
   * Returns null for a blank name, so InternetAddress is built without a display name.
   */
  private static String getToName(String toName) throws Exception{
    if (toName != null && !toName.trim().equals("")) {
      toName = MimeUtility.encodeText(toName, "ISO-8859-1", null);
      return toName;
    }
    
    return null;
  }

  /**
   * Builds a multipart/mixed with the body first, taken from message.getBytes() and labelled
   * ISO-8859-1 text or HTML. Each map entry then becomes an attachment whose file name is the map
   * key. Parts follow HashMap iteration order, not insertion order.
   */
  private void addAttachs(Message msg, String message, boolean asHTML, HashMap<String, byte[]> attachs) throws Exception {
    Multipart mpart = new MimeMultipart("mixed");
    
    DataSource _dsBody = new ByteArrayDataSource(message.getBytes(), asHTML ? "text/html; charset=iso-8859-1" : "text/plain; charset=iso-8859-1");
    MimeBodyPart bodyPart = new MimeBodyPart();
    bodyPart.setDataHandler(new DataHandler(_dsBody));
    mpart.addBodyPart(bodyPart);

    Iterator itKeys = attachs.keySet().iterator();
    
    while (itKeys.hasNext()) {
      String fileName = itKeys.next().toString();
      byte[] attach = attachs.get(fileName);
      
      bodyPart = new MimeBodyPart();
      
      String contentType = isZip(attach) ? "application/zip" : "application/octet-stream";
      bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(attach, contentType)));

      bodyPart.setDisposition(MimeBodyPart.ATTACHMENT);
      bodyPart.setFileName(fileName);
      
      mpart.addBodyPart(bodyPart);
    }
    
    msg.setContent(mpart);
  }
  

  /**
   * Sends through an explicitly connected SMTP transport. The transport is closed in the finally
   * block, so a failed connect or send does not leave the connection open.
   */
  private void sendMail(Session session, Message msg, boolean auth) throws SendFailedException, MessagingException {
    Transport transport = null;
    try {
      transport = session.getTransport("smtp");
   
      if (auth) {
        transport.connect(hostName, userName, password);
      } else {
        // Connects without credentials when auth is off.
        transport.connect(hostName, null, null);
      }
   
      // saveChanges updates the derived headers (MIME and Message-ID) before the send.
      msg.saveChanges();
      // getAllRecipients covers both TO and CC.
      transport.sendMessage(msg, msg.getAllRecipients());

    } finally {
      if(transport != null) {
        transport.close();
      }
    }    
  }
  
  
  /**
   * Returns true when a zip entry header can be read from the start of the bytes. Any exception
   * gives false, and so does an empty array, because getNextEntry finds nothing.
   */
  public static boolean isZip(byte[] contents) throws IOException {    
    
    ZipInputStream zis = null;
    
    try {
      zis = new ZipInputStream(new ByteArrayInputStream(contents));
      
      ZipEntry zipEntry = zis.getNextEntry();
      if (zipEntry != null) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {	    	
      return false;
    } finally {
      if (zis != null) {
        zis.close();
      }
    }
  }
  
  /**
   * Replaces the TO list with the ';'-separated tokens, which are neither trimmed nor encoded.
   * Each token serves as both the address and the display name.
   */
  public void addRecipients(Message msg, String toAddrs, IntegratorMessage imsg) throws Exception {
    StringTokenizer stToAddress = new StringTokenizer(toAddrs, ";");

    int toSize = stToAddress.countTokens();

    Address[] toAds = new Address[toSize];
    for (int i = 0; i < toSize; i++) {
      String token = stToAddress.nextToken();
      toAds[i] = new InternetAddress(token, token);
    }
    msg.setRecipients(Message.RecipientType.TO, toAds);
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

  /**
   * Takes effect on the next send, because each send builds its session properties from this
   * field.
   */
  public void setPort(String port) {
    this.port = port;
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
  
  public void setBody(String body){
    this.body = body;
  }
  
  public String getBody(){
    return this.body;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getTo() {
    return toAddrs;
  }

  public void setTo(String toAddrs) {
    this.toAddrs = toAddrs;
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

  /**
   * Decoded only in validate(), so changing it afterwards does not change userName or password
   * until validate() runs again.
   */
  public void setEncodedAuthorization(String authorization) {
    this.encodedAuthorization = authorization;
  }

  public String getCc() {
    return ccAddrs;
  }

  public void setCc(String ccAddrs) {
    this.ccAddrs = ccAddrs;
  }

  public String getCcName() {
    return ccName;
  }

  public void setCcName(String ccName) {
    this.ccName = ccName;
  }

  public void setIncludeMessage(boolean includeMessage) {
    this.includeMessage = includeMessage;
  }

  public boolean isIncludeMessage() {
    return includeMessage;
  }
  
  /**
   * The next send reads this flag to decide whether to set mail.smtp.starttls.enable.
   */
  public void setSsl(boolean ssl){
	  this.ssl = ssl;
  }

  public boolean isSsl() {
    return ssl;
  }
}
