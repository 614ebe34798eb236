/*
 * Runnable that finishes a channel-list load on the outer MainActivity. It does nothing once the
 * activity is finishing, and shows a long error toast when access$2600 reports failure. Otherwise
 * it merges the loaded items into the shown list and refreshes it.
 */
package com.midedor.canaisnovos;

import android.widget.Toast;

class MainActivity$11$1 implements Runnable {
	   final com.midedor.canaisnovos.MainActivity$11 outer;

	   MainActivity$11$1(final com.midedor.canaisnovos.MainActivity$11 outer) {
	      super();
	      this.outer = outer;
	   }

	   public void run() {
	      if(this.outer.this$0.isFinishing()) {
	         ;
	      } else if(MainActivity.access$2600(this.outer.this$0)) {
	         Toast.makeText(this.outer.this$0, "Erro ao carregar a lista de canais.", 1).show();
	      } else {
	         MainActivity.access$2702(this.outer.this$0, true);
	         // Only the kids profile builds the hero, that is, when the active profile id equals
	         // Perfis.ID_INFANTIL.
	         if(Perfis.ehInfantil(this.outer.this$0)) {
	            this.outer.this$0.montarHero();
	         }

	         MainActivity.access$1900(this.outer.this$0).addAll(MainActivity.access$2900(this.outer.this$0));
	         // The adapter is notified once, after addAll, and applyFilter runs last over the
	         // merged list.
	         MainActivity.access$3000(this.outer.this$0).notifyDataSetChanged();
	         MainActivity.access$3100(this.outer.this$0);
	         MainActivity.access$3200(this.outer.this$0);
	         MainActivity.access$3300(this.outer.this$0);
	         this.outer.this$0.applyFilter();
	      }
	   }
	}
