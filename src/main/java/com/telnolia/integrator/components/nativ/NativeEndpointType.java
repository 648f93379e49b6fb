package com.telnolia.integrator.components.nativ;

public interface NativeEndpointType {

	String SERVICE = "/nativeIntegrator";
    String PROP_TEMP = "PropertyMessageAssist";
    int RECEIVE_SEND_COMPLETE = 0;   
    int SEND_COMPLETE = 1;
    int COMPLETE = 2;
    /**
     * GET_METHOD and RETURNED_CONNECTION index the two-element array built by doConnectHttp.
     */
    int GET_METHOD = 0;
    int RETURNED_CONNECTION = 1;
     //NOME DO ARQUIVO COM PROPRIEDADES DE TODAS AS MENSAGENS ZIPADAS RECEBIDAS NO CARREGAMENTO      
    String NAME_FILE_PROPERTY = "FileWithPropertiesAllMessages";
    /**
     * Zip entry names are this prefix plus the numeric key, e.g. "Id42" gives 42.
     */
    String START_TAG_ID = "Id";
    String SEPARATOR = "_";
    String HEADER_PREFIX = "HTTPHEADER_";

	boolean isReceiver();

	boolean isSender();

}
