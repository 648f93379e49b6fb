package com.telnolia.integrator.tools.network;

import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.integrator.tools.network.NativeSSLCertificate;
import com.telnolia.commons.security.CACertsManager;
import com.telnolia.integrator.util.SecurityUtils;
import com.telnolia.commons.xml.utils.XMLUtil;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.ssl.HostnameVerifier;
import org.apache.commons.ssl.HttpSecureProtocol;
import org.apache.commons.ssl.TrustMaterial;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.service.OperationInfo;
import org.codehaus.xfire.transport.http.HttpChannel;
import org.w3c.dom.Document;

/**
 * <b>Description:</b>
 * Utilitário que abstrai o protocolo de conexão utilizado.<br>
 */
public class ConnectionUtils {
	
	/**Default Socket Timeout*/
	public static final int DEFAULT_SOCKET_TIMEOUT = 60000;
	
	/**Default Connection Timeout*/
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
	
	/**Protocolo HTTPS*/
	private static final String HTTPS = "https";
	
	/**Timeout da conexao TCP/IP*/
	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	
	/**Timeout de conexao ao servidor*/
	private int connTimeout = DEFAULT_CONNECTION_TIMEOUT;
	
	/**Gerenciador de conexões multi-thread*/
	private static MultiThreadedHttpConnectionManager conManager;
	
	/**Nome da máquina local*/
	private static transient String localadress;
	
	/**Logger da classe*/
	private static final IntegratorLog LOGGER;
	
	/**Armazena o último TrustMaterial obtido*/
	private static volatile TrustMaterial trustMaterial;
	
	/**Armazena o timestamp do arquivo JSSE; set only after trustMaterial is built from that file*/
	private static volatile long timeStampOld;
	
	/**Executes the connection and returns the HTTP status code.
	 * 
	 * @param client
	 *  HttpClient
	 * @param method
	 * 	HttpMethodBase
	 * @return
	 * 	status code
	 * @throws Exception
	 *  If an error occur
	 **/
	public int executeConnection(HttpClient client, HttpMethodBase method) throws Exception {
		// The typed local picks the IntegratorMessage overload. A bare null would be ambiguous
		// here, because a three-argument overload also takes an AbstractSSLCertificate.
		IntegratorMessage msg = null;
		return this.executeConnection(client, method, msg);
	}
	
	/**Executes the connection and returns the HTTP status code.
	 * 
	 * @param client
	 *  HttpClient
	 * @param method
	 *  HttpMethodBase
	 * @param msg
	 *  IntegratorMessage
	 * @return
	 *  HTTP status code
	 * @throws Exception
	 *  If an error occur
	 **/
	public int executeConnection(HttpClient client, HttpMethodBase method, IntegratorMessage msg)  throws Exception{
		return this.executeConnection(client, method, null, msg);
	}
	
	/**Executes the connection and returns the HTTP status code.
	 * 
	 * @param client
	 *  HttpClient
	 * @param method
	 *  HttpMethodBase
	 * @param abstractssl
	 *  AbstractSSLCertificate
	 * @return
	 *  HTTP status code
	 * @throws Exception
	 *  If an error occur
	 **/
	public int executeConnection(HttpClient client, HttpMethodBase method, AbstractSSLCertificate abstractssl) throws Exception{
		return this.executeConnection(client, method, abstractssl, null);
	}
	
	/**Executes the connection and returns the HTTP status code.
	 * 
	 * @param client
	 *  HttpClient
	 * @param method
	 *  HttpMethodBase
	 * @param abstractssl
	 *  AbstractSSLCertificate
	 * @param msg
	 *  IntegratorMessage
	 * @return
	 *  HTTP status code
	 * @throws Exception
	 *  If an error occur
	 **/
	public int executeConnection(HttpClient client, HttpMethodBase method, AbstractSSLCertificate abstractssl, IntegratorMessage msg) throws Exception{
		
		String url = method.getURI().toString();
		
		LOGGER.debug("HTTP Connection: {}", url);
		
		// This runs before execution, so the shared connection manager, timeouts, TLS protocol and
		// proxy are all in place when executeMethod opens the connection.
		this.configureHttpClient(client, url, abstractssl);
		
		// Retries a failed request at most once, and never when the request had already been fully
		// sent (requestSentRetryEnabled is false).
		DefaultHttpMethodRetryHandler retryhandler = new DefaultHttpMethodRetryHandler(1, false);
		method.getParams().setParameter("http.method.retry-handler", retryhandler); 
		
		final int httpStatus = client.executeMethod(method);
		LOGGER.debug("HTTP Status: {}", msg, method.getStatusLine());
		
		return httpStatus;
	}
	
