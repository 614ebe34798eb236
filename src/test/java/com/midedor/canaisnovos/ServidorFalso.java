/*
 * Test helper: a local HTTP server that plays the app's backend in the tests. Each path answers
 * what the test sets (status and body, 404 otherwise) and every request is recorded as
 * "METHOD /path body". While open, Licenca's requests go to it through licenca.api.
 */
package com.midedor.canaisnovos;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ServidorFalso implements AutoCloseable {

	final List<String> pedidos = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Object[]> respostas = new ConcurrentHashMap<String, Object[]>();
	private final HttpServer http;

	ServidorFalso() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", troca -> {
			InputStream in = troca.getRequestBody();
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			in.transferTo(corpo);
			String caminho = troca.getRequestURI().getPath();
			pedidos.add(troca.getRequestMethod() + " " + caminho + " " + corpo.toString(StandardCharsets.UTF_8));
			Object[] r = respostas.get(caminho);
			byte[] saida = r == null ? new byte[0] : (byte[]) r[1];
			troca.sendResponseHeaders(r == null ? 404 : (Integer) r[0], saida.length == 0 ? -1 : saida.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(saida);
			}
		});
		http.start();
		System.setProperty("licenca.api", url());
	}

	String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	ServidorFalso responder(String caminho, int status, String json) {
		return responder(caminho, status, json.getBytes(StandardCharsets.UTF_8));
	}

	ServidorFalso responder(String caminho, int status, byte[] corpo) {
		respostas.put(caminho, new Object[]{status, corpo});
		return this;
	}

	@Override
	public void close() {
		http.stop(0);
		System.setProperty("licenca.api", Apoio.SEM_SERVIDOR);
	}
}
