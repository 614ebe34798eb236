/*
 * Sends a stream URL to a Chromecast on the same network by speaking the Cast v2 socket protocol
 * directly. transmitir starts a background thread that runs mDNS discovery (DescobertaMdns)
 * alongside one SSDP M-SEARCH round, merges the two result lists by IP, and shows a chooser dialog
 * on the UI thread. Picking an entry starts another thread that runs enviar. enviar posts to the
 * DIAL endpoint, opens TLS to port 8009, and exchanges length-prefixed protobuf frames built by
 * mensagem and read by lerMensagem and parseMensagem. Results reach the user only as toasts, and
 * the one piece of mutable state is the mDNS device list, which NSD callbacks fill under its lock.
 */
package com.midedor.canaisnovos;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Transmissão para o Chromecast (protocolo Cast v2), feita direto na mesma Wi-Fi,
 * sem a biblioteca do Google.
 *
 * Caminho:
 *   1. Descoberta mDNS (serviço "_googlecast._tcp") junto com SSDP (DIAL na
 *      239.255.255.250:1900) para achar os Chromecasts na rede.
 *   2. Acorda a app do Receiver pela API DIAL HTTP (http://IP:8008/apps/CC1AD845).
 *   3. Conecta via TLS ao IP:8009, frames length-prefixed de protobuf na mão.
 *   4. Manda CONNECT e GET_STATUS, espera a transportId no RECEIVER_STATUS, abre
 *      a conexão virtual com ela (CONNECT) e manda um LOAD com requestId,
 *      contentId = a URL do stream, streamType BUFFERED e um contentType derivado
 *      da extensão da URL.
 */
public final class CastClient {

    /**
     * Namespace for CONNECT messages, sent first to receiver-0 and later to the session's
     * transportId.
     */
    private static final String NS_CONEXAO = "urn:x-cast:com.google.cast.tp.connection";

    private static final String NS_RECEIVER = "urn:x-cast:com.google.cast.receiver";

    private static final String NS_MIDIA = "urn:x-cast:com.google.cast.media";

    /**
     * App id placed in the DIAL POST path by lancarApp.
     */
    private static final String APP_RECEIVER = "CC1AD845";

    private static final int PORTA_CAST = 8009;

    private static final int PORTA_DIAL = 8008;

    private static final String TIPO_MDNS = "_googlecast._tcp.local";

    /**
     * Used both as the TCP connect timeout and as the window for waiting on RECEIVER_STATUS.
     */
    private static final int TIMEOUT_CONEXAO_MS = 6_000;

    /**
     * SSDP socket read timeout, and also the length of the SSDP listen window.
     */
    private static final int TIMEOUT_DESC_MS = 3_000;

    /**
     * Total mDNS window, counted from iniciar, so the time spent in SSDP counts toward it.
     */
    private static final int TIMEOUT_DESC_TOTAL_MS = 5_000;

    /**
     * One discovered device. ip is the key used to remove duplicates across both discovery paths,
     * and nome falls back to ip when empty.
     */
    private static class Dispositivo {
        String nome;
        String ip;
    }

    /**
     * Decoded string fields of one frame. A field missing from the frame stays null, so callers
     * check payload for null and call equals on the constant.
     */
    private static class Mensagem {
        String origem, destino, namespace, payload;
    }

    /**
     * Descobre os Chromecasts numa thread própria e abre um seletor para o usuário
     * escolher o aparelho.
     */
    public static void transmitir(final Activity act, String url, String referer) {
        // Returns silently when there is no activity or the URL is empty.
        if (act == null || url == null || url.length() == 0) return;

        toast(act, "Procurando aparelhos...");

        // Discovery blocks for seconds (SSDP about 3 s, mDNS up to 5 s from its start), so it runs
        // off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final List<Dispositivo> achados = descobrir(act);
                    if (achados.isEmpty()) {
                        toast(act, "Nenhum aparelho encontrado — verifica se o Chromecast e o celular estão na mesma Wi-Fi");
                        return;
                    }
                    final String[] nomes = new String[achados.size()];
                    for (int i = 0; i < achados.size(); i++) nomes[i] = achados.get(i).nome;
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            // Skips the dialog if the activity is already finishing by the time
                            // discovery ends.
                            if (act.isFinishing()) return;
                            new android.app.AlertDialog.Builder(act)
                                    .setTitle("Transmitir para")
                                    .setItems(nomes,
                                            new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(android.content.DialogInterface d,
                                                                    int which) {
                                                    // which indexes achados directly because nomes was
                                                    // filled in the same order.
                                                    final Dispositivo dev = achados.get(which);
                                                    // enviar does blocking network I/O, so each
                                                    // selection gets its own thread.
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            enviar(act, dev, url);
                                                        }
                                                    }).start();
                                                }
                                            })
                                    .show();
                        }
                    });
                } catch (Exception e) {
                    // Any exception from discovery, such as a socket that cannot be created, ends
                    // in this generic toast.
                    toast(act, "Falha ao procurar o Chromecast.");
                }
            }
        }).start();
    }

    /**
     * Junta o mDNS (nativo) com o SSDP. Quem aparecer pelos dois entra uma vez só.
     */
    private static List<Dispositivo> descobrir(Activity act) throws Exception {
        // mDNS starts first so it keeps running while SSDP blocks in its receive loop;
        // aguardarEParar then waits only for what remains of the 5 s window.
        DescobertaMdns mdns = new DescobertaMdns(act);
        mdns.iniciar();

        final List<Dispositivo> ssdp = descobrirSsdp();

        mdns.aguardarEParar();

        // Junta o que o mDNS achou só de quem o SSDP ainda não tinha mostrado.
        for (Dispositivo d : mdns.achados())
            if (!temIp(ssdp, d.ip)) ssdp.add(d);

        // Returns the SSDP list itself, now extended. SSDP entries come first and keep their DIAL
        // friendlyName when both paths find the same IP.
        return ssdp;
    }

    private static boolean temIp(List<Dispositivo> lista, String ip) {
        // A null ip counts as already present, so a device without an address is never added.
        if (ip == null) return true;
        for (Dispositivo d : lista) if (ip.equals(d.ip)) return true;
        return false;
    }

    /**
     * Sends one M-SEARCH for the DIAL service and collects each distinct host taken from the
     * LOCATION header of the replies.
     */
    private static List<Dispositivo> descobrirSsdp() throws Exception {
        List<Dispositivo> achados = new ArrayList<Dispositivo>();

        String busca = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: urn:dial-multiscreen-org:service:dial:1\r\n"
                + "\r\n";
        byte[] payload = busca.getBytes("UTF-8");

        java.net.DatagramSocket sock = new java.net.DatagramSocket();
        try {
            sock.setSoTimeout(TIMEOUT_DESC_MS);
            // The system property cast.ssdp can replace the target address; the default is the
            // SSDP multicast group.
            java.net.InetAddress grupo = java.net.InetAddress.getByName(System.getProperty("cast.ssdp", "239.255.255.250"));
            sock.send(new java.net.DatagramPacket(payload, payload.length, grupo, 1900));

            // The loop ends at the deadline or at the first receive timeout. A receive started
            // just before the deadline can still block for the full 3 s.
            long fim = System.currentTimeMillis() + TIMEOUT_DESC_MS;
            // The buffer is reused for every reply, and a datagram longer than 4096 bytes is cut
            // off.
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < fim) {
                try {
                    java.net.DatagramPacket pkt = new java.net.DatagramPacket(buf, buf.length);
                    sock.receive(pkt);
                    String resp = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");

                    String loc = cabecalho(resp, "LOCATION:");
                    if (loc == null) continue;

                    String ip = ipDeUrl(loc);
                    // Replies from a host already listed are dropped.
                    if (ip == null || temIp(achados, ip)) continue;

                    Dispositivo d = new Dispositivo();
                    d.ip = ip;
                    // This HTTP fetch blocks inside the receive loop, so it uses up part of the
                    // same listen window.
                    d.nome = nomeDoDispositivo(loc);
                    if (d.nome == null || d.nome.length() == 0) d.nome = ip;
                    achados.add(d);
                } catch (java.net.SocketTimeoutException e) {
                    break;
                }
            }
        } finally {
            sock.close();
        }
        return achados;
    }

    /** Pega o friendlyName da descrição DIAL, se houver. */
    private static String nomeDoDispositivo(String location) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(location).openConnection();
            // Short timeouts keep one slow device from stalling the SSDP loop for long.
            con.setConnectTimeout(2_000);
            con.setReadTimeout(2_000);
            java.io.InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) >= 0) out.write(b, 0, n);
            in.close();
            String xml = new String(out.toByteArray(), "UTF-8");
            int i = xml.indexOf("<friendlyName>");
            int f = xml.indexOf("</friendlyName>");
            // 14 is the length of "<friendlyName>". For example, "<friendlyName> Sala
            // </friendlyName>" gives "Sala".
            if (i >= 0 && f > i) return xml.substring(i + 14, f).trim();
        } catch (Exception e) {
            // sem nome: cai no IP
        } finally {
            if (con != null) con.disconnect();
        }
        return null;
    }

    /** Lança o app receptor (APP_RECEIVER) pela API DIAL. */
    private static void lancarApp(String ip) throws Exception {
        URL url = new URL("http://" + ip + ":" + PORTA_DIAL + "/apps/" + APP_RECEIVER);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(3_000);
        con.setReadTimeout(3_000);
        // DIAL launches an app with a POST to /apps/<id> on port 8008.
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        OutputStream out = con.getOutputStream();
        // The body is empty; opening the output stream is what sends it as a POST with a body.
        out.write(new byte[0]);
        out.flush();
        out.close();
        try {
            // The response code is read only to complete the request. Any status or error is
            // ignored, so a failed launch shows up only later in the Cast exchange.
            con.getResponseCode();
        } catch (Exception e) {
        }
        con.disconnect();
        try {
            // This fixed pause gives the receiver app time to start before the TLS connection is
            // opened.
            Thread.sleep(800);
        } catch (InterruptedException e) {
        }
    }

    private static void enviar(final Activity act, Dispositivo dev, String url) {
        SSLSocket sock = null;
        try {
            lancarApp(dev.ip);

            sock = conectarTls(dev.ip);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();

            // The connection to receiver-0 must be opened before GET_STATUS, because the
            // RECEIVER_STATUS reply carries the running app's transportId.
            enviarMensagem(out, "sender-0", "receiver-0", NS_CONEXAO, "{\"type\":\"CONNECT\"}");
            enviarMensagem(out, "sender-0", "receiver-0", NS_RECEIVER, "{\"type\":\"GET_STATUS\",\"requestId\":1}");

            String transportId = null;
            long fim = System.currentTimeMillis() + TIMEOUT_CONEXAO_MS;
            while (System.currentTimeMillis() < fim) {
                // Reads frames until a RECEIVER_STATUS with a transportId arrives or 6 s pass.
                // Other messages are skipped without any reply.
                Mensagem m = lerMensagem(in, fim);
                if (m == null) break;
                if (NS_RECEIVER.equals(m.namespace) && m.payload != null
                        && m.payload.contains("RECEIVER_STATUS")) {
                    // extrair takes the first "transportId":"..." in the payload, so when several
                    // apps are listed the first one wins.
                    transportId = extrair(m.payload, "transportId");
                    if (transportId != null) break;
                }
            }
            if (transportId == null) {
                toast(act, "O Chromecast não respondeu.");
                return;
            }

            // The URL is escaped so it can sit inside a JSON string literal.
            String contentId = escaparJson(url);
            String contentType = tipoConteudo(url);
            String load = "{\"type\":\"LOAD\",\"requestId\":2,\"media\":{"
                    + "\"contentId\":\"" + contentId + "\","
                    + "\"streamType\":\"BUFFERED\","
                    + "\"contentType\":\"" + contentType + "\""
                    + "},\"autoplay\":true,\"currentTime\":0}";
            // A second CONNECT addressed to transportId opens the virtual connection to the app.
            // The LOAD is sent after it, on the media namespace, to the same id.
            enviarMensagem(out, "sender-0", transportId, NS_CONEXAO, "{\"type\":\"CONNECT\"}");
            enviarMensagem(out, "sender-0", transportId, NS_MIDIA, load);

            boolean falhou = false;
            // Waits 3 s for a media reply. MEDIA_STATUS counts as success and LOAD_FAILED or
            // LOAD_CANCELLED as failure; if nothing arrives in time, the success toast is shown
            // anyway.
            fim = System.currentTimeMillis() + 3_000;
            while (System.currentTimeMillis() < fim) {
                Mensagem m = lerMensagem(in, fim);
                if (m == null) break;
                if (NS_MIDIA.equals(m.namespace) && m.payload != null) {
                    if (m.payload.contains("LOAD_FAILED") || m.payload.contains("LOAD_CANCELLED")) {
                        falhou = true;
                        break;
                    }
                    if (m.payload.contains("MEDIA_STATUS")) break;
                }
            }

            if (falhou) toast(act, "O Chromecast não conseguiu abrir este canal.");
            else toast(act, "Transmitindo para " + dev.nome + ".");
        } catch (Exception e) {
            toast(act, "Não foi possível transmitir para " + dev.nome + ".");
        } finally {
            // The socket is closed on every path, including the early return when no transportId
            // was found.
            if (sock != null) try {
                sock.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * SSLSocket sem validação de certificado: o Chromecast usa um certificado
     * autoassinado na porta Cast.
     */
    private static SSLSocket conectarTls(String ip) throws Exception {
        TrustManager[] confiaTudo = new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { /* sem validação */ }
            public void checkServerTrusted(X509Certificate[] c, String a) { /* sem validação */ }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, confiaTudo, new SecureRandom());

        SSLSocket sock = (SSLSocket) ctx.getSocketFactory().createSocket();
        sock.connect(new InetSocketAddress(ip, PORTA_CAST), TIMEOUT_CONEXAO_MS);
        // The 1 s read timeout makes each readInt in lerMensagem return regularly, so its deadline
        // check can run even when the device sends nothing.
        sock.setSoTimeout(1_000);
        return sock;
    }

    /**
     * Builds one complete frame. Fields 1 and 5 are written as varint 0, and fields 2, 3, 4 and 6
     * as length-delimited UTF-8 strings, followed by the 4-byte length prefix.
     */
    static byte[] mensagem(String origem, String destino, String namespace, String payload)
            throws Exception {
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        // The tag (1 << 3) | 0 = 8 means field 1, wire type 0 (varint).
        escreverVarint(corpo, (1 << 3) | 0);
        escreverVarint(corpo, 0);
        escreverString(corpo, 2, origem);
        escreverString(corpo, 3, destino);
        escreverString(corpo, 4, namespace);
        escreverVarint(corpo, (5 << 3) | 0);
        escreverVarint(corpo, 0);
        escreverString(corpo, 6, payload);

        byte[] proto = corpo.toByteArray();
        ByteArrayOutputStream quadro = new ByteArrayOutputStream();
        // O Cast Socket Protocol usa prefixo de 4 bytes big-endian, não o varint do protobuf.
        quadro.write((proto.length >> 24) & 0xff);
        quadro.write((proto.length >> 16) & 0xff);
        quadro.write((proto.length >> 8) & 0xff);
        quadro.write(proto.length & 0xff);
        quadro.write(proto);
        return quadro.toByteArray();
    }

    private static void enviarMensagem(OutputStream out, String origem, String destino,
                                       String namespace, String payload) throws Exception {
        out.write(mensagem(origem, destino, namespace, payload));
        out.flush();
    }

    /**
     * Writes 7 bits per byte, low group first, with the high bit set on every byte except the
     * last. For example, 300 gives AC 02. The unsigned shift lets a negative value finish after 5
     * bytes.
     */
    private static void escreverVarint(OutputStream out, int valor) throws Exception {
        while ((valor & ~0x7f) != 0) {
            out.write((valor & 0x7f) | 0x80);
            valor >>>= 7;
        }
        out.write(valor);
    }

    private static void escreverString(OutputStream out, int campo, String valor)
            throws Exception {
        // Wire type 2 writes the tag, then the byte length, then the bytes. For example, field 6
        // gets the tag byte 0x32.
        escreverVarint(out, (campo << 3) | 2);
        byte[] b = valor.getBytes("UTF-8");
        escreverVarint(out, b.length);
        out.write(b);
    }

    private static Mensagem lerMensagem(DataInputStream in, long limiteFim) throws Exception {
        while (System.currentTimeMillis() < limiteFim) {
            try {
                // Reads the 4-byte big-endian length. A length of 0 or less, or over 65536,
                // returns null, which callers treat as the end of their wait.
                int tamanho = in.readInt();
                if (tamanho <= 0 || tamanho > 65536) return null;
                byte[] proto = new byte[tamanho];
                in.readFully(proto);
                return parseMensagem(proto);
            } catch (java.net.SocketTimeoutException e) {
                // ainda não chegou nada; tenta de novo até estourar o prazo
            }
        }
        return null;
    }

    /**
     * Skips varint fields and keeps string fields 2, 3, 4 and 6. It stops at any other wire type,
     * or at a length that runs past the buffer, and returns whatever it has decoded so far.
     */
    private static Mensagem parseMensagem(byte[] buffer) throws Exception {
        Mensagem m = new Mensagem();
        int pos = 0;
        while (pos < buffer.length) {
            int[] tag = lerVarint(buffer, pos);
            pos = tag[1];
            int campo = tag[0] >> 3;
            int tipo = tag[0] & 7;

            if (tipo == 0) {
                pos = lerVarint(buffer, pos)[1];
            } else if (tipo == 2) {
                int[] lenR = lerVarint(buffer, pos);
                pos = lenR[1];
                int len = lenR[0];
                if (len < 0 || pos + len > buffer.length) break;
                String valor = new String(buffer, pos, len, "UTF-8");
                pos += len;
                if (campo == 2) m.origem = valor;
                else if (campo == 3) m.destino = valor;
                else if (campo == 4) m.namespace = valor;
                else if (campo == 6) m.payload = valor;
            } else {
                break;
            }
        }
        return m;
    }

    /**
     * Returns {value, next position}. If the buffer ends in the middle of a varint, it returns the
     * partial value with the position at the buffer length.
     */
    private static int[] lerVarint(byte[] buffer, int pos) {
        int res = 0, shift = 0;
        while (pos < buffer.length) {
            int b = buffer[pos++] & 0xff;
            res |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return new int[]{res, pos};
    }

    /**
     * Adivinha o contentType do LOAD pela extensão da URL.
     */
    private static String tipoConteudo(String url) {
        // The query and fragment are removed first, so ".../index.m3u8?token=x" gives
        // application/x-mpegURL. Any path without .m3u8 or .mpd is sent as MPEG-TS.
        int q = url.indexOf('?');
        String semQuery = q >= 0 ? url.substring(0, q) : url;
        int hash = semQuery.indexOf('#');
        String path = (hash >= 0 ? semQuery.substring(0, hash) : semQuery).toLowerCase();
        if (path.contains(".m3u8")) return "application/x-mpegURL";
        if (path.contains(".mpd")) return "application/dash+xml";
        return "video/mp2t";
    }

    private static String escaparJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') sb.append("\\\\");
            else if (c == '"') sb.append("\\\"");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Matches only the exact form "chave":"value", with no spaces around the colon, and returns
     * the text up to the next double quote.
     */
    private static String extrair(String json, String chave) {
        String marcador = "\"" + chave + "\":\"";
        int i = json.indexOf(marcador);
        if (i < 0) return null;
        int f = json.indexOf('"', i + marcador.length());
        if (f < 0) return null;
        return json.substring(i + marcador.length(), f);
    }

    /**
     * Compares each CRLF line as a case-insensitive prefix. The cut uses nome.length(), so nome
     * must include the colon, as in "LOCATION:".
     */
    private static String cabecalho(String http, String nome) {
        String alvo = nome.toLowerCase();
        for (String linha : http.split("\r\n")) {
            if (linha.toLowerCase().startsWith(alvo)) {
                return linha.substring(nome.length()).trim();
            }
        }
        return null;
    }

    private static String ipDeUrl(String url) {
        int i = url.indexOf("://");
        if (i < 0) return null;
        String resto = url.substring(i + 3);
        int barra = resto.indexOf('/');
        String hostPorta = barra >= 0 ? resto.substring(0, barra) : resto;
        int dois = hostPorta.indexOf(':');
        String host = dois >= 0 ? hostPorta.substring(0, dois) : hostPorta;
        return host.length() > 0 ? host : null;
    }

    /**
     * Posts the toast to the UI thread so worker threads can call this.
     */
    private static void toast(final Activity act, final String msg) {
        if (act == null) return;
        act.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Descobre "_googlecast._tcp" pelo Android NSD (mDNS). Resolve cada serviço
     * achado para IP e guarda como Dispositivo. Roda de forma assíncrona;
     * o chamador depois chama aguardarEParar() para esperar e encerrar a descoberta.
     */
    private static class DescobertaMdns {
        private final Activity act;
        private NsdManager nsd;
        private NsdManager.DiscoveryListener ouvinte;
        private NsdManager.ResolveListener resolvedor;
        /**
         * Filled from NSD callback threads and guarded by synchronizing on the list itself.
         */
        private final List<Dispositivo> achados = new ArrayList<Dispositivo>();
        /**
         * Set to true only after discoverServices returns, and checked by aguardarEParar.
         */
        private boolean ativo;
        /**
         * Start of the 5 s window that aguardarEParar waits out.
         */
        private long inicioMs;

        DescobertaMdns(Activity act) {
            this.act = act;
        }

        void iniciar() {
            try {
                if (act == null) return;
                nsd = (NsdManager) act.getSystemService(Context.NSD_SERVICE);
                if (nsd == null) return;

                // Holds the shared handling of resolved services; each per-service listener below
                // forwards its calls to it.
                resolvedor = new NsdManager.ResolveListener() {
                    public void onResolveFailed(NsdServiceInfo si, int codigo) {
                    }

                    public void onServiceResolved(NsdServiceInfo si) {
                        try {
                            java.net.InetAddress addr = si.getHost();
                            if (addr == null) return;
                            String ip = addr.getHostAddress();
                            if (ip == null || ip.length() == 0) return;
                            Dispositivo d = new Dispositivo();
                            d.ip = ip;
                            d.nome = si.getServiceName();
                            if (d.nome == null || d.nome.length() == 0) d.nome = ip;
                            synchronized (achados) {
                                // Duplicates are checked under the lock because resolutions can
                                // report at the same time.
                                if (!temIp(achados, ip)) achados.add(d);
                            }
                        } catch (Exception e) {
                            // resolução individual que falhou não derruba as outras
                        }
                    }
                };

                ouvinte = new NsdManager.DiscoveryListener() {
                    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    }

                    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    }

                    public void onDiscoveryStarted(String serviceType) {
                    }

                    public void onDiscoveryStopped(String serviceType) {
                    }

                    public void onServiceLost(NsdServiceInfo serviceInfo) {
                    }

                    public void onServiceFound(NsdServiceInfo serviceInfo) {
                        try {
                            // Um ouvinte por resolução: o NsdManager recusa o mesmo ouvinte ainda em uso.
                            nsd.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                                public void onResolveFailed(NsdServiceInfo si, int codigo) {
                                    resolvedor.onResolveFailed(si, codigo);
                                }

                                public void onServiceResolved(NsdServiceInfo si) {
                                    resolvedor.onServiceResolved(si);
                                }
                            });
                        } catch (Exception e) {
                            // falha ao resolver este serviço; segue adiante
                        }
                    }
                };

                // Set before discoverServices so the window is counted from the request.
                inicioMs = System.currentTimeMillis();
                nsd.discoverServices(TIPO_MDNS, NsdManager.PROTOCOL_DNS_SD, ouvinte);
                ativo = true;
            } catch (Exception e) {
                // sem NSD; o SSDP cobre o resto
                ativo = false;
            }
        }

        /** Espera o tempo total de descoberta e encerra o discoveryListener. */
        void aguardarEParar() {
            // Returns at once when discovery never started.
            if (!ativo || nsd == null || ouvinte == null) return;

            long fim = inicioMs + TIMEOUT_DESC_TOTAL_MS;
            long restante;
            // Sleeps in steps of at most 200 ms until 5 s after iniciar. An interrupt ends the
            // wait early, but discovery is still stopped.
            while ((restante = fim - System.currentTimeMillis()) > 0) {
                try {
                    Thread.sleep(Math.min(200, restante));
                } catch (InterruptedException e) {
                    // ok: pula para parar
                    break;
                }
            }
            try {
                nsd.stopServiceDiscovery(ouvinte);
            } catch (Exception e) {
                // pode já ter sido parado por conta própria
            }
            ativo = false;
        }

        /**
         * Returns a copy taken under the lock, so the caller can iterate over it while late
         * callbacks keep adding.
         */
        List<Dispositivo> achados() {
            synchronized (achados) {
                return new ArrayList<Dispositivo>(achados);
            }
        }
    }

    /**
     * The class holds only static methods.
     */
    private CastClient() {
    }
}
