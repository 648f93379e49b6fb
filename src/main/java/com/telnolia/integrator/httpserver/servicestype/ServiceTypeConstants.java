/*
 * Defines integer codes for WSDL versions, uses and styles, plus a single-bit flag and a
 * configuration name for each of the eight WSDL 1.1 use/style combinations, and builds static
 * lookup maps once when the class loads. Configuration names map to flags, flags map to shared
 * ServiceType instances, and component codes map to service strings and display names.
 * ServicesTypeUtils reads all of it through the static getters, and the parallel NAMES and
 * SERVICES arrays fix the order in which combinations are walked.
 */
package com.telnolia.integrator.httpserver.servicestype;

import java.util.HashMap;
import java.util.Map;

public final class ServiceTypeConstants {
    private ServiceTypeConstants() {
    }

    /**
     * This map and DISPLAY_NAMES are keyed by the component codes 11-12, 21-22 and 31-34, not by
     * the bit flags.
     */
    private static final Map<Integer, String> WS_SERVICES = new HashMap<Integer, String>();
    private static final Map<Integer, String> DISPLAY_NAMES = new HashMap<Integer, String>();
    /**
     * Only the eight names without the _TSS suffix are registered here, so getCodeFor returns -1
     * for any _TSS name.
     */
    private static final Map<String, Integer> NAMES_TO_CODES = new HashMap<String, Integer>();
    /**
     * Keyed by bit flag and holding one ServiceType per flag, so every lookup of the same flag
     * returns the same instance.
     */
    private static final Map<Integer, ServiceType> SERVICE_TYPES = new HashMap <Integer, ServiceType>();
    
    /**
     * Codes group by tens: 1x is the WSDL version, 2x the use and 3x the style, so the groups
     * never collide as keys in one map.
     */
    public static final int WSDL11 = 11;
	public static final int WSDL20 = 12;
	public static final int USE_ENCODED = 21;
	public static final int USE_LITERAL = 22;
	public static final int STYLE_DOCUMENT = 31;
	public static final int STYLE_WRAPPED = 32;
	public static final int STYLE_MESSAGE = 33;
	public static final int STYLE_RPC = 34;
	
	public static final String PROP_TIMEOUT = "prop.TimeOut";
	public static final String PROP_TIMEOUT_TSS = "prop.TimeOutTSS";
	public static final String PROP_SERVICENAME = "prop.ServiceName";
	public static final String PROP_SERVICENAME_TSS = "prop.ServiceNameTSS";
	public static final String PROP_NAMESPACE = "prop.NameSpace";
	public static final String PROP_NAMESPACE_TSS = "prop.NameSpaceTSS";
	
	public static final String LIT_RPC_CONF = "WSDL11.LITERAL.RPC";
	public static final String LIT_RPC_TSS_CONF = "WSDL11.LITERAL.RPC_TSS";
	public static final String LIT_DOCUMENT_CONF = "WSDL11.LITERAL.DOCUMENT";
	public static final String LIT_DOCUMENT_TSS_CONF = "WSDL11.LITERAL.DOCUMENT_TSS";
	public static final String LIT_WRAPPED_CONF = "WSDL11.LITERAL.WRAPPED";
	public static final String LIT_MESSAGE_CONF = "WSDL11.LITERAL.MESSAGE";
	public static final String ENC_RPC_CONF = "WSDL11.ENCODED.RPC";
	public static final String ENC_DOCUMENT_CONF = "WSDL11.ENCODED.DOCUMENT";
	public static final String ENC_WRAPPED_CONF = "WSDL11.ENCODED.WRAPPED";
	public static final String ENC_MESSAGE_CONF = "WSDL11.ENCODED.MESSAGE";
	
	/**
	 * Each flag is a distinct power of two, so any set of combinations fits in one int mask; for
	 * example LIT_RPC_WSDL | LIT_WRAPPED_WSDL = 1 | 4 = 5.
	 */
	public static final int LIT_RPC_WSDL = 1;
	public static final int LIT_DOCUMENT_WSDL = 2;
	public static final int LIT_WRAPPED_WSDL = 4;
	public static final int LIT_MESSAGE_WSDL = 8;
	public static final int ENC_RPC_WSDL = 16;
	public static final int ENC_DOCUMENT_WSDL = 32;
	public static final int ENC_WRAPPED_WSDL = 64;
	public static final int ENC_MESSAGE_WSDL = 128;
	
	/**
	 * NAMES and SERVICES are parallel: index i of each denotes the same combination, from encoded
	 * message down to literal RPC.
	 */
	private static final String[] NAMES = {ENC_MESSAGE_CONF,ENC_WRAPPED_CONF,ENC_DOCUMENT_CONF,ENC_RPC_CONF,
		LIT_MESSAGE_CONF,LIT_WRAPPED_CONF,LIT_DOCUMENT_CONF,LIT_RPC_CONF};
    private static final int[] SERVICES = {ENC_MESSAGE_WSDL,ENC_WRAPPED_WSDL,ENC_DOCUMENT_WSDL,ENC_RPC_WSDL,
		LIT_MESSAGE_WSDL,LIT_WRAPPED_WSDL,LIT_DOCUMENT_WSDL,LIT_RPC_WSDL};

