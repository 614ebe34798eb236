/*
 * Registers the Conscrypt security provider at the top of the JCA provider list, once, and records
 * whether that worked. installOnce counts it as success if a provider named "Conscrypt" is already
 * registered; otherwise it inserts a new one and checks the result with a lookup by name.
 * isInstalled and getFailure report the outcome, and the fields are volatile so other threads see
 * it.
 */
package com.midedor.canaisnovos;

import java.security.Provider;
import java.security.Security;

import org.conscrypt.Conscrypt;

/** Instalação única do provedor TLS Conscrypt. */
public final class ConscryptInstall {

    /**
     * True once a provider named "Conscrypt" is found registered.
     */
    private static volatile boolean instalado;

    /**
     * Null on success; otherwise the error class name and message.
     */
    private static volatile String falha;

    private ConscryptInstall() {
    }

    public static boolean isInstalled() {
        return instalado;
    }

    public static String getFailure() {
        return falha;
    }

    public static void installOnce() {
        try {
            Provider provider = Security.getProvider("Conscrypt");
            if (provider != null) {
                instalado = true;
                falha = null;
                return;
            }

            // Position 1 makes it the most preferred provider for every algorithm it supplies.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);

            instalado = Security.getProvider("Conscrypt") != null;
            falha = instalado ? null : "insertProviderAt sem erro, mas provedor ausente";
        } catch (Throwable t) {
            instalado = false;
            String msg = t.getMessage();
            falha = t.getClass().getName() + ": " + (msg == null ? "(sem mensagem)" : msg);
        }
    }
}
