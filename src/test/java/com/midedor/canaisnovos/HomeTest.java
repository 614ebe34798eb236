/*
 * Robolectric tests of the home screen, opened through Apoio.abrirHome with a saved activation set
 * before each test. Helpers walk the view tree. Rows sit under R.id.fileiras: each has its title
 * at child 0 and a scroller at child 1, whose inner line holds a spacer followed by the cards. The
 * grid adapter holds the filtered results, and the action buttons sit under R.id.acoes. Tests that
 * need saved state write it to SharedPreferences before opening the home.
 */
package com.midedor.canaisnovos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void ativo() {
		Apoio.usuarioAtivo();
	}

	/**
	 * Advances the main looper's clock by ms and runs any delayed posts that fall due, which lets
	 * tests cross the debounce and rotation timers.
	 */
	static void passar(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Button acao(Activity a, int i) {
		return (Button) ((ViewGroup) a.findViewById(R.id.acoes)).getChildAt(i);
	}

	static List<String> titulos(Activity a) {
		ViewGroup f = a.findViewById(R.id.fileiras);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < f.getChildCount(); i++) {
			out.add(((TextView) ((ViewGroup) f.getChildAt(i)).getChildAt(0)).getText().toString());
		}
		return out;
	}

	static ViewGroup fileira(Activity a, String titulo) {
		ViewGroup f = a.findViewById(R.id.fileiras);
		return (ViewGroup) f.getChildAt(titulos(a).indexOf(titulo));
	}

	// Cartoes vinculados da fileira (o filho 0 da linha e o espacador).
	static List<View> cartoes(ViewGroup fileira) {
		// Child 1 is the scroller and its child 0 is the card line. Cards start at index 1 because
		// index 0 is the spacer.
		ViewGroup linha = (ViewGroup) ((ViewGroup) fileira.getChildAt(1)).getChildAt(0);
		List<View> out = new ArrayList<View>();
		for (int i = 1; i < linha.getChildCount(); i++) out.add(linha.getChildAt(i));
		return out;
	}

	static List<String> nomes(ViewGroup fileira) {
		List<String> out = new ArrayList<String>();
		for (View v : cartoes(fileira)) out.add(((TextView) v.findViewById(R.id.nome)).getText().toString());
		return out;
	}

	static View cartao(Activity a, String titulo, String nome) {
		ViewGroup f = fileira(a, titulo);
		return cartoes(f).get(nomes(f).indexOf(nome));
	}

	static List<String> grade(Activity a) {
		Adapter ad = ((GridView) a.findViewById(R.id.grade)).getAdapter();
		List<String> out = new ArrayList<String>();
		// Grid items are MainActivity.Channel objects, and the test reads their name field.
		for (int i = 0; i < ad.getCount(); i++) out.add(((MainActivity.Channel) ad.getItem(i)).name);
		return out;
	}

	@Test
	public void homeMostraContadorHeroEFileirasEVinculaAsDemaisAosPoucos() {
		ActivityController<MainActivity> c = Apoio.abrirHome();
		MainActivity a = c.get();
		// With nothing hidden and no search, the counter shows every loaded channel out of the
		// total.
		assertEquals("28 de 28 canais", texto(a, R.id.contador));
		assertEquals(asList("HBO", "SBT", "Anime Ação", "Pluto TV Cine Clássicos"), nomes(fileira(a, "CONTINUAR ASSISTINDO")));
		assertEquals(asList("HBO", "Premiere", "ESPN", "Globo RJ", "SBT", "Cartoon Network"), nomes(fileira(a, "TOP 10")));
		assertTrue(titulos(a).containsAll(asList("DESENHOS", "MÚSICA", "PLUTO", "SAMSUNG", "LG", "DRAMA")));
		assertFalse(titulos(a).contains("RECOMENDADOS PRA VOCÊ"));
		ViewGroup f = a.findViewById(R.id.fileiras);
		// At open, a row near the top already has cards while the last row is still empty. After 1
		// s of looper time every row is filled, so binding is spread over delayed posts.
		assertTrue(cartoes((ViewGroup) f.getChildAt(5)).size() > 0);
		assertTrue(cartoes((ViewGroup) f.getChildAt(f.getChildCount() - 1)).isEmpty());
		passar(1000);
		for (int i = 0; i < f.getChildCount(); i++) assertFalse(cartoes((ViewGroup) f.getChildAt(i)).isEmpty());
		assertEquals(asList("Pixote", "Orfeu Negro"), nomes(fileira(a, "CINEMA NOVO")));

		assertEquals("Anime Ação", texto(a, R.id.hero_nome));
		// The hero name changes after 3 s of looper time, so it rotates on a timer.
		passar(3000);
		assertEquals("Pluto TV Cine Clássicos", texto(a, R.id.hero_nome));

		// Opening a card starts PlayerActivity. After pause and resume, the recommendations row
		// appears and the opened channel leads the continue-watching row.
		cartao(a, "ESPN", "ESPN").performClick();
		assertEquals(PlayerActivity.class.getName(), Apoio.proxima().getComponent().getClassName());
		c.pause().resume();
		passar(0);
		assertEquals(asList("ESPN 2", "Premiere"), nomes(fileira(a, "RECOMENDADOS PRA VOCÊ")));
		assertEquals("ESPN", nomes(fileira(a, "CONTINUAR ASSISTINDO")).get(0));
	}

	@Test
	public void regrasDasFileiras() {
		// Seeds play counts of 3 and 2 keyed by stream URL before opening. The expected row order
		// and the recommendations follow from these counts.
		Apoio.app().getSharedPreferences("contagens", Context.MODE_PRIVATE).edit()
				.putString("https://tv.canaisnovos.example/hbo/index.m3u8", "3")
				.putString("https://plex.canaisnovos.example/premiere/master.m3u8", "2").commit();
		MainActivity a = Apoio.abrirHome().get();
		List<String> t = titulos(a);
		assertEquals(asList("CONTINUAR ASSISTINDO", "TOP 10", "RECOMENDADOS PRA VOCÊ", "HBO", "ESPN"), t.subList(0, 5));
		assertEquals(2, Collections.frequency(t, "HBO"));
		assertEquals(1, Collections.frequency(t, "NOTÍCIAS"));
		assertFalse(t.contains("BAND"));
		assertEquals(asList("Pluto TV Cine Clássicos", "HBO 2"), nomes(fileira(a, "RECOMENDADOS PRA VOCÊ")));
	}

	@Test
	public void buscaIgnoraAcentoECaixaDepoisDaPausa() {
		MainActivity a = Apoio.abrirHome().get();
		((EditText) a.findViewById(R.id.busca)).setText("CLASSICOS");
		// After 200 ms the grid is still hidden, and by 250 ms it is showing, so the search runs
		// after a pause between the two. The uppercase query without accents matches an accented
		// mixed-case name.
		passar(200);
		assertEquals(View.GONE, a.findViewById(R.id.grade).getVisibility());
		passar(50);
		assertEquals(View.VISIBLE, a.findViewById(R.id.grade).getVisibility());
		assertEquals(asList("Pluto TV Cine Clássicos"), grade(a));
		assertEquals("1 de 28 canais", texto(a, R.id.contador));
	}

	@Test
	public void chipsFiltramEAbremWebcamsEFilmes() {
		// Seeds one favorite URL before opening, so the favorites chip has exactly one result.
		Apoio.app().getSharedPreferences("favoritos", Context.MODE_PRIVATE).edit()
				.putString("urls", "https://tv.canaisnovos.example/sbt/index.m3u8").commit();
		MainActivity a = Apoio.abrirHome().get();
		ViewGroup chips = a.findViewById(R.id.chips);
		// Chips are addressed by position. Index 4 filters the grid to two channels, index 1 to
		// the seeded favorite, and index 0 returns to the home scroll with the full grid.
		chips.getChildAt(4).performClick();
		assertEquals(asList("ESPN", "ESPN 2"), grade(a));
		chips.getChildAt(1).performClick();
		assertEquals(asList("SBT"), grade(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.grade).getVisibility());
		chips.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rolagem_inicial).getVisibility());
		assertEquals(28, grade(a).size());

		// Chip 10 replaces the rows with collapsed groups marked "↓" and hides the hero. Tapping a
		// group's title expands it ("↑") and fills it, and tapping again collapses it and hides
		// its content. Back restores the home rows instead of closing.
		chips.getChildAt(10).performClick();
		assertEquals(asList("↓ PARANÁ — FOZ DO IGUAÇU", "↓ PARANÁ — LONDRINA", "↓ SÃO PAULO — RODA RICO", "↓ ANIMAIS", "↓ ESPAÇO"),
				titulos(a));
		assertEquals(View.GONE, a.findViewById(R.id.hero).getVisibility());
		ViewGroup cam = fileira(a, "↓ ANIMAIS");
		cam.getChildAt(0).performClick();
		assertEquals("↑ ANIMAIS", titulos(a).get(3));
		assertEquals(asList("Panda Vermelho"), nomes(cam));
		cam.getChildAt(0).performClick();
		assertEquals("↓ ANIMAIS", titulos(a).get(3));
		assertEquals(View.GONE, cam.getChildAt(1).getVisibility());
		a.onBackPressed();
		assertEquals("CONTINUAR ASSISTINDO", titulos(a).get(0));

		// Chip 11 shows only the film rows. Back again restores the hero and home rows, and the
		// activity keeps running.
		chips.getChildAt(11).performClick();
		assertEquals(asList("CINEMA NOVO", "DRAMA"), titulos(a));
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.hero).getVisibility());
		assertEquals("CONTINUAR ASSISTINDO", titulos(a).get(0));
		assertFalse(a.isFinishing());
	}

	@Test
	public void opcoesFavoritamEscondemERestauram() {
		MainActivity a = Apoio.abrirHome().get();
		// In the long-press menu, item 0 toggles the favorite (its label flips between the two
		// states) and item 1 hides the channel.
		cartao(a, "TOP 10", "SBT").performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("★ Favoritar", shadowOf(d).getItems()[0].toString());
		shadowOf(d).clickOnItem(0);
		passar(0);
		assertEquals(asList("SBT"), nomes(fileira(a, "FAVORITOS - TV")));

		cartao(a, "TOP 10", "SBT").performLongClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remover dos favoritos", shadowOf(d).getItems()[0].toString());
		shadowOf(d).clickOnItem(0);
		passar(0);
		assertFalse(titulos(a).contains("FAVORITOS - TV"));

		cartao(a, "TOP 10", "SBT").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		passar(0);
		assertFalse(nomes(fileira(a, "TOP 10")).contains("SBT"));
		// A hidden channel lowers the counter's first number. The restore button shows the hidden
		// count and disappears once the channels are restored.
		assertEquals("27 de 28 canais", texto(a, R.id.contador));
		Button restaurar = a.findViewById(R.id.restaurar);
		assertEquals(View.VISIBLE, restaurar.getVisibility());
		assertEquals("Restaurar canais escondidos (1)", restaurar.getText().toString());
		restaurar.performClick();
		passar(0);
		assertEquals(View.GONE, restaurar.getVisibility());
		assertTrue(nomes(fileira(a, "TOP 10")).contains("SBT"));
		assertEquals("28 de 28 canais", texto(a, R.id.contador));
	}

	@Test
	public void temaAlternaEFicaGuardado() {
		ActivityController<MainActivity> c = Apoio.abrirHome();
		assertEquals("Tema: Escuro", acao(c.get(), 0).getText().toString());
		acao(c.get(), 0).performClick();
		passar(0);
		assertEquals("Tema: Claro", acao(c.get(), 0).getText().toString());
		// The activity is destroyed and reopened, so the theme label can only come from saved
		// state.
		c.pause().stop().destroy();
		assertEquals("Tema: Claro", acao(Apoio.abrirHome().get(), 0).getText().toString());
	}

	@Test
	public void surpreendaMeAbreUmCanalVisivelComAListaVisivel() {
		String escondido = "https://tv.canaisnovos.example/sbt/index.m3u8";
		// One URL is saved as hidden before opening. The random pick must leave it out of the list
		// it sends, which gives 27 entries.
		Apoio.app().getSharedPreferences("canais_escondidos", Context.MODE_PRIVATE).edit()
				.putString("urls", escondido).commit();
		MainActivity a = Apoio.abrirHome().get();
		acao(a, 2).performClick();
		Intent it = Apoio.proxima();
		assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
		List<String> urls = it.getStringArrayListExtra("lista_urls");
		assertEquals(27, urls.size());
		assertFalse(urls.contains(escondido));
		// indice must point at the chosen URL and name in the parallel lists, the same slots the
		// player's zapear reads.
		assertEquals(it.getStringExtra("url"), urls.get(it.getIntExtra("indice", -1)));
		assertEquals(it.getStringExtra("name"), it.getStringArrayListExtra("lista_nomes").get(it.getIntExtra("indice", -1)));
	}
}
