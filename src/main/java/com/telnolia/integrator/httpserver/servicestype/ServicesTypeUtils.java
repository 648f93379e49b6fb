/*
 * Turns an int bitmask of selected service combinations into either a map of configuration flags
 * or a list of ServiceType objects, and builds URL fragments from service codes. Every lookup goes
 * through ServiceTypeConstants, and selection tests each combination's flag against the mask in
 * the order of the NAMES and SERVICES arrays.
 */
package com.telnolia.integrator.httpserver.servicestype;

import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.integrator.util.IntegratorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ServicesTypeUtils {

	private ServicesTypeUtils() {}
    
    private static IntegratorLog log = new IntegratorLog ( ServicesTypeUtils.class );
    
    /**
     * Always yields all eight entries with value "true" or "false"; for mask 5 the literal RPC and
     * literal wrapped keys are "true" and the rest "false". serviceName must not be null, since
     * equals is called on it.
     */
    public static HashMap<String,String> getSelectedWSConfigMap(int selectedServices, String serviceName){
		HashMap<String,String> retorno = new HashMap<String,String>();
		getSelectedWSConfigAux(selectedServices, ServiceTypeConstants.getNames(),retorno, serviceName);
		return retorno;
	}
	
	private static void getSelectedWSConfigAux(int value, String[] names, HashMap<String,String> map,String serviceName){
		for( String name: names ){
			getSelectedWSConfigAux(value,name,map, serviceName);
		}
	}
	
	private static void getSelectedWSConfigAux(int value, String name, HashMap<String,String> map, String serviceName){
		// The flag is looked up before the _TSS suffix is added, because suffixed names have no
		// code.
		boolean toAdd = isToAddValue(value,name);
		if (serviceName.equals("tss")){
			name = name + "_TSS";
		}
		map.put(name,Boolean.toString(toAdd));
		log.debug(name + "=" + toAdd);
	}
	
	/**
	 * Keeps the SERVICES order, so mask 5 gives literal wrapped before literal RPC, and mask 0
	 * gives an empty list.
	 */
	public static List<ServiceType> getSelectedServices(int selectedServices){
		List<ServiceType> retorno = new ArrayList <ServiceType>();
		getSelectedServicesAux(selectedServices, ServiceTypeConstants.getServices(),retorno);
		return retorno;
	}
	
	private static void getSelectedServicesAux(int value, int[] services, List <ServiceType> list){
		for( int service: services ){
			getSelectedServicesAux(value,service,list);
		}
	}
	
	private static void getSelectedServicesAux(int value, int service, List <ServiceType> list){
		boolean toAdd = isToAddValue(value,service);
		if( toAdd ){
			list.add( getServiceTypeByID(service) );
		}
	}
	
	private static boolean isToAddValue(int value, String name) {
		return isToAddValue(value, getWSByName(name));
	}
	
	private static boolean isToAddValue(int value, int configValue) {
		// True only when every bit of configValue is set in value: 5 & 4 = 4 is true, 5 & 2 = 0 is
		// false.
		return (value & configValue) == configValue;
	}
    
	public static String getWSDisplayName( int uid ) {
		return ServiceTypeConstants.getDisplayNameFor(uid);
	}

	public static String getWSService(int uid) {
		return ServiceTypeConstants.getWSServiceFor(uid);
	}

	public static ServiceType getServiceTypeByName(String name) {
		return getServiceTypeByID(getWSByName(name));
	}
	
	public static ServiceType getServiceTypeByID(int serviceID) {
		return ServiceTypeConstants.getServiceTypeFor(serviceID);
	}

	public static int getWSByName(String name) {
		return ServiceTypeConstants.getCodeFor(name);
	}
	
	/**
	 * Joins the three service strings with slashes; WSDL11, USE_LITERAL and STYLE_RPC give
	 * wsdl11/literal/rpc.
	 */
	public static String createURL(int wsdl, int use, int style){
		String sWsdl = getWSService(wsdl);
		String sUse = getWSService(use);
		String sStyle = getWSService(style);
		return sWsdl + "/" + sUse + "/" + sStyle;
	}
	
	public static String createURL(ServiceType srv){
		// The WSDL version is dropped; only use and style go into the result.
		return createURL(srv.getUse(),srv.getStyle());
	}
	
	/**
	 * Joins the use string and the style string passed through StringUtils.firstCharToUpper, with
	 * no separator.
	 */
	public static String createURL(int use, int style){
		String sUse = getWSService(use);
		String sStyle = StringUtils.firstCharToUpper(getWSService(style));
		return sUse + sStyle;
	}
}
