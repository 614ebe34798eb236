/*
 * First-run screen that names the main profile. The user types a name, picks an avatar in a row
 * whose initial and colour follow the typed text, and presses create. That saves the name and
 * avatar under the empty id, makes main active, marks the screen as seen and opens MainActivity in
 * its place. Opened with the extra novo_perfil (from the profile picker), create instead adds a new
 * profile with that name and avatar, makes it active and enters the app under it.
 */
package com.midedor.canaisnovos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TelaPerfilActivity extends Activity {

	private EditText campoNome;
	private Avatares.LinhaAvatares linhaAvatares;
	private boolean novoPerfil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil);
		novoPerfil = getIntent().getBooleanExtra("novo_perfil", false);

		Typeface bebas = null;
		// If the font asset fails to load, bebas stays null and the title and button keep their
		// default typeface.
		try {
			bebas = Typeface.createFromAsset(getAssets(), "bebas.ttf");
		} catch (Exception ignored) {}

		TextView titulo = (TextView) findViewById(R.id.titulo);
		if (bebas != null) titulo.setTypeface(bebas);

		LinearLayout linhaWrap = (LinearLayout) findViewById(R.id.linha_avatares);
		// The choice callback does nothing; the selection is read from linhaAvatares only when
		// create is pressed.
		linhaAvatares = new Avatares.LinhaAvatares(this, "", new Avatares.AoEscolher() {
			@Override public void aoEscolher(String avatarId) { }
		});
		linhaWrap.addView(linhaAvatares);

		campoNome = (EditText) findViewById(R.id.campo_nome);
		campoNome.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int a, int b, int c){}
			@Override public void onTextChanged(CharSequence s, int a, int b, int c){}
			@Override public void afterTextChanged(Editable s) {
				String t = s.toString().trim();
				// A blank name shows "?", otherwise the first character of the trimmed text;
				// "Sala" gives "S".
				String ini = t.length() > 0 ? t.substring(0, 1) : "?";
				linhaAvatares.setInicial(ini, Avatares.corPara(t));
			}
		});

		Button criar = (Button) findViewById(R.id.btn_criar);
		if (bebas != null) criar.setTypeface(bebas);
		criar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nome = campoNome.getText().toString().trim();
				if (nome.length() == 0) {
					Toast.makeText(TelaPerfilActivity.this, "Digite um nome para o perfil.", Toast.LENGTH_SHORT).show();
					return;
				}
				if (novoPerfil) {
					String id = Perfis.criar(TelaPerfilActivity.this, nome);
					if (id == null) {
						Toast.makeText(TelaPerfilActivity.this, "Não foi possível criar o perfil.", Toast.LENGTH_SHORT).show();
						return;
					}
					Perfis.setAvatar(TelaPerfilActivity.this, id, linhaAvatares.getSelecionado());
					Perfis.trocar(TelaPerfilActivity.this, id);
					entrarNoApp();
					return;
				}
				Perfis.setNomePrincipal(TelaPerfilActivity.this, nome);
				Perfis.setAvatar(TelaPerfilActivity.this, "", linhaAvatares.getSelecionado());
				// trocar returns false when main is already active, and the result is ignored
				// because main must end up active either way.
				Perfis.trocar(TelaPerfilActivity.this, "");
				entrarNoApp();
			}
		});

		criar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource(hasFocus ? R.drawable.foco_criar : R.drawable.chip_bg_sel);
			}
		});
	}

	private void entrarNoApp() {
		// The flag is committed before MainActivity starts, and finish drops this screen so Back
		// does not return to it.
		getSharedPreferences(Perfis.PREFS_PERFIS, MODE_PRIVATE).edit()
			.putBoolean("tela_perfil_vista", true)
			.commit();
		Intent it = new Intent(this, MainActivity.class);
		it.putExtra("perfil_escolhido", true);
		startActivity(it);
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
