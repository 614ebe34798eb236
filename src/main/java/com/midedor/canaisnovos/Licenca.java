package com.midedor.canaisnovos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Licenca de assinatura.
 *
 * O backend e a FONTE DA VERDADE:
 *   - verificarEmFundo(activity): checa o codigo salvo no servidor
 *     (se o servidor rejeitar, o codigo e apagado). SEM REDE: se ja verificou online alguma
 *     vez e expiraEm ainda nao passou, libera por ate 7 dias (tolerancia offline).
 *   - ativarEmFundo(code, cb): valida um codigo digitado contra o servidor.
 *   - enviarHeartbeatEmFundo: um POST por canal informado.
 *   - APK auto-update: GET /api/version -> se version_code maior que o instalado, avisa o callback.
 *
 * Usa HttpURLConnection nativo.
 */
public class Licenca {

	/** Servidor da API. POST /api/license/check, /api/payment/create, /api/payment/status, /api/heartbeat, GET /api/version
	 *  A propriedade de sistema licenca.api, se houver, aponta as chamadas para outro servidor. */
	public static final String API_BASE = "http://203.0.113.10";

	/** Sem rede + ultima verificacao online OK: ainda libera por ate 7 dias. */
	private static final long   GRACA_OFFLINE_MS = 7L * 24 * 60 * 60 * 1000;
	private static final int    TIMEOUT_MS       = 10000;
	private static final String PREFS            = "licenca";
	private static final String CHAVE_CODIGO     = "codigo";
	private static final String CHAVE_EXPIRA_EM  = "expira_em_ms";
	private static final String CHAVE_ULTIMA_OK  = "ultima_check_ok_ms"; // ultima verificacao ONLINE que deu OK
	private static final String CHAVE_DEVICE_ID  = "device_id";           // id estavel deste aparelho

	public static final int OK       = 0;
	public static final int INVALIDO = 1;
	public static final int SEM_REDE = 2;

	public interface AoAtivar { void aoAtivar(Resultado r); }

	public static class Resultado {
		public int  codigo   = SEM_REDE;  // OK / INVALIDO / SEM_REDE
		public String motivo = "sem_conexao"; // "expired" | "blocked" | "not_found" | "device_limit" | ...
		public long expiraEmMs = 0;        // ISO do servidor convertido em millis (0 se N/A)
	}

	// ----------------------------------------------------------------
	// SharedPreferences e estado local
	// ----------------------------------------------------------------

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String codigoSalvo(Context ctx) {
		String c = prefs(ctx).getString(CHAVE_CODIGO, "");
		return c != null ? c : "";
	}

	/**
	 * Tem codigo salvo e, pelo ultimo estado conhecido, a licenca nao venceu?
	 */
	public static boolean temCodigoValidoLocal(Context ctx) {
		if (codigoSalvo(ctx).length() == 0) return false;
		long expira = prefs(ctx).getLong(CHAVE_EXPIRA_EM, 0L);
		return expira > System.currentTimeMillis();
	}

	/** Motivo para mostrar na TelaAtivacao: null sem codigo salvo, senao "expired". */
	public static String motivoLocal(Context ctx) {
		if (codigoSalvo(ctx).length() == 0) return null;
		return "expired";
	}

	/** Persiste a ativacao validada (codigo + expiraEm + marca a verificacao online agora). */
	public static void salvarAtivacao(Context ctx, String codigo, long expiraEmMs) {
		prefs(ctx).edit()
				.putString(CHAVE_CODIGO, codigo)
				.putLong(CHAVE_EXPIRA_EM, expiraEmMs)
				.putLong(CHAVE_ULTIMA_OK, System.currentTimeMillis())
				.commit();
	}

	/** Apaga o codigo (usar quando o servidor rejeita). */
	public static void limparCodigo(Context ctx) {
		prefs(ctx).edit().remove(CHAVE_CODIGO).remove(CHAVE_EXPIRA_EM).commit();
	}

