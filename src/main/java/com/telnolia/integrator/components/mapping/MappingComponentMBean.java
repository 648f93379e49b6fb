package com.telnolia.integrator.components.mapping;

/**
 * Interface MBean com a parte do controle do componente. 
 * Permite que as propriedades deste sejam consultadas por 
 * editor JMX (JConsole) 
 *  
 */

public interface MappingComponentMBean {
	/**
	 * A propriedade MapClassString especifica o nome completo de uma 
	 * classe que estende AbstractMapping. Caso seja especificada, a propriedade MapFile 
	 * deve conter o valor "useclass"
	 */
	String getMapClassStr();
    /**
     * A propriedade MapFile indica o arquivo que contém a descrição do mapeamento
     * a ser realizado. O texto "identifier()" no nome é substituído pela
     * propriedade IDENTIFIER_KEY da mensagem, quando presente.
     */
	String getMapFile();
    /**
     * A propriedade ReverseLookup indica se o mapeamento deve ser 
     * realizado em sentido inverso.
     */
	boolean isRevLookup();
}