	/**Invokes the XFire Client. Throws a ConnectException if no operation is given.
	 * 
	 * @param client
	 *  Client 
	 * @param operation
	 *  OperationInfo
	 * @param arguments
	 *  Array of objects
	 * @param msg
	 *  IntegratorMessage
	 * @return 
	 *  The Result
	 * @throws Exception
	 *  If an error occur
	 **/
	public Object[] invokeClient(Client client, OperationInfo operation, Object[] arguments, IntegratorMessage msg) throws Exception{
		return this.invokeClient(client, operation, arguments, null, msg);
	}
	
	/**Invokes the XFire Client. Throws a ConnectException if no operation is given.
	 * 
	 * @param client
	 *  Client
	 * @param operation
	 *  OperationInfo
	 * @param arguments
	 *  Array of objects
	 * @param abstractssl
	 *  AbstractSSLCertificate 
	 * @param msg
	 *  IntegratorMessage
	 * @return
	 *  The Result
	 * @throws Exception
	 *  If an error occur
	 **/
	public Object[] invokeClient(Client client, OperationInfo operation, Object[] arguments, AbstractSSLCertificate abstractssl, IntegratorMessage msg) throws Exception 
	{	
		// Checked before any client setup, so a missing operation fails without touching the
		// shared pool or the XFire channel.
		if (operation == null) {
			throw new ConnectException("Operação configurada NÃO ENCONTRADA ou INVÁLIDA!");
		}
		
		// Obtendo a URL (em forma de String)
		String urlStr = client.getUrl();
		LOGGER.debug("WebService Connection: {}", urlStr);
		
		// Obtendo o HTTPChannel do XFire
		HttpChannel httpChannel = (HttpChannel)client.getOutChannel();
		
		// Instanciando o HTTPClient, usando o gerenciador de conexão desta classe
		HttpClient hcClient = new HttpClient(conManager);
		// The new client uses the static pool shared by every ConnectionUtils instance.
		// configureHttpClient sets that same manager again.
		this.configureHttpClient(hcClient, urlStr, abstractssl);
		
		// Passando o HTTPClient para o HTTPChannel do XFire
		httpChannel.setProperty("httpClient", hcClient);
		
		Object[] result = null;
		
		// A single DOM Document argument is sent as raw XML and invoked by operation name. Any
		// other argument list goes through XFire's normal binding of the operation.
		if (arguments.length == 1 && arguments[0] instanceof Document) {
			Document document = (Document) arguments[0];
			
			StringReader stringReader = new StringReader(XMLUtil.toString(document));
			XMLStreamReader reader;
			try {
				XMLInputFactory inputFactory = XMLInputFactory.newInstance();
				// External entities are turned off, so entity references in the document are not
				// resolved while it is re-read as a stream.
				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				reader = inputFactory.createXMLStreamReader(stringReader);
				LOGGER.debug("String reader: {}", msg, stringReader);
				LOGGER.debug("Invoking client Xfire", msg);
				
				try {
					// Any failure from invoke is logged for diagnosis below and then rethrown
					// unchanged. The logging only reads state and never replaces the original
					// exception.
					result = client.invoke(operation.getName(), reader);					
				}
				catch (Exception e) {
					if (hcClient.getHostConfiguration() != null) {	
						LOGGER.debug("HTTPClient information:");
						LOGGER.debug("  Host Configuration");
						LOGGER.debug("    Host name: {}", hcClient.getHostConfiguration().getHost());
						
						try {
							LOGGER.debug("    Host URL: {}", hcClient.getHostConfiguration().getHostURL());
						}
						catch (Exception ex) {
							LOGGER.debug("    Host URL: Failed to obtain");
						}
						
						LOGGER.debug("    Port: {}", hcClient.getHostConfiguration().getPort());
						LOGGER.debug("    Proxy host: {}", hcClient.getHostConfiguration().getProxyHost());
						LOGGER.debug("    Proxy port: {}", hcClient.getHostConfiguration().getProxyPort());
					}
					if (hcClient.getParams() != null) {
						LOGGER.debug("  Virtual host: {}", hcClient.getParams().getVirtualHost());
					}
					LOGGER.debug("XFire information:");
					LOGGER.debug("  URL: {}", client.getUrl());
					
					try {
						URL url = new URL(client.getUrl());
						InetSocketAddress isa = new InetSocketAddress(url.getHost(), url.getPort());
						if (!isa.isUnresolved()) {
							LOGGER.debug("  IP Address: {}", isa.getAddress().getHostAddress());
						}
					}
					catch (Exception ex) {
						LOGGER.debug("  Could not identify IP address");
					}
					
					LOGGER.debug("  Operation: {}", operation);
					
					throw e;
				}
				
				return result;
			} finally {
				// Runs whether or not invoke succeeded.
				stringReader.close();
			}
		} else {				
			try {
				result = client.invoke(operation, arguments);
				
				return result;
			}
			catch (Exception e) {
				if (hcClient.getHostConfiguration() != null) {	
					LOGGER.debug("HTTPClient information:");
					LOGGER.debug("  Host Configuration");
					LOGGER.debug("    Host name: {}", hcClient.getHostConfiguration().getHost());
					
					try {
						LOGGER.debug("    Host URL: {}", hcClient.getHostConfiguration().getHostURL());
					}
					catch (Exception ex) {
						LOGGER.debug("    Host URL: Failed to obtain");
					}
					
					LOGGER.debug("    Port: {}", hcClient.getHostConfiguration().getPort());
					LOGGER.debug("    Proxy host: {}", hcClient.getHostConfiguration().getProxyHost());
					LOGGER.debug("    Proxy port: {}", hcClient.getHostConfiguration().getProxyPort());
				}
				if (hcClient.getParams() != null) {
					LOGGER.debug("  Virtual host: {}", hcClient.getParams().getVirtualHost());
				}
				LOGGER.debug("XFire information:");
				LOGGER.debug("  URL: {}", client.getUrl());
				
				try {
					URL url = new URL(client.getUrl());
					InetSocketAddress isa = new InetSocketAddress(url.getHost(), url.getPort());
					if (!isa.isUnresolved()) {
						LOGGER.debug("  IP Address: {}", isa.getAddress().getHostAddress());
					}
				}
				catch (Exception ex) {
					LOGGER.debug("  Could not identify IP address");
				}
				
				LOGGER.debug("  Operation: {}", operation);
				
				throw e;
			}
		}
	}
	
