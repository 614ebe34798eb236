/*
 * Finishes a channel-list load for the outer MainActivity. When access$1700 reports an error it
 * shows a long toast. Otherwise it sets a flag through access$1802, merges the loaded items and
 * reapplies both filters.
 */
package com.midedor.canaisnovos;

import android.widget.Toast;

class MainActivity$9$1 implements Runnable {
	   final com.midedor.canaisnovos.MainActivity$9 outer;

	   MainActivity$9$1(final com.midedor.canaisnovos.MainActivity$9 outer) {
	      super();
	      this.outer = outer;
	   }

	   public void run() {
	      if(this.outer.this$0.isFinishing()) {
	         ;
	      } else if(MainActivity.access$1700(this.outer.this$0)) {
	         Toast.makeText(this.outer.this$0, "Erro ao carregar a lista de canais.", 1).show();
	      } else {
	         MainActivity.access$1802(this.outer.this$0, true);
	         // access$1900 runs only when the active profile id equals Perfis.ID_INFANTIL.
	         if(Perfis.ehInfantil(this.outer.this$0)) {
	            MainActivity.access$1900(this.outer.this$0);
	         }

	         MainActivity.access$1000(this.outer.this$0).addAll(MainActivity.access$2000(this.outer.this$0));
	         MainActivity.access$2100(this.outer.this$0).notifyDataSetChanged();
	         MainActivity.access$2200(this.outer.this$0);
	         MainActivity.access$2300(this.outer.this$0);
	         // Both filters run after the adapter refresh, with filtrarInfantil before
	         // applyFilter.
	         this.outer.this$0.filtrarInfantil();
	         this.outer.this$0.applyFilter();
	      }
	   }
	}
