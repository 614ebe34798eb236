/*
 * Completes a channel-list load on the outer MainActivity. Nothing happens if the activity is
 * finishing, and a long toast appears when access$1400 signals an error. Otherwise access$1502
 * sets a flag, the items from access$1600 are appended to the list and the adapter is refreshed.
 */
package com.midedor.canaisnovos;

import android.widget.Toast;

class MainActivity$6$1 implements Runnable {
	   final com.midedor.canaisnovos.MainActivity$6 outer;

	   MainActivity$6$1(final com.midedor.canaisnovos.MainActivity$6 outer) {
	      super();
	      this.outer = outer;
	   }

	   public void run() {
	      if(this.outer.this$0.isFinishing()) {
	         ;
	      } else if(MainActivity.access$1400(this.outer.this$0)) {
	         Toast.makeText(this.outer.this$0, "Erro ao carregar a lista de canais.", 1).show();
	      } else {
	         MainActivity.access$1502(this.outer.this$0, true);
	         MainActivity.access$800(this.outer.this$0).addAll(MainActivity.access$1600(this.outer.this$0));
	         MainActivity.access$1700(this.outer.this$0).notifyDataSetChanged();
	         MainActivity.access$1800(this.outer.this$0);
	         MainActivity.access$1900(this.outer.this$0);
	         MainActivity.access$2000(this.outer.this$0);
	      }
	   }
	}