	/**Configura o HttpClient e a URL de conexão
	 * 
	 * @param client
	 *  HttpClient
	 * @param url
	 *  String - URL
	 * @param abstractssl
	 *  AbstractSSLCertificate
	 * @throws IntegratorException 
	 * @throws MalformedURLException
	 * 	If the URL cannot be validated
	 */
	public void configureHttpClient(HttpClient client, String url, AbstractSSLCertificate abstractssl) throws MalformedURLException, IntegratorException {
		
		// Configurando o gerenciador de conexões...
		client.setHttpConnectionManager(conManager);
		// Garantindo que os timeouts tenham valor...
		if (client.getHttpConnectionManager().getParams().getConnectionTimeout() == 0) {
			LOGGER.trace("Detected ConnectionTimeout = 0, Setting to = {}", DEFAULT_CONNECTION_TIMEOUT);
			// conManager is static and shared, so this changes the timeout for every client that
			// uses it. The static block already sets 60000, so this only acts if something reset
			// it to 0, which HttpClient treats as no timeout.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
		}
		if (client.getHttpConnectionManager().getParams().getSoTimeout() == 0) {
			LOGGER.trace("Detected SoTimeout = 0, Setting to = {}", DEFAULT_SOCKET_TIMEOUT);
			client.getHttpConnectionManager().getParams().setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
		}
		// Descobrindo as configurações de Host, e injetando na configuração de destino do cliente...
		HostConfiguration hConf = client.getHostConfiguration();
		URL verifyUrl = new URL(url);
		
		// O protocolo será https?
		if (abstractssl == null) {
			String protocol = verifyUrl.getProtocol();
			if (protocol != null && protocol.equalsIgnoreCase(HTTPS)) {
				
				try {
					LOGGER.trace("Connecting with SSL...");
	
					// Instanciando o Protocolo Seguro
					HttpSecureProtocol secProt = new HttpSecureProtocol();
					secProt.setHostnameVerifier(HostnameVerifier.DEFAULT);
					// Only the instance socketTimeout reaches the secure protocol. The connection
					// timeout comes from the shared manager.
					secProt.setSoTimeout(socketTimeout);
					
					// Each check is on unless its system property is set. Boolean.valueOf treats
					// any value other than "true" (ignoring case) as false, so a typo disables the
					// check.
					secProt.setCheckCRL(Boolean.valueOf(System.getProperty("security.ssl.checkCrl", "true")));
					secProt.setCheckExpiry(Boolean.valueOf(System.getProperty("security.ssl.checkExpiry", "true")));
					secProt.setCheckHostname(Boolean.valueOf(System.getProperty("security.ssl.checkHostName", "true")));
					
					String protocolsProp = System.getProperty("https.protocols");
					if (StringUtils.isNotBlank(protocolsProp)) {
						// Commas separate the entries and empty entries are dropped, but entries
						// are not trimmed. The property is therefore read as a list without
						// spaces, e.g. "TLSv1.2,TLSv1.3".
						String[] protocols = StringUtils.split(protocolsProp, ',');
						secProt.setEnabledProtocols(protocols);
						LOGGER.trace("setEnabledProtocols: {}", protocolsProp);
					}
					secProt.setTrustMaterial(getTrustMaterial());
					// An https URL with no port gets 443. The same port is used for both the
					// Protocol and the host.
					int sslPort = verifyUrl.getPort() == -1 ? 443 : verifyUrl.getPort(); 
					Protocol trustHttps = new Protocol(verifyUrl.getProtocol(), 
							secProt, sslPort);			
					// This mutates the client's existing HostConfiguration. The plain-http branch
					// replaces it with a new one instead.
					hConf.setHost(verifyUrl.getHost(), sslPort, trustHttps);
					
				} catch (Exception e) {
					throw new IntegratorException("Error creating TrustHostConfiguration", e);
				}
			}
			else {
				hConf = new HostConfiguration();
				hConf.setHost(url);
			}
		}
		else {
			LOGGER.trace("Connecting with Mutual authentication SSL...");
			// A NativeSSLCertificate is always rejected here, before any connection is attempted.
			if (abstractssl instanceof NativeSSLCertificate) {
				//http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6578658
				LOGGER.error(" *** VM NÃO ESTÁ PREPARADA PARA UTILIZAR CERTIFICADO NATIVO ***");
				LOGGER.error(" *** JAVA BUG: http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6578658 ***");
				throw new IntegratorException(" *** VM NÃO ESTÁ PREPARADA PARA UTILIZAR CERTIFICADO NATIVO *** " +
						"\n *** JAVA BUG: http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6578658 *** ");
			}
			
			try {
				final Protocol trustHttps = abstractssl.getHttpsProtocol();
				// HttpClient.executeMethod gives the host of an absolute URI to a copy of this
				// configuration, with the protocol registered for its scheme: the copy keeps this one.
				hConf = new HostConfiguration(hConf) {
					@Override
					public synchronized void setHost(URI uri) {
						try {
							setHost(uri.getHost(), uri.getPort(), trustHttps);
						} catch (URIException e) {
							throw new IllegalArgumentException(e.toString());
						}
					}
				};
				
				// In mutual authentication the port comes from the certificate object, not from
				// the URL.
				hConf.setHost(verifyUrl.getHost(), abstractssl.getSslPort(), trustHttps);
			} catch (Exception e) {
				throw new IntegratorException("Error creating HttpsProtocol", e);
			}
		}
		
		// Verifica se existe Proxy
		ProxyConfig proxy = ProxyConfig.getInstance();
		if (LOGGER.isDebugEnabled()) {
			proxy.printInfo();
		}
		// The proxy applies unless the URL host, or the proxy itself, is listed in the non-proxy
		// hosts.
		if(proxy.isProxySet() && !isHostInProxyExceptions(ProxyConfig.getInstance(), url)){
			LOGGER.debug("Setting proxy host...");
			hConf.setProxy(proxy.getHost(), proxy.getPort());
			
			if (proxy.isRequiredAuthentication()) {
				LOGGER.debug("Setting Authentication...");
				// NTCredentials gets "" for a missing domain. CreateAuth receives the domain as it
				// is, possibly null.
				String pDomain = (proxy.getDomain() == null) ? "" : proxy.getDomain();

				// localadress is the canonical local host name, or "" when lookup failed in the
				// static block.
				Credentials credentials = new NTCredentials(proxy.getUser(), proxy.getPassword(), localadress, pDomain);
				client.getState().setProxyCredentials(AuthScope.ANY, credentials );
				// NTLM is tried first, then Digest, then Basic, when the proxy offers several
				// schemes.
				List<String> authPrefs = new ArrayList<String>(3);
				authPrefs.add(AuthPolicy.NTLM);
				authPrefs.add(AuthPolicy.DIGEST);
				authPrefs.add(AuthPolicy.BASIC);
				client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
				
				client.getParams().setParameter(CredentialsProvider.PROVIDER, 
							new CreateAuth(proxy.getUser(), proxy.getPassword(), localadress, proxy.getDomain()));
			}
		}
		// Set last so that both the host and the proxy settings above take effect. On the
		// plain-http path this is what replaces the client's old configuration.
		client.setHostConfiguration(hConf);
    }
	
