/*
 * Serves the native channel over HTTP. POST hands one zipped message to the receiver endpoint
 * named by a header. GET either returns a zip of waiting messages for a sender endpoint or marks a
 * list of message keys as completed. Both methods first look the queue up through
 * IntegratorHTTPServer.find and answer 404 when it names no endpoint of the needed type. Message
 * state lives in DBPersistence: a GET batch claims its messages so that the next GET does not
 * return them, and a later GET with ids completes them, so a client fetches first and confirms
 * afterwards.
 */
package com.telnolia.integrator.httpserver;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.nativ.NativeChannelReceiverEndPoint;
import com.telnolia.integrator.components.nativ.NativeChannelSenderEndPoint;
import com.telnolia.integrator.components.nativ.NativeEndpointType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * The native channel. POST (NativeSender): the body is a zip of one message, whose entry name is
 * its RECEIVED_FILENAME, for the NativeChannelReceiver named by the TelnoLia-queuename header.
 * GET ?queuename=&numMsg= (NativeReceiver): up to numMsg messages that the NativeChannelSender of
 * that queue keeps (status 8, claimed as 9), as a zip with one entry "Id<key>" per message and the
 * entry FileWithPropertiesAllMessages, whose root holds an element "Id<key>" per message with
 * EXTERNAL_UNIQUE_ID and the message's properties as attributes; 204 when there is none.
 * GET ?queuename=&ids=12_15: completes the messages received.
 */
public class NativeChannelServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String queue = request.getHeader("TelnoLia-queuename");
		NativeChannelReceiverEndPoint endpoint = IntegratorHTTPServer.find(NativeChannelReceiverEndPoint.class, queue);
		if (endpoint == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Queue not found: " + queue);
			return;
		}
		// Only the first zip entry is read; any further entries in the body are ignored.
		ZipInputStream zip = new ZipInputStream(request.getInputStream());
		ZipEntry entry = zip.getNextEntry();
		if (entry == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No message in the request");
			return;
		}
		// IOUtils.toByteArray reads the ZipInputStream only up to the end of the current entry, so
		// the message bytes are that entry's uncompressed content.
		IntegratorMessage msg = new IntegratorMessage(IOUtils.toByteArray(zip));
		msg.setProperty("RECEIVED_FILENAME", entry.getName());
		try {
			// Any failure from send is wrapped in a ServletException, so the container reports it.
			IntegratorHTTPServer.send(endpoint, msg, true, response);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String queue = request.getParameter("queuename");
		if (IntegratorHTTPServer.find(NativeChannelSenderEndPoint.class, queue) == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Queue not found: " + queue);
			return;
		}
		DBPersistence dbPers = DBPersistence.getInstance();
		String ids = request.getParameter("ids");
		if (ids != null) {
			// The ids branch sets no status and writes no body, so the client gets the container's
			// default 200 with nothing in it.
			for (String id : ids.split(NativeEndpointType.SEPARATOR)) {
				dbPers.messageCompleted(id);
			}
			return;
		}
		// numMsg is required on this path: without it, Integer.parseInt(null) throws
		// NumberFormatException.
		List<IntegratorMessage> msgs = dbPers.findAndUpdateUnSentMessagesByStatus(queue,
				Integer.parseInt(request.getParameter("numMsg")));
		if (msgs.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			return;
		}
		XMLDoc properties = new XMLDoc("Messages");
		// The zip is written straight to the response stream, so the response is committed as soon
		// as the first bytes flush.
		ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
		for (IntegratorMessage msg : msgs) {
			// The entry name and the XML element name are the same string, which lets the client
			// pair each payload with its properties; for example, key 42 gives both an entry and
			// an element named START_TAG_ID followed by 42.
			String name = NativeEndpointType.START_TAG_ID + msg.getMessageIdKey();
			zip.putNextEntry(new ZipEntry(name));
			zip.write(msg.getMessage());
			XMLElement element = properties.getRoot().addElement(name);
			element.addAttribute("EXTERNAL_UNIQUE_ID", msg.getAppMsgId());
			for (Map.Entry<Object, Object> property : msg.getProperties().entrySet()) {
				// Every property key and value is cast to String, so a property of any other type
				// fails here with ClassCastException.
				element.addAttribute((String) property.getKey(), (String) property.getValue());
			}
		}
		// The properties entry always comes last, after every message entry.
		zip.putNextEntry(new ZipEntry(NativeEndpointType.NAME_FILE_PROPERTY));
		zip.write(properties.toByteArray());
		// finish writes the zip's central directory but leaves the servlet's output stream open
		// for the container to close.
		zip.finish();
	}
}
