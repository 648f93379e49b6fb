/*
 * Keeps one process-wide set of HTTP proxy settings and fills it when the class initializes.
 * loadFromConfig first looks for integrator-config.xml on the system class path and, if found,
 * copies its SystemProperties entries in through setProxyFromConfig. If the file is absent, it
 * lets an optional ConfigUtil class publish system properties and then reads the http.proxy*
 * properties through setProxyFromSystemProperties. Both helpers write into the shared static
 * instance, which callers read through getInstance. A later load overwrites only the fields it
 * sets.
 */
package com.telnolia.integrator.tools.network;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public final class ProxyConfig {

	private static IntegratorLog log = new IntegratorLog(ProxyConfig.class);
	/**
	 * This must be declared above the static block. Static initializers run in textual order, so
	 * otherwise loadFromConfig would find instance null.
	 */
	private static ProxyConfig instance = new ProxyConfig();
    private boolean proxySet;
    private String user;
    private String password;
    private String domain;
    private String host;
    private int port;
    private String nonProxyHosts;

    private ProxyConfig(){}

    static {
        loadFromConfig();
    }

    /**
     * The null branch builds a fresh instance and repopulates it before returning it.
     */
    public static ProxyConfig getInstance(){
    	if(instance == null){
    		instance = new ProxyConfig();
    		loadFromConfig();
    	}
        return instance;
    }

    /**
     * No failure propagates. A missing or unreadable source only logs a warning, and proxySet
     * stays false unless an earlier load set it.
     */
    public static void loadFromConfig(){
    	try{
    		InputStream config = ClassLoader.getSystemResourceAsStream("integrator-config.xml");
    		try{
    			if(config == null){
    				try {
    					// setProxyProps is a no-argument static method invoked with a null target.
    					// If the class is absent or the call throws, the error is logged and the
    					// system-property check below still runs.
    					Class<?> configUtilClass = Class.forName("com.telnolia.sped.config.ConfigUtil");
						Method setProxy = configUtilClass.getMethod("setProxyProps");
						setProxy.invoke(null);
					} catch(Exception e) {
						log.error("Ignore message:" + e.getMessage());
					}
    				if(StringUtils.isNotBlank( System.getProperty("http.proxySet") ) ) {    					
    	    			setProxyFromSystemProperties();    	    			
    	    		}
    	    		else {
    	    			log.warn("File integrator-config.xml not found to set proxy definitions!");
    	    			return;
    	    		}
    				return;
    			}
        		XMLDoc doc = XMLParser.parse(config);
        		XMLElement sysProp = doc.getRoot().get("InternalConfig").get("SystemProperties");
        		// The presence of the proxySet element alone enables the proxy; its text is never
        		// read.
        		if(sysProp.get("proxySet") == null){
        			log.warn("Proxy configurations not found on integrator-config.xml!");
        			return;
        		}else{
        			setProxyFromConfig(sysProp);
            	}
    		}finally{
    			if(config != null){ config.close(); }
    		}

    	}catch(Exception e){
    		log.warn("Error on proxy setting: " + e.getMessage());
    	}
    }

    private static void setProxyFromConfig(XMLElement sysProp){
    	instance.setProxySet(true);
		instance.setHost(sysProp.get("proxyHost").getString());
		instance.setPort(sysProp.get("proxyPort").getInteger());
		if(sysProp.get("proxyAuthorization") != null){
    		// The value is Base64 of "user:password", split at the first colon, so a decoded
    		// "svc:pa:ss" gives user "svc" and password "pa:ss". With no colon, indexOf returns -1
    		// and substring throws; loadFromConfig catches and logs that.
    		String auth = NGBase64.decodeToUTF8(sysProp.get("proxyAuthorization").getString());
    		int index = auth.indexOf(':');
    		instance.setUser(auth.substring(0, index));
    		instance.setPassword(auth.substring(index + 1));
    		// The domain and nonProxyHosts are read only when proxyAuthorization is present.
    		if(sysProp.get("proxyDomain") != null){
    			instance.setDomain(sysProp.get("proxyDomain").getString());
    		}
    		if(sysProp.get("nonProxyHosts") != null){
				instance.setNonProxyHosts(sysProp.get("nonProxyHosts").getString());
			}
    	}
    }

    private static void setProxyFromSystemProperties(){
    	log.warn("Using System.getProperty to set proxy definitions!");
    	// Boolean.valueOf yields true only for "true", ignoring case, so "yes" leaves proxySet
    	// false.
    	instance.setProxySet(Boolean.valueOf(System.getProperty("http.proxySet")));
    	instance.setHost(System.getProperty("http.proxyHost"));
    	// A missing or non-numeric port makes parseInt throw after the host is already set, ending
    	// the load in loadFromConfig's catch.
    	instance.setPort(Integer.parseInt(System.getProperty("http.proxyPort")));
    	if( System.getProperty("http.proxyUser") != null ) {
    		instance.setUser(System.getProperty("http.proxyUser"));
    	}
		if( System.getProperty("http.proxyPass") != null ) {
			instance.setPassword(System.getProperty("http.proxyPass"));
		}
		if( System.getProperty("http.proxyDomain") != null ) {
			instance.setDomain(System.getProperty("http.proxyDomain"));
    	}
		// When http.nonProxyHosts is unset, the bypass list falls back to the loopback names.
		instance.setNonProxyHosts( System.getProperty("http.nonProxyHosts", "localhost;127.0.0.1"));
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * This is decided by user alone, so a password without a user counts as no authentication.
     */
    public boolean isRequiredAuthentication(){
        return user != null;
    }

    public boolean isProxySet() {
        return proxySet;
    }

    public void setProxySet(boolean proxySet) {
        this.proxySet = proxySet;
    }

    public void printInfo(){
        log.info("Has proxy: " + isProxySet());
        log.info("Host     : " + getHost());
        log.info("Port     : " + getPort());
        if(isRequiredAuthentication()){
            log.info("Auth     : required");
        }else{
            log.info("Auth     : not required");
        }
    }

    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    public void setNonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

}
