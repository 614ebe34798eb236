/*
 * Checks the app's TLS setup. Opening the home installs Tls12SocketFactory as the default factory
 * for HttpsURLConnection, whose sockets have TLSv1.2 enabled, and shows a status line naming the
 * factory's source. The trust manager from TrustStoreMozilla must accept the first certificate in
 * its asset and reject a self-signed one.
 */
package com.midedor.canaisnovos;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsTest {

	/** Self-signed EC certificate (CN=x) that no root signs. */
	static final String AUTOASSINADO = "MIIBMTCB2KADAgECAgkArxlc+VVoorQwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBeDAgFw0yNjEyMTYyMTI5NDVaGA8yMTI2MTEy"
			+ "MjIxMjk0NVowDDEKMAgGA1UEAxMBeDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABGxAmqgSjmEUGDewaA8QarpT0XwLScMCLbAW"
			+ "J6zYUReTlmguVf8vYIn54D2MIENgsR60uPgCmEffl2EkAuw4J56jITAfMB0GA1UdDgQWBBTYCbTGvmdEyalgU+hrUl/pBAa27jAK"
			+ "BggqhkjOPQQDAgNIADBFAiEAnFKPDbjYZXuuL1+IddPGkg/HkYZoHW1x/M7QbxQTRV4CIEUMRFuTvGlQzqvDqFsZRSuA9LaBFfGc"
			+ "3x2tFAp0Xddu";

	@Test
	public void homeInstalaFabricaTls12() throws Exception {
		Apoio.usuarioAtivo();
		MainActivity a = Apoio.abrirHome().get();
		SSLSocketFactory f = HttpsURLConnection.getDefaultSSLSocketFactory();
		assertTrue(f instanceof Tls12SocketFactory);
		try (SSLSocket s = (SSLSocket) f.createSocket()) {
			assertTrue(Arrays.asList(s.getEnabledProtocols()).contains("TLSv1.2"));
		}
		String linha = ((TextView) a.findViewById(R.id.ssl_status)).getText().toString();
		// The expected line is "Conscrypt ON" when the source is "conscrypt", else "sistema", then
		// " - fabrica: " with the short name, which must not be empty, then " - 4 raizes Mozilla".
		String origem = "conscrypt".equals(Tls12SocketFactory.getFactorySource()) ? "Conscrypt ON" : "sistema";
		assertTrue(linha, linha.contains(origem + " - fabrica: " + Tls12SocketFactory.getFactoryShortName())
				&& !Tls12SocketFactory.getFactoryShortName().isEmpty() && linha.contains(" - 4 raizes Mozilla"));
	}

	@Test
	public void confiancaAceitaRaizMozillaERecusaAutoassinado() throws Exception {
		X509TrustManager tm = TrustStoreMozilla.trustManager(Apoio.app());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// generateCertificate reads only the first certificate in the asset stream, and that
		// certificate sent alone as the chain must pass.
		try (InputStream in = Apoio.app().getAssets().open(TrustStoreMozilla.ASSET)) {
			tm.checkServerTrusted(new X509Certificate[] { (X509Certificate) cf.generateCertificate(in) }, "RSA");
		}
		X509Certificate proprio = (X509Certificate) cf.generateCertificate(
				new ByteArrayInputStream(Base64.getDecoder().decode(AUTOASSINADO)));
		try {
			tm.checkServerTrusted(new X509Certificate[] { proprio }, "ECDHE_ECDSA");
			// fail throws an AssertionError, not a CertificateException, so an accepted
			// certificate is not swallowed by the catch below; only a rejection reaches it.
			fail("autoassinado aceito");
		} catch (CertificateException esperado) {
		}
	}
}
