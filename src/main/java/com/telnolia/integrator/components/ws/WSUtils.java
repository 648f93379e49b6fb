/*
 * Helpers for the web-service component: they map XSD type names to this class's integer codes and
 * to integrator type labels, wrap raw message bytes, and load WSDL definitions either from a file
 * under the configuration directory or over HTTP(S). The remote loaders build an HttpClient GET,
 * attach an SSL certificate object chosen by SSL type, run it through ConnectionUtils, check the
 * status and then hand the response body to a WSDL reader. Every getRemoteWSDL overload except the
 * six- and thirteen-parameter ones only picks an SSL type and fills the slots it does not use with
 * empty strings and zero. The class keeps no state beyond its static logger and constants.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.integrator.tools.network.FileSSLCertificate;
import com.telnolia.integrator.tools.network.JCESSLCertificate;
import com.telnolia.integrator.tools.network.NativeSSLCertificate;
import com.telnolia.integrator.tools.network.PKCS11SSLCertificate;
import com.telnolia.integrator.tools.network.TrueAccessSSLCertificate;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.components.ws.wsdl.WSDLReaderNGImpl;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.integrator.tools.network.ProxyConfig;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.Charset;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.xml.sax.InputSource;

public final class WSUtils {

    /**
     * Private because every member is static, so no instance is ever needed.
     */
    private WSUtils() {
    }
    
    private static IntegratorLog log = new IntegratorLog(WSUtils.class);
    
    /**
     * Codes returned by getXSDType, where XSD_NOT_IDENTIFIED means no name matched; callers
     * compare them with equals, as prepareIntegratorMessage does, because they are boxed Integer
     * objects.
     */
    public static final Integer XSD_NOT_IDENTIFIED = -1;
    public static final Integer XSD_STRING = 0;
    public static final Integer XSD_LONG = 1;
    public static final Integer XSD_FLOAT = 2;
    public static final Integer XSD_DOUBLE = 3;
    public static final Integer XSD_INT = 4;
    public static final Integer XSD_SHORT = 5;
    public static final Integer XSD_BOOLEAN = 6;
    public static final Integer XSD_DATETIME = 7;
    public static final Integer XSD_TIME = 8;
    public static final Integer XSD_BASE64 = 9;
    public static final Integer XSD_DECIMAL = 10;
    public static final Integer XSD_INTEGER = 11;
    public static final Integer XSD_URI = 12;
    public static final Integer XSD_ANY = 13;
    
    public static final Integer XSD_DATE = 14;
    public static final Integer XSD_DURATION = 15;
    public static final Integer XSD_G_YEAR_MONTH = 16;
    public static final Integer XSD_G_MONTH_DAY = 17;
    public static final Integer XSD_G_YEAR = 18;
    public static final Integer XSD_G_MONTH = 19;
    public static final Integer XSD_G_DAY = 20;
    
    /**
     * getXSDType has no branch that returns this code.
     */
    public static final Integer XSD_XML_DOCUMENT = 21;
    
    /**
     * Matching is exact and case-sensitive against local XSD names without a prefix, so
     * "xsd:string" or "String" yields XSD_NOT_IDENTIFIED; a null type also falls through to that
     * value, because each test calls equals on the literal.
     */
    public static Integer getXSDType(String type) {
        Integer ret = XSD_NOT_IDENTIFIED;
        
        if ("string".equals(type)) {
            ret = XSD_STRING;
            
        } else if ("long".equals(type)) {
            ret = XSD_LONG;
        
        } else if ("float".equals(type)) {
            ret = XSD_FLOAT;
        
        } else if ("double".equals(type)) {
            ret = XSD_DOUBLE;
        
        } else if ("int".equals(type)) {
            ret = XSD_INT;
        
        } else if ("short".equals(type)) {
            ret = XSD_SHORT;
        
        } else if ("boolean".equals(type)) {
            ret = XSD_BOOLEAN;
        
        } else if ("dateTime".equals(type)) {
            ret = XSD_DATETIME;
            
        } else if ("time".equals(type)) {
            ret = XSD_TIME;
        
        } else if ("base64Binary".equals(type)) {
            ret = XSD_BASE64;
        
        } else if ("decimal".equals(type)) {
            ret = XSD_DECIMAL;
            
        } else if ("integer".equals(type)) {
            ret = XSD_INTEGER;
            
        } else if ("anyURI".equals(type)) {
            ret = XSD_URI;
            
        } else if ("anyType".equals(type)) {
            ret = XSD_ANY;
            
        } else if ("date".equals(type)) {
            ret = XSD_DATE;
            
        } else if ("duration".equals(type)) {
            ret = XSD_DURATION;
            
        } else if ("gYearMonth".equals(type)) {
            ret = XSD_G_YEAR_MONTH;
            
        } else if ("gMonthDay".equals(type)) {
            ret = XSD_G_MONTH_DAY;
            
        } else if ("gYear".equals(type)) {
            ret = XSD_G_YEAR;
            
        } else if ("gMonth".equals(type)) {
            ret = XSD_G_MONTH;
            
        } else if ("gDay".equals(type)) {
            ret = XSD_G_DAY;
        }
        
        return ret;
    }
    
    /**
     * Unlike getXSDType, this comparison ignores case and falls back to "Text" for any unmatched
     * name; a null argument throws NullPointerException at the first equalsIgnoreCase call.
     */
    public static String getIntegratorType(String XSDType) {

        String integratorType = "Text";

        if (XSDType.equalsIgnoreCase("string")) {
            integratorType = "Text";

        } else if (XSDType.equalsIgnoreCase("boolean")) {
            integratorType = "Boolean";

        } else if (XSDType.equalsIgnoreCase("decimal")) {
            integratorType = "Decimal";

        } else if (XSDType.equalsIgnoreCase("base64Binary")) {
            integratorType = "IntegratorMessageAsBinary";

        } else if (XSDType.equalsIgnoreCase("integer")) {
            integratorType = "Number";

        } else if (XSDType.equalsIgnoreCase("float")) {
            integratorType = "Decimal";

        } else if (XSDType.equalsIgnoreCase("double")) {
            integratorType = "Decimal";

        } else if (XSDType.equalsIgnoreCase("long")) {
            integratorType = "Number";

        } else if (XSDType.equalsIgnoreCase("int")) {
            integratorType = "Number";

        } else if (XSDType.equalsIgnoreCase("short")) {
            integratorType = "Number";

        } else if (XSDType.contains("Integer")) {
            integratorType = "Number";
        }

        return integratorType;
    }
    
    /**
     * Only the string code turns the bytes into text; every other code returns the same array
     * unchanged.
     */
    public static Object prepareIntegratorMessage(Integer type, byte[] value) {

        if (type.equals(XSD_STRING)) {
            // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
            // replacement characters and the string has the array's length.
            return new String(value, Charset.forName("ISO-8859-1"));
        } else {
            return value;
        }

    }

    /**
     * Reads a WSDL file by name from the data/wsdl folder under the configured directory; a
     * missing file becomes an IntegratorException, while parse errors propagate as WSDLException.
     */
    public static Definition getLocalWSDL(String wsdl) throws IntegratorException, WSDLException {
        
        // The folder comes from the integrator.conf.dir system property, so it must be set before
        // the call for the path to point anywhere useful.
        String path = System.getProperty("integrator.conf.dir") + File.separator + "data" + File.separator + "wsdl";
        File file = new File(path, wsdl);
        InputStream input = null;
        InputSource src = null;
        Definition definition = null;

        try {
            input = new FileInputStream(file);
            src = new InputSource(input);
            
            WSDLFactory factory = WSDLFactory.newInstance();
            WSDLReader reader = factory.newWSDLReader();
            // No base URI is passed, so the definition is parsed only from the opened stream.
            definition = reader.readWSDL(null, src);
           
        } catch (FileNotFoundException fnfe) {
            throw new IntegratorException("Could not find resource: " + file.getPath() + ". Make sure it is located in the data/wsdl folder.", fnfe);
        } finally {
            // The stream is closed whether or not parsing failed; a failure to close is logged at
            // debug level and does not replace the result.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("src = " + src);
        }

        return definition;
    }
    
    /**
     * Codes that select which certificate class the thirteen-parameter getRemoteWSDL builds.
     */
    public static final int SSL_TYPE_FILE = 0;
    public static final int SSL_TYPE_WINDOWS = 1;
    public static final int SSL_TYPE_TRUEACCESS = 2;
    public static final int SSL_TYPE_SAFENET = 3;
    public static final int SSL_TYPE_PKCS11 = 4;

    public static Definition getRemoteWSDL(String url) throws Exception {
        // ssl is false here, so the port "441" and the other SSL arguments are never read.
        return getRemoteWSDL(url, false, 0, 0, "", "441", "", "", "", "", "", "", "");
    }
    
    public static Definition getRemoteWSDL(String url, String sslPort, String keyStore, String ksPass, String sslCert) throws Exception {
    	return getRemoteWSDL(url, true, SSL_TYPE_FILE, 0, "", sslPort, "", "", "", keyStore, ksPass, sslCert, "");
    }
    
    public static Definition getRemoteWSDL(String url, String sslPort, String nativeCert) throws Exception {
    	return getRemoteWSDL(url, true, SSL_TYPE_WINDOWS, 0, "", sslPort, "", "", "", "", "", "", nativeCert);
    }
    
    public static Definition getRemoteWSDL(String url, String host, String trueAccessPort, String sslPort, String user, String userPwd, String cert) throws Exception {
    	return getRemoteWSDL(url, true, SSL_TYPE_TRUEACCESS, 0, host, sslPort, trueAccessPort, user, userPwd, "", "", cert, "");
    }
    
    public static Definition getRemoteWSDL(String url, int slot, String keystorePwd, String sslPort, String keyPwd, String keyAlias, String cert) throws Exception {
    	// slot is passed through, but the thirteen-parameter method has no branch for
    	// SSL_TYPE_SAFENET, so cert stays null there.
    	return getRemoteWSDL(url, true, SSL_TYPE_SAFENET, slot, "", sslPort, "", "", keyPwd, "", keystorePwd, cert, "");
    }
    
    public static Definition getRemoteWSDL(String url, String keystorePwd, String sslPort, String cert) throws Exception {
    	return getRemoteWSDL(url, true, SSL_TYPE_PKCS11, 0, "", sslPort, "", "", "", "", keystorePwd, cert, "");
    }
    
    /**
     * Separate path that always uses a JCESSLCertificate, sets five-second connection and socket
     * timeouts and parses with the standard WSDLFactory reader rather than WSDLReaderNGImpl.
     */
    public static Definition getRemoteWSDL(String url, String user, String keystorePwd, int sslPort, String certAlias, String ksType) throws Exception {
    	InputSource src = null;
        HttpClient httpclient = new HttpClient();
    	
    	// prepare get method for WSDL
        GetMethod httpget = new GetMethod(url);
        
        // ssl cert
        JCESSLCertificate cert = 
        	new JCESSLCertificate(sslPort, certAlias, keystorePwd, user, ksType, keystorePwd);
        
        // execute get
        ConnectionUtils conUtils = new ConnectionUtils();
        conUtils.setConnTimeout(5000);
        conUtils.setSocketTimeout(5000);
        conUtils.executeConnection(httpclient, httpget, cert, null); 
        	
        // The status line is captured before the status check so it can be logged once the request
        // has succeeded.
        String str = httpget.getStatusLine().toString();
        
        // A 404 is reported as FileNotFoundException carrying the URL, so callers can tell a
        // missing WSDL apart from other HTTP failures, which raise a plain Exception after logging
        // status and URL.
        if (HttpStatus.SC_OK != httpget.getStatusCode()) {
        	if (HttpStatus.SC_NOT_FOUND == httpget.getStatusCode()) {
        		throw new FileNotFoundException(url);
        	} else {
        		log.error("HTTP Status=" + httpget.getStatusCode());
        		log.error("HTTP URL=" + url);
        		throw new Exception(url);
        		
        	}
        }
        
        if (log.isDebugEnabled()) {
            log.debug("HTTPClient: " + str);
        }
        if (log.isTraceEnabled()) {
        	log.debug("HTTP Response Body with WSDL definition : " + new String(httpget.getResponseBody()));
        }

        // The WSDL is parsed straight from the response body stream.
        src = new InputSource(httpget.getResponseBodyAsStream());

        if (log.isDebugEnabled()) {
            log.debug("Reading WSDL definition");
        }
        
        WSDLFactory factory = WSDLFactory.newInstance();
        WSDLReader reader = factory.newWSDLReader();
        Definition wsdl = reader.readWSDL(url, src);
        
        // Released only after readWSDL has consumed the body stream, since releasing first would
        // cut off the data still being read.
        httpget.releaseConnection();
        
        return wsdl;
    }

    /**
     * Central remote loader: it builds a certificate for the chosen SSL type, fetches the URL,
     * checks the status, installs a proxy authenticator and parses the body with WSDLReaderNGImpl.
     */
    public static Definition getRemoteWSDL(String url, boolean ssl, int sslType, int slot, String sslHost, String sslPort, String trueAccessPort, 
            String user, String userPwd, String keyStore, String ksPass, String sslCert, String nativeCert) throws Exception {

        InputSource src = null;
        HttpClient httpclient = new HttpClient();
        
        // prepare get method
        GetMethod httpget = new GetMethod(url);
        
        // SSL cert for WSDL request
        AbstractSSLCertificate cert = null;
        // With ssl false, or an sslType without a branch below, cert stays null and the request
        // runs without a client certificate.
        if(ssl) { 
        	
        	if (sslType == SSL_TYPE_FILE) {
        		
        		// Integer.parseInt throws NumberFormatException for a non-numeric sslPort, so
        		// callers must pass a numeric string in every SSL branch.
        		cert = new FileSSLCertificate(Integer.parseInt(sslPort), sslCert, ksPass, keyStore);
        		
			} else if (sslType == SSL_TYPE_TRUEACCESS) {
				
				// trueAccessPort is parsed only in this branch, so the other overloads can leave
				// it empty without failing.
				cert = new TrueAccessSSLCertificate(
        				Integer.parseInt(sslPort), sslCert, userPwd, sslHost, Integer.parseInt(trueAccessPort), user, userPwd);
				
			} else if (sslType == SSL_TYPE_PKCS11) {
				
				cert = new PKCS11SSLCertificate(Integer.parseInt(sslPort), sslCert, ksPass, ksPass);
				
			} else if (sslType == SSL_TYPE_WINDOWS) {
				
				// Only nativeCert and the port are used here; the keystore arguments are ignored.
				cert = new NativeSSLCertificate(Integer.parseInt(sslPort), nativeCert, null);
				
			}
        }
        
        // execute get
        ConnectionUtils conUtils = new ConnectionUtils();
        // Unlike the JCE overload, no timeouts are set, so ConnectionUtils' own defaults apply.
        conUtils.executeConnection(httpclient, httpget, cert, null); 
        	
        String str = httpget.getStatusLine().toString();

        
        if (HttpStatus.SC_OK != httpget.getStatusCode()) {
        	if (HttpStatus.SC_NOT_FOUND == httpget.getStatusCode()) {
        		throw new FileNotFoundException(url);
        	} else {
        		log.error("HTTP Status=" + httpget.getStatusCode());
        		log.error("HTTP URL=" + url);
        		throw new Exception(url);
        		
        	}
        }
        
        if (log.isDebugEnabled()) {
            log.debug("HTTPClient: " + str);
        }
        if (log.isTraceEnabled()) {
        	log.debug("HTTP Response Body with WSDL definition : " + new String(httpget.getResponseBody()));
        }

        src = new InputSource(httpget.getResponseBodyAsStream());

        if (log.isDebugEnabled()) {
            log.debug("Reading WSDL definition");
        }
        
        // set authentication parameters
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                
                String domain = ProxyConfig.getInstance().getDomain();
                String user = ProxyConfig.getInstance().getUser();
                String pwd = ProxyConfig.getInstance().getPassword();
                
                // Returning null tells the JDK that no credentials are available, so the request
                // continues without proxy authentication.
                if (user == null) // No authentication defined
                    return null;
                
                String username = (domain == null) ? user : domain + "\\" + user ;
                char[] password = (pwd == null) ? null : pwd.toCharArray();
                
                return new PasswordAuthentication(username, password);
            }
        });
        
        // The reader receives the same ConnectionUtils, HttpClient and certificate, so anything it
        // fetches while reading can use the same connection settings.
        WSDLReaderNGImpl reader = new WSDLReaderNGImpl(conUtils, httpclient, cert);
        
        Definition wsdl = reader.readWSDL(url, src);
        
        // As in the JCE overload, the connection is freed only after parsing has finished with the
        // body stream.
        httpget.releaseConnection();
        
        return wsdl;
    }
}
