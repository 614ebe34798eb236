/*
 * Robolectric tests for the licence flow: sending MainActivity to TelaAtivacaoActivity, typing and
 * masking the code, the message for each server reason, Pix purchase and renewal, the background
 * check with its offline tolerance, ISO date parsing and the in-app update download. Tests that
 * need a server open a ServidorFalso in try-with-resources and script a reply per path with
 * responder before the click that sends the request, then read s.pedidos to see what the app sent.
 * Results reach the screen later, so checks poll through Apoio.esperar or esperarTexto with a
 * timeout instead of asserting right after a click.
 */
package com.midedor.canaisnovos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicencaTest {

	/**
	 * Base64 image sent back as qr_code_base64 inside PAGAMENTO, so the Pix screen has a QR
	 * picture to show.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
	/**
	 * Reply to /api/payment/create: payment id p1, still pending, with PIX-COPIA as the
	 * copy-and-paste code the tests later expect in pix_codigo and on the clipboard.
	 */
	static final String PAGAMENTO = "{\"ok\":true,\"payment_id\":\"p1\",\"status\":\"pending\",\"qr_code\":\"PIX-COPIA\",\"qr_code_base64\":\"" + PNG + "\"}";
	/**
	 * Approved status reply carrying a new activation code and an ISO expiry; the renewal test
	 * expects that expiry shown on screen in day/month/year form.
	 */
	static final String APROVADO = "{\"status\":\"approved\",\"code\":\"NOVO-CODI-GO12\",\"expires_at\":\"2031-05-20T12:00:00Z\"}";

	/**
	 * Builds the activation screen through setup, so it is created, started and resumed before the
	 * test touches it; callers pass null when the screen is opened with no extras.
	 */
	private static TelaAtivacaoActivity tela(Intent it) {
		return Robolectric.buildActivity(TelaAtivacaoActivity.class, it).setup().get();
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean visivel(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Clears the field and appends one character at a time, so the masking checked in
	 * mascaraDoCodigo is applied keystroke by keystroke as during real typing, not to a whole
	 * string at once.
	 */
	private static void digitar(Activity a, String s) {
		EditText campo = a.findViewById(R.id.campo_codigo);
		campo.setText("");
		for (char c : s.toCharArray()) campo.append(String.valueOf(c));
	}

	/**
	 * Polls until the view shows the expected text or ms runs out, then asserts anyway so a
	 * timeout fails showing the text actually on screen.
	 */
	private static void esperarTexto(Activity a, int id, String esperado, long ms) {
		Apoio.esperar(() -> texto(a, id).equals(esperado), ms);
		assertEquals(esperado, texto(a, id));
	}

	/**
	 * Pops the next started activity, requires it to be the activation screen and returns its
	 * motivo extra, which is null when none was put.
	 */
	private static String paraAtivacao() {
		Intent it = Apoio.proxima();
		assertEquals(TelaAtivacaoActivity.class.getName(), it.getComponent().getClassName());
		return it.getStringExtra("motivo");
	}

	@Test
	public void semAtivacaoAbreATelaDeAtivacaoComOMotivoDoCodigoVencido() {
		// With nothing saved, the home hands over to activation without any motivo.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(null, paraAtivacao());

		// A code whose expiry is one second in the past makes the next home start pass motivo
		// expired.
		Licenca.salvarAtivacao(Apoio.app(), Apoio.CODIGO, System.currentTimeMillis() - 1000);
		Robolectric.buildActivity(MainActivity.class).setup();
		// Peeks without removing, so paraAtivacao can still pop and check the same intent, which
		// is then used to open the screen and read the reason text.
		Intent it = shadowOf(Apoio.app()).peekNextStartedActivity();
		assertEquals("expired", paraAtivacao());
		assertEquals(Licenca.textoMotivo("expired"), texto(tela(it), R.id.texto_erro));
	}

	@Test
	public void ativarCodigoDigitadoMostraARespostaEAbreOApp() throws Exception {
		TelaAtivacaoActivity a = tela(null);
		View ativar = a.findViewById(R.id.btn_ativar);
		// Four letters are short of a full code, so the screen rejects them with a local message
		// and no request.
		digitar(a, "ABCD");
		ativar.performClick();
		assertEquals("Digite o código completo (XXXX-XXXX-XXXX).", texto(a, R.id.texto_erro));

		// Twelve lowercase letters make a full code; no fake server is running yet, so the click
		// ends in the no-connection message.
		digitar(a, "abcdefghjklm");
		ativar.performClick();
		esperarTexto(a, R.id.texto_erro, "Sem conexão — tente novamente.", 5000);
		try (ServidorFalso s = new ServidorFalso()) {
			s.responder("/api/license/check", 200, "{\"valid\":false,\"reason\":\"not_found\"}");
			ativar.performClick();
			esperarTexto(a, R.id.texto_erro, "Código não encontrado. Confira e tente de novo.", 5000);
			// The request body carries the typed letters upper-cased and grouped in fours with
			// dashes.
			assertTrue(s.pedidos.get(0).contains("\"code\":\"ABCD-EFGH-JKLM\""));

			s.responder("/api/license/check", 200, "{\"valid\":true,\"expires_at\":\"2031-05-20T12:00:00.000Z\"}");
			ativar.performClick();
			// A valid reply closes the activation screen, starts MainActivity and leaves a code
			// that counts as valid locally.
			assertTrue(Apoio.esperar(a::isFinishing));
			assertEquals(MainActivity.class.getName(), Apoio.proxima().getComponent().getClassName());
			assertTrue(Licenca.temCodigoValidoLocal(Apoio.app()));
		}
	}

	@Test
	public void respostaDoServidorPorMotivo() throws Exception {
		TelaAtivacaoActivity a = tela(null);
		digitar(a, Apoio.CODIGO);
		// Each reason and the exact message the screen must show for it; the same screen and typed
		// code are reused and only the scripted reply changes between rounds.
		String[][] casos = {
				{"blocked", "Este código foi bloqueado. Fale com o suporte."},
				{"device_limit", "Este código já está em uso em 2 aparelhos. Libere um aparelho ou fale com o suporte."},
				{"expired", "Este código expirou. Compre um novo acesso."}};
		try (ServidorFalso s = new ServidorFalso()) {
			for (String[] c : casos) {
				s.responder("/api/license/check", 200, "{\"valid\":false,\"reason\":\"" + c[0] + "\"}");
				a.findViewById(R.id.btn_ativar).performClick();
				esperarTexto(a, R.id.texto_erro, c[1], 5000);
			}
		}
	}

	@Test
	public void mascaraDoCodigo() {
		TelaAtivacaoActivity a = tela(null);
		// The expected mask upper-cases, keeps only letters and digits, adds a dash after every
		// four and stops at twelve: ab12-cd34ef56gh keeps AB12CD34EF56, drops the trailing gh and
		// shows AB12-CD34-EF56; a.b c#d1 keeps ABCD1 and shows ABCD-1.
		digitar(a, "ab12-cd34ef56gh");
		assertEquals("AB12-CD34-EF56", texto(a, R.id.campo_codigo));
		digitar(a, "a.b c#d1");
		assertEquals("ABCD-1", texto(a, R.id.campo_codigo));
	}

	@Test
	public void comprarViaPixMostraQrCopiaConsultaEAtivaQuandoAprovado() throws Exception {
		try (ServidorFalso s = new ServidorFalso()) {
			s.responder("/api/payment/create", 200, PAGAMENTO);
			s.responder("/api/payment/status", 200, "{\"status\":\"pending\"}");
			TelaAtivacaoActivity a = tela(null);
			// Choosing the 90-day plan first makes the create request carry plan_days 90.
			a.findViewById(R.id.plano_90).performClick();
			a.findViewById(R.id.nota_pix).performClick();
			assertTrue(Apoio.esperar(() -> visivel(a, R.id.pix_qr)));
			assertTrue(s.pedidos.get(0).contains("\"plan_days\":90"));
			assertEquals("PIX-COPIA", texto(a, R.id.pix_codigo));
			a.findViewById(R.id.pix_copiar).performClick();
			ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("PIX-COPIA", cm.getPrimaryClip().getItemAt(0).getText().toString());

			// The pending status reply keeps the screen asking; a second request within 7 s shows
			// a status query went out with payment id p1.
			assertTrue(Apoio.esperar(() -> s.pedidos.size() == 2, 7000));
			assertTrue(s.pedidos.get(1).contains("\"payment_id\":\"p1\""));
			// Switching the scripted reply to approved lets the next status query reveal the new
			// code and the continue button.
			s.responder("/api/payment/status", 200, APROVADO);
			assertTrue(Apoio.esperar(() -> visivel(a, R.id.pix_codigo_ativacao), 7000));
			assertEquals("NOVO-CODI-GO12", texto(a, R.id.pix_codigo_ativacao));
			a.findViewById(R.id.pix_continuar).performClick();
			assertEquals(MainActivity.class.getName(), Apoio.proxima().getComponent().getClassName());
			assertTrue(Licenca.temCodigoValidoLocal(Apoio.app()));
		}
	}

	@Test
	public void pixRecusadoParaComAMensagemEPermiteOutroQr() throws Exception {
		String[][] casos = {
				{"not_found", "Pagamento não encontrado. Gere outro QR Code."},
				{"invalid_amount", "Valor do pagamento incorreto. Fale com o suporte."},
				{"rejected", "Pagamento não aprovado. Gere outro QR Code."}};
		try (ServidorFalso s = new ServidorFalso()) {
			s.responder("/api/payment/create", 200, PAGAMENTO);
			TelaAtivacaoActivity a = tela(null);
			// Each round taps Pix again on the same screen, so a refusal must leave room to ask
			// for a new QR; once the refusal message shows, the QR must be hidden.
			for (String[] c : casos) {
				s.responder("/api/payment/status", 200, "{\"status\":\"" + c[0] + "\"}");
				a.findViewById(R.id.nota_pix).performClick();
				esperarTexto(a, R.id.pix_status, c[1], 8000);
				assertFalse(visivel(a, R.id.pix_qr));
			}
		}
	}

	@Test
	public void renovarPeloMenuPerfilPagaOCodigoSalvoEMostraANovaData() throws Exception {
		// The code saved for the active user here is the one the renewal create request must
		// carry.
		Apoio.usuarioAtivo();
		try (ServidorFalso s = new ServidorFalso()) {
			MainActivity home = Apoio.abrirHome().get();
			((ViewGroup) home.findViewById(R.id.acoes)).getChildAt(1).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			ListView itens = d.getListView();
			// The last entry of the Perfil dialog is Renovar acesso; tapping it starts activation
			// with the renovar extra set to true.
			assertEquals("Renovar acesso", itens.getItemAtPosition(itens.getCount() - 1));
			shadowOf(d).clickOnItem(itens.getCount() - 1);
			Intent it = Apoio.proxima();
			assertTrue(it.getBooleanExtra("renovar", false));

			s.responder("/api/payment/create", 200, PAGAMENTO);
			s.responder("/api/payment/status", 200, APROVADO);
			TelaAtivacaoActivity a = tela(it);
			// In renewal mode the code field, the activate button and the title are all hidden.
			assertFalse(visivel(a, R.id.campo_codigo) || visivel(a, R.id.btn_ativar) || visivel(a, R.id.titulo_ativacao));
			a.findViewById(R.id.nota_pix).performClick();
			esperarTexto(a, R.id.pix_status, "Renovado! Seu acesso agora vai até 20/05/2031", 8000);
			// Picks the create request by its method and path prefix, because status queries also
			// land in pedidos.
			assertTrue(s.pedidos.stream().anyMatch(p -> p.startsWith("POST /api/payment/create")
					&& p.contains("\"code\":\"" + Apoio.CODIGO + "\"")));
		}
	}

	@Test
	public void verificacaoAoAbrirAHome() throws Exception {
		Apoio.usuarioAtivo();
		try (ServidorFalso s = new ServidorFalso()) {
			// A not_found reply to the check made when the home opens must close the home, open
			// activation with that motivo and clear the saved code.
			s.responder("/api/license/check", 200, "{\"valid\":false,\"reason\":\"not_found\"}");
			MainActivity home = Apoio.abrirHome().get();
			assertTrue(Apoio.esperar(home::isFinishing));
			assertEquals("not_found", paraAtivacao());
			assertEquals("", Licenca.codigoSalvo(Apoio.app()));
		}
		// With no server at all the same check gets no answer; the home must stay open for 1 s and
		// the code must be kept.
		Apoio.usuarioAtivo();
		MainActivity home = Apoio.abrirHome().get();
		assertFalse(Apoio.esperar(home::isFinishing, 1000));
		assertEquals(Apoio.CODIGO, Licenca.codigoSalvo(Apoio.app()));
	}

	/** Background check from a plain activity: the motivo it leads to, null when it lets the user stay. */
	private static String verificar() {
		// A bare Activity is enough to host the check; the wait gives it up to 1 s to start
		// something, and null comes back when nothing was started.
		Licenca.verificarEmFundo(Robolectric.buildActivity(Activity.class).setup().get());
		Apoio.esperar(() -> shadowOf(Apoio.app()).peekNextStartedActivity() != null, 1000);
		Intent it = Apoio.proxima();
		return it == null ? null : it.getStringExtra("motivo");
	}

	@Test
	public void toleranciaOfflineERecusas() throws Exception {
		// No server runs in this part, so each check is offline: a last good check 6 days ago is
		// tolerated, 8 days ago is not.
		long dia = 24L * 60 * 60 * 1000, agora = System.currentTimeMillis();
		Apoio.ativar();
		Apoio.app().getSharedPreferences("licenca", Context.MODE_PRIVATE).edit()
				.putLong("ultima_check_ok_ms", agora - 6 * dia).commit();
		assertEquals(null, verificar());
		Apoio.app().getSharedPreferences("licenca", Context.MODE_PRIVATE).edit()
				.putLong("ultima_check_ok_ms", agora - 8 * dia).commit();
		assertEquals("sem_conexao", verificar());
		Apoio.app().getSharedPreferences("licenca", Context.MODE_PRIVATE).edit()
				.putLong("ultima_check_ok_ms", agora).putLong("expira_em_ms", agora - 1000).commit();
		assertEquals("sem_conexao", verificar());

		try (ServidorFalso s = new ServidorFalso()) {
			// Apoio.ativar restores the code before each round; afterwards only device_limit keeps
			// it, while blocked and expired clear it.
			for (String motivo : new String[]{"device_limit", "blocked", "expired"}) {
				Apoio.ativar();
				s.responder("/api/license/check", 200, "{\"valid\":false,\"reason\":\"" + motivo + "\"}");
				assertEquals(motivo, verificar());
				assertEquals(motivo.equals("device_limit") ? Apoio.CODIGO : "", Licenca.codigoSalvo(Apoio.app()));
			}
		}
	}

	@Test
	public void datasIsoEMotivos() {
		// Whole-second and millisecond ISO forms in UTC both parse, the second 123 ms later than
		// the first; other formats and null give 0.
		assertEquals(1937044800000L, Licenca.parseIsoMillis("2031-05-20T12:00:00Z"));
		assertEquals(1937044800123L, Licenca.parseIsoMillis("2031-05-20T12:00:00.123Z"));
		assertEquals(0, Licenca.parseIsoMillis("20/05/2031"));
		assertEquals(0, Licenca.parseIsoMillis(null));
		String[] motivos = {"expired", "blocked", "not_found", "device_limit", "sem_conexao"};
		// Each of the five known reasons maps to its own non-empty text, while an unknown reason
		// or null gives empty text.
		assertEquals(5, Arrays.stream(motivos).map(Licenca::textoMotivo).filter(t -> t.length() > 0).distinct().count());
		assertEquals("", Licenca.textoMotivo("outro"));
		assertEquals("", Licenca.textoMotivo(null));
	}

	@Test
	public void atualizacaoBaixaConfereEAbreOInstalador() throws Exception {
		Apoio.usuarioAtivo();
		// 3000 bytes of 7 and their SHA-256 in lowercase hex make the genuine package; the first
		// download serves 3000 zero bytes, the same size with a different hash.
		byte[] apk = new byte[3000];
		Arrays.fill(apk, (byte) 7);
		StringBuilder sha = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
		try (ServidorFalso s = new ServidorFalso()) {
			s.responder("/api/version", 200, "{\"version_code\":326,\"version_name\":\"3.26\",\"apk_url\":\"" + s.url()
					+ "/novo.apk\",\"apk_size\":3000,\"apk_sha256\":\"" + sha + "\"}");
			s.responder("/novo.apk", 200, new byte[3000]);
			MainActivity home = Apoio.abrirHome().get();
			ViewGroup raiz = home.findViewById(R.id.raiz);
			// The update banner is expected as the second child of raiz, with the offer text
			// naming version_name as its first child.
			assertTrue(Apoio.esperar(() -> raiz.getChildAt(1) instanceof ViewGroup
					&& ((ViewGroup) raiz.getChildAt(1)).getChildAt(0) instanceof TextView
					&& ((TextView) ((ViewGroup) raiz.getChildAt(1)).getChildAt(0)).getText().toString()
					.equals("⬇ Nova versão 3.26 disponível — tocar para atualizar")));
			View banner = raiz.getChildAt(1);
			banner.performClick();
			// A download of the right size but a different hash is refused with a toast.
			assertTrue(Apoio.esperar(() -> "Download corrompido — tente de novo.".equals(ShadowToast.getTextOfLatestToast())));
			s.responder("/novo.apk", 200, apk);
			banner.performClick();
			assertTrue(Apoio.esperar(() -> shadowOf(Apoio.app()).peekNextStartedActivity() != null));
			Intent it = Apoio.proxima();
			// Correct bytes lead to a VIEW intent for an ApkProvider content URI named after
			// version_name, whose stream returns exactly the downloaded bytes.
			assertEquals(Intent.ACTION_VIEW, it.getAction());
			Uri uri = it.getData();
			assertEquals("content://" + ApkProvider.AUTHORITY + "/iptv-mbe-3.26.apk", uri.toString());
			// Not closed: closing a ParcelFileDescriptor under Robolectric needs --add-opens java.base/java.io.
			assertArrayEquals(apk, home.getContentResolver().openInputStream(uri).readAllBytes());
		}
	}
}
