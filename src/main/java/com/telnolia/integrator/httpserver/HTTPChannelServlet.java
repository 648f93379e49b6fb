package com.telnolia.integrator.httpserver;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorQueues;
import com.telnolia.integrator.components.http.HTTPChannelReceiverEndpoint;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * The HTTP channel. POST (HTTPSender): the body is a message for the HTTPChannelReceiver named by
 * the TelnoLia-queuename header, with HTTP_LOGIN telling whether TelnoLia-establishment and
 * TelnoLia-code matched an establishment. GET ?queuename= (HTTPReceiver): the oldest message that
 * an HTTPChannelSender keeps for that queue (status 3), its properties as headers, then completed;
 * 204 when there is none, 401 when the message needs a login that the request does not pass.
 */
public class HTTPChannelServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String queue = request.getHeader("TelnoLia-queuename");
		HTTPChannelReceiverEndpoint endpoint = IntegratorHTTPServer.find(HTTPChannelReceiverEndpoint.class, queue);
		if (endpoint == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Queue not found: " + queue);
			return;
		}
		IntegratorMessage msg = new IntegratorMessage(IOUtils.toByteArray(request.getInputStream()));
		if (request.getHeader("RECEIVED_FILENAME") != null) {
			msg.setProperty("RECEIVED_FILENAME", request.getHeader("RECEIVED_FILENAME"));
		}
		boolean authenticated = IntegratorHTTPServer.isAuthenticated(request);
		msg.setProperty("HTTP_LOGIN", authenticated ? "OK" : "NOK");
		try {
			IntegratorHTTPServer.send(endpoint, msg, authenticated, response);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String queue = request.getParameter("queuename");
		if (!IntegratorQueues.httpQueueExists(queue)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Queue not found: " + queue);
			return;
		}
		DBPersistence dbPers = DBPersistence.getInstance();
		List<?> msgs = dbPers.findUnSentMessagesByStatus(3, queue, 1);
		if (msgs.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			return;
		}
		IntegratorMessage msg = (IntegratorMessage) msgs.get(0);
		if ("YES".equals(msg.getProperty("HTTP_LOGIN_REQUIRED")) && !IntegratorHTTPServer.isAuthenticated(request)) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
					"Authentication failed. Check establishment ID and authorization code (password).");
			return;
		}
		for (Map.Entry<Object, Object> property : msg.getProperties().entrySet()) {
			response.setHeader((String) property.getKey(), (String) property.getValue());
		}
		response.setContentType("text/xml");
		response.getOutputStream().write(msg.getMessage());
		response.flushBuffer();
		dbPers.messageCompleted(msg);
	}
}
