/*
 * Produces avatar images and a picker row for them. resId maps a key to a drawable id, with 0
 * meaning missing. iconeAvatar either shrinks and rounds that drawable, or draws a colored circle
 * holding the name's initial. corPara gives a stable color per name, for use as that circle's
 * background. LinhaAvatares lays out one focusable cell per PACK key, followed by an initial cell
 * tagged "". A tap records the key, repaints every cell's background and then fires the AoEscolher
 * callback.
 */
package com.midedor.canaisnovos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolve e pinta os avatares do usuário.
 *
 * Os retratos ficam em res/drawable/ e a chave de um avatar é o nome do drawable
 * (sem extensão), p.ex. "avatar_muzi_ninja". Chaves vazias/desconhecidas caem num
 * círculo de fallback com a inicial do nome sobre uma cor dada.
 */
public final class Avatares {

    /** Callback disparado quando o usuário escolhe um avatar (key, "" = inicial). */
    public interface AoEscolher { void aoEscolher(String key); }

    /** Chaves dos drawables bundled, na ordem de exibição. */
    public static final String[] PACK = {
            "avatar_muzi_ninja", "avatar_muzi_teal", "avatar_muzi_ninja_teal",
            "avatar_muzi_vermelho", "avatar_muzi_olhos", "avatar_muzi_fone",
            "art_naruto", "art_death_note", "art_bob_esponja", "art_hunter_x_hunter",
            "art_inuyasha", "art_jojo_s_bizarre_adventure", "art_avatar_a_lenda_de_aang",
            "art_pokemon"
    };

    private static final int[] CORES = {
            0xFFD32F2F, 0xFF1976D2, 0xFF388E3C, 0xFFF57C00, 0xFF7B1FA2,
            0xFF00838F, 0xFF5D4037, 0xFF455A64, 0xFFC2185B, 0xFF00796B,
            0xFF512DA8, 0xFF303F9F
    }; // cores fixas do fallback por nome (hash % size), iguais em todo dispositivo.

    private Avatares() {}

    /** Cor do fundo do fallback derivada do nome (mesmo nome → mesma cor). */
    public static int corPara(String nome) {
        int h = (nome == null ? "" : nome).hashCode();
        // The color index comes from the hash modulo the palette size. For example, "A" hashes to
        // 65, 65 % 12 = 5, which gives 0xFF00838F.
        return CORES[Math.abs(h) % CORES.length];
    }

    /** ID do drawable pela chave, ou 0 se vazia/desconhecida. */
    public static int resId(Context ctx, String key) {
        // An empty key returns 0 without a lookup. The initial cell relies on this to reach the
        // fallback circle.
        if (key == null || key.length() == 0) return 0;
        // getIdentifier yields 0 when no drawable has this name, and callers treat that like an
        // empty key.
        return ctx.getResources().getIdentifier(key, "drawable", ctx.getPackageName());
    }