    static {
    	// The maps and arrays used here are already initialised, because static initialisers run
    	// in textual order.
    	NAMES_TO_CODES.put(LIT_DOCUMENT_CONF, LIT_DOCUMENT_WSDL);
        NAMES_TO_CODES.put(LIT_MESSAGE_CONF, LIT_MESSAGE_WSDL);
        NAMES_TO_CODES.put(LIT_RPC_CONF, LIT_RPC_WSDL);
        NAMES_TO_CODES.put(LIT_WRAPPED_CONF, LIT_WRAPPED_WSDL);
        NAMES_TO_CODES.put(ENC_DOCUMENT_CONF, ENC_DOCUMENT_WSDL);
        NAMES_TO_CODES.put(ENC_MESSAGE_CONF, ENC_MESSAGE_WSDL);
        NAMES_TO_CODES.put(ENC_RPC_CONF, ENC_RPC_WSDL);
        NAMES_TO_CODES.put(ENC_WRAPPED_CONF, ENC_WRAPPED_WSDL);
        
        SERVICE_TYPES.put(ENC_MESSAGE_WSDL, new ServiceType(WSDL11,USE_ENCODED,STYLE_MESSAGE));
        SERVICE_TYPES.put(ENC_WRAPPED_WSDL, new ServiceType(WSDL11,USE_ENCODED,STYLE_WRAPPED));
        SERVICE_TYPES.put(ENC_DOCUMENT_WSDL, new ServiceType(WSDL11,USE_ENCODED,STYLE_DOCUMENT));
        SERVICE_TYPES.put(ENC_RPC_WSDL, new ServiceType(WSDL11,USE_ENCODED,STYLE_RPC));
        
        SERVICE_TYPES.put(LIT_MESSAGE_WSDL, new ServiceType(WSDL11,USE_LITERAL,STYLE_MESSAGE));
        SERVICE_TYPES.put(LIT_WRAPPED_WSDL, new ServiceType(WSDL11,USE_LITERAL,STYLE_WRAPPED));
        SERVICE_TYPES.put(LIT_DOCUMENT_WSDL, new ServiceType(WSDL11,USE_LITERAL,STYLE_DOCUMENT));
        SERVICE_TYPES.put(LIT_RPC_WSDL, new ServiceType(WSDL11,USE_LITERAL,STYLE_RPC));
        
        WS_SERVICES.put(WSDL11, "wsdl11");
        WS_SERVICES.put(WSDL20, "wsdl20");
        
        WS_SERVICES.put(USE_ENCODED, "encoded");
        WS_SERVICES.put(USE_LITERAL, "literal");
        
        WS_SERVICES.put(STYLE_DOCUMENT, "document");
        WS_SERVICES.put(STYLE_WRAPPED, "wrapped");
        WS_SERVICES.put(STYLE_MESSAGE, "message");
        WS_SERVICES.put(STYLE_RPC, "rpc");
        
        
        DISPLAY_NAMES.put(WSDL11, "WSDL 1.1");
        DISPLAY_NAMES.put(WSDL20, "WSDL 2.0");
        
        DISPLAY_NAMES.put(USE_ENCODED, "Encoded");
        DISPLAY_NAMES.put(USE_LITERAL, "Literal");
        
        DISPLAY_NAMES.put(STYLE_DOCUMENT, "Document");
        DISPLAY_NAMES.put(STYLE_WRAPPED, "Wrapped");
        DISPLAY_NAMES.put(STYLE_MESSAGE, "Message");
        DISPLAY_NAMES.put(STYLE_RPC, "RPC");
    }
    
    /**
     * The containsKey check avoids unboxing a null Integer for an unknown or null name, which
     * would throw; -1 is returned instead.
     */
    public static int getCodeFor(String name){
    	if( !NAMES_TO_CODES.containsKey(name) ){
    		return -1;
    	}
    	return NAMES_TO_CODES.get(name);
    }
    
    /**
     * Returns null for any code that is not exactly one registered flag, such as 3 or -1.
     */
    public static ServiceType getServiceTypeFor(int code){
    	return SERVICE_TYPES.get(code);
    }
    
    public static String getWSServiceFor(int uid){
		return WS_SERVICES.get(uid);
	}

	public static String getDisplayNameFor(int uid){
		return DISPLAY_NAMES.get(uid);
	}
	
	/**
	 * Both getters return copies, so callers cannot reorder or overwrite the shared arrays.
	 */
	public static String[] getNames(){
		return NAMES.clone();
	}
	
	public static int[] getServices(){
		return SERVICES.clone();
	}
}
