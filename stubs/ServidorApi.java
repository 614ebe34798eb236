/*
 * Stand-in for the app's backend (Licenca's API), for runs on this machine; it is not the real service.
 *   java stubs/ServidorApi.java PORTA [--licenca-fora] [--apk ARQUIVO --version-code N --version-name X]
 * Licence part: POST /api/license/check always refuses ({"valid":false,"reason":"not_found"}); with
 *   --licenca-fora it answers HTTP 503, so a run behind a saved activation sees the licence server as
 *   unreachable and the app applies its own 7-day offline rule. Nothing here ever passes the check.
 * Billing part: POST /api/payment/create gives a new pending payment (copy-and-paste code built from
 *   what was sent, a small PNG, a ticket_url); POST /api/payment/status answers "pending" for a payment
 *   it created and "not_found" otherwise. It never approves a payment.
 * POST /api/heartbeat prints code, channel and device_id. GET /api/version describes the APK named by
 *   --apk (404 without it) and serves the file at /apk/NOME.
 * JDK only (com.sun.net.httpserver, javax.imageio); the JSON bodies are read with a small regex.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ServidorApi {

	static final Set<String> pagamentos = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int porta = Integer.parseInt(args[0]);
		boolean licencaFora = false;
		File apk = null;
		String versionCode = "0", versionName = "";
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--licenca-fora")) licencaFora = true;
			else if (args[i].equals("--apk")) apk = new File(args[++i]);
			else if (args[i].equals("--version-code")) versionCode = args[++i];
			else if (args[i].equals("--version-name")) versionName = args[++i];
		}
		final boolean fora = licencaFora;
		final File arquivo = apk;
		final String vc = versionCode, vn = versionName;

		HttpServer http = HttpServer.create(new InetSocketAddress(porta), 0);
		http.createContext("/api/license/check", t -> {
			corpo(t);
			if (fora) responder(t, 503, "{\"error\":\"unavailable\"}");
			else responder(t, 200, "{\"valid\":false,\"reason\":\"not_found\"}");
		});
		http.createContext("/api/payment/create", t -> {
			String c = corpo(t);
			String dias = campo(c, "plan_days");
			if (!Set.of("30", "60", "90", "365").contains(dias)) {
				responder(t, 200, "{\"ok\":false}");
				return;
			}
			String id = UUID.randomUUID().toString();
			pagamentos.add(id);
			String qr = "PIX-STANDIN|payment_id=" + id + "|plan_days=" + dias + "|device_id=" + campo(c, "device_id")
					+ (campo(c, "code").isEmpty() ? "" : "|code=" + campo(c, "code"));
			responder(t, 200, "{\"ok\":true,\"payment_id\":\"" + id + "\",\"status\":\"pending\",\"qr_code\":\""
					+ escapar(qr) + "\",\"qr_code_base64\":\"" + png(qr) + "\",\"ticket_url\":\"http://"
					+ t.getRequestHeaders().getFirst("Host") + "/pagamento/" + id + "\"}");
		});
		http.createContext("/api/payment/status", t -> {
			String id = campo(corpo(t), "payment_id");
			responder(t, 200, "{\"status\":\"" + (pagamentos.contains(id) ? "pending" : "not_found") + "\"}");
		});
		http.createContext("/api/heartbeat", t -> {
			String c = corpo(t);
			System.out.println("heartbeat: code=" + campo(c, "code") + " channel=" + campo(c, "channel")
					+ " device_id=" + campo(c, "device_id"));
			responder(t, 200, "{\"ok\":true}");
		});
		http.createContext("/api/version", t -> {
			corpo(t);
			if (arquivo == null) {
				responder(t, 404, "{\"version_code\":0}");
				return;
			}
			byte[] b = Files.readAllBytes(arquivo.toPath());
			String sha = HexFormat.of().formatHex(sha256(b));
			responder(t, 200, "{\"version_code\":" + vc + ",\"version_name\":\"" + escapar(vn) + "\",\"apk_url\":\"http://"
					+ t.getRequestHeaders().getFirst("Host") + "/apk/" + arquivo.getName() + "\",\"apk_size\":"
					+ b.length + ",\"apk_sha256\":\"" + sha + "\"}");
		});
		http.createContext("/apk/", t -> {
			corpo(t);
			if (arquivo == null || !t.getRequestURI().getPath().equals("/apk/" + arquivo.getName())) {
				responder(t, 404, "");
				return;
			}
			byte[] b = Files.readAllBytes(arquivo.toPath());
			t.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			t.sendResponseHeaders(200, b.length);
			t.getResponseBody().write(b);
			t.close();
		});
		http.start();
		System.out.println("ServidorApi (stand-in) em http://127.0.0.1:" + porta + (fora ? " — licença fora do ar (503)" : ""));
	}

	static String corpo(HttpExchange t) throws java.io.IOException {
		String c = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(t.getRequestMethod() + " " + t.getRequestURI().getPath() + " " + c);
		return c;
	}

	static void responder(HttpExchange t, int status, String json) throws java.io.IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		t.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) t.getResponseBody().write(b);
		t.close();
	}

	/** Valor de "nome" no JSON (texto ou número), "" se não houver. */
	static String campo(String json, String nome) {
		Matcher m = Pattern.compile("\"" + nome + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
		if (!m.find()) return "";
		return m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
	}

	static String escapar(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static byte[] sha256(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(b);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** PNG 200x200 em base64: grade 25x25 de quadrados pretos tirados do SHA-256 do texto (não é um QR de verdade). */
	static String png(String texto) {
		try {
			byte[] h = sha256(texto.getBytes(StandardCharsets.UTF_8));
			BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 200; y++) {
				for (int x = 0; x < 200; x++) {
					int bit = (y / 8) * 25 + x / 8;
					boolean preto = ((h[(bit / 8) % h.length] >> (bit % 8)) & 1) == 1;
					img.setRGB(x, y, preto ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			return "";
		}
	}
}
