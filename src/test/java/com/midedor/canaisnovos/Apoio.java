/*
 * Test helper: state and steps the tests share. A saved, unexpired activation (as a purchase or a
 * try leaves it), the home opened the way the picker opens it, and a wait that runs the main
 * looper while background threads finish. Licenca points at a closed local port unless a test
 * opens a ServidorFalso.
 */
package com.midedor.canaisnovos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class Apoio {

	static final String CODIGO = "ABCD-EFGH-JKLM";
	static final String SEM_SERVIDOR = "http://127.0.0.1:9";

	static {
		System.setProperty("licenca.api", SEM_SERVIDOR);
	}

	private Apoio() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Activation saved as after a successful check: valid for 30 more days. */
	static void ativar() {
		Licenca.salvarAtivacao(app(), CODIGO, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
	}

	/** Saved activation, first-run profile screen already seen. */
	static void usuarioAtivo() {
		ativar();
		app().getSharedPreferences(Perfis.PREFS_PERFIS, Context.MODE_PRIVATE).edit()
				.putBoolean("tela_perfil_vista", true).commit();
	}

	/** Opens the home as the picker does and waits for channels.json to load. */
	static ActivityController<MainActivity> abrirHome() {
		Intent it = new Intent(app(), MainActivity.class).putExtra("perfil_escolhido", true);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, it).setup();
		final TextView contador = c.get().findViewById(R.id.contador);
		esperar(() -> contador.getText().toString().contains(" de "));
		return c;
	}

	/** Runs the main looper until cond holds (5 s at most) and returns cond. */
	static boolean esperar(BooleanSupplier cond) {
		return esperar(cond, 5000);
	}

	static boolean esperar(BooleanSupplier cond, long ms) {
		long fim = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > fim) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The next activity the app started (null when none). */
	static Intent proxima() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