    /**
     * Ícone para uma lista: avatar bundled reduzido e arredondado via ImageCache, ou
     * bolinha colorida com a inicial se a chave for vazia/desconhecida.
     */
    public static Bitmap iconeAvatar(Context ctx, String key, String nome, int corFallback, int tamPx) {
        int rid = resId(ctx, key);
        Bitmap base = null;
        if (rid != 0) {
            try {
                // Decodifica já reduzido (inJustDecodeBounds depois inSampleSize) pra não
                // manter a imagem inteira em memória só pra encolher numa miniatura.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // This first pass only fills outWidth and outHeight without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(ctx.getResources(), rid, opts);
                int sample = 1;
                // The sample doubles until neither side exceeds tamPx. For a 512x512 image and
                // tamPx 64, it goes 1, 2, 4, 8 and stops at 8 because 512/8 = 64. A failed bounds
                // read leaves the sides at 0 or less, so the loop is skipped.
                while ((opts.outWidth > 0 && opts.outWidth / sample > tamPx)
                        || (opts.outHeight > 0 && opts.outHeight / sample > tamPx)) {
                    sample *= 2;
                }
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sample;
                // Any decode exception is swallowed, which leaves base null and falls through to
                // the initial circle.
                base = BitmapFactory.decodeResource(ctx.getResources(), rid, opts);
            } catch (Exception ignore) {}
        }

        if (base != null) {
            // Reduz para o tamanho do ícone e depois arredonda.
            if (base.getWidth() != tamPx || base.getHeight() != tamPx) {
                // Non-square sources are stretched to exactly tamPx by tamPx.
                try { base = Bitmap.createScaledBitmap(base, tamPx, tamPx, true); }
                catch (Exception ignore) {}
            }
            try {
                // The scaled bitmap is recycled only when a rounded copy comes back. A null result
                // or an exception keeps the square bitmap instead.
                Bitmap r = ImageCache.arredondar(base, ImageCache.raioPx(ctx.getResources()));
                if (r != null) {
                    base.recycle();
                    base = r;
                }
            } catch (Exception ignore) {}
            return base;
        }

        // Fallback: bolinha com a inicial.
        Bitmap bmp = Bitmap.createBitmap(tamPx, tamPx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(corFallback);
        float r = tamPx / 2f;
        c.drawCircle(r, r, r, p);
        // "maria" gives "M", while a null or empty name shows "?".
        String inicial = (nome == null || nome.length() == 0) ? "?" : nome.substring(0, 1).toUpperCase();
        p.setColor(0xFFFFFFFF);
        p.setTextSize(tamPx * 0.5f);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Moving the baseline by -(ascent+descent)/2 centers the glyphs on r. With ascent -30 and
        // descent 8, the baseline sits at r+11.
        c.drawText(inicial, r, r - (fm.ascent + fm.descent) / 2f, p);
        return bmp;
    }

    /**
     * Linha focável de avatares numa LinearLayout horizontal: os retratos bundled
     * primeiro, seguidos da bolinha da inicial. Destaca o item focado e marca o
     * escolhido com fundo laranja.
     */
    public static class LinhaAvatares extends LinearLayout {
        private final int tamPx;
        private final AoEscolher callback;
        private String selecionado = ""; // chave escolhida ("" = inicial)
        /**
         * The cells are kept in display order. Each tag holds its key, which pintarSelecao and the
         * focus listener compare with selecionado.
         */
        private final List<View> celulas = new ArrayList<>();
        private String inicial = "?";
        private int corInicial = 0xFFF57C00;
        private ImageView iconeInicial;

        public LinhaAvatares(Activity ctx, String selecionado, AoEscolher callback) {
            super(ctx);
            this.callback = callback;
            setOrientation(LinearLayout.HORIZONTAL);
            android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // For example, density 2 gives 64*2+0.5 = 128.5, which becomes 128 px.
            tamPx = (int) (64 * dm.density + 0.5f); // tamanho real (dp→px).
            int gap = (int) (8 * dm.density + 0.5f);
            this.selecionado = selecionado == null ? "" : selecionado;

            // Retratos primeiro (posições 0..13)...
            for (int i = 0; i < PACK.length; i++) {
                final String key = PACK[i];
                FrameLayout cel = novaCelula(ctx, gap);
                ImageView iv = new ImageView(ctx);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int rid = resId(ctx, key);
                // An unknown key leaves the image empty, but the cell stays clickable and
                // selectable.
                if (rid != 0) iv.setImageResource(rid);
                cel.addView(iv, new FrameLayout.LayoutParams(tamPx, tamPx));
                cel.setOnClickListener(new View.OnClickListener() {
                    // The selection is repainted before the callback runs, so the callback already
                    // sees the new state.
                    public void onClick(View v) { selecionar(key); if (LinhaAvatares.this.callback != null) LinhaAvatares.this.callback.aoEscolher(key); }
                });
                cel.setTag(key);
                celulas.add(cel);
                addView(cel);
            }

            // ...a bolinha da inicial (por último, posição 14), usando a cor escolhida.
            FrameLayout celInicial = novaCelula(ctx, gap);
            iconeInicial = new ImageView(ctx);
            iconeInicial.setScaleType(ImageView.ScaleType.CENTER_CROP);
            celInicial.addView(iconeInicial, new FrameLayout.LayoutParams(tamPx, tamPx));
            celInicial.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { selecionar(""); if (LinhaAvatares.this.callback != null) LinhaAvatares.this.callback.aoEscolher(""); }
            });
            // The empty tag matches selecionado when the initial is the chosen avatar.
            celInicial.setTag("");
            celulas.add(celInicial);
            addView(celInicial);

            // This runs only after iconeInicial exists and every cell has been added, so both the
            // initial bitmap and the highlight cover all cells.
            atualizarIniciais();
            pintarSelecao();
        }

        private FrameLayout novaCelula(Activity ctx, int gap) {
            FrameLayout cel = new FrameLayout(ctx);
            // The extra 8 px make room for the 4 px padding on each side, where the background
            // tile shows around the image.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tamPx + 8, tamPx + 8);
            lp.setMargins(0, 0, gap, 0);
            cel.setLayoutParams(lp);
            cel.setPadding(4, 4, 4, 4);
            cel.setFocusable(true);
            cel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The dark focus tile is only applied to unselected cells, so the selected
                        // cell keeps its orange background while focused.
                        boolean sel = v.getTag() != null && v.getTag().equals(selecionado);
                        if (!sel) v.setBackgroundDrawable(ImageCache.tileArredondado(0xFF6D4C00, ImageCache.raioPx(getContext().getResources())));
                    } else {
                        // When focus leaves, every cell is repainted, which replaces the dark
                        // focus tile with transparent or orange.
                        pintarSelecao();
                    }
                }
            });
            return cel;
        }

        /** Define a inicial e a cor do fundo da bolinha da inicial (atualiza ao vivo). */
        public void setInicial(String inicial, int cor) {
            // A null or empty initial becomes "?", the same as in iconeAvatar.
            this.inicial = inicial == null || inicial.length() == 0 ? "?" : inicial;
            this.corInicial = cor;
            atualizarIniciais();
        }

        private void atualizarIniciais() {
            // This returns early if the initial cell has not been built yet.
            if (iconeInicial == null) return;
            // Passing an empty key forces iconeAvatar to draw the fallback circle in corInicial.
            iconeInicial.setImageBitmap(iconeAvatar(getContext(), "", inicial, corInicial, tamPx));
        }

        private void selecionar(String key) {
            // A null key is turned into "" so the equals checks against the tags keep working.
            selecionado = key == null ? "" : key;
            pintarSelecao();
        }

        private void pintarSelecao() {
            for (View v : celulas) {
                // Every cell gets a tile, transparent when unselected, so a previous highlight is
                // always cleared.
                boolean sel = v.getTag() != null && v.getTag().equals(selecionado);
                int cor = sel ? 0xFFF57C00 : 0x00000000; // fundo laranja no escolhido
                v.setBackgroundDrawable(ImageCache.tileArredondado(cor, ImageCache.raioPx(getContext().getResources())));
            }
        }

        /**
         * This returns "" when the initial circle is the chosen avatar.
         */
        public String getSelecionado() { return selecionado; }
    }
}
