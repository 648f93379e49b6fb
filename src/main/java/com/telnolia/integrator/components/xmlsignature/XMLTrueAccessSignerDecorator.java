/*
 * Wraps an HSM-backed signer so that the one-id sign call always carries a fixed tag filter, and
 * hands out shared decorators kept in a static map keyed by signer and tag filter through
 * getInstance.
 */
package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.integrator.IntegratorMessage;

import java.util.HashMap;
import java.util.Map;

final public class XMLTrueAccessSignerDecorator extends XMLSignerDecorator {

    private final transient String tagFilter;

    private static final Map<TrueAccessSignerDecoratorKey,  XMLTrueAccessSignerDecorator> CACHE = new HashMap<TrueAccessSignerDecoratorKey,  XMLTrueAccessSignerDecorator>();

    private XMLTrueAccessSignerDecorator( XMLSignerByTrueAccessHSM signer ) {
        this( signer, "" );
    }

    /**
     * Stores the tag filter once; every later sign(imsg, id) call on this decorator reuses it.
     */
    private XMLTrueAccessSignerDecorator( XMLSignerByTrueAccessHSM signer, String tagFilter ) {
        super( signer );
        this.tagFilter = tagFilter;
    }

    @Override
    public byte[] sign( IntegratorMessage imsg, String id ) throws Exception {
        // Passes the stored tag filter to the HSM signer, which swaps in its own default tag only
        // when this value is null.
        return ( ( XMLSignerByTrueAccessHSM) getSigner() ).sign( imsg, tagFilter, id );
    }

    @Override
    public byte[] signNS( IntegratorMessage imsg, String id, String tagFilter, String namespaceFilter ) throws Exception {
        // Uses the caller's tag filter, not the stored one.
        return ( ( XMLSignerByTrueAccessHSM) getSigner() ).signNS( imsg, id, tagFilter, namespaceFilter );
    }

    /**
     * Returns the cached decorator for an equal key if one exists; otherwise builds one and stores
     * it under that key.
     */
    public static XMLTrueAccessSignerDecorator getInstance( XMLSignerByTrueAccessHSM signer, String tagFilter ) {
        TrueAccessSignerDecoratorKey key = new TrueAccessSignerDecoratorKey( signer, tagFilter );
        if ( CACHE.containsKey( key ) ) {
            return CACHE.get( key );
        }
        XMLTrueAccessSignerDecorator instance = new XMLTrueAccessSignerDecorator( signer, tagFilter );
        CACHE.put( key, instance );
        return instance;
    }

    public String getTagFilter() {
        return tagFilter;
    }
}
