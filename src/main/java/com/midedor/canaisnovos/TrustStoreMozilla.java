/*
 * Builds an X509TrustManager that accepts a server chain if either the platform's default trust
 * store or a key store loaded from the PEM asset accepts it. If the asset cannot be read or holds
 * no certificates, it returns the platform manager alone and records why in status.
 * Tls12SocketFactory.install calls trustManager and uses the result for its SSLContext;
 * linhaStatus reports the outcome of the last call.
 */
package com.midedor.canaisnovos;

import android.content.Context;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Confianca = raizes do sistema + raizes Mozilla do asset raizes_mozilla.pem (as que Androids
 * antigos nao tem, ex. ISRG Root X1). Um servidor e aceito quando qualquer uma das duas aceita.
 */
public final class TrustStoreMozilla {

	static final String ASSET = "raizes_mozilla.pem";

	private static volatile String status = "raizes Mozilla nao carregadas";

	private TrustStoreMozilla() {}

	public static String linhaStatus() {
		return status;
	}

	static X509TrustManager trustManager(Context ctx) throws GeneralSecurityException {
		// A null key store makes the factory use the platform's default trusted roots.
		final X509TrustManager sistema = deKeyStore(null);
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		int n = 0;
		try (InputStream in = ctx.getAssets().open(ASSET)) {
			// An empty key store must be initialized with load before entries can be added.
			ks.load(null, null);
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				// Aliases run mozilla0, mozilla1 and so on in file order, so n ends as the
				// certificate count.
				ks.setCertificateEntry("mozilla" + n++, c);
			}
		} catch (Exception e) {
			// Any failure while opening or parsing the asset falls back to the platform roots
			// alone.
			status = "raizes Mozilla nao carregadas: " + e;
			return sistema;
		}
		if (n == 0) {
			status = "raizes Mozilla nao carregadas: " + ASSET + " sem certificados";
			return sistema;
		}
		final X509TrustManager mozilla = deKeyStore(ks);
		status = n + " raizes Mozilla";
		return new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// Client checks use only the platform manager.
				sistema.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					// The platform roots are tried first. Only their CertificateException leads to
					// the asset roots, and if those also reject the chain, their exception
					// propagates.
					sistema.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					mozilla.checkServerTrusted(chain, authType);
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// Returns the platform issuers followed by the asset issuers in one array.
				X509Certificate[] a = sistema.getAcceptedIssuers();
				X509Certificate[] b = mozilla.getAcceptedIssuers();
				X509Certificate[] todos = new X509Certificate[a.length + b.length];
				System.arraycopy(a, 0, todos, 0, a.length);
				System.arraycopy(b, 0, todos, a.length, b.length);
				return todos;
			}
		};
	}

	private static X509TrustManager deKeyStore(KeyStore ks) throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
		}
		// Thrown when the factory offers no X509 manager, so callers never get null.
		throw new GeneralSecurityException("sem X509TrustManager");
	}
}
