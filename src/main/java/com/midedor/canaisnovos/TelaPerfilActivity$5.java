/*
 * Create-button handler that adds a new profile. A blank name gives a short toast. Otherwise
 * Perfis.criar makes the profile, the selected avatar is saved under its new id, it is made
 * active, and access$000 is called on the activity.
 */
package com.midedor.canaisnovos;

import android.view.View;
import android.widget.Toast;

class TelaPerfilActivity$5 implements View.OnClickListener {
	   final TelaPerfilActivity activity;

	   TelaPerfilActivity$5(TelaPerfilActivity activity) {
	      super();
	      this.activity = activity;
	   }

	   public void onClick(View view) {
	      String nome = TelaPerfilActivity.access$200(this.activity).getText().toString().trim();
	      if(nome.length() == 0) {
	         Toast.makeText(this.activity, "Digite um nome para o perfil.", 0).show();
	      } else {
	         String id = Perfis.criar(this.activity, nome);
	         // criar returns null only for a null or blank name, which the check above has already
	         // excluded.
	         if(id == null) {
	            Toast.makeText(this.activity, "Não foi possível criar o perfil.", 0).show();
	         } else {
	            Perfis.setAvatar(this.activity, id, TelaPerfilActivity.access$100(this.activity).getSelecionado());
	            Perfis.trocar(this.activity, id);
	            TelaPerfilActivity.access$000(this.activity);
	         }
	      }
	   }
	}
