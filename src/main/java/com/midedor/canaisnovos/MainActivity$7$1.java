/*
 * Handles the end of a channel-list load on the outer MainActivity: it does nothing once the
 * activity is finishing, and shows a long toast when access$1900 reports failure.
 */
package com.midedor.canaisnovos;

import android.widget.Toast;

class MainActivity$7$1 implements Runnable {
	   final com.midedor.canaisnovos.MainActivity$7 outer;

	   MainActivity$7$1(final com.midedor.canaisnovos.MainActivity$7 outer) {
	      super();
	      this.outer = outer;
	   }

	   public void run() {
	      if(this.outer.this$0.isFinishing()) {
	         ;
	      } else if(MainActivity.access$1900(this.outer.this$0)) {
	         Toast.makeText(this.outer.this$0, "Erro ao carregar a lista de canais.", 1).show();
	      } else {
	         MainActivity.access$2002(this.outer.this$0, true);
	         // loadChannels is called only for the kids profile and before the loaded items are
	         // appended. filtrarInfantil then runs on the merged list, ahead of access$2500 and
	         // access$2600.
	         if(Perfis.ehInfantil(this.outer.this$0)) {
	            this.outer.this$0.loadChannels();
	         }

	         MainActivity.access$1300(this.outer.this$0).addAll(MainActivity.access$2200(this.outer.this$0));
	         MainActivity.access$2300(this.outer.this$0).notifyDataSetChanged();
	         this.outer.this$0.filtrarInfantil();
	         MainActivity.access$2500(this.outer.this$0);
	         MainActivity.access$2600(this.outer.this$0);
	      }
	   }
	}
