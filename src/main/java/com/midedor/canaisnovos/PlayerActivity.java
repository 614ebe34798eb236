/*
 * Plays one channel in a VideoView and lets the user step through the list the home sent along.
 * The channel comes from intent extras: the stream URL, an optional Referer header, and flags that
 * turn on a radio panel or a film seek bar. When the extras include parallel list arrays and an
 * index, up/down or the channel keys switch to the previous or next entry, wrapping around the
 * ends. One Handler runs three delayed tasks: hiding the controls, hiding the zap name, and a
 * once-per-second film progress tick. tocar restarts playback from the current-channel fields, so
 * zapear must overwrite every one of those fields before calling it.
 */
package com.midedor.canaisnovos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player: toca o canal que a home mandou (url + Referer) num VideoView.
 * Rádio mostra o painel de áudio, filme a barra de posição; com a lista da home,
 * cima/baixo (e CH+/CH-) troca de canal. Toque/OK mostra os controles.
 */
public class PlayerActivity extends Activity {

    /**
     * How long the controls stay up after the last touch, OK press or button press; each call to
     * mostrarControles restarts this countdown.
     */
    private static final long CONTROLES_MS = 5000;
    /**
     * How long the channel name stays on screen after a zap; quick repeated zaps restart the
     * countdown.
     */
    private static final long ZAP_MS = 3000;

    private VideoView video;
    private View audioModo, controles, seekBarra, rolagemErro;
    private ImageView audioLogo;
    private TextView audioIniciais, audioRotulo, seekPosicao, seekDuracao, zapNome, erro;
    private SeekBar seekBar;
    private Button btnFavorito;
    private ImageCache imageCache;
    private final Handler handler = new Handler();

    // Canal atual
    private String nome, url, referer, iniciais;
    private boolean radio, filme;
    private int logo, cor;

    // Lista da home (null quando não veio)
    private ArrayList<String> listaUrls, listaNomes, listaInic, listaReferer;
    /**
     * Parallel to the list ArrayLists: zapear reads slot indice from all eight, so every array
     * must be at least as long as listaUrls.
     */
    private boolean[] listaRadio, listaFilme;
    private int[] listaLogo, listaCor;
    /**
     * Position of the current channel in the list, or -1 when none was sent. From -1 with n=5,
     * down gives (-1+1)=0 and up gives ((-2%5)+5)%5=3.
     */
    private int indice;

    /**
     * True while the video is stretched to fill its parent; flipped by alternarProporcao.
     */
    private boolean preencher = false;

    /**
     * Posted by mostrarControles with CONTROLES_MS delay; once the bar is gone, focus goes back to
     * the video.
     */
    private final Runnable esconderControles = new Runnable() {
        public void run() {
            controles.setVisibility(View.GONE);
            video.requestFocus();
        }
    };

    private final Runnable esconderZap = new Runnable() {
        public void run() {
            zapNome.setVisibility(View.GONE);
        }
    };

