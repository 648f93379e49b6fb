package com.telnolia.integrator.components.mapping;

/**
 * Base for custom mapping classes. MAPProcessor calls init before the transform and destroy
 * afterwards, and the stylesheet reaches this instance through the "MapClass" parameter.
 */
public abstract class AbstractMapping {
	
	/**
	 * Converte um valor numérico com o mapa em questão.<br>
	 * Este métoddo deve ser implementado como um funcionamento
	 * válido para o cenário em questão. Cada chamada possui um
	 * contexto diferente de acordo com a localização do elemento
	 * no documento XML que esta sendo processado. Também estarão
	 * contidos os atributos do elemento em questão.
	 * 
	 * @param context contexto contendo o nome do elemento, o grupo e os atributos
	 * @param source valor numérico encontrado no elemento
	 * @return valor convertido
	 */
	public Object convert(TagMetaData context, double source) {
		// By default the number is returned boxed and unchanged, so a subclass overrides only the
		// conversions it needs.
		return new Double(source);
	}


	
	/**
	 * Tranlada um valor String com o mapa em questão.<br>
	 * Este métoddo deve ser implementado como um funcionamento
	 * válido para o cenário em questão. Cada chamada possui um
	 * contexto diferente de acordo com a localização do elemento
	 * no documento XML que esta sendo processado. Também estarão
	 * contidos os atributos do elemento em questão.
	 * 
	 * @param context contexto contendo o nome do elemento, o grupo e os atributos
	 * @param source valor String encontrado no elemento
	 * @return valor tranladado
	 */
	public Object translate(TagMetaData context, String source) {
		// By default the text is returned unchanged.
		return source;
	}

	
	/**
	 * Este medoto e chamado no inicio do transico. Ja que nao
	 * seria elegante deixar o tratamento de excessao para este
	 * metodo e viavel que ele seja capaz de lancar qualquer
	 * excessao 'oriunda da implementacao do mesmo'.
	 */
	public abstract void init() throws Exception;


	/**
	 * Ao final da manipulacao de um documento este método sera
	 * invocado para que todos os recursos possam ser liberados
	 * e tambem para que sejam feitas outros procedimentos finais
	 */
	public abstract void destroy();

}
