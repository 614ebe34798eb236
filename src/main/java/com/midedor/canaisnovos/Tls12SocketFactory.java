/*
 * Wraps a socket factory so that every SSLSocket it returns has only TLSv1.2 and TLSv1.3 enabled,
 * out of the protocols that socket supports. install builds an SSLContext from the combined trust
 * manager in TrustStoreMozilla. It prefers the Conscrypt provider when ConscryptInstall reports it
 * installed and falls back to the platform default, then sets the wrapped factory as
 * HttpsURLConnection's default. Static fields record which path was taken and any failure, for the
 * getters to report.
 */
package com.midedor.canaisnovos;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Fabrica que embrulha outra e liga TLS 1.2 (e 1.3 onde o socket suporta) em todo socket criado.
 * install() a torna a padrao do HttpsURLConnection, com Conscrypt quando instalado e as raizes Mozilla.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

	/**
	 * Either "conscrypt" or "sistema". The fields are volatile so that getters on other threads
	 * see the last install.
	 */
	private static volatile String origem = "sistema";
	private static volatile String nomeCurto = "";
	/**
	 * Null when install had no failure. A value together with origem "sistema" means Conscrypt
	 * failed and the platform context was used instead.
	 */
	private static volatile String falha;

	private final SSLSocketFactory base;

	Tls12SocketFactory(SSLSocketFactory base) {
		this.base = base;
	}

	public static void install(Context ctx) {
		try {
			TrustManager[] confianca = { TrustStoreMozilla.trustManager(ctx) };
			SSLContext sc = null;
			// Reset on each call, so the getters describe only the latest install.
			falha = null;
			origem = "sistema";
			if (ConscryptInstall.isInstalled()) {
				try {
					sc = SSLContext.getInstance("TLS", "Conscrypt");
					sc.init(null, confianca, null);
					origem = "conscrypt";
				} catch (Exception e) {
					falha = e.toString();
					sc = null;
				}
			}
			// Reached when Conscrypt is not installed or its context failed to initialize.
			if (sc == null) {
				sc = SSLContext.getInstance("TLS");
				sc.init(null, confianca, null);
			}
			SSLSocketFactory f = sc.getSocketFactory();
			nomeCurto = f.getClass().getSimpleName();
			HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(f));
		} catch (Throwable t) {
			origem = "sistema";
			falha = t.toString();
		}
	}

	public static String getFactoryShortName() {
		return nomeCurto;
	}

	public static String getFactorySource() {
		return origem;
	}

	public static String getFactoryFailure() {
		return falha;
	}

	private Socket tls(Socket s) {
		if (s instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) s;
			List<String> protocolos = new ArrayList<>();
			for (String p : ssl.getSupportedProtocols()) {
				if (p.equals("TLSv1.2") || p.equals("TLSv1.3")) protocolos.add(p);
			}
			// Protocols the socket does not list stay off. A socket supporting TLSv1, TLSv1.1 and
			// TLSv1.2 ends up with only TLSv1.2.
			ssl.setEnabledProtocols(protocolos.toArray(new String[0]));
		}
		return s;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Cipher suites pass straight through; only protocols are narrowed.
		return base.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return base.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return tls(base.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return tls(base.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return tls(base.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return tls(base.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return tls(base.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return tls(base.createSocket(address, port, localAddress, localPort));
	}
}
