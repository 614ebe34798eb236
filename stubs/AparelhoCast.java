/*
 * Stand-in for a Chromecast on this machine: not a device, only the parts of one that CastClient talks to.
 * Start: java stubs/AparelhoCast.java ADDRESS FRIENDLYNAME      (e.g. java stubs/AparelhoCast.java 127.0.0.1 Sala)
 * and run the app with -Dcast.ssdp=ADDRESS (pom.xml's default is 127.0.0.1).
 *  - UDP ADDRESS:1900 (SSDP): answers an M-SEARCH with LOCATION http://ADDRESS:8008/ssdp/device-desc.xml.
 *  - TCP ADDRESS:8008 (DIAL): serves that description with <friendlyName>FRIENDLYNAME</friendlyName> and
 *    accepts POST /apps/CC1AD845 (launch of the receiver app).
 *  - TLS ADDRESS:8009 (Cast v2) with a self-signed certificate made at start by the JDK's keytool: frames
 *    of a 4-byte big-endian length + protobuf CastMessage. As a receiver does, it answers only over a virtual
 *    connection (a CONNECT to that destination first): a GET_STATUS to receiver-0 gets a RECEIVER_STATUS with a
 *    transportId; a LOAD to that transportId gets MEDIA_STATUS, LOAD_FAILED when contentId is empty, or
 *    INVALID_REQUEST without a requestId. Prints each message it drops and each contentId and contentType it loads.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AparelhoCast {

	static final String NS_CONEXAO = "urn:x-cast:com.google.cast.tp.connection";
	static final String NS_RECEIVER = "urn:x-cast:com.google.cast.receiver";
	static final String NS_MIDIA = "urn:x-cast:com.google.cast.media";
	static final String TRANSPORTE = "transporte-1";

	public static void main(String[] args) throws Exception {
		String ip = args[0], nome = args[1];
		String descricao = "http://" + ip + ":8008/ssdp/device-desc.xml";

		HttpServer http = HttpServer.create(new InetSocketAddress(ip, 8008), 0);
		http.createContext("/ssdp/device-desc.xml", t -> {
			byte[] xml = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
					+ "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
					+ "<friendlyName>" + nome + "</friendlyName></device></root>").getBytes(UTF_8);
			t.getResponseHeaders().set("Content-Type", "text/xml");
			t.getResponseHeaders().set("Application-URL", "http://" + ip + ":8008/apps/");
			t.sendResponseHeaders(200, xml.length);
			t.getResponseBody().write(xml);
			t.close();
		});
		http.createContext("/apps/CC1AD845", t -> {
			t.getRequestBody().readAllBytes();
			System.out.println("DIAL: " + t.getRequestMethod() + " /apps/CC1AD845");
			t.getResponseHeaders().set("Location", "http://" + ip + ":8008/apps/CC1AD845/run");
			t.sendResponseHeaders("POST".equals(t.getRequestMethod()) ? 201 : 200, -1);
			t.close();
		});
		http.start();

		ServerSocket tls = servidorTls(ip);
		new Thread(() -> {
			while (true) {
				try {
					Socket s = tls.accept();
					new Thread(() -> sessao(s)).start();
				} catch (IOException e) {
					System.out.println("TLS: " + e);
				}
			}
		}).start();

		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, 1900));
		System.out.println("AparelhoCast \"" + nome + "\" pronto em " + ip + " (SSDP 1900, DIAL 8008, Cast 8009)");
		byte[] buf = new byte[4096];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			if (!new String(buf, 0, p.getLength(), UTF_8).startsWith("M-SEARCH")) continue;
			System.out.println("SSDP: M-SEARCH de " + p.getSocketAddress());
			byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + descricao
					+ "\r\nST: urn:dial-multiscreen-org:service:dial:1\r\n\r\n").getBytes(UTF_8);
			udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
		}
	}

	/** TLS server socket on port 8009 with a self-signed certificate made now in a temporary keystore. */
	static ServerSocket servidorTls(String ip) throws Exception {
		char[] senha = "aparelho".toCharArray();
		File arquivo = File.createTempFile("aparelhocast", ".p12");
		arquivo.delete();
		arquivo.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "cast", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=AparelhoCast",
				"-storetype", "PKCS12", "-keystore", arquivo.getPath(), "-storepass", new String(senha))
				.inheritIO().start();
		if (keytool.waitFor() != 0) throw new IllegalStateException("keytool falhou");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(arquivo)) {
			ks.load(in, senha);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, senha);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getServerSocketFactory().createServerSocket(8009, 50, InetAddress.getByName(ip));
	}

	/** One Cast v2 connection: reads frames until the sender closes it. */
	static void sessao(Socket s) {
		System.out.println("Cast: conexão de " + s.getRemoteSocketAddress());
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			java.util.Set<String> conectados = new java.util.HashSet<>();
			while (true) {
				byte[] proto = new byte[in.readInt()];
				in.readFully(proto);
				String[] m = ler(proto); // m[2] origem, m[3] destino, m[4] namespace, m[6] payload
				String tipo = campo(m[6], "type"), pedido = requestId(m[6]);
				if (NS_CONEXAO.equals(m[4]) && "CONNECT".equals(tipo)) {
					conectados.add(m[3]);
				} else if (!conectados.contains(m[3])) {
					System.out.println("ignorado (sem CONNECT para " + m[3] + "): " + tipo);
				} else if (NS_RECEIVER.equals(m[4]) && "GET_STATUS".equals(tipo)) {
					enviar(out, m[3], m[2], NS_RECEIVER, "{\"type\":\"RECEIVER_STATUS\",\"requestId\":" + pedido
							+ ",\"status\":{\"applications\":[{\"appId\":\"CC1AD845\",\"displayName\":\"Default Media Receiver\","
							+ "\"sessionId\":\"sessao-1\",\"transportId\":\"" + TRANSPORTE + "\"}]}}");
				} else if (NS_MIDIA.equals(m[4]) && "LOAD".equals(tipo) && pedido == null) {
					System.out.println("LOAD sem requestId recusado");
					enviar(out, m[3], m[2], NS_MIDIA, "{\"type\":\"INVALID_REQUEST\",\"reason\":\"INVALID_COMMAND\"}");
				} else if (NS_MIDIA.equals(m[4]) && "LOAD".equals(tipo)) {
					String id = campo(m[6], "contentId"), ct = campo(m[6], "contentType");
					System.out.println("contentId: " + id);
					System.out.println("contentType: " + ct);
					if (id == null || id.isEmpty()) {
						enviar(out, m[3], m[2], NS_MIDIA, "{\"type\":\"LOAD_FAILED\",\"requestId\":" + pedido + "}");
					} else {
						enviar(out, m[3], m[2], NS_MIDIA, "{\"type\":\"MEDIA_STATUS\",\"requestId\":" + pedido + ",\"status\":"
								+ "[{\"mediaSessionId\":1,\"playerState\":\"BUFFERING\",\"media\":{\"contentId\":\""
								+ id + "\",\"contentType\":\"" + ct + "\",\"streamType\":\"BUFFERED\"}}]}");
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Cast: conexão encerrada");
		}
	}

	/** Reads a CastMessage: strings by field number, varint fields skipped. */
	static String[] ler(byte[] b) {
		String[] m = new String[8];
		int[] pos = {0};
		while (pos[0] < b.length) {
			int chave = varint(b, pos);
			if ((chave & 7) == 0) {
				varint(b, pos);
				continue;
			}
			int n = varint(b, pos);
			if ((chave >> 3) < m.length) m[chave >> 3] = new String(b, pos[0], n, UTF_8);
			pos[0] += n;
		}
		return m;
	}

	static int varint(byte[] b, int[] pos) {
		int v = 0;
		for (int desloca = 0; ; desloca += 7) {
			byte x = b[pos[0]++];
			v |= (x & 0x7f) << desloca;
			if (x >= 0) return v;
		}
	}

	/** Writes one frame: 4-byte big-endian length, then the CastMessage. */
	static void enviar(DataOutputStream out, String origem, String destino, String ns, String payload) throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(1 << 3);
		p.write(0); // protocol_version CASTV2_1_0
		texto(p, 2, origem);
		texto(p, 3, destino);
		texto(p, 4, ns);
		p.write(5 << 3);
		p.write(0); // payload_type STRING
		texto(p, 6, payload);
		out.writeInt(p.size());
		p.writeTo(out);
		out.flush();
	}

	static void texto(ByteArrayOutputStream p, int campo, String s) {
		byte[] b = s.getBytes(UTF_8);
		p.write(campo << 3 | 2);
		int n = b.length;
		for (; n >= 0x80; n >>>= 7) p.write(n & 0x7f | 0x80);
		p.write(n);
		p.write(b, 0, b.length);
	}

	/** Digits of "requestId": in the JSON payload, or null. */
	static String requestId(String json) {
		java.util.regex.Matcher r = java.util.regex.Pattern.compile("\"requestId\"\\s*:\\s*(\\d+)").matcher(json == null ? "" : json);
		return r.find() ? r.group(1) : null;
	}

	/** Value of "chave":"..." in the JSON payload as written (no unescaping), or null. */
	static String campo(String json, String chave) {
		String marca = "\"" + chave + "\":\"";
		int i = json == null ? -1 : json.indexOf(marca);
		if (i < 0) return null;
		int f = json.indexOf('"', i + marca.length());
		return f < 0 ? null : json.substring(i + marca.length(), f);
	}
}
