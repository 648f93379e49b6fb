/*
 * Holds, in final fields, one piece taken from a mail message: its file name, its raw bytes, a
 * directory flag and the owning javax.mail Message. Equality needs the same Message instance, the
 * same file name and byte-for-byte equal data. The hash uses only the message identity and the
 * file name, which equal objects share.
 */
package com.telnolia.integrator.components.mail;

import java.util.Arrays;

import javax.mail.Message;

public class Attachment {

    private final transient String filename;
    private final transient byte[] data;
    private final transient boolean isDirectory;
    private final transient Message message;

    public Attachment(Message message, String filename, byte[] data) {
        this(message, filename, data, false);
    }

    public Attachment(Message message, String filename, byte[] data, boolean isDirectory) {
        this.filename = filename;
        this.data = data;
        this.isDirectory = isDirectory;
        this.message = message;
    }

    public String getFilename() {
        return this.filename;
    }

    /**
     * Returns the stored array itself, so changes made to it show through in equals.
     */
    public byte[] getData() {
        return this.data;
    }

    public boolean isDirectory() {
        return this.isDirectory;
    }

    public Message getMessage() {
        return this.message;
    }

    /**
     * The same part of the same message: a receiver that lists the mailbox again while a part is
     * in progress (jbi.ReceiverLegacyMultiComponent) tells it by this.
     */
    @Override
    public boolean equals(Object other) {
        // String.valueOf makes null file names comparable, so a null name equals the name "null".
        return other instanceof Attachment && ((Attachment) other).message == this.message
                && String.valueOf(this.filename).equals(String.valueOf(((Attachment) other).filename))
                && Arrays.equals(this.data, ((Attachment) other).data);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.message) * 31 + String.valueOf(this.filename).hashCode();
    }
}