    // Mantém posição/duração do filme em dia enquanto toca.
    private final Runnable tique = new Runnable() {
        // Leaves the max and the duration label untouched while getDuration is not positive, as
        // before the stream is prepared. The position label is still updated.
        public void run() {
            int dur = video.getDuration();
            int pos = video.getCurrentPosition();
            if (dur > 0) {
                seekBar.setMax(dur);
                seekBar.setProgress(pos);
                seekDuracao.setText(tempo(dur));
            }
            seekPosicao.setText(tempo(pos));
            // Reposts itself every second until tocar or onDestroy removes it; tocar removes it
            // first, so a zap never leaves two loops running.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the screen from sleeping during long playback without input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        video = (VideoView) findViewById(R.id.video);
        audioModo = findViewById(R.id.audio_modo);
        audioLogo = (ImageView) findViewById(R.id.audio_logo);
        audioIniciais = (TextView) findViewById(R.id.audio_iniciais);
        audioRotulo = (TextView) findViewById(R.id.audio_rotulo);
        controles = findViewById(R.id.controles);
        seekBarra = findViewById(R.id.seek_barra);
        seekPosicao = (TextView) findViewById(R.id.seek_posicao);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekDuracao = (TextView) findViewById(R.id.seek_duracao);
        zapNome = (TextView) findViewById(R.id.zap_nome);
        rolagemErro = findViewById(R.id.rolagem_erro);
        erro = (TextView) findViewById(R.id.erro);
        btnFavorito = (Button) findViewById(R.id.btn_favorito);
        imageCache = new ImageCache(this);

        // Every extra is optional. When the list extras are missing, the list fields stay null,
        // and zapear reads that as "no list".
        Intent it = getIntent();
        nome = it.getStringExtra("name");
        url = it.getStringExtra("url");
        referer = it.getStringExtra("referer");
        radio = it.getBooleanExtra("radio", false);
        filme = it.getBooleanExtra("filme", false);
        logo = it.getIntExtra("logo_res", 0);
        iniciais = it.getStringExtra("iniciais");
        cor = it.getIntExtra("cor_tile", 0xFF333333);
        listaUrls = it.getStringArrayListExtra("lista_urls");
        listaNomes = it.getStringArrayListExtra("lista_nomes");
        listaInic = it.getStringArrayListExtra("lista_inic");
        listaReferer = it.getStringArrayListExtra("lista_referer");
        listaRadio = it.getBooleanArrayExtra("lista_radio");
        listaFilme = it.getBooleanArrayExtra("lista_filme");
        listaLogo = it.getIntArrayExtra("lista_logo");
        listaCor = it.getIntArrayExtra("lista_cor");
        indice = it.getIntExtra("indice", -1);

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                rolagemErro.setVisibility(View.GONE);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors reuse the notice overlay used for "carregando", so the error text
                // replaces the loading message.
                mostrarAviso(R.string.erro_canal);
                return true; // sem o diálogo padrão do VideoView
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // The end of a stream only shows a notice; playback does not move on to the next
                // entry.
                mostrarAviso(R.string.fim_transmissao);
            }
        });
        video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mostrarControles();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progresso, boolean doUsuario) {
                // Only drags by the user seek. The tick's own setProgress calls arrive with
                // doUsuario false, so they never feed back into seekTo.
                if (doUsuario) video.seekTo(progresso);
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });

        View.OnFocusChangeListener foco = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.foco_botao_player : R.drawable.chip_bg);
            }
        };
        View.OnClickListener clique = new View.OnClickListener() {
            public void onClick(View v) {
                // Any button press also restarts the hide timer, so the bar does not vanish while
                // it is in use.
                mostrarControles();
                int id = v.getId();
                if (id == R.id.btn_fechar) {
                    finish();
                } else if (id == R.id.btn_favorito) {
                    alternarFavorito();
                } else if (id == R.id.btn_transmitir) {
                    CastClient.transmitir(PlayerActivity.this, url, referer);
                } else if (id == R.id.btn_proporcao) {
                    alternarProporcao();
                } else if (id == R.id.btn_brilho) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Brightness cycles in quarter steps. A negative value (the window follows the
                    // system) counts as 0.5, so presses give 0.75, then 1.0, then 1.25, which is
                    // above 1.01 and wraps to 0.25.
                    float b = (lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness) + 0.25f;
                    lp.screenBrightness = b > 1.01f ? 0.25f : b;
                    getWindow().setAttributes(lp);
                } else if (id == R.id.btn_volume) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Only raises the music stream by one step and shows the system volume UI;
                    // nothing here lowers it.
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
            }
        };
        // The six buttons share one click listener and one focus listener; clique tells them apart
        // by view id.
        int[] botoes = {R.id.btn_fechar, R.id.btn_proporcao, R.id.btn_favorito,
                R.id.btn_transmitir, R.id.btn_brilho, R.id.btn_volume};
        for (int id : botoes) {
            findViewById(id).setOnClickListener(clique);
            findViewById(id).setOnFocusChangeListener(foco);
        }

        tocar();
    }

    @Override
    protected void onDestroy() {
        // A null token removes all three runnables, so none of them fires after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        video.stopPlayback();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up goes to the previous entry and down to the next. When zapear returns false (no list),
        // the key falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (zapear(-1)) return true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (zapear(1)) return true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mostrarControles();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Toca o canal atual: painéis de rádio/filme, vídeo com Referer e heartbeat. */
    private void tocar() {
        // Stops any running tick before a film possibly starts a new one below.
        handler.removeCallbacks(tique);
        // The loading notice stays until onPrepared hides it or onError replaces its text.
        mostrarAviso(R.string.carregando);

        audioModo.setVisibility(radio ? View.VISIBLE : View.GONE);
        if (radio) {
            audioRotulo.setText(nome);
            // When aplicarAsync returns true the logo view is shown; otherwise the initials are
            // drawn on a rounded tile in color cor.
            if (imageCache.aplicarAsync(audioLogo, audioIniciais, logo, false)) {
                audioLogo.setVisibility(View.VISIBLE);
                audioIniciais.setVisibility(View.GONE);
            } else {
                audioLogo.setVisibility(View.GONE);
                audioIniciais.setVisibility(View.VISIBLE);
                audioIniciais.setText(iniciais);
                audioIniciais.setBackgroundDrawable(ImageCache.tileArredondado(cor, ImageCache.raioPx(getResources())));
            }
        }

        seekBarra.setVisibility(filme ? View.VISIBLE : View.GONE);
        if (filme) {
            // Resets the bar so the previous film's position does not show while the new one
            // loads.
            seekBar.setProgress(0);
            handler.post(tique);
        }

        Map<String, String> cabecalhos = new HashMap<String, String>();
        // The Referer header is added only when the value is non-empty; otherwise an empty header
        // map is passed.
        if (referer != null && referer.length() > 0) cabecalhos.put("Referer", referer);
        video.setVideoURI(Uri.parse(url), cabecalhos);
        video.start();

        // The label reflects whether this exact URL is in the saved favorites, and it is refreshed
        // on each zap.
        btnFavorito.setText(lerFavoritos().contains(url) ? "Desfavoritar" : "Favoritar");
        // Runs on every play, including every zap, with the current channel name.
        Licenca.enviarHeartbeatEmFundo(this, nome);
    }

    /** Vai para o canal anterior (-1) ou seguinte (+1) da lista, dando a volta. */
    private boolean zapear(int passo) {
        // Returning false lets onKeyDown hand the key to the default handling.
        if (listaUrls == null || listaUrls.isEmpty()) return false;
        int n = listaUrls.size();
        // The double modulo keeps the result in [0, n) even for negative sums. With n=5, 0 with
        // step -1 gives (-1%5+5)%5=4 (the last entry), and 4 with step +1 gives 0.
        indice = ((indice + passo) % n + n) % n;
        nome = listaNomes.get(indice);
        url = listaUrls.get(indice);
        referer = listaReferer.get(indice);
        iniciais = listaInic.get(indice);
        radio = listaRadio[indice];
        filme = listaFilme[indice];
        logo = listaLogo[indice];
        cor = listaCor[indice];
        // Stops the old stream before tocar sets the new URI.
        video.stopPlayback();
        tocar();

        zapNome.setText(nome);
        zapNome.setVisibility(View.VISIBLE);
        handler.removeCallbacks(esconderZap);
        handler.postDelayed(esconderZap, ZAP_MS);
        return true;
    }

    /**
     * One overlay serves the loading, error and end-of-stream messages; only onPrepared hides it.
     */
    private void mostrarAviso(int texto) {
        erro.setText(texto);
        rolagemErro.setVisibility(View.VISIBLE);
    }

    private void mostrarControles() {
        // Focus moves to the close button only when the bar first appears. Repeated presses while
        // it is up just extend the timer and keep focus where it is.
        if (controles.getVisibility() != View.VISIBLE) {
            controles.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_fechar).requestFocus();
        }
        handler.removeCallbacks(esconderControles);
        handler.postDelayed(esconderControles, CONTROLES_MS);
    }

    // Manter proporção (VideoView já faz) ou esticar até a tela toda.
    private void alternarProporcao() {
        preencher = !preencher;
        View tela = (View) video.getParent();
        // The scale is the ratio of parent size to video size. For example, a 1280x540 video in a
        // 1280x720 parent gets scaleY 720/540≈1.33 and scaleX 1. A zero size, or turning the mode
        // off, leaves the scale at 1.
        video.setScaleX(preencher && video.getWidth() > 0 ? tela.getWidth() / (float) video.getWidth() : 1f);
        video.setScaleY(preencher && video.getHeight() > 0 ? tela.getHeight() / (float) video.getHeight() : 1f);
    }

    // Favoritos do perfil ativo, no mesmo arquivo/chave da home (mais novo primeiro).
    private SharedPreferences prefsFavoritos() {
        // The file name comes from Perfis.prefsName, so each profile keeps its own favorites.
        return getSharedPreferences(Perfis.prefsName(this, "favoritos"), Context.MODE_PRIVATE);
    }

    private List<String> lerFavoritos() {
        List<String> out = new ArrayList<String>();
        // Favorites are stored as one string of URLs separated by newlines. Blank lines and
        // surrounding spaces are dropped, and a missing key yields an empty list.
        for (String linha : prefsFavoritos().getString("urls", "").split("\n")) {
            if (linha.trim().length() > 0) out.add(linha.trim());
        }
        return out;
    }

    private void alternarFavorito() {
        List<String> favs = lerFavoritos();
        // remove returns false when the URL is absent; in that case it is inserted at the front,
        // which keeps the newest first. Only the first match is removed.
        if (!favs.remove(url)) favs.add(0, url);
        // commit writes synchronously, so the next lerFavoritos sees the change.
        prefsFavoritos().edit().putString("urls", TextUtils.join("\n", favs)).commit();
        btnFavorito.setText(favs.contains(url) ? "Desfavoritar" : "Favoritar");
    }

    private static String tempo(int ms) {
        // Negative input is clamped to 0:00. 65000 ms gives s=65 and "1:05"; 3725000 ms gives
        // s=3725, which is at least 3600, and "1:02:05".
        int s = Math.max(ms, 0) / 1000;
        if (s >= 3600) return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