	/** Id estavel deste aparelho (persistido; android_id, exceto o valor conhecido repetido, senao UUID aleatorio). */
	public static String getDeviceId(Context ctx) {
		SharedPreferences p = prefs(ctx);
		String id = p.getString(CHAVE_DEVICE_ID, "");
		if (id != null && id.length() > 0) return id;
		String android = null;
		try { android = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception ignored) {}
		if (android == null || android.length() == 0 || "9774d56d682e549c".equals(android)) {
			android = "mbe-" + UUID.randomUUID().toString();
		}
		p.edit().putString(CHAVE_DEVICE_ID, android).commit();
		return android;
	}

	// ----------------------------------------------------------------
	// HTTP (nunca chamar na UI thread)
	// ----------------------------------------------------------------

	private static String lerTudo(InputStream is) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String linha;
		while ((linha = br.readLine()) != null) sb.append(linha);
		br.close();
		return sb.toString();
	}

	private static String httpGet(String caminho) throws Exception {
		HttpURLConnection c = null;
		try {
			URL url = new URL(System.getProperty("licenca.api", API_BASE) + caminho);
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestMethod("GET");
			int code = c.getResponseCode();
			if (code != 200) throw new IOException("HTTP " + code);
			return lerTudo(c.getInputStream());
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private static String httpPost(String caminho, String json) throws Exception {
		HttpURLConnection c = null;
		try {
			URL url = new URL(System.getProperty("licenca.api", API_BASE) + caminho);
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			byte[] body = json.getBytes("UTF-8");
			c.setFixedLengthStreamingMode(body.length); // corpo de tamanho conhecido, sem bufferizar
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.flush();
			os.close();
			int code = c.getResponseCode();
			if (code != 200) throw new IOException("HTTP " + code);
			return lerTudo(c.getInputStream());
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private static String jsonEscape(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') b.append("\\\"");
			else if (ch == '\\') b.append("\\\\");
			else if (ch == '\n') b.append("\\n");
			else if (ch == '\r') b.append("\\r");
			else if (ch == '\t') b.append("\\t");
			else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		}
		return b.toString();
	}

	/** Converte ISO "2026-08-01T12:00:00.000Z" em millis (0 se vazio ou invalido). */
	public static long parseIsoMillis(String iso) {
		if (iso == null || iso.length() == 0) return 0;
		String[] pads = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
		for (String pattern : pads) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return sdf.parse(iso).getTime();
			} catch (Exception ignored) {}
		}
		return 0;
	}

	/** SHA-256 do arquivo em hex minusculo ("" em qualquer falha). */
	public static String sha256Arquivo(File arquivo) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			FileInputStream fis = new FileInputStream(arquivo);
			byte[] buf = new byte[8192];
			int lidos;
			while ((lidos = fis.read(buf)) > 0) md.update(buf, 0, lidos);
			fis.close();
			byte[] hash = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < hash.length; i++) sb.append(String.format("%02x", hash[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// ----------------------------------------------------------------
	// API
	// ----------------------------------------------------------------

	/** POST /api/license/check — so valid==true conta como valida. */
	private static Resultado checarNoServidor(Context ctx, String codigo) {
		Resultado r = new Resultado();
		try {
			String json = "{\"code\":\"" + jsonEscape(codigo) + "\",\"device_id\":\"" + jsonEscape(getDeviceId(ctx)) + "\"}";
			String resp = httpPost("/api/license/check", json);
			JSONObject o = new JSONObject(resp);
			if (o.optBoolean("valid", false)) {
				r.codigo = OK;
				r.motivo = "";
				r.expiraEmMs = parseIsoMillis(o.optString("expires_at", ""));
			} else {
				r.codigo = INVALIDO;
				r.motivo = o.optString("reason", "not_found");
			}
		} catch (Exception e) {
			r.codigo = SEM_REDE;
			r.motivo = "sem_conexao";
		}
		return r;
	}

	/**
	 * Verificacao completa (decide ok/invalido/rede). Trabalho de rede — SEMPRE chamar fora da UI thread.
	 * Implementa a regra dos 7 dias offline.
	 */
	private static Resultado verificarAgora(Context ctx) {
		String codigo = codigoSalvo(ctx);
		if (codigo.length() == 0) {
			Resultado r = new Resultado();
			r.codigo = INVALIDO; r.motivo = "not_found"; return r;
		}

		Resultado noServidor = checarNoServidor(ctx, codigo);
		if (noServidor.codigo == OK) {
			salvarAtivacao(ctx, codigo, noServidor.expiraEmMs); // renova expiraEm local + marca verificacao
			return noServidor;
		}
		if (noServidor.codigo == INVALIDO) {
			if ("device_limit".equals(noServidor.motivo)) {
				// Limite de aparelhos: nao limpa nada — so repassa o motivo.
				return noServidor;
			}
			limparCodigo(ctx); // rejeitado pelo servidor: derruba agora
			return noServidor;
		}

		// SEM REDE: tolerancia offline (so se JA validou online alguma vez e ainda nao expirou).
		long agora = System.currentTimeMillis();
		long expiraEm = prefs(ctx).getLong(CHAVE_EXPIRA_EM, 0L);
		long ultimaOk = prefs(ctx).getLong(CHAVE_ULTIMA_OK, 0L);
		if (expiraEm > agora && (agora - ultimaOk) <= GRACA_OFFLINE_MS) {
			noServidor.codigo = OK;
			noServidor.motivo = "graca_offline";
		}
		return noServidor;
	}

	/** Checa em background; se invalido -> TelaAtivacao. Nunca bloqueia a UI. */
	public static void verificarEmFundo(final Activity activity) {
		final Context appCtx = activity.getApplicationContext();
		new Thread(new Runnable() { @Override public void run() {
			final Resultado r = verificarAgora(appCtx);
			if (r.codigo == OK) return;
			new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
				if (activity.isFinishing()) return;
				irParaAtivacao(activity, r.motivo);
			}});
		}}).start();
	}

	/** Valida um codigo digitado contra o servidor em background; o callback roda na UI thread. */
	public static void ativarEmFundo(final Context ctx, final String codigo, final AoAtivar callback) {
		final Context appCtx = ctx.getApplicationContext();
		new Thread(new Runnable() { @Override public void run() {
			final Resultado r = checarNoServidor(appCtx, codigo);
			if (r.codigo == OK) salvarAtivacao(appCtx, codigo, r.expiraEmMs);
			new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
				callback.aoAtivar(r);
			}});
		}}).start();
	}

	// ----------------------------------------------------------------
	// Pagamento via Pix
	// Chamar tudo fora da UI thread.
	// ----------------------------------------------------------------

	public static class PixInfo {
		public String paymentId = "";
		public String status = "";
		public String qrCode = "";            // copia-e-cola
		public String qrCodeBase64 = "";
		public String ticketUrl = "";
	}

	public static class PixStatus {
		public String status = "";
		public String code = "";
		public long expiraEmMs = 0;
	}

	/** POST /api/payment/create. Se codigoOpcional tiver 14 caracteres, e enviado junto como "code".
	 *  Devolve null em qualquer falha. */
	public static PixInfo criarPagamentoPix(Context ctx, int planDias) {
		return criarPagamentoPix(ctx, planDias, "");
	}

	public static PixInfo criarPagamentoPix(Context ctx, int planDias, String codigoOpcional) {
		try {
			String json = "{\"device_id\":\"" + jsonEscape(getDeviceId(ctx)) + "\",\"plan_days\":" + planDias
					+ ((codigoOpcional != null && codigoOpcional.length() == 14)
					   ? ",\"code\":\"" + jsonEscape(codigoOpcional) + "\"" : "")
					+ "}";
			String resp = httpPost("/api/payment/create", json);
			JSONObject o = new JSONObject(resp);
			if (!o.optBoolean("ok", false)) return null;
			PixInfo p = new PixInfo();
			p.paymentId = o.optString("payment_id", "");
			p.status = o.optString("status", "");
			p.qrCode = o.optString("qr_code", "");
			p.qrCodeBase64 = o.optString("qr_code_base64", "");
			p.ticketUrl = o.optString("ticket_url", "");
			if (p.paymentId.length() == 0) return null;
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	/** POST /api/payment/status (body JSON com payment_id e device_id). Devolve null em falha. */
	public static PixStatus consultarPagamentoPix(Context ctx, String paymentId) {
		try {
			String json = "{\"payment_id\":\"" + jsonEscape(paymentId) + "\",\"device_id\":\"" + jsonEscape(getDeviceId(ctx)) + "\"}";
			String resp = httpPost("/api/payment/status", json);
			JSONObject o = new JSONObject(resp);
			PixStatus s = new PixStatus();
			s.status = o.optString("status", "");
			s.code = o.optString("code", "");
			s.expiraEmMs = parseIsoMillis(o.optString("expires_at", ""));
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	public static void irParaAtivacao(Activity activity, String motivoExtra) {
		Intent it = new Intent(activity, TelaAtivacaoActivity.class);
		if (motivoExtra != null && motivoExtra.length() > 0) it.putExtra("motivo", motivoExtra);
		activity.startActivity(it);
		activity.finish();
	}

	/** Frase amigavel para o motivo ("" se desconhecido). */
	public static String textoMotivo(String motivo) {
		if ("expired".equals(motivo)) return "Seu código expirou. Digite um novo código para continuar.";
		if ("blocked".equals(motivo)) return "Este código foi bloqueado. Fale com o suporte.";
		if ("not_found".equals(motivo)) return "Código não encontrado. Confira e tente de novo.";
		if ("device_limit".equals(motivo))
			return "Este código já está em uso em 2 aparelhos. Para usar em outro aparelho, "
					+ "libere um aparelho no painel ou fale com o suporte.";
		if ("sem_conexao".equals(motivo))
			return "Sem internet para verificar sua licença. Conecte-se e toque em ATIVAR.";
		return "";
	}

	// ----------------------------------------------------------------
	// APK auto-update
	// ----------------------------------------------------------------

	public static class VersaoInfo {
		public int versionCode = 0;
		public String versionName = "";
		public String apkUrl = "";
		public long apkSize = 0;
		public String apkSha256 = "";
	}

	public interface AoVerVersao { void aoVerVersao(VersaoInfo v); }

	private static int versionCodeInstalado(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Chama /api/version em background; se houver versao maior que a instalada, avisa na UI thread. */
	public static void verificarVersaoEmFundo(final Context ctx, final AoVerVersao callback) {
		final Context appCtx = ctx.getApplicationContext();
		new Thread(new Runnable() { @Override public void run() {
			try {
				String resp = httpGet("/api/version");
				JSONObject o = new JSONObject(resp);
				final VersaoInfo v = new VersaoInfo();
				v.versionCode = o.optInt("version_code", 0);
				v.versionName = o.optString("version_name", "");
				v.apkUrl = o.optString("apk_url", "");
				v.apkSize = o.optLong("apk_size", 0);
				v.apkSha256 = o.optString("apk_sha256", "");
				if (v.versionCode <= 0 || v.versionCode <= versionCodeInstalado(appCtx) || v.apkUrl.length() == 0) return;
				new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
					callback.aoVerVersao(v);
				}});
			} catch (Exception ignored) {}
		}}).start();
	}

	// ----------------------------------------------------------------
	// Heartbeat. Fire-and-forget.
	// ----------------------------------------------------------------

	public static void enviarHeartbeatEmFundo(final Context ctx, final String canal) {
		final String codigo = codigoSalvo(ctx);
		if (codigo.length() == 0) return;
		final Context appCtx = ctx.getApplicationContext();
		final String canalFinal = canal == null ? "" : canal;
		new Thread(new Runnable() { @Override public void run() {
			try {
				String json = "{\"code\":\"" + jsonEscape(codigo) + "\",\"channel\":\"" + jsonEscape(canalFinal)
						+ "\",\"device_id\":\"" + jsonEscape(getDeviceId(appCtx)) + "\"}";
				httpPost("/api/heartbeat", json);
			} catch (Exception ignored) {}
		}}).start();
	}
}
