/*
 * Robolectric tests for profiles: naming the main profile on first launch, the home's Perfil menu
 * (create, switch, rename, change photo, delete, copy the code), the channels the child profile
 * sees, and the id and storage rules of Perfis. The helpers drive the home through HomeTest: menu
 * taps action 1, picks an item in the newest AlertDialog, calls HomeTest.passar(0) and returns
 * whatever dialog is newest after that. The tests expect per-profile data in SharedPreferences
 * named p_<id>_<name>, while the main profile, whose id is the empty string, uses the bare name.
 */
package com.midedor.canaisnovos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PerfisTest {

	static Context ctx() {
		return Apoio.app();
	}

	/**
	 * Depth-first search of the view tree, root included, returning the first view of the given
	 * type or null when none is found.
	 */
	static <T> T achar(View v, Class<T> tipo) {
		if (tipo.isInstance(v)) return tipo.cast(v);
		if (!(v instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T t = achar(((ViewGroup) v).getChildAt(i), tipo);
			if (t != null) return t;
		}
		return null;
	}

	// Abre o menu Perfil da home e escolhe o item i; devolve o dialogo que ele abrir.
	static AlertDialog menu(ActivityController<MainActivity> c, int i) {
		HomeTest.acao(c.get(), 1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		HomeTest.passar(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void confirmar(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HomeTest.passar(0);
	}

	/**
	 * Reads the label of home action 1, which the tests expect as Perfil: followed by the active
	 * profile's name.
	 */
	static String perfil(ActivityController<MainActivity> c) {
		return HomeTest.acao(c.get(), 1).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void primeiraAberturaNomeiaOPrincipalEAbreAHome() {
		// A code is active but no profile has been named, so the home must hand over to
		// TelaPerfilActivity.
		Apoio.ativar();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent it = Apoio.proxima();
		assertEquals(TelaPerfilActivity.class.getName(), it.getComponent().getClassName());
		TelaPerfilActivity t = Robolectric.buildActivity(TelaPerfilActivity.class, it).setup().get();
		ViewGroup linha = (ViewGroup) ((ViewGroup) t.findViewById(R.id.linha_avatares)).getChildAt(0);
		// The last avatar in the row is the initial-letter icon; once a name is typed it must
		// equal Avatares' icon for C in the colour derived from casa, at the same width.
		ImageView inicial = achar(linha.getChildAt(linha.getChildCount() - 1), ImageView.class);
		t.findViewById(R.id.btn_criar).performClick();
		// An empty name is refused with a toast and nothing is started.
		assertEquals("Digite um nome para o perfil.", ShadowToast.getTextOfLatestToast());
		assertNull(Apoio.proxima());

		((EditText) t.findViewById(R.id.campo_nome)).setText("casa");
		Bitmap bmp = ((BitmapDrawable) inicial.getDrawable()).getBitmap();
		assertTrue(bmp.sameAs(Avatares.iconeAvatar(t, "", "C", Avatares.corPara("casa"), bmp.getWidth())));
		// Picking the third avatar stores PACK[2] for the main profile, whose id is the empty
		// string.
		linha.getChildAt(2).performClick();
		t.findViewById(R.id.btn_criar).performClick();
		assertEquals(Avatares.PACK[2], Perfis.getAvatar(t, ""));
		Intent home = Apoio.proxima();
		MainActivity m = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertEquals("Perfil: casa", HomeTest.acao(m, 1).getText().toString());
	}

	@Test
	public void menuPerfilCriaRenomeiaTrocaFotoExcluiECopiaOCodigo() {
		Apoio.usuarioAtivo();
		ActivityController<MainActivity> c = Apoio.abrirHome();
		// Item 2 opens a dialog with an avatar row and a name field; the new profile gets id p1
		// and becomes the active one.
		AlertDialog d = menu(c, 2);
		Avatares.LinhaAvatares linha = achar(shadowOf(d).getView(), Avatares.LinhaAvatares.class);
		linha.getChildAt(1).performClick();
		achar(shadowOf(d).getView(), EditText.class).setText("Mãe");
		confirmar(d);
		assertEquals("Perfil: Mãe", perfil(c));
		assertEquals(Avatares.PACK[1], Perfis.getAvatar(ctx(), "p1"));

		d = menu(c, 4);
		achar(shadowOf(d).getView(), EditText.class).setText("Mamãe");
		confirmar(d);
		assertEquals("Perfil: Mamãe", perfil(c));

		d = menu(c, 5);
		achar(shadowOf(d).getView(), Avatares.LinhaAvatares.class).getChildAt(3).performClick();
		confirmar(d);
		assertEquals(Avatares.PACK[3], Perfis.getAvatar(ctx(), "p1"));

		// Waits for the channel count to load, then taps action 2 so profile p1 has
		// continue-watching data that its deletion must later remove.
		Apoio.esperar(() -> HomeTest.texto(c.get(), R.id.contador).contains(" de "));
		HomeTest.acao(c.get(), 2).performClick();
		assertFalse(ctx().getSharedPreferences("p_p1_continuar_assistindo", 0).getAll().isEmpty());
		menu(c, 0);
		assertEquals("Perfil: Principal", perfil(c));
		// With the main profile active, item 6 lists the other profiles; picking one and
		// confirming deletes p1 together with its prefs files.
		d = menu(c, 6);
		assertEquals("Mamãe", shadowOf(d).getItems()[0].toString());
		shadowOf(d).clickOnItem(0);
		confirmar(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Perfis.listarIds(ctx()).isEmpty());
		assertTrue(ctx().getSharedPreferences("p_p1_continuar_assistindo", 0).getAll().isEmpty());
		assertTrue(ctx().getSharedPreferences("p_p1_contagens", 0).getAll().isEmpty());

		menu(c, 1);
		assertEquals("Perfil: Infantil", perfil(c));
		menu(c, 3);
		assertEquals("O perfil Infantil não pode ser renomeado.", ShadowToast.getTextOfLatestToast());
		// With the child profile active, the same item 6 copies the activation code to the
		// clipboard instead.
		menu(c, 6);
		ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(Apoio.CODIGO, cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void infantilSoTemCanaisInfantisESeuTop10() {
		Apoio.usuarioAtivo();
		// Switching to the child profile before the home opens limits the home to the five
		// channels listed below.
		Perfis.trocar(ctx(), Perfis.ID_INFANTIL);
		MainActivity a = Apoio.abrirHome().get();
		List<String> infantis = asList("Anime Ação", "Naruto Shippuden", "Discovery Kids", "Bob Esponja Calça Quadrada",
				"Cartoon Network");
		assertEquals("5 de 5 canais", HomeTest.texto(a, R.id.contador));
		assertEquals("Anime Ação", HomeTest.texto(a, R.id.hero_nome));
		HomeTest.passar(1000);
		// Every row must hold only child channels, and TOP 10 must list four of them in the
		// asserted order.
		for (String t : HomeTest.titulos(a)) assertTrue(t, infantis.containsAll(HomeTest.nomes(HomeTest.fileira(a, t))));
		assertEquals(asList("Discovery Kids", "Cartoon Network", "Bob Esponja Calça Quadrada", "Naruto Shippuden"),
				HomeTest.nomes(HomeTest.fileira(a, "TOP 10")));
		((EditText) a.findViewById(R.id.busca)).setText("o");
		HomeTest.passar(250);
		assertEquals(infantis, HomeTest.grade(a));
	}

	@Test
	public void regrasDosPerfis() {
		Context ctx = ctx();
		// Ids count up from p1 and are not reused: after deleting p2 the next profile is p3.
		assertEquals("p1", Perfis.criar(ctx, "A"));
		assertEquals("p2", Perfis.criar(ctx, "B"));
		assertTrue(Perfis.excluir(ctx, "p2"));
		assertEquals("p3", Perfis.criar(ctx, "C"));
		assertFalse(Perfis.renomear(ctx, "p9", "X"));
		assertFalse(Perfis.excluir(ctx, "p9"));
		// Unknown ids, the main profile's empty id and the child id cannot be deleted.
		assertFalse(Perfis.excluir(ctx, ""));
		assertFalse(Perfis.excluir(ctx, Perfis.ID_INFANTIL));
		assertEquals(asList("p1", "p3"), Perfis.listarIds(ctx));

		// Prefs names stay bare for the main profile and get the p_<id>_ prefix for any other
		// active profile.
		assertEquals("favoritos", Perfis.prefsName(ctx, "favoritos"));
		Perfis.trocar(ctx, "p3");
		assertEquals("p_p3_favoritos", Perfis.prefsName(ctx, "favoritos"));
		ctx.getSharedPreferences("p_p3_favoritos", 0).edit().putString("urls", "x").commit();
		// Deleting the active profile switches back to the main one and empties that profile's
		// prefs files.
		assertTrue(Perfis.excluir(ctx, "p3"));
		assertEquals("", Perfis.getAtivo(ctx));
		assertTrue(ctx.getSharedPreferences("p_p3_favoritos", 0).getAll().isEmpty());
		assertEquals(asList("p1"), Perfis.listarIds(ctx));
	}
}
