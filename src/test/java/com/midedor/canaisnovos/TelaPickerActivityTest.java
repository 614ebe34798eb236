/*
 * Opens the profile picker the way the app does, by starting MainActivity and taking the picker
 * intent it produces. The tests check the listed rows and then follow each choice through the
 * intents that Apoio.proxima hands back. nomes reads each row's label, where "(atual)" marks the
 * active profile.
 */
package com.midedor.canaisnovos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelaPickerActivityTest {

	private static List<String> nomes(LinearLayout lista) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lista.getChildCount(); i++) {
			// The label is each row's second child.
			out.add(((TextView) ((ViewGroup) lista.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		return out;
	}

	private static LinearLayout abrirSeletor() {
		// MainActivity started with no intent must lead to the picker, which the next assert
		// checks.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent it = Apoio.proxima();
		assertEquals(TelaPickerActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(TelaPickerActivity.class, it).setup().get().findViewById(R.id.lista_perfis);
	}

	@Test
	public void cadaAberturaMostraOsPerfisEEscolherInfantilAbreAHomeDele() {
		Apoio.usuarioAtivo();
		Perfis.criar(Apoio.app(), "Sala");
		LinearLayout lista = abrirSeletor();
		// The rows are the main profile, Infantil, the profile just made, and a final "Novo
		// perfil" row.
		assertEquals(Arrays.asList("Principal (atual)", "Infantil", "Sala", "Novo perfil"), nomes(lista));

		// Row 1 is Infantil. Choosing it makes that profile active, and the home it opens names it
		// on its second action button.
		lista.getChildAt(1).performClick();
		Intent home = Apoio.proxima();
		assertTrue(home.getBooleanExtra("perfil_escolhido", false));
		assertTrue(Perfis.ehInfantil(Apoio.app()));
		MainActivity m = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		LinearLayout acoes = m.findViewById(R.id.acoes);
		assertEquals("Perfil: Infantil", ((Button) acoes.getChildAt(1)).getText().toString());
	}

	@Test
	public void novoPerfilCriaEntraEFicaNaLista() {
		Apoio.usuarioAtivo();
		LinearLayout lista = abrirSeletor();
		// The last row leads to TelaPerfilActivity with the novo_perfil flag set.
		lista.getChildAt(lista.getChildCount() - 1).performClick();
		Intent it = Apoio.proxima();
		assertTrue(it.getBooleanExtra("novo_perfil", false));
		TelaPerfilActivity tela = Robolectric.buildActivity(TelaPerfilActivity.class, it).setup().get();
		((EditText) tela.findViewById(R.id.campo_nome)).setText("Vovó");
		LinearLayout avatares = (LinearLayout) ((ViewGroup) tela.findViewById(R.id.linha_avatares)).getChildAt(0);
		avatares.getChildAt(0).performClick();
		tela.findViewById(R.id.btn_criar).performClick();
		assertTrue(Apoio.proxima().getBooleanExtra("perfil_escolhido", false));
		assertEquals("Vovó", Perfis.getNomeAtivo(Apoio.app()));
		assertEquals(Avatares.PACK[0], Perfis.getAvatar(Apoio.app(), Perfis.getAtivo(Apoio.app())));
		assertEquals("Principal", Perfis.nomeDe(Apoio.app(), ""));

		// The new profile is now active, so a fresh picker moves "(atual)" from Principal to Vovó.
		assertEquals(Arrays.asList("Principal", "Infantil", "Vovó (atual)", "Novo perfil"), nomes(abrirSeletor()));
	}
}
