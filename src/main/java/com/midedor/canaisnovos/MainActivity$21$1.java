/*
 * Dialog confirm handler: it removes the captured profile with Perfis.excluir and always recreates
 * the outer MainActivity afterwards, whether or not the delete was accepted.
 */
package com.midedor.canaisnovos;

import android.content.DialogInterface;

class MainActivity$21$1 implements DialogInterface.OnClickListener {
	   final String id;
	   final com.midedor.canaisnovos.MainActivity$21 outer;

	   MainActivity$21$1(final com.midedor.canaisnovos.MainActivity$21 outer, final String id) {
	      super();
	      this.outer = outer;
	      this.id = id;
	   }

	   public void onClick(DialogInterface dialog, int which) {
	      Perfis.excluir(this.outer.this$0, this.id);
	      this.outer.this$0.recreate();
	   }
	}
