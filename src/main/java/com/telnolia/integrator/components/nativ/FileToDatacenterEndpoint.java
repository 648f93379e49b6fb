/*
 * Polls a directory tree for files and forwards each file's bytes as a binary message through a
 * web-service sender, deleting the file once the send succeeds. listKeysToReceive rebuilds a
 * bounded file list on each poll, and processKey reads, sends and deletes one file. A failed send
 * sets the shared offline flag. While the flag is set, a poll hands out at most one probe file
 * about every 30 seconds, rotating through the list with lastIndex, and a successful probe clears
 * the flag. validate must run before polling because it creates the sender and sets its URLs,
 * operation and parameter tokens.
 */
package com.telnolia.integrator.components.nativ;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.WSSenderEndpoint;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.utils.array.ArrayUtils;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.jbi.management.DeploymentException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class FileToDatacenterEndpoint extends ReceiverComponent implements
		NativeEndpointType {

	/**
	 * Upper bound on the files gathered per poll; addFileToCache refuses new files once the list
	 * holds 200.
	 */
	private static final int MAX_CACHE_SIZE = 200;
	private final IntegratorLog log = new IntegratorLog(this.getClass());
	private File directory;
	private String host;
	private int port;
	private boolean ssl;
	private String queue;
	private String identifier;
	
	protected WSSenderEndpoint wsSender;
	
	/**
	 * Holds the File objects found by the latest scan. It is cleared and refilled on every
	 * listKeysToReceive, and while online it is returned directly as the key list.
	 */
	private final List<Object> fileCache = Collections.synchronizedList(new LinkedList<Object>());
	/**
	 * Set when any send throws and cleared when a send made while offline succeeds; while it is
	 * set, processKey sends only the current probe file.
	 */
	private final AtomicBoolean offline = new AtomicBoolean(false);
	/**
	 * Time in milliseconds of the last send attempt, whether it succeeded or failed; it spaces
	 * probes at least 30 seconds apart.
	 */
	private final AtomicLong lastAttempt = new AtomicLong();
	/**
	 * Position in fileCache of the next probe file; it wraps to 0 and is reset to 0 when the
	 * server answers again.
	 */
	private int lastIndex;
	/**
	 * The single file chosen as a probe while offline; while it is non-null no new probe is
	 * chosen, and processKey clears it after handling that file.
	 */
	private Object fileToTest;
	
	private String altUrls;

	private synchronized boolean fileToTestIsNull() {
        return this.fileToTest == null;
    }

	public String getHost() {
		return this.host;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public int getPort() {
		return this.port;
	}

	public String getQueue() {
		return this.queue;
	}


	private void initParamsTokens() {
		// Builds the sender's parameter list as semicolon-terminated name/type/value entries. The
		// message entry gets '#' as its value, queueName carries the configured queue, and origin
		// is added only when an identifier is set, which matches the operation chosen in validate.
		StringBuilder paramsTokens = new StringBuilder(47);
		paramsTokens.append("(name)message(/name)(type)IntegratorMessageAsBinary(/type)(value)");
		paramsTokens.append('#');
		paramsTokens.append("(/value);");
		paramsTokens.append("(name)queueName(/name)(type)Text(/type)(value)");
		paramsTokens.append(this.queue);
		paramsTokens.append("(/value);");
		if (StringUtils.isNotBlank(this.identifier)) {
			paramsTokens.append("(name)origin(/name)(type)Text(/type)(value)");
			paramsTokens.append(this.identifier);
			paramsTokens.append("(/value);");
		}
		this.wsSender.setParamsTokens(paramsTokens.toString());
	}

	public boolean isReceiver() {
		return true;
	}

	public boolean isSender() {
		return false;
	}

	public boolean isSsl() {
		return this.ssl;
	}
	
	public List<Object> listKeysToReceive() throws Exception {
		// Each poll starts from an empty list and rescans the whole tree, so files that were sent
		// and deleted drop out and new files appear.
		this.fileCache.clear();
		this.searchFiles(this.directory);
		log.trace("listKeysToReceive(): files: " + this.fileCache.size());
		// Retorna os arquivos nessa primeira neutralidade, mas joga para ser processado apenas um caso o server esteja offline
		List<Object> result = this.fileCache;
		// joga para processar o proximo
		if (!this.fileCache.isEmpty() && this.offline.get()) {
			log.trace("listKeysToReceive(): isOffline...");
			// A new probe is picked only when more than 30 s have passed since the last attempt
			// and no probe is pending. For example, a last attempt at 10000 ms and a current time
			// of 45000 ms give 35000 > 30000, so a probe is chosen.
			if (System.currentTimeMillis() - this.lastAttempt.get() > 30000L && this.fileToTestIsNull()) {
				// se passou 30 segundos e o fileToTest ainda é nulo, processa ele novamente
				List<Object> list = new ArrayList<Object>();
				log.trace("listKeysToReceive(): fileToTest index: " + lastIndex);
				// The list can shrink between polls, so an index past the end restarts at 0.
				if (this.lastIndex >= this.fileCache.size()) {
					this.lastIndex = 0;
				}
				this.fileToTest = this.fileCache.get(this.lastIndex);
				list.add(this.fileToTest);
				// Advances to the next file for the following probe and wraps after the last one;
				// with 3 files the probe order is 0, 1, 2, 0.
				if (this.lastIndex < this.fileCache.size() - 1) {
					this.lastIndex++;
				} else {
					this.lastIndex = 0;
				}
				result = list;
			} else {
				log.trace("listKeysToReceive(): return null...");
				// Offline and not yet time to probe, so an empty list means nothing is sent in
				// this poll.
				result = new ArrayList<Object>();
			}
		}
		return result;
	}

	public IntegratorMessage processKey(Object key) throws Exception {
		File file = (File) key;
		log.trace("processKey(): " + file.getName());
		IntegratorMessage imsg = null;
		boolean isOffline = this.offline.get();
		log.trace("processKey(): isOffline: " + isOffline);
		if (this.fileToTest != null) {
			log.trace("processKey(): fileToTest: " + ((File) this.fileToTest).getName());
		}
		// While online, any file that still exists is sent. While offline, only the probe file is
		// sent, and every other key returns null without touching its file.
		if (file.exists() && (!isOffline || file.equals(this.fileToTest))) {
			FileInputStream fis = new FileInputStream(file);
			byte[] message = IOUtils.toByteArray(fis);
			imsg = new IntegratorMessage(message);
			boolean processed = false;
			try {
				log.trace("processKey(): before processing", imsg);
				this.wsSender.processMessage(imsg);
				// processed becomes true only after processMessage returns, so the finally block
				// deletes the file only on success; after an exception the file stays on disk for
				// a later poll.
				processed = true;
				log.trace("processKey(): after processing", imsg);
				if (isOffline) {
					// quer dizer que o servidor voltou a processar
					log.trace("processKey(): set offline to false", imsg);
					// A successful send while offline shows that the server answers again;
					// lastIndex is reset so a later outage probes from the start of the list.
					this.offline.set(false);
					this.lastIndex = 0;
				}
			} catch (Exception e) {
				// Any send failure, whether from a normal send or a probe, switches the following
				// polls into probing mode.
				this.offline.set(true);
				log.error(e.getMessage(), e, imsg);
			} finally {
				// Recorded after success and failure alike, which restarts the 30 s probe timer.
				this.lastAttempt.set(System.currentTimeMillis());
				IOUtils.closeQuietly(fis);
				if (processed) {
					FileUtils.forceDelete(file);
				}
			}
		}
		// The probe is cleared after it is handled, whether it was sent, failed or skipped, so the
		// next poll can choose another probe.
		if (file.equals(this.fileToTest)) {
			synchronized (this.fileToTest) {
				this.fileToTest = null;
			}
		}
		return imsg;
	}

	/**
	 * Walks the tree depth-first and adds regular files to fileCache; listFiles returns null for a
	 * non-directory or an I/O error, and such a path is skipped.
	 */
	public void searchFiles(File orig) {
		File[] files = orig.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					this.searchFiles(file);
				} else if (file.isFile() && !this.addFileToCache(file)) {
					// A full list stops the scan of the current directory only; the callers higher
					// in the recursion keep iterating, and addFileToCache keeps refusing files.
					return;
				}
			}
		}
	}

	private boolean addFileToCache(File file) {
		boolean added = false;
		if (this.fileCache.size() < MAX_CACHE_SIZE) {
			this.fileCache.add(file);
			added = true;
		}
		return added;
	}

	public void setDirectory(String directory) {
		this.directory = new File(directory);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public void setQueue(String queue) {
		this.queue = queue;
	}
	
	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	private String buildURL(String host) {
		StringBuilder url = new StringBuilder(this.ssl ? "https://" : "http://");
		url.append(host);
		url.append("/ws/integratorLiteralRpc?wsdl");
		return url.toString();
	}

	/**
	 * The primary URL is built from host:port, while each alternate string given to the processor
	 * is passed to buildURL with no port added. Each processed alternate also records one "true",
	 * so two alternates give the flag list "true;true".
	 */
	private void buildUrlsParams() {
		wsSender.setUrl(buildURL(this.host + ":" + this.port));
		wsSender.setWsdlIsURL(true);
		final List<String> altIsURL = new ArrayList<String>();
		wsSender.setAltUrls(getAltUrls(), new ArrayUtils.StringProcessor() {
			@Override
			public String process(String string) {
				altIsURL.add("true");
				return buildURL(string);
			}
		});
		wsSender.setAltWsdlIsUrls(StringUtils.join(altIsURL, ";"));
	}

	/**
	 * Creates a new sender on each call and configures it fully before validating it. The order
	 * matters because initParamsTokens writes into the sender created just above.
	 */
	public void validate() throws DeploymentException {

		this.multiThreaded = true;
		this.wsSender = new WSSenderEndpoint();
		this.buildUrlsParams();
		// With an identifier set, the operation that takes an origin is used, which matches the
		// origin parameter added by initParamsTokens.
		if (StringUtils.isNotBlank(this.identifier)) {
			this.wsSender.setOperation("sendMessageWithOriginAsBinary");
		} else {
			this.wsSender.setOperation("sendMessageAsBinary");
		}
		this.initParamsTokens();
		this.wsSender.validate();
	}

	public void setAltUrls(String altUrls) {
		this.altUrls = altUrls;
	}

	public String getAltUrls() {
		return altUrls;
	}

}
