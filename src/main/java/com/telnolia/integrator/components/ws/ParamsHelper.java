/*
 * Parses the ';'-separated configuration strings of the web-service components into lists of
 * parameter, URL and host objects. Each public method splits its input with StringTokenizer, which
 * drops empty pieces, and builds one object per remaining token in input order. An empty string
 * returns an empty list, and a null input throws NullPointerException at the length check.
 */
package com.telnolia.integrator.components.ws;

import java.util.LinkedList;
import java.util.StringTokenizer;

public final class ParamsHelper {

    private ParamsHelper(){
        
    }
    
    /**
     * Returns the text between the markers (tag) and (/tag), and maps the literal "null" to an
     * empty string. For tag "name" in "(name)id(/name)", the start index is 0 + 4 + 2 = 6, just
     * past "(name)", and the end index is 8, giving "id". A missing closing marker gives "".
     */
    private static String extractValue(String tag, String token){

        int ini = token.indexOf("("+tag+")") + tag.length()+2;
        int fim = token.indexOf("(/"+tag+")");
        String ret;
        if(ini == -1 || fim == -1)
            return "";

        ret = token.substring(ini,fim);
        if("null".equals(ret))
            ret = "";
        
        return ret;
    }

    public static LinkedList<OperationParameter> compileParams(String strParams) {
        LinkedList<OperationParameter> params = new LinkedList<OperationParameter>();
        if(strParams.length() > 0){
            String paramTkn = null;
            String value = null;
            String type = null;
            String name = null;

            // Each token holds one parameter; for example
            // "(name)id(/name)(type)int(/type)(value)5(/value)" becomes OperationParameter("id",
            // "int", "5").
            StringTokenizer stkParameter = new StringTokenizer(strParams, ";");
            while(stkParameter.hasMoreTokens()){
                paramTkn = stkParameter.nextToken();
                name = extractValue("name", paramTkn);
                type = extractValue("type", paramTkn);
                value = extractValue("value", paramTkn);
                params.add(new OperationParameter(name, type, value));
            }
        }
        return params;
    }

    public static LinkedList<URLInfo> compileURLs(String strURLs, String strTypes) {

        LinkedList<URLInfo> params = new LinkedList<URLInfo>();

        if(strURLs.length() > 0){
            String name = null;
            String type = null;
            StringTokenizer stkUrl = new StringTokenizer(strURLs, ";");
            // URLs and types are paired by position, so "a;b" with "x;y" gives (a,x) and (b,y). If
            // there are fewer type tokens than URLs, nextToken throws NoSuchElementException.
            StringTokenizer stkType = new StringTokenizer(strTypes, ";");
            while(stkUrl.hasMoreTokens()){
                name = stkUrl.nextToken();
                type = stkType.nextToken();
                if("".equals(name) || "".equals(type))
                    continue;
                params.add(new URLInfo(name, type));
            }
        }
        return params;

    }

    public static LinkedList<URLInfo> compileURLs(String strURLs) {

        LinkedList<URLInfo> params = new LinkedList<URLInfo>();

        if(strURLs.length() > 0){
            String name = null;
            String type = null;
            StringTokenizer stkUrl = new StringTokenizer(strURLs, ";");
            while(stkUrl.hasMoreTokens()){
                name = stkUrl.nextToken();

                if("".equals(name) || "".equals(type))
                    continue;

                // Every URL gets the type string "true".
                params.add(new URLInfo(name, "true"));
            }
        }
        return params;

    }

    public static LinkedList<HostInfo> compileHosts(String strHosts, String strSsls) {

        LinkedList<HostInfo> params = new LinkedList<HostInfo>();

        if(strHosts.length() > 0){
            String host = null;
            String ssl = null;
            StringTokenizer stkUrl = new StringTokenizer(strHosts, ";");
            StringTokenizer stkSsl = new StringTokenizer(strSsls, ";");
            while(stkUrl.hasMoreTokens()){
                host = stkUrl.nextToken();
                ssl = stkSsl.nextToken();
                if("".equals(host) || "".equals(ssl))
                    continue;
                // Boolean.parseBoolean gives true only for "true" in any case, so "h1;h2" with
                // "TRUE;yes" gives h1 with SSL and h2 without.
                params.add(new HostInfo(host, Boolean.parseBoolean(ssl)));
            }
        }
        return params;

    }
}
