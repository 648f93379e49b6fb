package com.telnolia.integrator.httpserver;

import com.telnolia.integrator.components.ws.WSChannelReceiverEndpoint;
import com.telnolia.integrator.components.ws.WSChannelSenderEndpoint;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.httpserver.servicestype.ServiceType;
import com.telnolia.integrator.httpserver.servicestype.ServiceTypeConstants;
import com.telnolia.integrator.util.IntegratorLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.xml.namespace.QName;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.service.OperationInfo;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.codehaus.xfire.soap.SoapConstants;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the Integrator's web service (IntegratorWebService) on XFire while a WS channel endpoint
 * (WSChannelReceiver, WSChannelSender) is started: WSDL 1.1, literal, rpc at
 * http://host:port/ws/integrator/wsdl11/literal/rpc (?wsdl gives its WSDL), on port
 * integrator.ws.port (8081).
 */
public final class IntegratorWSServer {

	public static final String NAMESPACE = "http://integrator.telnolia.com.br/";

	private static final IntegratorLog LOG = new IntegratorLog(IntegratorWSServer.class);

	/** The operations' parameter names, by operation; a *Secure one adds establishment and code. */
	private static final Map<String, String[]> PARAMETERS = new HashMap<String, String[]>();

	private static final Set<IntegratorProviderComponent> ENDPOINTS = new HashSet<IntegratorProviderComponent>();

	private static Server server;

	static {
		String[] send = {"message", "queueName"};
		String[] retrieve = {"queueName"};
		PARAMETERS.put("sendMessage", send);
		PARAMETERS.put("sendMessageAsBinary", send);
		PARAMETERS.put("sendMessageAsDocument", send);
		PARAMETERS.put("sendMessageSync", send);
		PARAMETERS.put("sendMessageSyncAsBinary", send);
		PARAMETERS.put("sendMessageWithIdentification", new String[] {"message", "queueName", "identification"});
		PARAMETERS.put("sendMessageWithOrigin", new String[] {"message", "queueName", "origin"});
		PARAMETERS.put("sendMessageWithOriginAsBinary", new String[] {"message", "queueName", "origin"});
		PARAMETERS.put("sendMessageWithOriginSync", new String[] {"message", "queueName", "origin"});
		PARAMETERS.put("sendMessageWithOriginSyncAsBinary", new String[] {"message", "queueName", "origin"});
		PARAMETERS.put("sendMessageWithOriginAndKeyAsBinary", new String[] {"message", "queueName", "origin", "key"});
		PARAMETERS.put("retrieveMessage", retrieve);
		PARAMETERS.put("retrieveMessageAsBinary", retrieve);
		PARAMETERS.put("retrieveMessageAsDocument", retrieve);
		PARAMETERS.put("getqueueSize", retrieve);
		for (String operation : PARAMETERS.keySet().toArray(new String[0])) {
			String[] names = PARAMETERS.get(operation);
			String[] secure = new String[names.length + 2];
			System.arraycopy(names, 0, secure, 0, names.length);
			secure[names.length] = "establishment";
			secure[names.length + 1] = "code";
			PARAMETERS.put(operation + "Secure", secure);
		}
		PARAMETERS.put("retrieveMessageReliable", new String[] {"queue", "count"});
		PARAMETERS.put("retrieveMessageReliableZipped", new String[] {"queue", "count", "zipMessages"});
		PARAMETERS.put("acknowledgeMessages", new String[] {"documents"});
	}

	private IntegratorWSServer() {
	}

	/**
	 * Takes the WS channel endpoints among the given ones, and starts the server with the first.
	 */
	public static synchronized void start(Object[] endpoints) throws Exception {
		for (Object endpoint : endpoints) {
			if (endpoint instanceof WSChannelReceiverEndpoint || endpoint instanceof WSChannelSenderEndpoint) {
				ENDPOINTS.add((IntegratorProviderComponent) endpoint);
			}
		}
		if (server != null || ENDPOINTS.isEmpty()) {
			return;
		}
		ServiceType type = ServiceTypeConstants.getServiceTypeFor(ServiceTypeConstants.LIT_RPC_WSDL);
		final XFire integratorXFire = XFireFactory.newInstance().getXFire();
		if (integratorXFire.getServiceRegistry().getService(type.getStyleService()) == null) {
			integratorXFire.getServiceRegistry().register(createService(integratorXFire, type));
		}
		Server jetty = new Server();
		ServerConnector http = new ServerConnector(jetty);
		http.setPort(Integer.getInteger("integrator.ws.port", 8081));
		jetty.addConnector(http);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new XFireServlet() {
			private static final long serialVersionUID = 1L;

			public XFire createXFire() throws ServletException {
				return integratorXFire;
			}
		}), "/ws/integrator/" + type.getWsdlService() + "/" + type.getUseService() + "/*");
		jetty.setHandler(context);
		jetty.start();
		server = jetty;
		LOG.info("Web service started: " + jetty.getURI() + "ws/integrator/" + type.getWsdlService() + "/"
				+ type.getUseService() + "/" + type.getStyleService());
	}

	/**
	 * Drops the given endpoints, and stops the server after the last WS channel endpoint.
	 */
	public static synchronized void stop(Object[] endpoints) throws Exception {
		for (Object endpoint : endpoints) {
			ENDPOINTS.remove(endpoint);
		}
		if (server != null && ENDPOINTS.isEmpty()) {
			server.stop();
			server = null;
			LOG.info("Web service stopped");
		}
	}

	/**
	 * The started WS channel endpoint of this type whose service is the queue, or null.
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
	 * The service of this type (named by its style), its operations' parameters named after
	 * PARAMETERS.
	 */
	private static Service createService(XFire xfire, ServiceType type) {
		ObjectServiceFactory factory = new ObjectServiceFactory(xfire.getTransportManager()) {
			protected QName getInParameterName(Service service, OperationInfo op, Method method, int paramNumber,
					boolean doc) {
				QName name = super.getInParameterName(service, op, method, paramNumber, doc);
				return new QName(name.getNamespaceURI(), PARAMETERS.get(method.getName())[paramNumber]);
			}
		};
		factory.setStyle(SoapConstants.STYLE_RPC);
		factory.setUse(SoapConstants.USE_LITERAL);
		Service service = factory.create(IntegratorWebService.class, type.getStyleService(), NAMESPACE, null);
		service.setInvoker(new BeanInvoker(new IntegratorWebService(type.getTimeout())));
		return service;
	}
}
