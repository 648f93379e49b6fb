/*
 * Compresses or decompresses message bodies with ZIP or GZIP, as selected by the algorithm and
 * compress settings. processMessage calls transform, which dispatches to zip or gzip. GZIP in
 * either direction, and ZIP compression, rewrite the body of the same message and return it. ZIP
 * decompression first confirms through a temporary file that the body is a readable archive. It
 * then sends one new message for each file entry itself, and processMessage returns null. The
 * counter field keeps temporary file names distinct across the messages this endpoint handles.
 */
package com.telnolia.integrator.components.compression;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;

public class ZIPTransformerEndpoint extends IntegratorProviderComponent implements
        ZIPTransformerEndpointType {

    private String internalZipName;
    private boolean compress;
    private String algorithm;
    private boolean ignoreInvalidFiles;
    /**
     * Appended to each temporary file name and incremented once per decompressed message.
     */
    private transient int counter = 0;

    private static final IntegratorLog LOG = new IntegratorLog(ZIPTransformerEndpoint.class);

    @Override
    public void validate() throws DeploymentException {
        hasDestination = true;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using ZIPTransformer  on component " + getService());
        }
    }

    @Override
    protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
        transform(msg);
        // An unpacked ZIP goes on as one message per entry (sent by zip); GZIP keeps one message.
        if (compress || "GZIP".equals(algorithm)) {
            return msg;
        } else {
            return null;
        }
    }

    /**
     * Comprime ou descomprime a mensagem conforme o algoritmo (ZIP ou GZIP).
     * 
     * @param msg - IntegratorMessage
     * @exception Exception
     */
    public void transform(IntegratorMessage msg) throws Exception {
        // Algorithm names are matched case-sensitively, so "zip" or any other value throws; every
        // failure is logged here and rethrown unchanged.
        try {
            if ("ZIP".equals(algorithm)) {
                zip(msg);
            } else if ("GZIP".equals(algorithm)) {
                gzip(msg);
            } else {
                throw new Exception("Algoritmo desconhecido");
            }
        } catch (Exception e) {
            LOG.error("ZIPTransformEndpoint", e);
            throw e;
        }
    }

    /**
     * Comprime a mensagem em ZIP ou envia cada arquivo do ZIP recebido como nova mensagem.
     *
     * @param imsg - IntegratorMessage
     * @throws MessagingException
     */
    private IntegratorMessage zip(IntegratorMessage imsg) throws TransformerException, IOException, MessagingException {

        /* Define o nome do zip a partir do nome do arquivo recebido */
        String zipName = internalZipName;
        // Without internalZipName, the archive name is the received file name plus ".zip", e.g.
        // "report.txt" becomes "report.txt.zip", with the fallback argument passed to getProperty
        // standing in for the file name.
        if (zipName == null || zipName.equals("")) {
            String name = imsg.getProperty("RECEIVED_FILENAME",
                    "internalZipName");
            zipName = name + ".zip";
        }
        if (compress) {
            byte[] content = imsg.getMessage();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ZipOutputStream zos = null;
                zos = new ZipOutputStream(baos);
                zos.setLevel(Deflater.BEST_COMPRESSION);

                // The single entry keeps the original file name, while the message itself is
                // renamed to zipName afterwards.
                ZipEntry zipEntry = new ZipEntry(
                        imsg.getProperty("RECEIVED_FILENAME").toString());
                zos.putNextEntry(zipEntry);
                zos.write(content);
                zos.flush();
                zos.closeEntry();
                // finish writes the archive's central directory, so baos holds a complete ZIP only
                // after this call and close.
                zos.finish();
                zos.close();
            } finally {
                baos.close();
            }
            imsg.setProperty("RECEIVED_FILENAME", zipName);
            imsg.setMessage(baos.toByteArray());

            LOG.info("Zip File Compressed.", imsg);
            return imsg;
        } else {

            // Combines the service local part, the message UNIQUE_ID and counter so that repeated
            // or concurrent messages get distinct temporary names.
            String tmpFileName = getService().getLocalPart() + "_UNIQUE_KEY_" +
                    imsg.getProperty("UNIQUE_ID") + "_" + counter++;
            File tempFile = File.createTempFile(tmpFileName, "zip");
            try {
                FileOutputStream fos = new FileOutputStream(tempFile);
                try {
                    IOUtils.copy(imsg.getMessageAsInputStream(), fos);
                } finally {
                    fos.close();
                }

                // Falha com ZipException se o conteúdo não for um zip válido
                new ZipFile(tempFile).close();
            } finally {
                // The temporary file exists only for the validity check and is removed whether or
                // not it passes, so a ZipException from an invalid archive still reaches
                // transform.
                tempFile.delete();
            }

            ZipInputStream zis = new ZipInputStream(imsg.getMessageAsInputStream());
            ZipEntry zipEntry;
            int i = 0;

            while ((zipEntry = zis.getNextEntry()) != null) {
                //Handles only one or more content files inside.
                if (zipEntry.isDirectory()) {
                    // Directory entries carry no content, so they produce no message and do not
                    // advance i.
                    continue;
                }
                IntegratorMessage newImsg = new IntegratorMessage();
                // Reads only up to the end of the current entry, since ZipInputStream reports end
                // of stream at each entry boundary.
                newImsg.setMessage(IOUtils.toByteArray(zis));
                newImsg.setProperties(imsg.getProperties());
                String name = zipEntry.getName();

                LOG.debug("ZIPEntry: " + name, imsg);
                LOG.info("Message with the UniqueID \"" + imsg.getProperty("UNIQUE_ID") + "\" generated a new message with UniqueID \"" + newImsg.getProperty("UNIQUE_ID") + "\"", imsg);

                // Drops any folder path, e.g. "in/sub/data.csv" becomes "data.csv".
                if (name.indexOf('/') > -1) {
                    name = name.substring(name.lastIndexOf('/') + 1);
                }
                newImsg.setProperty("RECEIVED_FILENAME", name);
                // Child IDs extend the parent's ID, so parent "42" yields "42-0" and "42-1" for
                // its first two files.
                newImsg.setProperty("UNIQUE_ID", imsg.getProperty("UNIQUE_ID") +
                        "-" + i);

                // Boolean.getBoolean reads the system property straight.through.flow; when it is
                // "true", each child is sent synchronously and any error is only logged, otherwise
                // children are sent without waiting.
                if (Boolean.getBoolean("straight.through.flow")) {
                    MessageExchange exchange = IntegratorMarshaller.createExchange(getExchangeFactory(), newImsg, "st");
                    sendSync(exchange);
                    //final handling of errors
                    if (exchange.getError() != null) {
                        log.error("Error", exchange.getError());
                    }
                } else {
                    MessageExchange exchange = IntegratorMarshaller.createExchange(getExchangeFactory(), newImsg);
                    send(exchange);
                }
                i++;
            }
            zis.close();

            LOG.info("Zip File Uncompressed.", imsg);
            // The children have already been sent, so no message is returned for the archive
            // itself.
            return null;
        }
    }

    private IntegratorMessage gzip(IntegratorMessage imsg) throws TransformerException, IOException, MessagingException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // GZIP replaces only the body and leaves RECEIVED_FILENAME untouched, unlike ZIP
            // compression.
            if (compress) {
                GZIPOutputStream gzipout = new GZIPOutputStream(baos);
                gzipout.write(imsg.getMessage());
                gzipout.flush();
                // Closing the GZIP stream writes its trailer, so toByteArray must come after this
                // call.
                gzipout.close();
                baos.close();
                imsg.setMessage(baos.toByteArray());

                LOG.info("GZip File Compressed.", imsg);
                return imsg;
            } else {
                // The whole decompressed body is held in memory; input that is not GZIP data
                // raises an IOException that transform logs and rethrows.
                GZIPInputStream gzipin = new GZIPInputStream(imsg.getMessageAsInputStream());
                imsg.setMessage(IOUtils.toByteArray(gzipin));

                LOG.info("GZip File Uncompressed.", imsg);
                return imsg;
            }
        } finally {
            baos.close();
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public String getInternalZipName() {
        return internalZipName;
    }

    public void setInternalZipName(String internalZipName) {
        this.internalZipName = internalZipName;
    }

    public boolean isIgnoreInvalidFiles() {
        return ignoreInvalidFiles;
    }

    public void setIgnoreInvalidFiles(boolean ignoreInvalidFiles) {
        this.ignoreInvalidFiles = ignoreInvalidFiles;
    }
}
