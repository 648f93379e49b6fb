package com.telnolia.integrator.httpserver;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.http.HTTPChannelReceiverEndpoint;
import com.telnolia.integrator.components.http.HTTPChannelSenderEndpoint;
import com.telnolia.integrator.components.nativ.NativeChannelReceiverEndPoint;
import com.telnolia.integrator.components.nativ.NativeChannelSenderEndPoint;
import com.telnolia.integrator.components.nativ.NativeEndpointType;
import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.util.IntegratorLog;

import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The server side of the channels between Integrators: one embedded servlet container for the
 * whole program, running while a channel endpoint (HTTPChannelReceiver/Sender,
 * NativeChannelReceiver/Sender) is started. It serves the HTTP channel at
 * /servlet/TelnoLiaHTTPChannel and the native channel at /nativeIntegrator, on port
 * integrator.http.port (8080) and, when javax.net.ssl.keyStore names the server's key, over TLS
 * on integrator.https.port (8443).
 */
public final class IntegratorHTTPServer {

	public static final String HTTP_CHANNEL = "/servlet/TelnoLiaHTTPChannel";

	private static final IntegratorLog LOG = new IntegratorLog(IntegratorHTTPServer.class);

	private static final Set<IntegratorProviderComponent> ENDPOINTS = new HashSet<IntegratorProviderComponent>();

	private static Server server;

	private IntegratorHTTPServer() {
	}

	/**
	 * Takes the channel endpoints among the given ones, and starts the server with the first.
	 */
	public static synchronized void start(Object[] endpoints) throws Exception {
		for (Object endpoint : endpoints) {
			if (endpoint instanceof HTTPChannelReceiverEndpoint || endpoint instanceof HTTPChannelSenderEndpoint
					|| endpoint instanceof NativeChannelReceiverEndPoint || endpoint instanceof NativeChannelSenderEndPoint) {
				ENDPOINTS.add((IntegratorProviderComponent) endpoint);
			}
		}
		if (server != null || ENDPOINTS.isEmpty()) {
			return;
		}
		Server jetty = new Server();
		ServerConnector http = new ServerConnector(jetty);
		http.setPort(Integer.getInteger("integrator.http.port", 8080));
		jetty.addConnector(http);
		String keyStore = System.getProperty("javax.net.ssl.keyStore");
		if (keyStore != null) {
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(keyStore);
			ssl.setKeyStoreType(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
			ssl.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
			ServerConnector https = new ServerConnector(jetty, ssl);
			https.setPort(Integer.getInteger("integrator.https.port", 8443));
			jetty.addConnector(https);
		}
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new HTTPChannelServlet()), HTTP_CHANNEL);
		context.addServlet(new ServletHolder(new NativeChannelServlet()), NativeEndpointType.SERVICE);
		jetty.setHandler(context);
		jetty.start();
		server = jetty;
		LOG.info("Channel server started: " + jetty.getURI());
	}

	/**
	 * Drops the given endpoints, and stops the server after the last channel endpoint.
	 */
	public static synchronized void stop(Object[] endpoints) throws Exception {
		for (Object endpoint : endpoints) {
			ENDPOINTS.remove(endpoint);
		}
		if (server != null && ENDPOINTS.isEmpty()) {
			server.stop();
			server = null;
			LOG.info("Channel server stopped");
		}
	}

	/**
	 * The started channel endpoint of this type whose service is the queue, or null.
	 */
	static synchronized <T> T find(Class<T> type, String queue) {
		for (IntegratorProviderComponent endpoint : ENDPOINTS) {
			if (type.isInstance(endpoint) && endpoint.getService().getLocalPart().equals(queue)) {
				return type.cast(endpoint);
			}
		}
		return null;
	}

	/**
	 * Whether the request's establishment and code are those of an enabled establishment.
	 */
	static boolean isAuthenticated(HttpServletRequest request) {
		String establishment = request.getHeader("TelnoLia-establishment");
		String code = request.getHeader("TelnoLia-code");
		return establishment != null && code != null
				&& DBPersistence.getInstance().isAuthenticationValid(establishment, code);
	}

	/**
	 * Records the message's arrival on the channel receiver endpoint as a receiver does.
	 */
	static void arrived(IntegratorProviderComponent endpoint, IntegratorMessage msg) throws Exception {
		msg.setProperty("RECEIVER", endpoint.getService().getLocalPart());
		msg.setProperty("SERVICE", endpoint.getService().getLocalPart());
		DBPersistence.getInstance().messageArrived(msg, "MessageReceiver");
		msg.setProperty("SOURCE_ID", String.valueOf(msg.getMessageIdKey()));
		msg.setProperty("MESSAGE_ID_KEY", String.valueOf(msg.getMessageIdKey()));
	}

	/**
	 * Records the message's arrival (arrived), hands it to the channel receiver endpoint
	 * as an exchange and answers with the message's unique id, or with the error that the endpoint
	 * gave (401 when the request did not authenticate).
	 */
	static void send(IntegratorProviderComponent endpoint, IntegratorMessage msg, boolean authenticated,
			HttpServletResponse response) throws Exception {
		arrived(endpoint, msg);
		MessageExchange exchange = IntegratorMarshaller.createExchange(endpoint.getExchangeFactory(), msg,
				endpoint.getService());
		endpoint.getChannel().sendSync(exchange);
		if (exchange.getStatus() == ExchangeStatus.ERROR) {
			String error = exchange.getError() == null ? "Error" : exchange.getError().getMessage();
			LOG.info("Message refused on " + endpoint.getService().getLocalPart() + ": " + error, msg);
			response.sendError(authenticated ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR
					: HttpServletResponse.SC_UNAUTHORIZED, error);
			return;
		}
		response.setContentType("text/plain");
		response.getOutputStream().write(msg.getUniqueID().getBytes("UTF-8"));
	}
}
