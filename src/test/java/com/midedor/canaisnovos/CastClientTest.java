/*
 * Tests the cast flow end to end against a separate Java process running stubs/AparelhoCast.java,
 * which answers as a device named "Sala" on loopback. It also round-trips message frames through
 * CastClient.mensagem and the private parseMensagem. The cast.ssdp property is set in a static
 * initializer so that it is in place before any test runs.
 */
package com.midedor.canaisnovos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastClientTest {

	static {
		System.setProperty("cast.ssdp", "127.0.0.1");
	}

	/** Cast job from the player's button: the stand-in device is found by SSDP, chosen, answers GET_STATUS and loads the stream sent over its own virtual connection; stopped, none is found. */
	@Test
	public void transmiteParaOAparelhoEscolhido() throws Exception {
		// The stream URL is only sent as contentId, so nothing has to serve it.
		String url = "http://127.0.0.1:9/canal/index.m3u8?t=1";
		Intent it = new Intent(Apoio.app(), PlayerActivity.class).putExtra("name", "Canal").putExtra("url", url);
		View transmitir = Robolectric.buildActivity(PlayerActivity.class, it).setup().get().findViewById(R.id.btn_transmitir);
		File saida = File.createTempFile("aparelhocast", ".txt");
		Process aparelho = new ProcessBuilder("java", "stubs/AparelhoCast.java", "127.0.0.1", "Sala")
				.redirectErrorStream(true).redirectOutput(saida).start();
		try {
			// Waits up to 30 s for the process to print "pronto", since "java File.java" compiles
			// the source before it runs.
			assertTrue(Apoio.esperar(() -> ler(saida).contains("pronto"), 30000));
			transmitir.performClick();
			assertEquals("Procurando aparelhos...", ShadowToast.getTextOfLatestToast());
			assertTrue(Apoio.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Transmitir para", shadowOf(d).getTitle().toString());
			assertArrayEquals(new CharSequence[] {"Sala"}, shadowOf(d).getItems());
			shadowOf(d).clickOnItem(0);
			assertTrue(Apoio.esperar(() -> "Transmitindo para Sala.".equals(ShadowToast.getTextOfLatestToast()), 10000));
			// The device's output must contain the sent URL and the HLS content type on
			// consecutive lines.
			assertTrue(ler(saida), ler(saida).contains("contentId: " + url + "\ncontentType: application/x-mpegURL"));
			assertFalse(ler(saida), ler(saida).contains("ignorado") || ler(saida).contains("recusado"));
		} finally {
			// Destroys the process and waits for it to exit, so the second click below finds no
			// device.
			aparelho.destroy();
			saida.delete();
			aparelho.waitFor();
		}
		transmitir.performClick();
		assertTrue(Apoio.esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Nenhum aparelho encontrado"), 15000));
	}

	/** Framing: 4-byte big-endian length, then a protobuf CastClient reads back intact (long UTF-8 payload too). */
	@Test
	public void quadroLidoDeVolta() throws Exception {
		Method parse = CastClient.class.getDeclaredMethod("parseMensagem", byte[].class);
		parse.setAccessible(true);
		// The second payload repeats accented text 40 times. Its UTF-8 length therefore differs
		// from its char count and exceeds 127 bytes, which needs a multi-byte protobuf length.
		for (String payload : new String[] {"{\"type\":\"CONNECT\"}", "{\"contentId\":\"canção-".repeat(40) + "\"}"}) {
			byte[] q = CastClient.mensagem("sender-0", "web-7", "urn:x-cast:com.google.cast.media", payload);
			// The first four bytes, read big-endian, must equal the frame length minus the header;
			// a 100-byte frame carries 0,0,0,96.
			assertEquals(q.length - 4, (q[0] & 0xff) << 24 | (q[1] & 0xff) << 16 | (q[2] & 0xff) << 8 | (q[3] & 0xff));
			// The 4-byte header is stripped before parsing, as a reader would after reading the
			// length.
			Object m = parse.invoke(null, (Object) Arrays.copyOfRange(q, 4, q.length));
			String[] lidos = new String[4];
			String[] nomes = {"origem", "destino", "namespace", "payload"};
			for (int i = 0; i < 4; i++) {
				Field f = m.getClass().getDeclaredField(nomes[i]);
				f.setAccessible(true);
				lidos[i] = (String) f.get(m);
			}
			assertArrayEquals(new String[] {"sender-0", "web-7", "urn:x-cast:com.google.cast.media", payload}, lidos);
		}
	}

	/**
	 * Returns an empty string on a read failure, so waits keep polling while the file is missing.
	 */
	private static String ler(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
