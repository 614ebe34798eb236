/*
 * Profile picker shown at every opening after the first run. It lists Perfis.listar (main, kids,
 * then the created profiles) with each one's avatar and name, the active one marked. Picking one
 * makes it active and opens MainActivity with perfil_escolhido; the last item opens
 * TelaPerfilActivity to add a profile.
 */
package com.midedor.canaisnovos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TelaPickerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picker);

		// The title font is optional. If the asset fails to load, the field stays null and both
		// the title and the rows keep the default typeface.
		Typeface bebas = null;
		try {
			bebas = Typeface.createFromAsset(getAssets(), "bebas.ttf");
		} catch (Exception ignored) {}
		TextView titulo = (TextView) findViewById(R.id.titulo);
		if (bebas != null) titulo.setTypeface(bebas);

		LinearLayout lista = (LinearLayout) findViewById(R.id.lista_perfis);
		String ativo = Perfis.getAtivo(this);
		List<String[]> perfis = Perfis.listar(this);
		for (String[] p : perfis) {
			final String id = p[0];
			String nome = p[1];
			// The initial is the first character of the name, or "?" for an empty name.
			String inic = nome.length() > 0 ? nome.substring(0, 1) : "?";
			// The avatar color is derived from the name by Avatares.corPara; the active profile's
			// label gets " (atual)" appended.
			View item = criarItem(Perfis.getAvatar(this, id), inic, Avatares.corPara(nome),
					nome + (id.equals(ativo) ? " (atual)" : ""), bebas);
			item.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Switches the active profile, opens the home with perfil_escolhido, and
					// finishes so Back does not return to the picker.
					Perfis.trocar(TelaPickerActivity.this, id);
					Intent it = new Intent(TelaPickerActivity.this, MainActivity.class);
					it.putExtra("perfil_escolhido", true);
					startActivity(it);
					finish();
				}
			});
			lista.addView(item);
		}

		// The extra "+" row uses an empty avatar string and a fixed color. It does not finish the
		// picker, so leaving the profile screen returns here.
		View novo = criarItem("", "+", 0xFF455A64, "Novo perfil", bebas);
		novo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent it = new Intent(TelaPickerActivity.this, TelaPerfilActivity.class);
				it.putExtra("novo_perfil", true);
				startActivity(it);
			}
		});
		lista.addView(novo);
		// Gives D-pad users a starting focus. The "+" row is always added, so the list is never
		// empty.
		if (lista.getChildCount() > 0) lista.getChildAt(0).requestFocus();
	}

	// Linha focavel: avatar (ou bolinha com a inicial) e o nome.
	private View criarItem(String avatar, String inicial, int cor, String texto, Typeface fonte) {
		float d = getResources().getDisplayMetrics().density;
		// 56dp converted to pixels and rounded: at density 2.0 this is (int) 112.5 = 112.
		int lado = (int) (56 * d + 0.5f);
		LinearLayout item = new LinearLayout(this);
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setGravity(Gravity.CENTER_VERTICAL);
		// The 10dp padding also serves as the bottom margin between rows, and it is doubled as the
		// text's left gap.
		int pad = (int) (10 * d + 0.5f);
		item.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, pad);
		item.setLayoutParams(lp);
		item.setBackgroundResource(R.drawable.card_bg);
		item.setFocusable(true);
		item.setClickable(true);
		// Swaps the row background to show which row has focus.
		item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource(hasFocus ? R.drawable.foco_linha : R.drawable.card_bg);
			}
		});

		ImageView iv = new ImageView(this);
		iv.setImageBitmap(Avatares.iconeAvatar(this, avatar, inicial, cor, lado));
		item.addView(iv, new LinearLayout.LayoutParams(lado, lado));

		TextView tv = new TextView(this);
		tv.setText(texto);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(22);
		tv.setPadding(pad * 2, 0, 0, 0);
		if (fonte != null) tv.setTypeface(fonte);
		item.addView(tv);
		return item;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