	/**
	 * Answers HttpClient's request for proxy credentials. An instance gives credentials at most
	 * once; every later call returns null so authentication is not retried in a loop. Being an
	 * inner class, it needs an enclosing ConnectionUtils.
	 */
	public class CreateAuth implements CredentialsProvider  {
	
		public transient String host = "";
		public transient String user = "";
		public transient String password = "";
		public transient String domain = "";
		public transient boolean bTest = false;
		
		public CreateAuth(String user, String password, String host, String domain) {
			this.user = user;
			this.password = password;
			this.host = host;	
			this.domain = domain;
		}
	    	    
	 public Credentials getCredentials(
	                final AuthScheme authscheme, 
	               final String host, 
	               int port, 
	                boolean proxy
	            ) throws CredentialsNotAvailableException {
	        LOGGER.debug("getCredentials ... ");
	        if (authscheme == null) {
	            return null;
	        }
	        // Credenciais são fornecidas apenas uma vez
	        if (bTest) {
	           return null; 
	        }
	        try {
	        	// The flag is set before the scheme is checked, so even an unsupported scheme uses
	        	// up the single attempt.
	        	bTest = true;
	        	
		        if (authscheme instanceof NTLMScheme) {
		        	LOGGER.debug("Credencial NTLM Ativado.");
		            return new NTCredentials(
		                user, 
		                password,
		                host, 
		                domain
		                );
		        } else if (authscheme instanceof RFC2617Scheme) {
		        	LOGGER.debug("Credencial RFC2617 Ativado.");
		            return new UsernamePasswordCredentials(user, password);
		        } else {
		        	LOGGER.debug("Credencial nao identificada.");
		            // CredentialsNotAvailableException is an IOException in HttpClient, so the
		            // catch below wraps this again with the same message.
		            throw new CredentialsNotAvailableException("Unsupported authentication scheme: " +
		                authscheme.getSchemeName());
		        }
	        } catch (IOException e) {
	        	LOGGER.debug("Credencial Exception:" + e);
	            throw new CredentialsNotAvailableException(e.getMessage(), e);
	        }
	    }
		
	}
	
