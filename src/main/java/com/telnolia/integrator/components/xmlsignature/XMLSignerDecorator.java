package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.integrator.IntegratorMessage;

import java.util.Map;

/**
 * Classe decorada para assinaturas de XMLs.
 *
 */
public class XMLSignerDecorator implements XMLSigner {

    /**
     * Every call is forwarded unchanged to signer; subclasses override methods to change the
     * routing.
     */
    private final transient XMLSigner signer;

    /**
     * Decora uma instância de alguma implementação de XMLSigner.
     *
     * @param signer O XMLSigner que será decorado, não pode ser null.
     */
    public XMLSignerDecorator( XMLSigner signer ) {
        // Rejecting null here means no delegating method can meet a null signer.
        if ( signer == null ) {
            throw new IllegalArgumentException( "signer cannot be null" );
        }
        this.signer = signer;
    }

    /**
     * Delega a chamada sign do XMLSigner decorado repassando os parâmetros.
     *
     * @param imsg A mensagem contendo o XML para assinar.
     * @return Retorna o resultado da chamada sign do XMLSigner decorado.
     *
     * @throws Exception Se acontecer algum erro durante a chamada da assinatura
     *                   do XML. Lança a exceção do XMLSigner decorado.
     */
    public byte[] sign( IntegratorMessage imsg ) throws Exception {
        return signer.sign( imsg );
    }

    /**
     * Delega a chamada sign do XMLSigner decorado repassando os parâmetros.
     *
     * @param imsg A mensagem contendo o XML para assinar.
     * @param id O id repassado ao XMLSigner decorado.
     * @return Retorna o resultado da chamada sign do XMLSigner decorado.
     *
     * @throws Exception Se acontecer algum erro durante a chamada da assinatura
     *                   do XML. Lança a exceção do XMLSigner decorado.
     */
    public byte[] sign( IntegratorMessage imsg, String id ) throws Exception {
        return signer.sign( imsg, id );
    }

    public byte[] signNS( IntegratorMessage imsg, String id, String tagFilter, String namespaceFilter ) throws Exception {
        return signer.signNS( imsg, id, tagFilter, namespaceFilter );
    }
    
    /**
     * Retorna o XMLSigner decorado.
     *
     * @return Retorna o XMLSigner decorado.
     */
    public XMLSigner getSigner() {
        return signer;
    }

    /**
     * Retorna os mapeamentos de namespace do XMLSigner decorado
     * (prefixo como chave e URI do namespace como valor).
     */
    public Map<String,String> getNsMappings() {
        // Returns whatever the wrapped signer holds. setNsMappings changes that same signer, so
        // every other holder of it sees the change.
        return signer.getNsMappings();
    }

    /**
     * Define os mapeamentos de namespace no XMLSigner decorado
     * (prefixo como chave e URI do namespace como valor).
     */
    public void setNsMappings(Map<String,String> nsMappings) {
        signer.setNsMappings(nsMappings);
    }
}
