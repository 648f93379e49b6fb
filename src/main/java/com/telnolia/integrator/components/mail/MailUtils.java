/*
 * Extracts files from JavaMail messages into a list of Attachment objects, stopping once a
 * configured count has been reached. getAllAttachments rebuilds the instance list atts and passes
 * each message to processContent. That method recurses through nested MimeMultipart content. At
 * each leaf it either stores the body text or checks the part's decoded, cleaned file name against
 * the zip extension list and the Ant-style trusted patterns. Files with a zip extension are
 * unpacked, and each entry is stored as its own attachment. The private methods rely on atts, so
 * they only work inside a getAllAttachments call, and each new call starts a fresh list instead of
 * clearing the one it returned before.
 */
package com.telnolia.integrator.components.mail;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.types.selectors.SelectorUtils;

public class MailUtils {

    /**
     * Compared case-insensitively with the whole exception message to decide when to retry on a
     * local copy of the message.
     */
    private static final String UNABLE_TO_LOAD_BODYSTRUCTURE = "Unable to load BODYSTRUCTURE";
    /**
     * Nome dado ao anexo que representa o corpo do e-mail.
     */
    public static final String BODY_CONTENT = "BodyContent";
    private static final IntegratorLog LOG = new IntegratorLog(MailUtils.class);
    /**
     * Checked between messages and at the start of each top-level message only, so one message can
     * push the list past this count.
     */
    private final int limit;
    /**
     * Extensions are matched exactly and case-sensitively, without the dot: "zip" matches "a.zip",
     * but ".zip" or "ZIP" match nothing.
     */
    private final List<String> zipExts;
    /**
     * Ant SelectorUtils glob patterns such as "*.xml", matched case-sensitively against the
     * cleaned name. An empty list matches nothing, so no file attachment is ever accepted.
     */
    private final List<String> trustExts;
    /**
     * When false, names without a '.' are rejected both here and in isValidFileName.
     */
    private final boolean allowNoExt;

    /**
     * Rebuilt by every getAllAttachments call and appended to by processContent and addAttachment.
     */
    private List<Attachment> atts;
    private final boolean retrieveAttachs;
    private final boolean retrieveBody;

    /**
     * Defaults to a limit of one, no zip or trusted extensions, names without a dot rejected,
     * attachments retrieved and body ignored.
     */
    public MailUtils() {
        this(1);
    }

    public MailUtils(final int limit) {
        this(limit, new ArrayList<String>(), new ArrayList<String>());
    }

    public MailUtils(final int limit, final List<String> zipExts, final List<String> trustExts) {
        this(limit, zipExts, trustExts, false, true, false);
    }

    public MailUtils(final int limit, final List<String> zipExts, final List<String> trustExts, final boolean allowNoExt, final boolean retrieveAttachs, final boolean retrieveBody) {
        this.limit = limit;
        this.zipExts = zipExts;
        this.trustExts = trustExts;
        this.allowNoExt = allowNoExt;
        this.retrieveAttachs = retrieveAttachs;
        this.retrieveBody = retrieveBody;
    }

    public static void setFlag(final Message[] messages, final Flags.Flag flag, final boolean value) throws MessagingException {
        for (Message message : messages) {
            message.setFlag(flag, value);
        }
    }

    public List<Attachment> getAllAttachments(final Folder folder) throws MessagingException {
        return getAllAttachments(folder.getMessages());
    }

    /**
     * Processes messages in order and returns whatever was collected, possibly fewer than limit if
     * the messages run out.
     */
    public List<Attachment> getAllAttachments(final Message[] messages) throws MessagingException {
        atts = new ArrayList<Attachment>();

        for (Message msg : messages) {
            boolean result = false;
            boolean failed = false;

            try {
                result = processContent(msg);
            } catch (MessagingException ex) {
                failed = true;
                LOG.error(ex.getMessage(), ex);
            } catch (IOException ex) {
                failed = true;
                LOG.error(ex.getMessage(), ex);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("RESULT: " + result);
            }

            // A message that threw nothing but yielded no accepted file or body gets the DELETED
            // flag; a message whose processing threw is only logged and keeps its flags.
            if (!result && !failed) {
                msg.setFlag(Flags.Flag.DELETED, true);
            }

            // Example: with limit 1, a message holding a zip of three trusted entries adds all
            // three, and only then does the loop stop.
            if (atts.size() >= limit) {
                break;
            }
        }

        return atts;
    }

