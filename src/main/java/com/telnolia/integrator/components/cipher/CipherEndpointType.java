/*
 * Marker interface implemented by CipherEndpoint; it declares no members.
 */
package com.telnolia.integrator.components.cipher;

public interface CipherEndpointType {
/**
 * Endpoint de Cipher de 2 modos:
 * 1. Simétrico(chave única para Encrypt e Decrypt).
 * 2. Assimétrico
 * -Algoritmo pode ser qualquer um dos suportados pelo JCE.
 */
}