	/**Prepara a configuração para permitir conexões via JCE de diferentes Provedores, 
	 * como Mutual SSL Authentication.
	 */
	private static void prepareConfiguration() {
		// Adiciona o provedor de segurança NetDefence
		SecurityUtils.addProvider("br.com.trueaccess.provider.netdfence.ND");
		// Inclui o bouncyCastle que nos fornece mais algoritmos de cript
		SecurityUtils.addProvider("org.bouncycastle.jce.provider.BouncyCastleProvider");
		
		// HostnameVerifier padrão da plataforma
		final javax.net.ssl.HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		
		// Instanciando o HostnameVerifier
		javax.net.ssl.HostnameVerifier verifier = new javax.net.ssl.HostnameVerifier() {
			
			// Only logs when the URL host differs from the peer host. The accept or reject
			// decision always comes from the platform verifier captured before replacement, which
			// also keeps the new default from calling itself.
			public boolean verify(String urlHostName, SSLSession session) {
				if (!urlHostName.equals(session.getPeerHost())) {
					String computerIP1 = null;
					String computerIP2 = null;

					try {
						// Resolution failures fall through to the shorter warning without IP
						// addresses.
						computerIP1 = InetAddress.getByName(urlHostName)
								.getHostAddress();
						computerIP2 = InetAddress.getByName(
								session.getPeerHost()).getHostAddress();

						if (!computerIP1.equals(computerIP2)) {
							LOGGER.warn("URL Host: {} ({}) vs. {} ({})", urlHostName, computerIP1, session.getPeerHost(), computerIP2);
						}
					} catch (Exception e) {
						LOGGER.warn("URL Host: {} vs. {}", urlHostName, session.getPeerHost());
					}
				}

				return platformVerifier.verify(urlHostName, session);
			}

		};
		
		// Adicionando o HostnameVerifier a todas as conexões
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);	
	}
	
	/** Recupera o valor do timeout de Socket configurado.
	 * @return
	 * 	Time out value em milissegundos
	 */
	public int getSocketTimeout() {
		return this.socketTimeout;
	}

	/**Configura o time out de Socket
	 * @param socketTimeout
	 *  Time out value em milissegundos
	 */
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**Recupera o time out de conexão HTTP
	 * @return
	 *  Time out em milisegundos
	 */
	public int getConnTimeout() {
		return this.connTimeout;
	}

	/**Configura o time out de conexão HTTP
	 * @param connectionTimeout
	 *  Time out em milisegundos
	 */
	public void setConnTimeout(int connectionTimeout) {
		this.connTimeout = connectionTimeout;
	}
	
	/** Verifica se o host da URL está na lista de exceções do proxy
	 * @param config
	 * 	Configuração do proxy
	 * @param url
	 * 	URL de destino
	 * @return
	 * 	boolean
	 * @throws MalformedURLException
	 *  If validate the String
	 */
	public boolean isHostInProxyExceptions(ProxyConfig config, String url) throws MalformedURLException {
		// Entries are separated by ";" and compared exactly after trimming, with no wildcards.
		// With "a.local;proxy.corp" and proxy host proxy.corp, every URL bypasses the proxy.
		String hosts = config.getNonProxyHosts();
		String hostname = (new URL(url)).getHost();
		
		if (hosts == null || "".equals(hosts)) {
			LOGGER.trace("Não há hosts na lista de bypass do proxy!");
			return false;
		}
		
		if (hostname == null || "".equals(hostname)) {
			return false;
		}
		
		String host = hostname.trim();
		StringTokenizer tokenizer = new StringTokenizer(hosts, ";");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (token.equals(host)) {
				LOGGER.trace("Host {} está no bypass de proxy.", host);
				
				return true;
			}
			if (token.equals(config.getHost())) {
				LOGGER.trace("O proxy está no bypass de proxy - todos os endereços serão acessados diretamente.");
				
				return true;
			}
        }
		
		LOGGER.trace("Host {} não está no bypass de proxy.", host);
		
		return false;
	}
	
	/**Obtém o Material de Confiança usado nas requisições Webservice
	 * @return <code>TrustMaterial<code>
	 * @throws IntegratorException 
	 *  Se a URL do TrustStore não for encontrada
	 */
	public TrustMaterial getTrustMaterial() throws GeneralSecurityException, IOException, IntegratorException{
		URL pathTrustMaterial = getURLTrustStore();
		
		if (pathTrustMaterial == null) {
			throw new IntegratorException("TrustStore URL not found!");
		}
		
		// usando o "timestamp" do arquivo, para verificar se foi mudado desde a ultima vez
		try {
			// The trust material is reloaded only when the cacerts file's modification time
			// changes. Both fields are static, so the cache is shared by all instances.
			File fileTrustMaterial = new File(pathTrustMaterial.toURI());
			long timeStampNew = fileTrustMaterial.lastModified();
			
			if (timeStampOld == timeStampNew) {
				LOGGER.debug("Using cached TrustMaterial (modification timestamp={})", timeStampOld);
			}
			else {
				LOGGER.debug("TrustMaterial updated. File modification timestamp: old={}, current={}", timeStampOld, fileTrustMaterial.lastModified());
				trustMaterial = new TrustMaterial(pathTrustMaterial, "changeit".toCharArray());
				timeStampOld = timeStampNew;
			}
		} catch (URISyntaxException e) {
			LOGGER.debug("Could not obtain TrustMaterial file modification timestamp.");
			trustMaterial = new TrustMaterial(pathTrustMaterial, "changeit".toCharArray());
		}
		
		return trustMaterial;
	}

	/**Monta o <code>HostConfiguration</code> com os dados de acesso JSSE
	 * Se o TrustStore não for encontrado, retorna <code>null</code>
	 * @return <code>HostConfiguration<code>
	 * @throws GeneralSecurityException 
	 * @throws IOException 
	 */
	public HostConfiguration getTrustHostConfiguration(String url, int port, ProxyHost proxyHost) throws GeneralSecurityException, IOException{
		// Returns null when the truststore URL cannot be found. Otherwise it refreshes the static
		// trustMaterial before building.
		HostConfiguration hostConfig = null;

		URL pathTrustMaterial = getURLTrustStore();
		if (pathTrustMaterial != null) {
			
			// usando o "timestamp" do arquivo, para verificar se foi mudado desde a ultima vez
			try {
				File fileTrustMaterial = new File(pathTrustMaterial.toURI());
				long timeStampNew = fileTrustMaterial.lastModified();
				
				if (timeStampOld == timeStampNew) {
					LOGGER.debug("Using cached TrustMaterial (modification timestamp={})", timeStampOld);
				}
				else {
					LOGGER.debug("TrustMaterial updated. File modification timestamp: old={}, current={}", timeStampOld, fileTrustMaterial.lastModified());
					trustMaterial = new TrustMaterial(pathTrustMaterial, "changeit".toCharArray());
					timeStampOld = timeStampNew;
				}
			} catch (URISyntaxException e) {
				LOGGER.debug("Could not obtain TrustMaterial file modification timestamp.");
				trustMaterial = new TrustMaterial(pathTrustMaterial, "changeit".toCharArray());
			}
			
			URL urlObj = new URL(url);
			// The private overload reads the static trustMaterial, so it must run after the
			// refresh above.
			hostConfig = getTrustHostConfiguration(urlObj, port, proxyHost);
		}

		return hostConfig;
	}
	
	/**Monta o <code>HostConfiguration</code> com os dados de acesso JSSE
	 * @return <code>HostConfiguration<code>
	 * @throws KeyStoreException 
	 * @throws CertificateException 
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 */
	private HostConfiguration getTrustHostConfiguration(URL url, int port, ProxyHost proxyHost) throws GeneralSecurityException, IOException,
			NoSuchAlgorithmException, KeyStoreException, KeyManagementException, CertificateException {
		
		// Instanciando o Protocolo Seguro
		HttpSecureProtocol protocol = new HttpSecureProtocol();
		protocol.setHostnameVerifier(HostnameVerifier.DEFAULT);		
		// Uses whatever is cached in trustMaterial. Callers refresh it first.
		protocol.setTrustMaterial(trustMaterial);
				
		Protocol trustHttps = new Protocol(url.getProtocol(), protocol, port);

		HostConfiguration hostConfig = new HostConfiguration();
		hostConfig.setHost(url.getHost(), port, trustHttps);
		
		if (proxyHost != null) {
			LOGGER.debug("setting ProxyHost");
			hostConfig.setProxyHost(proxyHost);
		}

		return hostConfig;
	}
	
	/**Recupera o Certificado usado pela JSSE - Java Secure Socket Extension
	 * @return {@link java.net.URL} do arquivo, ou <code>null</code> caso não encontre
	 */
	private URL getURLTrustStore() {
		URL result = null;

		try
		{
			// Any failure locating the file is logged and turned into null.
			File cacerts = CACertsManager.getInstance().getCACertsFile();
			
			result = cacerts.toURI().toURL();
			LOGGER.debug("JSSE file {}", result.toString());
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage());
		}
		
		return result;
	}
	
	static {
		//Incializando o Gerenciador de Conexões
		conManager = new MultiThreadedHttpConnectionManager();
		conManager.getParams().setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
		conManager.getParams().setSoTimeout(DEFAULT_SOCKET_TIMEOUT);

	    // Configurando o número máximo de Conexões
	    int maxConnections = Integer.getInteger("httpclient.connections.max", 100);
	    // ANY_HOST_CONFIGURATION sets the per-host default. Because the per-host and total limits
	    // are equal, one host can take the whole pool.
	    conManager.getParams().setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, maxConnections );
	    conManager.getParams().setMaxTotalConnections(maxConnections);
	    
	    localadress="";
		// Assigned before the host lookup below, which may log on failure.
		LOGGER = new IntegratorLog(ConnectionUtils.class);
	
		try 	    {
			// If this fails, localadress stays "" and proxy NTLM credentials are sent with an
			// empty host.
			localadress = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			LOGGER.debug(e.getMessage(), e);
		}
	    
	    // Preparando a configuração Mútua SSL
	    prepareConfiguration();
	}
}
