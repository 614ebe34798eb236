/*
 * On confirm, Perfis.excluir deletes the profile whose id was passed in, and the outer
 * MainActivity is recreated unconditionally, even if excluir refused the id.
 */
package com.midedor.canaisnovos;

import android.content.DialogInterface;

class MainActivity$23$1 implements DialogInterface.OnClickListener {
	   final String id;
	   final com.midedor.canaisnovos.MainActivity$23 outer;

	   MainActivity$23$1(final com.midedor.canaisnovos.MainActivity$23 outer, final String id) {
	      super();
	      this.outer = outer;
	      this.id = id;
	   }

	   public void onClick(DialogInterface dialog, int which) {
	      Perfis.excluir(this.outer.this$0, this.id);
	      this.outer.this$0.recreate();
	   }
	}
