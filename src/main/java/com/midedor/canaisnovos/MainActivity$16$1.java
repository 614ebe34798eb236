/*
 * Confirm-button handler that deletes the profile id captured at construction through
 * Perfis.excluir, then recreates the outer MainActivity; the recreate happens even when excluir
 * returns false.
 */
package com.midedor.canaisnovos;

import android.content.DialogInterface;

class MainActivity$16$1 implements DialogInterface.OnClickListener {
	   final String id;
	   final com.midedor.canaisnovos.MainActivity$16 outer;

	   MainActivity$16$1(final com.midedor.canaisnovos.MainActivity$16 outer, final String id) {
	      super();
	      this.outer = outer;
	      this.id = id;
	   }

	   public void onClick(DialogInterface dialog, int which) {
	      Perfis.excluir(this.outer.this$0, this.id);
	      this.outer.this$0.recreate();
	   }
	}