    /**
     * The subject is decoded only for logging; a failure there is logged and processing continues.
     */
    private boolean processContent(final Message msg) throws MessagingException, IOException {
        try {
            LOG.info("Processando mensagem " + processEncodedText(msg.getSubject(), false));
        } catch (MessagingException ex) {
            LOG.warn("Processando mensagem " + msg, ex);
        }

        try {
            final Object content = getEmailContent(msg);
            final String fileName = processEncodedFileName(msg);
            return processContent(fileName, msg, content, false);
        } catch (MessageRemovedException ex) {
            LOG.warn(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Retorna o conteúdo do e-mail tentando, quando necessário, contornar o
     * problema da falha de busca do bodyStructure "Unable to load BODYSTRUCTURE".
     *
     * @param email O e-mail.
     * @return O conteúdo do e-mail.
     * @throws java.io.IOException se der.
     * @throws javax.mail.MessagingException se der.
     */
    private Object getEmailContent(final Message email) throws IOException, MessagingException {
        Object content;
        try {
            content = email.getContent();
        } catch (final MessagingException ex) {
            // The MimeMessage copy constructor reads the whole raw message into a new object, so
            // its content is parsed locally rather than from the server-supplied body structure.
            if ((email instanceof MimeMessage) && UNABLE_TO_LOAD_BODYSTRUCTURE.equalsIgnoreCase(ex.getMessage())) {
                content = new MimeMessage((MimeMessage) email).getContent();
            } else {
                throw ex;
            }
        }
        return content;
    }

    /**
     * Returns true when at least one attachment or body was added for this content or any nested
     * part. isAttachMnt marks recursive calls, which skip the limit check.
     */
    private boolean processContent(final String fileName, final Message msg, final Object content, final boolean isAttachMnt) throws MessagingException, IOException {
        if (atts.size() >= limit && !isAttachMnt) {
            return false;
        }

        boolean flag = false;

        if (content instanceof MimeMultipart) {
            LOG.debug("Processando Multipart...");

            final MimeMultipart mimeMultipart = (MimeMultipart) content;
            final int numParts = mimeMultipart.getCount();

            for (int i = 0; i < numParts; i++) {
                final BodyPart bodyPart = mimeMultipart.getBodyPart(i);
                LOG.debug("Multipart content type: " + bodyPart.getContentType());

                try {
                    Object obj = null;

                    Object bpContent = null;
                    // If decoding fails, the Content-Transfer-Encoding header is dropped and the
                    // read retried, so the part is read without that decoding. If that fails too,
                    // the content becomes a random ".xml" string.
                    try {
                        bpContent = bodyPart.getContent();
                    } catch (IOException ex) {

                        LOG.warn(ex.getMessage(), ex);
                        try {
                            bodyPart.removeHeader("Content-Transfer-Encoding");
                            bpContent = bodyPart.getContent();
                        } catch (Exception ex2) {
                            bpContent = UUID.randomUUID().toString().concat(".xml");
                            LOG.error(ex2.getMessage(), ex2);
                        }
                    }

                    if (bpContent instanceof MimeMultipart) {
                        LOG.debug("Multipart content is another multipart");
                        obj = bpContent;
                    } else {

                        // The random name is used only when the part's file name cannot be read. A
                        // missing file name yields an empty string, not this default.
                        String nameMnt = UUID.randomUUID().toString().concat(".xml");
                        try {
                            nameMnt = processEncodedFileName(bodyPart);
                        } catch (Exception e) {
                            LOG.info("bodyPart: " + bodyPart);
                            LOG.error(e.getMessage(), e);
                        }

                        // The extension is the text after the last dot, trimmed: "doc.v2.zip"
                        // gives "zip", and a name with no dot gives "".
                        final String extMnt = nameMnt.indexOf('.') >= 0 ? nameMnt.substring(nameMnt.lastIndexOf('.') + 1).trim() : "";
                        final boolean isZipMnt = StringUtils.isNotEmpty(extMnt) && zipExts.contains(extMnt);
                        final boolean vmntF = !isZipMnt && isValidFileName(nameMnt);

                        // Data is read only for zip or trusted parts; other named parts recurse
                        // with an empty array and are then rejected by addAttachment.
                        if (isZipMnt || vmntF) {
                            LOG.debug("Multipart content class: " + bpContent.getClass());
                            try {
                                obj = IOUtils.toByteArray(bodyPart.getDataHandler().getInputStream());
                            } catch (IOException ex) {
                                // A socket timeout is rethrown so the whole message counts as
                                // failed and is not flagged deleted.
                                if (ex.getMessage().contains("SocketTimeoutException")) {
                                    throw ex;
                                }

                                LOG.warn("Multipart " + fileName + " com problemas; a mensagem será ignorada.", ex);
                                LOG.debug("Causa: " + ex.getMessage(), ex);
                                // Any other read error ends the loop over this multipart: the
                                // remaining parts are skipped, while attachments already added
                                // stay in atts.
                                return false;
                            }
                        } else if (StringUtils.isEmpty(nameMnt) && bpContent instanceof String) {
                            // a text part without a file name: the mail's body
                            obj = bpContent;
                        } else {
                            // Also reached for an unnamed part whose content is not a String,
                            // which then recurses as an empty body.
                            obj = new byte[0];
                        }
                    }

                    // Computed again for the recursive call. For a nested multipart the name is
                    // ignored, because the multipart branch does not use it.
                    String name = UUID.randomUUID().toString().concat(".xml");
                    try {
                        name = processEncodedFileName(bodyPart);
                    } catch (Exception e) {
                        LOG.info("bodyPart: " + bodyPart);
                        LOG.error(e.getMessage(), e);
                    }

                    if (processContent(name, msg, obj, true)) {
                        flag = true;
                    }
                } catch (UnsupportedEncodingException uee) {
                    LOG.warn(uee.getMessage(), uee);
                }
            }
        } else if (StringUtils.isEmpty(fileName)) {
            // An empty file name marks body content; processEncodedFileName turns a missing name
            // into "", which routes here.
            if (retrieveBody) {
                // String content is encoded with the platform default charset; bytes are stored
                // as-is and streams are read to the end.
                byte[] data = (content instanceof byte[]) ? (byte[]) content
                        : (content instanceof InputStream) ? IOUtils.toByteArray((InputStream) content) : content.toString().getBytes();
                // The body is stored under the fixed BODY_CONTENT name and bypasses the
                // trusted-pattern check and the limit.
                final Attachment att = new Attachment(msg, BODY_CONTENT, data);
                atts.add(att);
                flag = true;
            } else {
                LOG.debug("Conteúdo do e-mail encontrado, ignorando.");
            }
        } else if (retrieveAttachs) {
            LOG.debug("Processando anexo: " + fileName);
            // Names from processEncodedFileName are already cleaned of '=' and '?', so this
            // decoding only changes names that arrive here without that cleaning.
            final String fn = MimeUtility.decodeText(filterEncodedBlocks(fileName));
            final String extension = fn.indexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.') + 1).trim() : "";
            final boolean isZip = StringUtils.isNotEmpty(extension) && zipExts.contains(extension);
            final boolean f2 = !isZip && isValidFileName(fn);

            byte[] data = null;
            // A stream from an untrusted, non-zip part is never read and data stays null; such a
            // name then fails addAttachment, so null is never stored.
            if (content instanceof InputStream) {
                if (isZip || f2) {
                    try {

                        data = IOUtils.toByteArray((InputStream) content);
                    } catch (IOException ex) {
                        if (ex.getMessage().contains("SocketTimeoutException")) {
                            throw ex;
                        }

                        LOG.warn("Anexo " + fileName + " com problemas; a mensagem será ignorada.");
                        LOG.debug("Causa: " + ex.getMessage());
                        return false;
                    }
                }
            } else if (content instanceof byte[]) {
                data = (byte[]) content;
            } else {
                data = content.toString().getBytes();
            }

            boolean isValidFile = true;
            boolean hasZipEntries = false;
            // If every zip entry is rejected, isValidFile is set false, but hasZipEntries is
            // already true, so the zip itself is still not stored.
            if (fn.indexOf('.') == -1 && !allowNoExt) {
                LOG.info("File without extension not accepted: " + fn);
                isValidFile = false;
            } else if (isZip) {
                // Each entry is read fully into baos and stored as a separate attachment of the
                // same message; the zip file itself is kept only when no entry was read.
                final ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(data));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                ZipEntry entry;
                try {
                    while ((entry = zipStream.getNextEntry()) != null) {
                        int pieceSize = zipStream.read(buf);
                        while (pieceSize != -1) {
                            baos.write(buf, 0, pieceSize);
                            pieceSize = zipStream.read(buf);
                        }
                        // Closing a ByteArrayOutputStream has no effect, so the buffer can still
                        // be read and reset for the next entry.
                        baos.close();
                        String zipEntryName = entry.getName();
                        // Remove o caminho, mantendo apenas o nome do arquivo.
                        int slash = zipEntryName.lastIndexOf('/');
                        int backslash = zipEntryName.lastIndexOf('\\');
                        // Only the last '/' is used when present: "a\b/c.txt" gives "c.txt", and
                        // "a\b.txt" gives "b.txt".
                        if (slash > -1) {
                            zipEntryName = zipEntryName.substring(slash + 1);
                        } else if (backslash > -1) {
                            zipEntryName = zipEntryName.substring(backslash + 1);
                        }

                        // Se for diretório, não salva.
                        if (StringUtils.isNotEmpty(zipEntryName)) {
                            // A rejected entry does not stop the loop; later entries are still
                            // checked.
                            if (addAttachment(new Attachment(msg, zipEntryName, baos.toByteArray(), entry.isDirectory()))) {
                                flag = true;
                            } else {
                                isValidFile = false;
                            }
                        }
                        // Set for any entry, including directories, so even a zip holding only
                        // directories is not stored as one file.
                        baos.reset();
                        hasZipEntries = true;
                    }
                } catch (Exception ex) {
                    LOG.warn("Attachment '" + fn + "' is not a ZIP file or is corrupted.");
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Stack trace:", ex);
                    }
                } finally {
                    if (baos != null) {
                        baos.close();
                    }
                }
                zipStream.close();
            }
            // Reached for non-zip files, and for zip data that was corrupt or had no entries, in
            // which case the zip itself must still match a trusted pattern.
            if (!hasZipEntries && isValidFile && addAttachment(new Attachment(msg, fn, data))) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Returns the decoded, cleaned file name, or "" when the part has none.
     */
    private static String processEncodedFileName(final Part part) throws MessagingException, UnsupportedEncodingException {
        String fileName;

        try {
            fileName = part.getFileName();
        } catch (final MessagingException ex) {
            if ((part instanceof MimeMessage) && UNABLE_TO_LOAD_BODYSTRUCTURE.equalsIgnoreCase(ex.getMessage())) {
                fileName = new MimeMessage((MimeMessage) part).getFileName();
            } else {
                throw ex;
            }
        }

        return processEncodedText(fileName, true);
    }

    /**
     * Returns "" for null. clearText keeps only ASCII letters, digits, '_' and '.': "relatório
     * final-1.pdf" becomes "relatriofinal1.pdf".
     */
    private static String processEncodedText(final String text, final boolean clearText) throws UnsupportedEncodingException {
        String decodedText = "";
        if (text != null) {
            // Only text containing an encoded-word opener "=?" goes through MIME decoding; other
            // text is kept unchanged.
            if (text.contains("=?")) {
                // Codifica espaços em branco dentro dos blocos antes de decodificar.
                final String encoded = filterEncodedBlocks(text);
                decodedText = MimeUtility.decodeText(encoded);

                if (!decodedText.equals(text)) {
                    LOG.debug("Text was decoded.");
                    LOG.debug("Original: {}", new Object[]{text});
                    LOG.debug("Decoded : {}", new Object[]{decodedText});
                }
            } else {
                decodedText = text;
            }

            if (clearText) {
                decodedText = decodedText.replaceAll("[\\W&&[^\\.]]", "");
            }
        }

        return decodedText;
    }

    /**
     * Rewrites each "=?...?=" block so its spaces become "=20" and its tabs "=09", and puts a
     * space before every block that does not start the string. A block with no closing "?=" runs
     * to the end of the text and is given a closing "?=".
     */
    private static String filterEncodedBlocks(final String text) {
        final StringBuilder builder = new StringBuilder();

        String substr;
        int posStart = 0;
        int posEnd;
        int lastEnd = 0;
        // Example: "x =?UTF-8?Q?a b?=" becomes "x  =?UTF-8?Q?a=20b?=", with the text before the
        // block copied and one extra space added.
        while ((posStart = text.indexOf("=?", posStart)) > -1) {
            substr = text.substring(lastEnd, posStart);
            builder.append(substr);

            if (posStart > 0) {
                builder.append(' ');
            }

            builder.append("=?");
            posEnd = text.indexOf("?=", posStart);
            if (posEnd == -1) {
                posEnd = text.length();
            }
            substr = text.substring(posStart + 2, posEnd).replace(" ", "=20").replace("\t", "=09");
            builder.append(substr).append("?=");
            posStart = posEnd;
            // The search resumes at the "?=" just found. Capping lastEnd at the text length keeps
            // the final substring in range when no closing marker existed.
            lastEnd = Math.min(posEnd + 2, text.length());
        }

        builder.append(text.substring(lastEnd));

        return builder.toString();
    }

    /**
     * A name passes when it has a dot (or allowNoExt is set) and matches at least one trusted
     * pattern; an empty trustExts always yields false.
     */
    private boolean isValidFileName(final String fn) {
        boolean result = false;
        if (fn.indexOf('.') > -1 || allowNoExt) {
            for (String filter : trustExts) {
                if (SelectorUtils.match(filter, fn)) {
                    result = true;
                }
            }
            if (!result) {
                LOG.info("File " + fn + " does not match trusted filter.");
            }
        } else if (!allowNoExt) {
            LOG.info("File without extension not accepted: " + fn);
        }
        return result;
    }

    /**
     * Applies the trusted-pattern check to the stored name and appends the attachment to atts only
     * if it passes.
     */
    private boolean addAttachment(final Attachment att) {
        boolean result = false;
        if (isValidFileName(att.getFilename())) {
            atts.add(att);
            result = true;
        }
        return result;
    }
}
