package com.midedor.canaisnovos;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cache de pôsteres de canal (reduzidos por inSampleSize, com cantos arredondados no bitmap).
 * Pode decodificar em background; a UI só aplica drawable pronto.
 *
 * RAIO (cantos arredondados): use a constante RAIO_DP (em dp). Para o banner arredondado:
 *   GradientDrawable fundo = ImageCache.tileArredondado(cor, RAIO_DP * getResources().getDisplayMetrics().density);
 */
public class ImageCache {

	/** Raio dos cantos arredondados dos pôsteres, em dp. */
	public static final float RAIO_DP = 12f;

	/** Pixels correspondentes ao RAIO_DP (já que os cantos são arredondados no bitmap). */
	public static float raioPx(Resources res) {
		return RAIO_DP * res.getDisplayMetrics().density;
	}

	/**
	 * Fundo de banner (GradientDrawable maciço, sem decode de bitmap) com cantos arredondados.
	 * Use o MESMO RAIO_DP dos pôsteres para tudo ficar alinhado.
	 */
	public static GradientDrawable tileArredondado(int cor, float raioPx) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(cor);
		d.setCornerRadius(raioPx);
		return d;
	}

	/** Arredonda todos os cantos de um bitmap (borda transparente fora do retângulo). */
	public static Bitmap arredondar(Bitmap src, float raioPx) {
		if (src == null) return null;
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), raioPx, raioPx, p);
		return out;
	}

	/** Carrega um drawable de recurso já com cantos arredondados (sem cache). */
	public static BitmapDrawable drawableArredondado(Resources res, int resId) {
		int alvo = (int) Math.ceil(220f * res.getDisplayMetrics().density); // lado máximo desejado, em px
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		opts.inSampleSize = calcularSample(opts.outWidth, opts.outHeight, alvo, alvo);
		opts.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeResource(res, resId, opts);
		if (b == null) return null;
		Bitmap ar = arredondar(b, raioPx(res));
		b.recycle();
		return new BitmapDrawable(res, ar);
	}
	private static final int   MAX_TAMANHO_PX = 256;         // teto absoluto

	private final Resources res;
	private final int targetW, targetH;
	private final float raioPx;
	private final LruCache<Integer, BitmapDrawable> cache;
	private final ExecutorService decodeExecutor = Executors.newFixedThreadPool(4);
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public ImageCache(Context ctx) {
		res = ctx.getResources();
		double d = res.getDisplayMetrics().density * 84f; // tamanho-alvo do pôster (84dp em px)
		targetW = Math.min((int) Math.ceil(d), MAX_TAMANHO_PX);
		targetH = Math.min((int) Math.ceil(d), MAX_TAMANHO_PX);
		raioPx = raioPx(res); // mesmo raio (dp) do banner de categoria
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		int maxMemKb = (am != null ? am.getMemoryClass() : 64) * 1024;
		int cacheKb = maxMemKb / 8;
		if (cacheKb < 4 * 1024) cacheKb = 4 * 1024;
		if (cacheKb > 16 * 1024) cacheKb = 16 * 1024;
		cache = new LruCache<Integer, BitmapDrawable>(cacheKb) {
			@Override protected int sizeOf(Integer key, BitmapDrawable value) {
				Bitmap b = value.getBitmap();
				return (b == null || b.isRecycled()) ? 1 : b.getByteCount() / 1024;
			}
		};
	}
	/** Tamanho atual do cache, em KB. */
	public int tamanhoKb() { return cache.size(); }

	/** Esvazia o cache (libera heap). */
	public void limpar() { cache.evictAll(); }

	/** Decodifica (se preciso) e guarda no cache. */
	public BitmapDrawable get(int resId, boolean preferReduzido) {
		BitmapDrawable cached = cache.get(resId); if (cached != null) return cached;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		opts.inSampleSize = calcularSample(opts.outWidth, opts.outHeight, targetW, targetH);
		opts.inJustDecodeBounds = false;
		opts.inScaled = false;
		// ARGB_8888 = arte original. RGB_565 (metade da memória, sem canal alfa) só quando
		// preferReduzido; pôsteres PNG com transparência devem ficar em ARGB_8888.
		opts.inPreferredConfig = preferReduzido ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap b = BitmapFactory.decodeResource(res, resId, opts);
		if (b == null) return null;
		Bitmap ar = arredondar(b, raioPx); // cantos arredondados = igual ao banner (RAIO_DP)
		b.recycle();
		BitmapDrawable dr = new BitmapDrawable(res, ar);
		cache.put(resId, dr);
		return dr;
	}

	private static int calcularSample(int w, int h, int tw, int th) {
		// Divisor POTENCIA DE 2: dobra enquanto a metade ainda exceder o alvo em alguma dimensão.
		int sample = 1;
		while ((w / (sample * 2)) > tw || (h / (sample * 2)) > th) sample *= 2;
		return sample;
	}

	/**
	 * Aplica o poster no ImageView de forma SINCRONA (decodifica na hora em cache MISS).
	 * Retorna true se aplicou.
	 */
	public boolean aplicar(ImageView iv, int resId, boolean reduzido) {
		if (resId == 0) return false;
		BitmapDrawable dr = get(resId, reduzido);
		if (dr == null) return false;
		iv.setImageDrawable(dr);
		return true;
	}

	/**
	 * Carrega o poster de forma ASSINCRONA. Devolve sem bloquear a thread de UI
	 * mesmo em cache MISS - o decode roda no decodeExecutor e a imagem aparece
	 * quando pronta.
	 * Retorna true se o poster estava no cache (aplicou na hora).
	 */
	public boolean aplicarAsync(final ImageView iv, final TextView inic, final int resId, final boolean reduzido) {
		// Barato (sem decode): nunca bloqueia a thread de UI.
		if (resId == 0) {
			iv.setTag(null);
			return false;
		}
		BitmapDrawable cached = cache.get(resId);
		if (cached != null) {
			iv.setTag(resId);
			iv.setImageDrawable(cached);
			return true;
		}
		// Cache MISS -> decode em background; ao terminar mostra a imagem e esconde o texto inic.
		iv.setTag(resId);
		decodeExecutor.execute(new Runnable() {
			@Override public void run() {
				final BitmapDrawable dr = get(resId, reduzido); if (dr == null) return;
				uiHandler.post(new Runnable() {
					@Override public void run() {
						// So aplica se a view ainda esta anexada a uma janela.
						// Se a view foi REUSADA (tag mudou), nao aplica - evita poster errado.
						if (iv.getWindowToken() == null) return;
						Object tag = iv.getTag();
						if (tag != null && tag instanceof Integer && ((Integer) tag).intValue() == resId) {
							iv.setImageDrawable(dr);
							iv.setVisibility(View.VISIBLE);
							if (inic != null) inic.setVisibility(View.GONE);
						}
					}
				});
			}
		});
		return false;
	}

}
