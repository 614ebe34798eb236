/*
 * Drives the player from the home screen under Robolectric. abrir clicks a chip, finds a channel
 * by its shown name, clicks its card and builds the PlayerActivity from the intent that follows.
 * The tests then read VideoView's private fields, fire the video's listeners through its shadow or
 * send keys. The zapping test opens ServidorFalso first so that heartbeats are recorded, and the
 * favourite test goes back to the same home controller.
 */
package com.midedor.canaisnovos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * Child positions in the home's chips row; abrir clicks the chip at the given position.
	 */
	private static final int CLASSICOS = 2, LG = 8, RADIO = 9, FILMES = 11;

	/** A shown TextView with this text. */
	private static View achar(View v, String texto) {
		// Depth-first in child order, and the first match wins; a view that is not shown cuts off
		// its whole subtree, because no descendant of a hidden view counts as shown.
		if (!v.isShown()) return null;
		if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = achar(((ViewGroup) v).getChildAt(i), texto);
			if (r != null) return r;
		}
		return null;
	}

	/** In the open home: picks a chip, taps the channel's card and builds the player it starts. */
	private static PlayerActivity abrir(MainActivity home, int chip, String nome) {
		((ViewGroup) home.findViewById(R.id.chips)).getChildAt(chip).performClick();
		View raiz = home.getWindow().getDecorView();
		// The rows are filled after the chip click, so the lookup is retried through
		// Apoio.esperar; the assert fails the test if the name never shows.
		assertTrue(Apoio.esperar(() -> achar(raiz, nome) != null));
		View card = achar(raiz, nome);
		while (!card.isClickable() && !(card.getParent() instanceof AdapterView)) card = (View) card.getParent();
		if (card.getParent() instanceof AdapterView) {
			AdapterView<?> grade = (AdapterView<?>) card.getParent();
			grade.performItemClick(card, grade.getPositionForView(card), 0);
		} else {
			card.performClick();
		}
		return Robolectric.buildActivity(PlayerActivity.class, Apoio.proxima()).setup().get();
	}

	private static Object campo(Object o, String nome) throws Exception {
		// The field is looked up on VideoView itself rather than on the object's class, so
		// VideoView's own private state such as mUri and mHeaders is reachable.
		Field f = VideoView.class.getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String texto(PlayerActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void canalDaHomeTocaComRefererEMostraCarregandoErroEFim() throws Exception {
		Apoio.usuarioAtivo();
		PlayerActivity p = abrir(Apoio.abrirHome().get(), LG, "Globo RJ");
		VideoView video = p.findViewById(R.id.video);
		assertEquals("https://lg.canaisnovos.example/globo-rj/index.m3u8", campo(video, "mUri").toString());
		assertEquals("https://globo.canaisnovos.example/", ((Map<?, ?>) campo(video, "mHeaders")).get("Referer"));
		View aviso = p.findViewById(R.id.rolagem_erro);
		assertEquals(p.getString(R.string.carregando), texto(p, R.id.erro));

		ShadowVideoView sv = shadowOf(video);
		// The listeners are called by hand with no player. Prepared hides the message, error shows
		// it with the channel error, and completion swaps in the end-of-broadcast text.
		sv.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, aviso.getVisibility());
		sv.getOnErrorListener().onError(null, 1, 0);
		assertEquals(View.VISIBLE, aviso.getVisibility());
		assertEquals(p.getString(R.string.erro_canal), texto(p, R.id.erro));
		sv.getOnCompletionListener().onCompletion(null);
		assertEquals(p.getString(R.string.fim_transmissao), texto(p, R.id.erro));
	}

	@Test
	public void radioMostraSeuPainelEFilmeSuaBarraQueBusca() {
		Apoio.usuarioAtivo();
		MainActivity home = Apoio.abrirHome().get();
		PlayerActivity r = abrir(home, RADIO, "Rádio BandNews FM");
		assertEquals(View.VISIBLE, r.findViewById(R.id.audio_modo).getVisibility());
		assertEquals("Rádio BandNews FM", texto(r, R.id.audio_rotulo));
		assertEquals(View.GONE, r.findViewById(R.id.seek_barra).getVisibility());

		PlayerActivity f = abrir(home, FILMES, "Pixote");
		assertEquals(View.GONE, f.findViewById(R.id.audio_modo).getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.seek_barra).getVisibility());
		VideoView video = f.findViewById(R.id.video);
		shadowOf(video).setDuration(90000);
		// A duration of 90000 ms is 1 min 30 s, hence "1:30"; the label is read only after one
		// second of main-looper time, so work the player posts for later has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1:30", texto(f, R.id.seek_duracao));
		SeekBar bar = f.findViewById(R.id.seek_bar);
		// One right press moves playback to 4500 ms, a twentieth of the 90000 ms duration.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(4500, video.getCurrentPosition());
	}

	@Test
	public void cimaEBaixoTrocamDeCanalMostrandoONomeComUmHeartbeatCada() throws Exception {
		Apoio.usuarioAtivo();
		MainActivity home = Apoio.abrirHome().get();
		// The server exists before the player opens, so every heartbeat goes to it and lands in
		// srv.pedidos; closing it at the end of the block puts the licenca.api property back.
		try (ServidorFalso srv = new ServidorFalso()) {
			PlayerActivity p = abrir(home, CLASSICOS, "HBO");
			List<String> vistos = new ArrayList<String>();
			int[] teclas = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP,
					KeyEvent.KEYCODE_CHANNEL_DOWN};
			for (int tecla : teclas) {
				// The presses take the player from HBO down to HBO 2, up to HBO, channel-up to SBT
				// and channel-down back to HBO.
				p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
				vistos.add(texto(p, R.id.zap_nome));
			}
			assertEquals(Arrays.asList("HBO 2", "HBO", "SBT", "HBO"), vistos);
			assertEquals(View.VISIBLE, p.findViewById(R.id.zap_nome).getVisibility());

			Supplier<List<String>> beats = () -> {
				List<String> l = new ArrayList<String>();
				// The list is copied because the server thread may still append to it. The regex
				// keeps only each heartbeat's channel, and the sort makes the check independent of
				// arrival order.
				for (String s : new ArrayList<String>(srv.pedidos)) {
					if (s.startsWith("POST /api/heartbeat")) l.add(s.replaceAll(".*\"channel\":\"([^\"]*)\".*", "$1"));
				}
				l.sort(null);
				return l;
			};
			// Five beats are expected: one for opening on HBO and one for each of the four zaps.
			Apoio.esperar(() -> beats.get().size() >= 5);
			// The condition never holds, so this is a plain 300 ms wait; a late sixth beat would
			// still be counted and would fail the assert.
			Apoio.esperar(() -> false, 300); // nenhum a mais
			assertEquals(Arrays.asList("HBO", "HBO", "HBO", "HBO 2", "SBT"), beats.get());
		}
	}

	@Test
	public void favoritoDoPlayerApareceNaHomeAoVoltar() {
		Apoio.usuarioAtivo();
		ActivityController<MainActivity> home = Apoio.abrirHome();
		PlayerActivity p = abrir(home.get(), LG, "Globo RJ");
		TextView fav = p.findViewById(R.id.btn_favorito);
		fav.performClick();
		assertEquals("Desfavoritar", fav.getText().toString());

		((ViewGroup) home.get().findViewById(R.id.chips)).getChildAt(0).performClick();
		// Chip 0 is chosen on the same home, and pause and resume give the home the resume it
		// would get on returning from the player.
		home.pause().resume();
		ViewGroup fileiras = home.get().findViewById(R.id.fileiras);
		View fileira = null;
		// Keeps the row whose first child, its title, contains "FAVORITOS - TV"; if several rows
		// match, the last one wins.
		for (int i = 0; i < fileiras.getChildCount(); i++) {
			View c = fileiras.getChildAt(i);
			if (c instanceof ViewGroup && ((TextView) ((ViewGroup) c).getChildAt(0)).getText().toString().contains("FAVORITOS - TV")) fileira = c;
		}
		assertNotNull(fileira);
		View f = fileira;
		assertTrue(Apoio.esperar(() -> achar(f, "Globo RJ") != null));
	}
}
