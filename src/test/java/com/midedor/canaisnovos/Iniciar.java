/*
 * Start of the app on this machine: Robolectric stands in for Android. It launches the manifest's
 * MAIN/LAUNCHER activity as the launcher does, follows each activity the app starts, lets the main
 * looper run for a few seconds (-Diniciar.segundos) so background work lands, then prints the
 * activity on screen with its visible texts and saves a screenshot in target/tela.png.
 * Not a test: surefire's default includes skip it; run it with mvn -B -q test -Dtest=Iniciar.
 */
package com.midedor.canaisnovos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class Iniciar {

	@Test
	public void iniciar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity atual = abrir(it);
		long fim = System.currentTimeMillis() + 1000L * Integer.getInteger("iniciar.segundos", 4);
		while (System.currentTimeMillis() < fim) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			Intent prox = shadowOf(app).getNextStartedActivity();
			if (prox != null && prox.getComponent() != null
					&& app.getPackageName().equals(prox.getComponent().getPackageName())) {
				atual = abrir(prox);
			} else if (prox != null) {
				System.out.println("Intent para fora do app: " + prox);
			}
		}
		System.out.println("Tela: " + atual.getClass().getSimpleName());
		View raiz = atual.getWindow().getDecorView();
		imprimirTextos(raiz);
		Bitmap bmp = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/tela.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Captura: target/tela.png");
	}

	private static Activity abrir(Intent it) throws Exception {
		Class<? extends Activity> classe = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("Abrindo " + classe.getSimpleName());
		return Robolectric.buildActivity(classe, it).setup().get();
	}

	private static void imprimirTextos(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.length() > 0) System.out.println("  " + t);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimirTextos(((ViewGroup) v).getChildAt(i));
		}
	}
}
