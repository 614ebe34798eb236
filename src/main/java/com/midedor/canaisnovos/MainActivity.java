/*
 * Home screen of a channel browser, built once the activation and profile checks in onCreate pass.
 * channels.json is parsed on a background thread into Channel objects (all, porUrl, featured).
 * Back on the UI thread, the code builds the rotating hero and the horizontal rows, then runs
 * applyFilter. A search or an ordinary chip shows the GridView over the shared `shown` list;
 * otherwise a ScrollView of FileiraView rows is shown. Favorites, hidden channels, history and
 * open counts live in per-profile SharedPreferences, with cached sets that must be nulled after
 * every write. onResume compares saved string keys so it rebuilds only what changed.
 */
package com.midedor.canaisnovos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    // ====== Modelo de item ======
    public static class Channel {
        /**
         * Every Channel is built once per JSON entry in loadChannels and never changes. `url` is
         * the identity key: porUrl, favorites, hidden, history and counts all store or look up
         * channels by it.
         */
        public final String name;
        public final String url;
        public final boolean geo;
        public final String frente;
        public final boolean destaque;
        /**
         * Holds fold(name), so applyFilter can match a folded query with a plain indexOf; a name
         * like "Notícias 24" is stored as "noticias 24".
         */
        public final String search;
        /**
         * Filled by drawableResId, which also yields 0 when the JSON names a drawable that does
         * not exist, so 0 covers both "no logo" and "unknown logo".
         */
        public final int logoResId; // 0 = sem logo (usa iniciais)
        public final String initials;     // "CN"
        public final int tileColor;       // cor de fundo do quadrado
        public final boolean logoOpaco;   // true = logo de marca (encher o tile inteiro)
        public final String genero;       // "Filmes"/"Esportes"/"Desenhos"/"Noticias"/"Musica" ou ""
        public final String familia;      // "HBO"/"ESPN"/... ou "" (canal sem familia)
        public final String referer;      // Referer/Origin HTTP exigido pelo stream (ou "")
        public final String subgrupo;     // recorte dentro da frente ou ""

        /**
         * Null genre, family, referer and subgroup become "", so later code compares them with
         * equals and length without null checks. Name and frente are kept as given, and fold(n)
         * needs a non-null name.
         */
        public Channel(String n, String u, boolean g, String f, boolean d, int logo,
                       String inic, int cor, boolean opaco, String gen, String fam, String ref, String sub) {
            name = n; url = u; geo = g; frente = f; destaque = d;
            search = fold(n); logoResId = logo;
            initials = inic; tileColor = cor; logoOpaco = opaco;
            genero = gen != null ? gen : ""; familia = fam != null ? fam : "";
            referer = ref != null ? ref : "";
            subgrupo = sub != null ? sub : "";
        }

        /** Fonte alternativa de um canal (nome, URL e referer). */
        public static class Fonte {
            public final String nome;
            public final String url;
            public final String referer;
            /**
             * All three fields are normalized so a null argument is stored as "".
             */
            public Fonte(String nome, String url, String referer) {
                this.nome = nome != null ? nome : "";
                this.url = url != null ? url : "";
                this.referer = referer != null ? referer : "";
            }
        }
    }

    // ====== Constantes ======
    private static final String PREFS_FAVORITOS = "favoritos";
    /**
     * These are base file names. lerUrlsPrefs and the count helpers pass them through
     * Perfis.prefsName so each profile keeps its own file; precisaTelaPerfil and lerUrlsArquivo
     * read the unscoped file instead.
     */
    private static final String PREFS_ESCONDIDOS = "canais_escondidos";
    private static final String PREFS_CONFIG = "config";
    private static final String CHAVE_URLS = "urls";
    /**
     * Delay between two hero changes; heroRunnable reposts itself with this value after each
     * change.
     */
    private static final long INTERVALO_HERO_MS = 4000;
    /**
     * Caps both the stored history list and the seed list used when history is empty.
     */
    private static final int MAX_HISTORICO = 12;
    private static final String PREFS_CONTAGENS = "contagens";
    private static final String PREFS_HISTORICO = "continuar_assistindo";
    private static final String VERSAO = "v3.25";
    /**
     * First candidate in HERO_URLS, and the only channel for which mostrarHero writes a fixed
     * subtitle instead of rotuloFrente.
     */
    private static final String URL_HERO = "https://jmp2.uk/plu-625464a945b6a200079257d1.m3u8";

    // Cores de fundo do quadrado de iniciais (cicla conforme o hash do canal)
    private static final int[] TILE_COLORS = {0xFFD32F2F, 0xFF1976D2, 0xFF388E3C, 0xFFF57C00,
            0xFF7B1FA2, 0xFF00838F, 0xFF5D4037, 0xFF455A64, 0xFFC2185B, 0xFF00796B, 0xFF512DA8, 0xFF303F9F};

    /**
     * Splits the trimmed name on runs of characters other than ASCII letters, Latin-1 letters and
     * digits, and keeps pieces that start with a letter. Two or more words give the first letter
     * of the first two words; one word gives its first two letters. Examples: "Canal Novo" gives
     * "CN", "rede" gives "RE", and "24 Horas" gives "HO" because "24" is dropped.
     */
    private static String initialsOf(String name) {
        String t = name.trim();
        // An empty name, or one opening with '[', yields "?" without splitting.
        if (t.length() == 0 || t.charAt(0) == '[') return "?";

        List<String> palavras = new ArrayList<String>();
        for (String parte : PADRAO_PALAVRAS.split(t)) {
            if (parte.length() > 0 && Character.isLetter(parte.charAt(0))) palavras.add(parte);
        }
        // A name made only of digits or symbols, such as "123", leaves no word and also yields
        // "?".
        if (palavras.isEmpty()) return "?";

        StringBuilder iniciais = new StringBuilder();
        iniciais.append(Character.toUpperCase(palavras.get(0).charAt(0)));
        if (palavras.size() > 1) {
            iniciais.append(Character.toUpperCase(palavras.get(1).charAt(0)));
        } else if (palavras.get(0).length() > 1) {
            iniciais.append(Character.toUpperCase(palavras.get(0).charAt(1)));
        }
        return iniciais.toString();
    }

    /**
     * The same name always maps to the same one of the 12 colors, because hashCode is
     * deterministic for a String. A hash of 25, for instance, gives index 25 % 12 = 1.
     */
    private static int tileColorOf(String name) {
        int h = Math.abs(name.hashCode());
        return TILE_COLORS[h % TILE_COLORS.length];
    }
    /**
     * CHIP_ROTULOS and CHIP_FRENTES are parallel: clicking chip i sets frenteAtiva to
     * CHIP_FRENTES[i]. "" means every channel, "Favoritos" filters by the favorite set rather than
     * by frente, and "Webcam" and "Filme" open the dedicated row screens.
     */
    private static final String[] CHIP_ROTULOS = {"Todos", "Favoritos", "Clássicos", "Pluto",
            "CXTV", "FAST-BR", "Plex", "Samsung", "LG", "Rádio", "Webcams", "Filmes"};
    private static final String[] CHIP_FRENTES = {"", "Favoritos", "Classicos", "Pluto-jmp2uk",
            "CXTV", "FAST-BR", "Plex", "Samsung", "LG", "Radio", "Webcam", "Filme"};
    /**
     * Parallel arrays read by montarFileirasInicial: for index i, channels whose frente equals
     * FILEIRA_FRENTES[i] form rows, and FILEIRA_ROTULOS[i] is the title used for channels with no
     * subgroup.
     */
    private static final String[] FILEIRA_ROTULOS = {"CLÁSSICOS", "PLUTO", "CXTV", "FAST-BR",
            "PLEX", "SAMSUNG", "LG", "RÁDIO", "FILMES"};
    private static final String[] FILEIRA_FRENTES = {"Classicos", "Pluto-jmp2uk",
            "CXTV", "FAST-BR", "Plex", "Samsung", "LG", "Radio", "Filme"};

    // Quantas fileiras da home vinculam na hora; as demais vinculam aos poucos.
    private static final int FILEIRAS_IMEDIATAS = 6;
    // Fileiras vinculadas por leva e intervalo entre levas.
    private static final int LEVA_FILEIRAS = 4;
    /**
     * With LEVA_FILEIRAS = 4, twenty deferred rows bind in five batches, spaced 40 ms apart plus
     * the time each bind takes.
     */
    private static final int INTERVALO_LEVA_MS = 40;
    // Cartoes inflados antes de a fileira ter largura, e folga de cada lado da janela.
    private static final int JANELA_INICIAL = 12;
    /**
     * Cards kept inflated past each edge of the visible strip. JANELA_INICIAL is used instead
     * while the row has no measured width.
     */
    private static final int JANELA_EXTRA = 3;

    // Ordem das secoes dentro da frente "Webcam"; o que nao casa com nenhuma vai por ultimo.
    private static final String[] WEBCAM_ORDEM = {
        "Acre", "Alagoas", "Amapá", "Bahia", "Ceará", "Distrito Federal", "Espírito Santo",
        "Goiás", "Maranhão", "Mato Grosso", "Mato Grosso do Sul", "Minas Gerais", "Pará", "Paraíba",
        "Paraná", "Pernambuco", "Rio de Janeiro", "Rio Grande do Sul", "Santa Catarina", "São Paulo",
        "Sergipe", "Mundo", "Animais", "Espaço"
    };

    // Fileiras de gênero: rótulo + valor do campo genero do JSON.
    private static final String[] GENERO_ROTULOS = {"FILMES", "ESPORTES", "DESENHOS", "NOTÍCIAS", "MÚSICA"};
    /**
     * Must equal the JSON genero strings exactly, without accents; GENERO_ROTULOS holds the
     * displayed title at the same index.
     */
    private static final String[] GENERO_VALORES = {"Filmes", "Esportes", "Desenhos", "Noticias", "Musica"};

    // Ordem das fileiras de família; famílias fora da lista vão depois, por tamanho e nome.
    private static final String[] FAMILIA_ORDEM = {
        "Telecine", "HBO", "ESPN", "Discovery", "SporTV", "TNT", "AXN", "Premiere", "Sony",
        "MTV", "Nickelodeon", "Disney", "Cartoon", "Band", "Globo", "Record", "SBT",
        "Warner", "Fox", "Runtime"
    };

    // Canais do hero rotativo, pelo URL.
    private static final String[] HERO_URLS = {
        URL_HERO,
        "http://203.0.113.10:9080/stream/15/index.m3u8?network-caching=3000000",
        "http://203.0.113.20:14326",
        "http://203.0.113.30:14157",
        "http://203.0.113.10:9080/stream/28/index.m3u8?network-caching=3000000",
        "http://203.0.113.10:9080/stream/30/index.m3u8?network-caching=3000000",
        "http://203.0.113.30:14592",
        "http://203.0.113.30:14093",
        "https://jmp2.uk/plu-5f6df5a173d7340007c559f7.m3u8",
        "https://jmp2.uk/plu-62545c0b002f4b0007688b61.m3u8",
        "http://203.0.113.40/CNN_BRASIL/index.m3u8",
        "http://203.0.113.10:9080/stream/14/index.m3u8?network-caching=3000000"
    };

    /**
     * Matches the combining marks that NFD splits off letters; fold and semAcento delete them to
     * drop accents.
     */
    private static final Pattern PADRAO_DIACRITICOS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern PADRAO_PALAVRAS = Pattern.compile("[^A-Za-z\u00c0-\u00ff0-9]+");

    /**
     * carregarTop10 matches these by exact, case-sensitive channel name. The infantil profile uses
     * TOP10_INFANTIL instead, and list order is rank order.
     */
    private static final String[] TOP10_PREMIUM = {"HBO", "Telecine Premium HD", "Premiere", "SporTV HD", "ESPN",
            "Discovery", "Globo RJ", "SBT", "Cartoon Network", "Combate"};
    private static final String[] TOP10_INFANTIL = {"Discovery Kids", "Cartoon Network", "Nickelodeon", "Cartoonito",
            "Bob Esponja Calça Quadrada", "Pokémon", "Naruto Shippuden", "Avatar: A lenda de Aang",
            "As Tartarugas Ninja", "Boomerang"};
    // Fileiras que sobem primeiro na home, nesta ordem.
    private static final String[] ORDEM_PREMIUM = {"HBO", "TELECINE", "DISCOVERY", "ESPN", "SPORTV", "TNT", "AXN",
            "SONY", "MTV", "NICKELODEON", "CARTOON", "BAND", "GLOBO", "RECORD", "SBT", "WARNER", "RUNTIME", "COMBATE"};
    // Rótulos que nunca são mesclados com outra fileira de mesmo nome.
    private static final String[] SEM_UNIFICAR = {"HBO", "TELECINE", "DISCOVERY", "ESPN", "SPORTV", "TNT", "AXN",
            "SONY", "MTV", "NICKELODEON", "CARTOON", "BAND", "GLOBO", "RECORD", "SBT", "WARNER", "RUNTIME", "COMBATE",
            "ACRE", "ALAGOAS", "AMAPÁ", "BAHIA", "CEARÁ", "DISTRITO FEDERAL", "ESPÍRITO SANTO",
            "MARANHÃO", "MATO GROSSO", "MATO GROSSO DO SUL", "MINAS GERAIS", "PARÁ", "PARAÍBA",
            "PARANÁ", "PERNAMBUCO", "RIO DE JANEIRO", "RIO GRANDE DO SUL", "SANTA CATARINA", "SÃO PAULO",
            "SERGIPE", "MUNDO", "ANIMAIS", "ESPAÇO", "DRAMA", "COMÉDIA", "CLÁSSICOS",
            "DOCUMENTÁRIO", "INFANTIL", "GOSPEL", "SERTANEJO", "REGIONAL"};

    /**
     * NFD-decomposes, strips combining marks and lowercases, so "Ação" becomes "acao". The same
     * transform is applied to channel names (Channel.search), to the query in applyFilter and in
     * ehCanalInfantil, so their comparisons agree.
     */
    private static String fold(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        return PADRAO_DIACRITICOS.matcher(n).replaceAll("").toLowerCase();
    }

    // Resolve nome de drawable do JSON -> id real, usando um snapshot de R.drawable.*
    // montado 1x via reflection. Se a reflection falhar, cai no getIdentifier.
    private static Map<String, Integer> mapaDrawables = null;
    /**
     * The first call builds the static name-to-id map from every int field of R.drawable; later
     * calls are a map lookup that returns 0 for unknown names. The map is static, so every
     * activity instance shares it, and it is first built on the loading thread.
     */
    private int drawableResId(String nome) {
        if (mapaDrawables == null) {
            mapaDrawables = new HashMap<String, Integer>();
            try {
                Field[] campos = R.drawable.class.getFields();
                for (Field campo : campos) {
                    if (campo.getType() == int.class) {
                        mapaDrawables.put(campo.getName(), campo.getInt(null));
                    }
                }
            } catch (Exception e) {
                // A null map makes this call use getIdentifier, which also returns 0 when the name
                // is unknown, and makes the next call try reflection again.
                mapaDrawables = null;
            }
        }
        if (mapaDrawables != null) {
            Integer id = mapaDrawables.get(nome);
            return id != null ? id : 0;
        }
        return getResources().getIdentifier(nome, "drawable", getPackageName());
    }

    // ====== Estado ======
    private View raiz;
    /**
     * The home rows' vertical scroller; applyFilter swaps it with gradeView, and
     * vincularAdiadasVisiveis reads its height and scroll position.
     */
    private ScrollView rolagemInicial;
    private GridView gradeView;
    private View heroView;
    // Refs do layout do hero (mostrarHero so troca conteudo).
    private TextView heroNomeV;
    private TextView heroSubV;
    private ImageView heroLogoV;
    private TextView heroIniciaisV;
    /**
     * Set by montarFileirasInicial and nulled at the start of each montarFileiras; while null,
     * onResume does nothing to the rows.
     */
    private FileiraView continuarFileira; // referencia a fileira que muda a cada abertura
    private FileiraView top10Fileira;
    private FileiraView recomendadosFileira; // referencia pra atualizar Recomendados tambem
    /**
     * Looked up once in montarFileiras and emptied there on every rebuild.
     */
    private LinearLayout fileirasContainer; // container onde as fileiras ficam (pra reconstruir)
    private Button botaoRestaurar;
    /**
     * Becomes true only after a load without error, on the UI thread. applyFilter, surpreendaMe,
     * onResume and the restore button all check it before touching the rows or the grid.
     */
    private volatile boolean canaisCarregados = false;
    /**
     * Written by loadChannels on the loading thread and read in the runOnUiThread block that runs
     * after it.
     */
    private boolean erroCarga = false;
    /**
     * The mode the rows were last built for; applyFilter compares it with the current mode to
     * decide whether montarFileiras must run again.
     */
    private String fileirasModo = ""; // modo atual montado: "" = tudo, ou frenteAtiva dedicada
    private Button botaoTema;
    private Button botaoPerfil;
    private Button botaoSurpresa;
    private ChannelAdapter adapter;
    private ImageCache imageCache;
    /**
     * Corner radius in px for the initials tiles, computed once in onCreate and reused by the
     * grid, the rows and the hero.
     */
    private float raioPxCache;         // raio dos quadrados de iniciais (px), fixo pra sessao
    /**
     * Catalog in JSON order, cut down to infantil channels for that profile. porUrl maps each url
     * to the last channel seen with it; shown is what the grid displays; featured keeps the
     * channels marked destaque.
     */
    private List<Channel> all = new ArrayList<Channel>();
    private Map<String, Channel> porUrl = new HashMap<String, Channel>(); // lookup URL→Channel
    private List<Channel> shown = new ArrayList<Channel>();
    private List<Channel> featured = new ArrayList<Channel>();
    /**
     * Indexed like CHIP_ROTULOS and CHIP_FRENTES, so pintarChips can compare CHIP_FRENTES[i] with
     * frenteAtiva.
     */
    private Button[] chipButtons = new Button[CHIP_ROTULOS.length];
    private String frenteAtiva = "";
    private String buscaAtual = "";
    private Handler buscaHandler = new Handler();
    private boolean buscaPendente = false;
    /**
     * Debounce target: afterTextChanged removes and reposts it, so applyFilter runs once, 250 ms
     * after the last keystroke.
     */
    private final Runnable buscaRunnable = new Runnable() {
        @Override public void run() {
            buscaPendente = false;
            applyFilter();
        }
    };

    // Cache do SharedPreferences de escondidos — invalidado ao escrever
    private Set<String> escondidosCache = null;
    /**
     * Lazily filled from prefs. Any write to hidden or favorite lists must be followed by nulling
     * these (atualizarAposMudanca and montarFileiras do), or filters keep using the old sets.
     */
    private Set<String> favoritosCache = null;

    // Banner de update: referencias pra atualizar o texto enquanto baixa
    private View bannerAtualizacao;
    /**
     * Set while the update banner exists, so the download can change its text; both refs are
     * cleared by esconderBannerAtualizacao.
     */
    private TextView bannerAtualizacaoTexto;
    /**
     * Channel currently drawn in the hero; the hero click opens it with heroList as the player's
     * list.
     */
    private Channel heroChannel = null;
    // Fonte-título do app, carregada 1x de assets/bebas.ttf; null se falhar.
    private Typeface fonteDisplay = null;
    /**
     * Built by montarHero; heroIndex is the position now on screen.
     */
    private List<Channel> heroList = new ArrayList<Channel>();
    private int heroIndex = 0;
    private Handler heroHandler = new Handler();
    /**
     * Shows the next hero and posts itself again, so it loops until pararRotacaoHero removes it.
     * With three channels the index runs 0, 1, 2, 0.
     */
    private final Runnable heroRunnable = new Runnable() {
        @Override public void run() {
            if (heroList == null || heroList.isEmpty()) return;
            heroIndex = (heroIndex + 1) % heroList.size();
            mostrarHero(heroList.get(heroIndex));
            heroHandler.postDelayed(this, INTERVALO_HERO_MS);
        }
    };

    /**
     * Rows currently in fileirasContainer, in screen order; the batch binder and the scroll
     * listener scan it for deferred rows.
     */
    private List<FileiraView> fileiraViews = new ArrayList<FileiraView>();

    // Chaves da ultima versao montada. Comparadas em onResume pra detectar
    // mudancas de favoritos/escondidos/contagens feitas fora da home.
    private String ultimoFavoritosKey = null;
    /**
     * Keys of the favorites and hidden lists as they were when the rows were last built; onResume
     * rebuilds when the current keys differ.
     */
    private String ultimoEscondidosKey = null;
    // Tema claro/escuro (persistido em prefs "config").
    private boolean temaClaro = false;
    /**
     * Sum of open counts when the rows were last built, kept to refresh Top 10 and Recomendados
     * after the player returns.
     */
    private String ultimoContagensKey = null;
    // Diagnóstico de performance: t0 do início do rebuild das fileiras.
    private long montagemInicioMs = 0;

    // Vinculo progressivo: fileiras alem das primeiras vinculam em levas ou ao ficarem visiveis.
    private static final String TAG_PERF = "IPTVMBE_PERF";
    /**
     * Posts vincularLevaRunnable; montarFileiras and onDestroy remove pending posts so an old
     * batch never binds rows of a rebuilt screen.
     */
    private Handler vinculoHandler = new Handler();
    /**
     * True while deferred rows remain to be bound; used so the timing log is written once per
     * rebuild.
     */
    private boolean vinculoProgressivoAtivo = false;
    private long vinculoProgressivoInicioMs = 0;
    private int vinculoProgressivoTotal = 0;
    /**
     * Guards instalarOuvinteRolagem so the ScrollView gets a single listener for the whole
     * activity.
     */
    private boolean ouvinteRolagemInstalado = false;

    private boolean buscaAtiva() {
        return buscaAtual != null && buscaAtual.trim().length() > 0;
    }

    /**
     * Three checks run in order, and each finishes this activity and returns: a valid local
     * activation, the first-run profile screen, and the perfil_escolhido extra. Only after all
     * three pass does the layout load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sem codigo de ativacao valido: vai pra tela de ativacao.
        if (!Licenca.temCodigoValidoLocal(this)) {
            Licenca.irParaAtivacao(this, Licenca.motivoLocal(this));
            finish();
            return;
        }

        // On first use, with no saved history, favorites or counts, the profile screen is shown
        // instead of the home.
        if (precisaTelaPerfil()) {
            startActivity(new Intent(this, TelaPerfilActivity.class));
            finish();
            return;
        }

        // Se o perfil ainda nao foi escolhido nessa abertura, mostra a tela de perfis.
        if (!getIntent().getBooleanExtra("perfil_escolhido", false)) {
            // Without perfil_escolhido=true in the intent, this instance hands over to the profile
            // picker and ends; the launch that reaches the home must carry that extra.
            startActivity(new Intent(this, TelaPickerActivity.class));
            finish();
            return;
        }

        // The TLS setup happens before any connection this activity starts, including the license
        // and version checks below and the APK download.
        ConscryptInstall.installOnce();
        Tls12SocketFactory.install(this);

        setContentView(R.layout.activity_main);
        // Keeps the soft keyboard closed when the screen opens, even though it holds an EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        raiz = findViewById(R.id.raiz);
        // Must run before any aplicarFonte call, which does nothing while fonteDisplay is null.
        carregarFonte();
        // The theme is read before aplicarTema. That call runs again a few lines below, because
        // contador is still null here and is only colored on the second pass.
        temaClaro = "claro".equals(getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE)
                .getString("tema", "escuro"));
        aplicarTema();
        imageCache = new ImageCache(this);
        // Radius taken once; the tiles built later all share it.
        raioPxCache = ImageCache.raioPx(getResources());

        rolagemInicial = (ScrollView) findViewById(R.id.rolagem_inicial);
        gradeView = (GridView) findViewById(R.id.grade);
        heroView = findViewById(R.id.hero);
        TextView tituloApp = (TextView) findViewById(R.id.titulo_app);
        aplicarFonte(tituloApp);
        contador = (TextView) findViewById(R.id.contador);
        contador.setText("Carregando canais...");
        // Second pass of the theme, now that contador exists.
        aplicarTema();
        TextView sslStatus = (TextView) findViewById(R.id.ssl_status);
        sslStatus.setText(linhaStatusSsl());
        // The status text is computed but the view stays hidden.
        sslStatus.setVisibility(View.GONE);
        EditText busca = (EditText) findViewById(R.id.busca);
        // Same view as gradeView, looked up again for local wiring.
        GridView grade = (GridView) findViewById(R.id.grade);

        // Busca fora do caminho de foco (tela nao dispara teclado ao entrar)
        busca.clearFocus();
        // Focus goes to the root so the D-pad does not land in the search box on entry.
        if (raiz != null) raiz.requestFocus();

        // The adapter reads `shown` directly; it stays empty until the load block fills it.
        adapter = new ChannelAdapter();
        grade.setAdapter(adapter);
        grade.setDrawSelectorOnTop(true);
        grade.setSelector(R.drawable.foco_seletor_grade);

        montarChips();
        montarAcoes();

        // Botao de desfazer escondidos
        botaoRestaurar = (Button) findViewById(R.id.restaurar);
        aplicarFonte(botaoRestaurar);
        botaoRestaurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes an empty list with commit, so the reads right after already see no hidden
                // channels.
                salvarUrlsPrefs(PREFS_ESCONDIDOS, new ArrayList<String>());
                Toast.makeText(MainActivity.this, "Canais escondidos restaurados.", Toast.LENGTH_SHORT).show();
                // Com a lista ainda carregando, as fileiras saem do fim da carga.
                if (canaisCarregados) atualizarAposMudanca(); else atualizarBotaoRestaurar();
            }
        });
        botaoRestaurar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.foco_chip : R.drawable.chip_bg);
            }
        });
        // Shows the button only when the hidden list has entries, with the count in its text.
        atualizarBotaoRestaurar(); // mantem oculto ate o usuario esconder algo

        grade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes `shown`, the list the adapter renders, so they agree as long as
                // notifyDataSetChanged follows every change to it.
                abrirCanal(shown.get(pos));
            }
        });
        // Long-click no item da grade abre as opcoes do canal.
        grade.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                mostrarOpcoesCanal(shown.get(pos));
                return true; // True = consome evento, não cai pro click curto
            }
        });

        // Filtro em tempo real, com debounce pra não travar digitando rapido
        busca.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the text and restarts the 250 ms timer, so typing three letters
                // quickly triggers a single applyFilter.
                buscaAtual = s.toString();
                buscaPendente = true;
                buscaHandler.removeCallbacks(buscaRunnable);
                buscaHandler.postDelayed(buscaRunnable, 250);
            }
        });

        // Acessível pelo controle remoto: OK/Enter abre o teclado na caixa de busca.
        busca.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of center or Enter is handled; returning true consumes it, and
                // other keys keep their normal behavior in the EditText.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                     keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(v, 0);
                    return true;
                }
                return false;
            }
        });

        // Carrega em background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Parsing runs off the main thread and fills all, porUrl and featured; views are
                // touched only in the runOnUiThread block after it.
                loadChannels();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips UI work when the activity is already closing.
                        if (isFinishing()) return;
                        if (erroCarga) {
                            Toast.makeText(MainActivity.this, "Erro ao carregar a lista de canais.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Set before applyFilter below, which returns early while it is false.
                        canaisCarregados = true;
                        // Perfil Infantil: restringe o catálogo ANTES do hero/fileiras/busca.
                        if (Perfis.ehInfantil(MainActivity.this)) filtrarInfantil();
                        // The infantil filter must run first because montarHero and the rows read
                        // porUrl and featured. shown is seeded with the whole catalog, and
                        // applyFilter then recomputes it with the chip, the query and the hidden
                        // set.
                        shown.addAll(all);
                        adapter.notifyDataSetChanged();
                        updateCounter();
                        montarHero();
                        montarFileiras();
                        // Aplica a query atual (caso o usuário tenha digitado durante o load)
                        applyFilter();
                    }
                });
            }
        }).start();

        // Background license and version checks; a newer version reported by the callback becomes
        // the update banner.
        Licenca.verificarEmFundo(this);
        Licenca.verificarVersaoEmFundo(this, new Licenca.AoVerVersao() {
            @Override public void aoVerVersao(Licenca.VersaoInfo v) {
                // Ignored when a banner already exists or the activity is finishing.
                mostrarBannerAtualizacao(v);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Em tela dedicada sem busca, voltar retorna pra home.
        if (ehTelaDedicada(frenteAtiva) && buscaAtual.trim().length() == 0) {
            frenteAtiva = "";
            pintarChips();
            applyFilter();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes every posted hero, search and batch callback, so none of them touches views
        // after destroy.
        super.onDestroy();
        pararRotacaoHero();
        buscaHandler.removeCallbacks(buscaRunnable);
        vinculoHandler.removeCallbacks(vincularLevaRunnable);
        vinculoProgressivoAtivo = false;
        if (imageCache != null) imageCache.limpar();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At moderate memory pressure or worse, cached logos are dropped; they load again when
        // cards rebind.
        if (level >= TRIM_MEMORY_MODERATE) {
            if (imageCache != null) imageCache.limpar();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (imageCache != null) imageCache.limpar();
    }

    // ====== Helpers ======
    private TextView contador;

    /**
     * Grid clicks pass the grid's current list as the player's navigation list.
     */
    private void abrirCanal(Channel c) {
        abrirCanal(c, shown);
    }

    // Abre o player. Se `contexto` trouxer a lista visivel, passa-a inteira (arrays paralelos)
    // para o player navegar entre os canais.
    private void abrirCanal(Channel c, List<Channel> contexto) {
        // History and counts are written before the player starts, so onResume after returning
        // sees the new keys and refreshes the rows.
        registrarHistorico(c);
        registrarContagem(c.url);

        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("name", c.name);
        it.putExtra("url", c.url);
        it.putExtra("radio", "Radio".equals(c.frente));
        it.putExtra("logo_res", c.logoResId);
        it.putExtra("iniciais", c.initials);
        it.putExtra("cor_tile", c.tileColor);
        it.putExtra("referer", c.referer);
        it.putExtra("filme", "Filme".equals(c.frente));

        // The parallel arrays all describe contexto.get(i) at index i. indice is the position of c
        // found by url, for example 1 when c is the second item. It stays -1 when c is absent, and
        // with duplicate urls the last match wins because the loop does not stop.
        if (contexto != null && !contexto.isEmpty()) {
            ArrayList<String> urls = new ArrayList<String>();
            ArrayList<String> nomes = new ArrayList<String>();
            ArrayList<String> inic = new ArrayList<String>();
            ArrayList<String> referers = new ArrayList<String>();
            boolean[] radios = new boolean[contexto.size()];
            boolean[] filmes = new boolean[contexto.size()];
            int[] logos = new int[contexto.size()];
            int[] cores = new int[contexto.size()];
            int idx = -1;
            for (int i = 0; i < contexto.size(); i++) {
                Channel k = contexto.get(i);
                urls.add(k.url);
                nomes.add(k.name);
                inic.add(k.initials);
                referers.add(k.referer);
                radios[i] = "Radio".equals(k.frente);
                filmes[i] = "Filme".equals(k.frente);
                logos[i] = k.logoResId;
                cores[i] = k.tileColor;
                if (k.url.equals(c.url)) idx = i;
            }
            it.putStringArrayListExtra("lista_urls", urls);
            it.putStringArrayListExtra("lista_nomes", nomes);
            it.putStringArrayListExtra("lista_inic", inic);
            it.putStringArrayListExtra("lista_referer", referers);
            it.putExtra("lista_radio", radios);
            it.putExtra("lista_filme", filmes);
            it.putExtra("lista_logo", logos);
            it.putExtra("lista_cor", cores);
            it.putExtra("indice", idx);
        }
        startActivity(it);
    }

    /**
     * The list is stored as one newline-joined string under CHAVE_URLS. A missing or empty value
     * returns an empty list, blank lines are dropped and entries are trimmed. Each call returns a
     * new, mutable list.
     */
    private List<String> lerUrlsPrefs(String chave) {
        // Escopado por perfil: cada perfil tem sua própria lista.
        String nomeArquivo = Perfis.prefsName(this, chave);
        List<String> out = new ArrayList<String>();
        SharedPreferences p = getSharedPreferences(nomeArquivo, Context.MODE_PRIVATE);
        String s = p.getString(CHAVE_URLS, "");
        if (s == null || s.length() == 0) return out;
        for (String linha : s.split("\n")) {
            String t = linha.trim();
            if (t.length() > 0) out.add(t);
        }
        return out;
    }

    /**
     * Inverse of lerUrlsPrefs. commit() writes synchronously, so a read right after sees the new
     * list; an empty list is stored as "" and reads back empty.
     */
    private void salvarUrlsPrefs(String chave, List<String> urls) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < urls.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(urls.get(i));
        }
        SharedPreferences p = getSharedPreferences(Perfis.prefsName(this, chave), Context.MODE_PRIVATE);
        p.edit().putString(CHAVE_URLS, sb.toString()).commit();
    }

    // Versão com apply() (grava em background)
    private void salvarUrlsPrefsApply(String chave, List<String> urls) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < urls.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(urls.get(i));
        }
        SharedPreferences p = getSharedPreferences(Perfis.prefsName(this, chave), Context.MODE_PRIVATE);
        // apply() returns before the disk write, but the in-memory SharedPreferences already hold
        // the value, so reads in this process see it at once.
        p.edit().putString(CHAVE_URLS, sb.toString()).apply();
    }

    private Set<String> carregarEscondidosSet() {
        // Built from prefs on first use; a caller must not keep the returned set across a write to
        // the hidden list.
        if (escondidosCache == null) {
            escondidosCache = new HashSet<String>(lerUrlsPrefs(PREFS_ESCONDIDOS));
        }
        return escondidosCache;
    }

    private Set<String> carregarFavoritosSet() {
        if (favoritosCache == null) {
            favoritosCache = new HashSet<String>(lerUrlsPrefs(PREFS_FAVORITOS));
        }
        return favoritosCache;
    }

    /**
     * Moves the channel to the front without duplicating it and keeps at most 12 entries. History
     * [A, B, C] becomes [B, A, C] when B opens.
     */
    private void registrarHistorico(Channel c) {
        List<String> urls = lerUrlsPrefs(PREFS_HISTORICO);
        urls.remove(c.url);
        urls.add(0, c.url);
        while (urls.size() > MAX_HISTORICO) urls.remove(urls.size() - 1);
        salvarUrlsPrefsApply(PREFS_HISTORICO, urls);
    }

    // ===== Contagens por canal (aberturas) =====
    private Map<String, Integer> lerContagens() {
        // Every key in the counts file is a url and every value a count stored as a string; a
        // value that does not parse as an int is skipped.
        Map<String, Integer> m = new HashMap<String, Integer>();
        SharedPreferences p = getSharedPreferences(Perfis.prefsName(this, PREFS_CONTAGENS), Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            try { m.put(e.getKey(), Integer.parseInt(String.valueOf(e.getValue()))); } catch (Exception ignored) { }
        }
        return m;
    }

    /**
     * Read, add one, write back as a string; a missing url starts from "0", so the first opening
     * stores "1".
     */
    private void registrarContagem(String url) {
        SharedPreferences p = getSharedPreferences(Perfis.prefsName(this, PREFS_CONTAGENS), Context.MODE_PRIVATE);
        int atual = 0;
        try { atual = Integer.parseInt(p.getString(url, "0")); } catch (Exception ignored) { }
        p.edit().putString(url, String.valueOf(atual + 1)).apply();
    }

    // Total de aberturas (entra na chave do onResume pra Recomendados atualizar ao voltar).
    private String chaveContagens() {
        // Counts 3 and 2 give "5". Any new opening raises the sum, so onResume can notice the
        // change without comparing the whole map.
        int total = 0;
        for (int v : lerContagens().values()) total += v;
        return String.valueOf(total);
    }

    private int contagemDe(Map<String, Integer> contagens, String url) {
        Integer n = contagens.get(url);
        return n == null ? 0 : n;
    }

    /**
     * Keeps history order, drops hidden urls, and drops urls that porUrl no longer has, such as
     * channels outside the infantil catalog.
     */
    private List<Channel> carregarHistorico() {
        List<Channel> out = new ArrayList<Channel>();
        Set<String> escondidos = carregarEscondidosSet();
        List<String> urls = lerUrlsPrefs(PREFS_HISTORICO);
        for (String u : urls) {
            if (escondidos.contains(u)) continue;  // não mostra canal escondido
            Channel c = porUrl.get(u);
            if (c != null) out.add(c);
        }
        return out;
    }

    // Semente quando o historico esta vazio: destaques classicos primeiro, depois o resto.
    private List<Channel> sementeContinuarAssistindo() {
        // Built only from featured channels that are not hidden: the "Classicos" ones first, then
        // the rest, both in catalog order, cut to 12.
        List<Channel> out = new ArrayList<Channel>();
        Set<String> escondidos = carregarEscondidosSet();
        for (Channel ch : featured) {
            if (escondidos.contains(ch.url)) continue;
            if ("Classicos".equals(ch.frente)) out.add(ch);
        }
        for (Channel ch : featured) {
            if (escondidos.contains(ch.url)) continue;
            if (!"Classicos".equals(ch.frente)) out.add(ch);
        }
        while (out.size() > MAX_HISTORICO) out.remove(out.size() - 1);
        return out;
    }


    // ===== Favoritos =====
    private boolean ehFavorito(Channel c) {
        // Reads prefs on every call instead of the cached set, so the long-press menu label always
        // reflects the saved list.
        return lerUrlsPrefs(PREFS_FAVORITOS).contains(c.url);
    }

    /**
     * A new favorite goes to the front of the list, so favorite rows show the latest first. The
     * caller has to refresh the screen, as mostrarOpcoesCanal does.
     */
    private void alternarFavorito(Channel c) {
        List<String> favs = lerUrlsPrefs(PREFS_FAVORITOS);
        if (favs.contains(c.url)) {
            favs.remove(c.url);
            Toast.makeText(this, "Removido dos favoritos.", Toast.LENGTH_SHORT).show();
        } else {
            favs.add(0, c.url);
            Toast.makeText(this, "Adicionado aos favoritos.", Toast.LENGTH_SHORT).show();
        }
        salvarUrlsPrefs(PREFS_FAVORITOS, favs);
    }

    /**
     * Favorite order is kept; hidden urls and urls missing from porUrl are dropped.
     */
    private List<Channel> carregarFavoritos() {
        List<Channel> out = new ArrayList<Channel>();
        Set<String> escondidos = carregarEscondidosSet();
        List<String> urls = lerUrlsPrefs(PREFS_FAVORITOS);
        for (String u : urls) {
            if (escondidos.contains(u)) continue;  // Escondido = invisível em qualquer fileira
            Channel c = porUrl.get(u);
            if (c != null) out.add(c);
        }
        return out;
    }

    // ===== Top 10 + Recomendados =====

    // Top 10 fixo por perfil: pra cada nome, prefere o canal com logo.
    private List<Channel> carregarTop10() {
        // For each name, in rank order, the first non-hidden channel with that exact name and a
        // logo wins; without one, the first non-hidden match is used. Names with no match are
        // skipped, so the row can hold fewer than ten.
        Set<String> escondidos = carregarEscondidosSet();
        List<Channel> out = new ArrayList<Channel>();
        String[] nomes = Perfis.ehInfantil(this) ? TOP10_INFANTIL : TOP10_PREMIUM;
        for (int i = 0; i < nomes.length; i++) {
            Channel escolhido = null;
            Channel primeiro = null;
            for (Channel c : all) {
                if (!nomes[i].equals(c.name) || escondidos.contains(c.url)) continue;
                if (primeiro == null) primeiro = c;
                if (c.logoResId != 0) {
                    escolhido = c;
                    break;
                }
            }
            if (escolhido == null) escolhido = primeiro;
            if (escolhido != null) out.add(escolhido);
        }
        return out;
    }

    // Recomendados: soma as aberturas por gênero/família, pega os 2 grupos mais vistos
    // e sugere canais desses grupos ainda não abertos.
    private List<Channel> carregarRecomendados() {
        // Open counts are summed per group, with "G:" for genres and "F:" for families. For
        // example, a film channel of family X opened 3 times and another film opened 2 times give
        // G:Filmes=5 and F:X=3. Channels with no genre or family add nothing, so "G:" and "F:"
        // never become groups.
        Map<String, Integer> contagens = lerContagens();
        Map<String, Integer> pesos = new HashMap<String, Integer>();
        for (Channel c : all) {
            int n = contagemDe(contagens, c.url);
            if (n == 0) continue;
            if (c.genero.length() > 0) {
                String k = "G:" + c.genero;
                Integer atual = pesos.get(k);
                pesos.put(k, (atual == null ? 0 : atual) + n);
            }
            if (c.familia.length() > 0) {
                String k = "F:" + c.familia;
                Integer atual = pesos.get(k);
                pesos.put(k, (atual == null ? 0 : atual) + n);
            }
        }
        // Insertion sort by weight, largest first; ties keep the HashMap's iteration order. The
        // list is then cut to the two heaviest groups.
        List<String> grupos = new ArrayList<String>(pesos.keySet());
        for (int i = 1; i < grupos.size(); i++) {
            String k = grupos.get(i);
            int j = i - 1;
            while (j >= 0 && pesos.get(grupos.get(j)) < pesos.get(k)) {
                grupos.set(j + 1, grupos.get(j));
                j--;
            }
            grupos.set(j + 1, k);
        }
        while (grupos.size() > 2) grupos.remove(grupos.size() - 1);

        Set<String> escondidos = carregarEscondidosSet();
        List<Channel> out = new ArrayList<Channel>();
        // Catalog order, at most 12 results: hidden channels and channels already opened are
        // skipped, and a channel qualifies when its genre or its family is one of the kept groups.
        for (Channel c : all) {
            if (out.size() >= 12) break;
            if (escondidos.contains(c.url) || contagemDe(contagens, c.url) > 0) continue;
            if (!grupos.contains("G:" + c.genero) && !grupos.contains("F:" + c.familia)) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * Refreshes only the rows that exist; onResume rebuilds everything when a needed row is
     * missing.
     */
    private void atualizarTop10ERecomendados() {
        if (top10Fileira != null) top10Fileira.atualizarCanais(carregarTop10());
        if (recomendadosFileira != null) recomendadosFileira.atualizarCanais(carregarRecomendados());
    }

    // Palavras-chave de canais conhecidos, usadas quando o canal não tem família.
    private static final String[] TOP_CHAVES = new String[]{
            "GLOBO", "SBT", "RECORD", "BAND", "CNN", "ESPN",
            "SPORTV", "PREMIERE", "TELECINE", "HBO", "DISCOVERY", "DISNEY",
            "NICKELODEON", "NICK", "CARTOON", "MTV", "SONY", "AXN", "TNT",
            "WARNER", "FOX", "COMBATE", "MEGAPIX", "PARAMOUNT", "UNIVERSAL",
            "CULTURA", "MULTISHOW", "GNT", "VIVA", "CANAL BRASIL",
            "NOVO TEMPO", "CANCAO NOVA", "REDE VIDA", "JOVEM PAN",
            "FUTURA", "TV BRASIL", "SYFY", "COMEDY CENTRAL",
            "REDETV", "REDE TV", "CNT", "GAZETA", "METROPOLES", "UOL", "CBN",
            "RUNTIME"
    };

    /**
     * Any channel with a family counts as known. Otherwise the uppercased, accentless name is
     * searched for each key as a substring, so short keys also match inside longer words.
     */
    private boolean ehTop(Channel c) {
        // Familia primeiro (campo estruturado)
        if (c.familia != null && c.familia.length() > 0) return true;
        // Fallback pra canais sem familia: chave de nome sem acento.
        String n = semAcento(c.name == null ? "" : c.name).toUpperCase();
        for (int i = 0; i < TOP_CHAVES.length; i++) {
            if (n.indexOf(TOP_CHAVES[i]) >= 0) return true;
        }
        return false;
    }

    /**
     * The count feeds reordenarHome: rows with more known channels rise.
     */
    private int contarTop(List<Channel> canais) {
        // Conta quantos canais da fileira são conhecidos; usado na ordenação da home.
        if (canais == null) return 0;
        int n = 0;
        for (Channel c : canais) if (ehTop(c)) n++;
        return n;
    }

    // Remove acentos via NFD. Strings so com ASCII voltam sem alteracao.
    private static String semAcento(String s) {
        // Fast-path: se todos os chars sao ASCII (< 128), nao ha acento possivel
        boolean ascii = true;
        // A string with no character above 127 cannot hold accents, so it is returned unchanged
        // without normalizing.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) { ascii = false; break; }
        }
        if (ascii) return s;
        String nfd = Normalizer.normalize(s, Normalizer.Form.NFD);
        return PADRAO_DIACRITICOS.matcher(nfd).replaceAll("");
    }

    /**
     * The url is added once, even when hidden twice, and saved with commit; the caller refreshes
     * the screen.
     */
    private void esconderCanal(Channel c) {
        List<String> esc = lerUrlsPrefs(PREFS_ESCONDIDOS);
        if (!esc.contains(c.url)) esc.add(c.url);
        salvarUrlsPrefs(PREFS_ESCONDIDOS, esc);
        // Usuário pode esconder por acidente — avisa onde está o desfazer
        Toast.makeText(this,
            "Canal escondido. Para desfazer, use \"Restaurar escondidos\" no fim da lista.",
            Toast.LENGTH_LONG).show();
    }

    /**
     * Called on the dialog that show() returns, so the rounded background replaces the default one
     * after the dialog is on screen.
     */
    private static void arredondarDialogo(AlertDialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        }
    }

    // Long-press num cartão: favoritar/desfavoritar ou esconder.
    private void mostrarOpcoesCanal(final Channel c) {
        // Item 0 toggles the favorite and item 1 hides the channel; the label of item 0 comes from
        // the saved favorites.
        String[] itens = {ehFavorito(c) ? "Remover dos favoritos" : "★ Favoritar", "Esconder canal"};
        arredondarDialogo(new AlertDialog.Builder(this)
            .setTitle(c.name)
            .setItems(itens, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    if (which == 0) {
                        alternarFavorito(c);
                    } else {
                        esconderCanal(c);
                    }
                    // Either choice changed prefs, so caches are dropped and rows and grid
                    // rebuilt.
                    atualizarAposMudanca();
                }
            })
            .show());
    }

    /**
     * Caches are nulled first so montarFileiras and applyFilter read the new lists.
     */
    private void atualizarAposMudanca() {
        escondidosCache = null;
        favoritosCache = null;
        montarFileiras();
        applyFilter();
    }

    /**
     * When the TLS provider source is not "conscrypt", the reason comes from the factory or,
     * failing that, from ConscryptInstall, with a fixed text when both are null. Anything longer
     * than 80 characters is cut and ends in "...".
     */
    private String linhaStatusSsl() {
        String caminhoFactory = Tls12SocketFactory.getFactoryShortName();
        String statusMozilla = TrustStoreMozilla.linhaStatus();
        String origem = Tls12SocketFactory.getFactorySource();
        StringBuilder sb = new StringBuilder();
        sb.append(VERSAO).append(" - SSL: ");
        if ("conscrypt".equals(origem)) {
            sb.append("Conscrypt ON - fabrica: ").append(caminhoFactory);
        } else {
            String motivo = Tls12SocketFactory.getFactoryFailure();
            if (motivo == null) motivo = ConscryptInstall.getFailure();
            if (motivo == null) motivo = "(motivo desconhecido)";
            // Mostra uma versão curta (caso a mensagem seja gigante)
            if (motivo.length() > 80) motivo = motivo.substring(0, 80) + "...";
            sb.append("sistema - fabrica: ").append(caminhoFactory)
              .append(" (Conscrypt falhou: ").append(motivo).append(")");
        }
        sb.append(" - ").append(statusMozilla);
        return sb.toString();
    }


    private void updateCounter() {
        // Shows, for example, "40 de 350 canais": grid size against catalog size, the latter after
        // the infantil filter.
        contador.setText(shown.size() + " de " + all.size() + " canais");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rotation restarts on every resume, because onPause stops it; iniciarRotacaoHero removes
        // any pending post first.
        iniciarRotacaoHero();

        // Se ainda não carregou canais, não mexe em fileiras ainda.
        if (!canaisCarregados || continuarFileira == null || fileirasContainer == null) return;

        // Changes to favorites or hidden channels made in other screens only show up in these
        // saved strings, so a difference rebuilds all rows.
        String favKey = chaveListaUrls(lerUrlsPrefs(PREFS_FAVORITOS));
        String escKey = chaveListaUrls(lerUrlsPrefs(PREFS_ESCONDIDOS));

        // Favoritos ou escondidos mudaram fora da home? Rebuild.
        if (!favKey.equals(ultimoFavoritosKey) || !escKey.equals(ultimoEscondidosKey)) {
            // A full rebuild also refreshes Top 10, Recomendados and the history row, so nothing
            // else is checked.
            montarFileiras();
            return;
        }

        // Aberturas mudaram no player? So atualiza fileiras dinamicas (Top 10 + Recomendados).
        String contKey = chaveContagens();
        // New openings only touch Top 10 and Recomendados, unless one of them did not exist and
        // now has content, which needs a full rebuild.
        if (!contKey.equals(ultimoContagensKey)) {
            ultimoContagensKey = contKey;
            // Fileira que nao existia mas agora tem conteúdo: monta do zero.
            if (top10Fileira == null
                    || (recomendadosFileira == null && !carregarRecomendados().isEmpty())) {
                montarFileiras();
                return;
            }
            atualizarTop10ERecomendados();
        }

        // Histórico de abertura mudou? Só atualiza a fileira "continuar".
        List<Channel> hist = carregarHistorico();
        // The history row is refreshed only when the visible history changed; an empty history
        // maps to the single key "SEMENTE".
        String newKey = chaveHistorico(hist);
        if (newKey.equals(ultimoHistoricoKey)) return;
        ultimoHistoricoKey = newKey;

        // An empty history shows the seed list, matching what montarFileirasInicial built.
        if (hist.isEmpty()) hist = sementeContinuarAssistindo();

        continuarFileira.atualizarCanais(hist);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausa o carrossel hero quando a Activity some; re-inicia no onResume.
        pararRotacaoHero();
    }

    /** Chave estável de uma lista de URLs — usada em onResume pra detectar
     *  mudanças de favoritos / escondidos feitas fora desta Activity. */
    private String chaveListaUrls(List<String> urls) {
        // Order-sensitive, since each url is followed by a newline; reordering the same urls also
        // counts as a change.
        StringBuilder sb = new StringBuilder();
        for (String u : urls) { sb.append(u).append('\n'); }
        return sb.toString();
    }

    /** Assina o estado do histórico pra decidir se a fileira "continuar" precisa atualizar. */
    private String chaveHistorico(List<Channel> hist) {
        // Every empty history shares "SEMENTE", which cannot equal a real key because real keys
        // end with a newline.
        if (hist.isEmpty()) return "SEMENTE";
        StringBuilder sb = new StringBuilder();
        for (Channel c : hist) sb.append(c.url).append('\n');
        return sb.toString();
    }

    // ===== Fonte-título do app =====
    /** Carrega a fonte do asset bebas.ttf. Se falhar, fonteDisplay fica null
     *  e aplicarFonte vira no-op. */
    private void carregarFonte() {
        // Any failure, such as a missing asset, leaves fonteDisplay null and the default font in
        // place.
        try {
            fonteDisplay = Typeface.createFromAsset(getAssets(), "bebas.ttf");
        } catch (Exception e) {
            fonteDisplay = null;
        }
    }

    /** Aplica a fonte-título no TextView (no-op se carregarFonte falhou ou tv eh null). */
    private void aplicarFonte(TextView tv) {
        if (fonteDisplay != null && tv != null) tv.setTypeface(fonteDisplay);
    }


    private void montarChips() {
        LinearLayout linha = (LinearLayout) findViewById(R.id.chips);
        // Each chip captures its index, sets frenteAtiva from CHIP_FRENTES and reapplies the
        // filter. Losing focus repaints all chips so the selected one gets its selected background
        // back.
        for (int i = 0; i < CHIP_ROTULOS.length; i++) {
            final int idx = i;
            final Button btn = new Button(this);
            btn.setText(CHIP_ROTULOS[i]);
            btn.setTextSize(16);
            aplicarFonte(btn);
            // Button's default minimum sizes are cleared so the chip is only as large as its
            // padding and text.
            btn.setMinimumHeight(0);
            btn.setMinHeight(0);
            btn.setMinimumWidth(0);
            btn.setMinWidth(0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 10, 0);
            btn.setLayoutParams(lp);
            btn.setPadding(24, 8, 24, 8);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    frenteAtiva = CHIP_FRENTES[idx];
                    pintarChips();
                    applyFilter();
                }
            });
            btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    // The focus background also covers the selected chip; pintarChips restores it
                    // when focus leaves.
                    if (hasFocus) {
                        v.setBackgroundResource(temaClaro ? R.drawable.foco_chip_claro : R.drawable.foco_chip);
                    } else {
                        pintarChips();
                    }
                }
            });
            chipButtons[i] = btn;
            linha.addView(btn);
        }
        pintarChips();
    }

    private void pintarChips() {
        // The selected chip always uses the selected background and white text; the other chips
        // follow the theme.
        for (int i = 0; i < chipButtons.length; i++) {
            Button b = chipButtons[i];
            if (CHIP_FRENTES[i].equals(frenteAtiva)) {
                b.setBackgroundResource(R.drawable.chip_bg_sel);
                b.setTextColor(0xFFFFFFFF);
            } else {
                b.setBackgroundResource(temaClaro ? R.drawable.chip_bg_claro : R.drawable.chip_bg);
                b.setTextColor(temaClaro ? 0xFF212121 : 0xFFF5F5F5);
            }
        }
    }

    private void aplicarTema() {
        // Every view is null-checked, so this runs safely from onCreate before contador or
        // botaoTema exist.
        if (raiz != null) {
            if (temaClaro) raiz.setBackgroundColor(0xFFF5F5F5);
            else raiz.setBackgroundResource(R.drawable.fundo_app);
        }
        TextView t = (TextView) findViewById(R.id.titulo_app);
        if (t != null) t.setTextColor(temaClaro ? 0xFF212121 : 0xFFFFFFFF);
        EditText b = (EditText) findViewById(R.id.busca);
        if (b != null) {
            b.setBackgroundResource(temaClaro ? R.drawable.busca_bg_claro : R.drawable.busca_bg);
            b.setTextColor(temaClaro ? 0xFF212121 : 0xFFFFFFFF);
            b.setHintTextColor(temaClaro ? 0xFF757575 : 0xFF9E9E9E);
        }
        TextView s = (TextView) findViewById(R.id.ssl_status);
        if (s != null) s.setTextColor(temaClaro ? 0xFF616161 : 0xFFBDBDBD);
        if (contador != null) contador.setTextColor(temaClaro ? 0xFF424242 : 0xFFE0E0E0);
        if (botaoTema != null) {
            botaoTema.setText(temaClaro ? "Tema: Claro" : "Tema: Escuro");
        }
    }

    private void alternarTema() {
        // commit() finishes the write before recreate(), so the new instance reads the new theme
        // in onCreate.
        temaClaro = !temaClaro;
        getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE).edit()
            .putString("tema", temaClaro ? "claro" : "escuro")
            .commit();
        recreate();
    }

    private void montarAcoes() {
        LinearLayout linha = (LinearLayout) findViewById(R.id.acoes);
        // The theme label is set here and again by aplicarTema; both read temaClaro.
        botaoTema = criarBotaoAcao(temaClaro ? "Tema: Claro" : "Tema: Escuro");
        botaoTema.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { alternarTema(); }
        });
        linha.addView(botaoTema);

        // The label shows the active profile name; the avatar icon is added next.
        botaoPerfil = criarBotaoAcao("Perfil: " + Perfis.getNomeAtivo(this));
        atualizarIconePerfil();
        botaoPerfil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mostrarDialogoPerfil();
            }
        });
        linha.addView(botaoPerfil);

        botaoSurpresa = criarBotaoAcao("Surpreenda-me");
        botaoSurpresa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                surpreendaMe();
            }
        });
        linha.addView(botaoSurpresa);
    }

    private Button criarBotaoAcao(String texto) {
        // Shares the chip look; the focus listener switches between focus and rest backgrounds for
        // the current theme.
        Button b = new Button(this);
        b.setText(texto); b.setTextSize(16);
        aplicarFonte(b);
        b.setMinimumHeight(0); b.setMinHeight(0); b.setMinimumWidth(0); b.setMinWidth(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 10, 0);
        b.setLayoutParams(lp);
        b.setPadding(24, 8, 24, 8);
        b.setBackgroundResource(temaClaro ? R.drawable.chip_bg_claro : R.drawable.chip_bg);
        b.setTextColor(temaClaro ? 0xFF212121 : 0xFFF5F5F5);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus
                        ? (temaClaro ? R.drawable.foco_chip_claro : R.drawable.foco_chip)
                        : (temaClaro ? R.drawable.chip_bg_claro : R.drawable.chip_bg));
            }
        });
        // listener eh setado por quem chama
        return b;
    }

    private void atualizarBotaoRestaurar() {
        // Reads prefs directly instead of the cache, so it is correct right after a write.
        if (botaoRestaurar == null) return;
        List<String> esc = lerUrlsPrefs(PREFS_ESCONDIDOS);
        if (esc.isEmpty()) {
            botaoRestaurar.setVisibility(View.GONE);
        } else {
            botaoRestaurar.setText("Restaurar canais escondidos (" + esc.size() + ")");
            botaoRestaurar.setVisibility(View.VISIBLE);
        }
    }

    // Perfil Infantil: mantem so os canais infantis e refaz os indices.
    final void filtrarInfantil() {
        // After the catalog is cut down, porUrl and featured are rebuilt from the kept channels,
        // so no url lookup can return a non-infantil channel.
        List<Channel> infantis = new ArrayList<Channel>();
        for (Channel c : all) {
            if (ehCanalInfantil(c)) infantis.add(c);
        }
        all.clear();
        all.addAll(infantis);
        porUrl.clear();
        featured.clear();
        for (Channel c : all) {
            porUrl.put(c.url, c);
            if (c.destaque) featured.add(c);
        }
    }

    // ====== Hero ======
    final void montarHero() {
        // Candidates follow HERO_URLS order and skip hidden or unknown urls. Fallbacks are the
        // first featured channel, then the first catalog channel; with an empty catalog nothing is
        // set up.
        heroList = new ArrayList<Channel>();
        Set<String> escondidos = carregarEscondidosSet();
        for (String u : HERO_URLS) {
            Channel c = porUrl.get(u);
            if (c != null && !escondidos.contains(c.url)) heroList.add(c);
        }
        if (heroList.isEmpty() && !featured.isEmpty()) heroList.add(featured.get(0));
        if (heroList.isEmpty() && !all.isEmpty()) heroList.add(all.get(0));
        if (heroList.isEmpty()) return;

        // View refs are stored here; mostrarHero returns early while they are null.
        heroNomeV = (TextView) findViewById(R.id.hero_nome);
        heroSubV = (TextView) findViewById(R.id.hero_sub);
        heroLogoV = (ImageView) findViewById(R.id.hero_logo);
        heroIniciaisV = (TextView) findViewById(R.id.hero_iniciais);
        heroIndex = 0;
        // The first channel shows at once; the rotation shows the next one after 4 s.
        mostrarHero(heroList.get(0));
        heroView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (heroChannel != null) abrirCanal(heroChannel, heroList);
            }
        });
        heroView.setFocusable(true);
        heroView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.foco_hero : R.drawable.hero_bg);
            }
        });
        // With one hero channel, iniciarRotacaoHero posts nothing and the hero stays fixed.
        iniciarRotacaoHero();
    }

    private void mostrarHero(Channel c) {
        // heroChannel is set before the null check, so a click opens the right channel even when
        // the views were not found.
        heroChannel = c;
        if (heroNomeV == null) return;
        heroNomeV.setText(c.name);
        aplicarFonte(heroNomeV);
        if (URL_HERO.equals(c.url)) {
            heroSubV.setText("Anime • Pluto TV");
        } else {
            heroSubV.setText(rotuloFrente(c.frente));
        }
        // When aplicarAsync returns false, or there is no logo, the initials tile takes the logo's
        // place.
        boolean usouLogo = c.logoResId != 0 && imageCache != null
                && imageCache.aplicarAsync(heroLogoV, heroIniciaisV, c.logoResId, c.logoOpaco);
        if (usouLogo) {
            heroLogoV.setVisibility(View.VISIBLE);
            heroIniciaisV.setVisibility(View.GONE);
        } else {
            if (c.logoResId == 0) heroLogoV.setTag(null);
            heroLogoV.setVisibility(View.GONE);
            heroIniciaisV.setVisibility(View.VISIBLE);
            heroIniciaisV.setText(c.initials);
            heroIniciaisV.setBackgroundDrawable(ImageCache.tileArredondado(c.tileColor, raioPxCache));
        }
    }

    private void iniciarRotacaoHero() {
        // Removing the pending post first means repeated calls, from montarHero and onResume,
        // never start two loops.
        pararRotacaoHero();
        if (heroList != null && heroList.size() >= 2) {
            heroHandler.postDelayed(heroRunnable, INTERVALO_HERO_MS);
        }
    }

    private void pararRotacaoHero() {
        heroHandler.removeCallbacks(heroRunnable);
    }

    /**
     * Maps internal frente codes to subtitles; any other value, including "", gives "Canal em
     * destaque".
     */
    private static String rotuloFrente(String frente) {
        if ("Classicos".equals(frente)) return "Clássicos";
        if ("Pluto-jmp2uk".equals(frente)) return "Pluto TV";
        if ("CXTV".equals(frente)) return "CXTV";
        if ("FAST-BR".equals(frente)) return "FAST-BR";
        if ("Plex".equals(frente)) return "Plex";
        if ("Samsung".equals(frente)) return "Samsung TV Plus";
        if ("LG".equals(frente)) return "LG Channels";
        if ("Radio".equals(frente)) return "Rádio";
        if ("WebcamPublica".equals(frente)) return "Webcams Públicas";
        if ("WebcamAnimais".equals(frente)) return "Webcams Animais";
        if ("WebcamEspaco".equals(frente)) return "Webcams Espaço";
        if ("Filme".equals(frente)) return "Filmes";
        return "Canal em destaque";
    }

    private void montarFileiras() {
        // Reset dos caches pra refletir o estado atual
        escondidosCache = null;
        favoritosCache = null;
        montagemInicioMs = SystemClock.uptimeMillis();
        // Aborta o vinculo progressivo do rebuild anterior.
        vinculoHandler.removeCallbacks(vincularLevaRunnable);
        vinculoProgressivoAtivo = false;
        if (fileirasContainer == null) {
            fileirasContainer = (LinearLayout) findViewById(R.id.fileiras);
        }
        fileirasContainer.removeAllViews();
        fileiraViews.clear();
        top10Fileira = null;
        recomendadosFileira = null;
        continuarFileira = null;
        // Salva snapshots pra detectar mudanças em onResume()
        ultimoFavoritosKey = chaveListaUrls(lerUrlsPrefs(PREFS_FAVORITOS));
        ultimoEscondidosKey = chaveListaUrls(lerUrlsPrefs(PREFS_ESCONDIDOS));
        // Snapshots are taken from the same state the rows are built from, so onResume compares
        // against what is on screen.
        ultimoContagensKey = chaveContagens();
        final Set<String> escondidos = carregarEscondidosSet();

        List<FileiraView> plan = new ArrayList<FileiraView>();

        // Only "Webcam" and "Filme" are dedicated modes; every other chip builds the home rows,
        // which stay hidden behind the grid.
        final String modoAtual = ehTelaDedicada(frenteAtiva) ? frenteAtiva : "";
        fileirasModo = modoAtual;

        // Hero rotativo aparece só na home (sem tela dedicada).
        if (heroView != null) {
            heroView.setVisibility(modoAtual.length() > 0 ? View.GONE : View.VISIBLE);
        }

        if ("Webcam".equals(fileirasModo)) {
            adicionarFileirasWebcams(plan, escondidos);
        } else if ("Filme".equals(fileirasModo)) {
            adicionarFileirasFilmes(plan, escondidos);
        } else {
            montarFileirasInicial(plan, escondidos);
        }

        // Home only: same-label rows are merged and the order is fixed before any row is added to
        // the container.
        if (fileirasModo.length() == 0) {
            // Home: mescla fileiras de mesmo rótulo e ordena por popularidade.
            unificarFileiras(plan);
            reordenarHome(plan);
            for (FileiraView p : plan) {
                // fixar must come before estiloTituloTodos, because estiloCabecalho reads fixa to
                // pick the plain title style.
                p.fixar();
                p.estiloTituloTodos();
                // The history row starts at its first card; every other home row is centered.
                if (p == continuarFileira) p.alinharEsquerda();
                else p.centralizarRolagem();
            }
        } else if ("Webcam".equals(fileirasModo)) {
            // Webcams nascem fechadas (acordeão).
            for (FileiraView p : plan) {
                p.estiloTituloDedicada();
                p.centralizarRolagem();
                // Webcam rows are not fixed, so colapsar hides them and the title toggles them
                // open.
                p.colapsar();
            }
        } else {
            for (FileiraView p : plan) {
                // chipComoRotulo marks the row fixed, so its title cannot collapse it, and sets
                // chipRotulo, so estiloCabecalho keeps the chip look.
                p.chipComoRotulo();
                p.estiloTituloDedicada();
            }
        }

        for (FileiraView p : plan) {
            fileirasContainer.addView(p.wrapper);
            fileiraViews.add(p);
        }

        if (fileirasModo.length() == 0) {
            // Only home rows bind progressively; dedicated rows bind through the post in the
            // FileiraView constructor.
            ligarVinculoProgressivo(plan);
        }
        Log.d(TAG_PERF, "montarFileiras: " + plan.size() + " fileiras em "
            + (SystemClock.uptimeMillis() - montagemInicioMs) + " ms");
        // The restore button count is refreshed on every rebuild, after the rows are in place.
        atualizarBotaoRestaurar();
    }

    // Vincula ate LEVA_FILEIRAS fileiras adiadas por vez e reagenda enquanto houver adiadas.
    private final Runnable vincularLevaRunnable = new Runnable() {
        @Override public void run() {
            // Binds up to four deferred rows, in screen order, per run. atualizarJanela clears
            // vinculoAdiado, so each run picks the next ones.
            int feitas = 0;
            for (FileiraView p : fileiraViews) {
                if (feitas >= LEVA_FILEIRAS) break;
                if (!p.vinculoAdiado) continue;
                p.vincularAgora();
                feitas++;
            }
            // A run that bound nothing means no deferred rows remain; the loop stops and the total
            // time is logged once.
            if (feitas > 0) {
                vinculoHandler.postDelayed(vincularLevaRunnable, INTERVALO_LEVA_MS);
            } else if (vinculoProgressivoAtivo) {
                vinculoProgressivoAtivo = false;
                Log.d(TAG_PERF, "vinculoProgressivo: " + vinculoProgressivoTotal + " fileiras em "
                    + (SystemClock.uptimeMillis() - vinculoProgressivoInicioMs) + " ms");
            }
        }
    };

    // As primeiras FILEIRAS_IMEDIATAS vinculam na hora; as demais ficam adiadas.
    private void ligarVinculoProgressivo(List<FileiraView> plan) {
        // With 15 rows, rows 0 to 5 bind at once and rows 6 to 14 are deferred.
        vinculoHandler.removeCallbacks(vincularLevaRunnable);
        vinculoProgressivoAtivo = false;
        int adiadas = 0;
        for (int i = 0; i < plan.size(); i++) {
            FileiraView p = plan.get(i);
            if (i >= FILEIRAS_IMEDIATAS) {
                // This flag is set before the constructor's posted runnable runs, so that runnable
                // skips the bind and leaves it to the batches or to scrolling.
                p.vinculoAdiado = true;
                adiadas++;
            } else {
                p.vinculoAdiado = false;
            }
        }
        if (adiadas == 0) return;
        vinculoProgressivoAtivo = true;
        vinculoProgressivoInicioMs = SystemClock.uptimeMillis();
        vinculoProgressivoTotal = adiadas;
        instalarOuvinteRolagem();
        vinculoHandler.postDelayed(vincularLevaRunnable, INTERVALO_LEVA_MS);
    }

    // Listener de scroll instalado 1x no ScrollView da Main — vincula as adiadas visíveis.
    private void instalarOuvinteRolagem() {
        // Installed once per activity. The listener reads fileiraViews each time it fires, so it
        // keeps working after rebuilds.
        if (ouvinteRolagemInstalado || rolagemInicial == null) return;
        ouvinteRolagemInstalado = true;
        rolagemInicial.getViewTreeObserver().addOnScrollChangedListener(
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override public void onScrollChanged() {
                    vincularAdiadasVisiveis();
                }
            });
    }

    // Vincula as adiadas cujo bloco vertical encosta na janela visível (1 tela acima, 2 abaixo).
    private void vincularAdiadasVisiveis() {
        // With a height of 1000 and a scroll of 500, the band runs from -500 to 2500: one screen
        // above the viewport and two below its top. Any deferred row overlapping the band binds
        // now.
        if (rolagemInicial == null || fileiraViews.isEmpty()) return;
        int altura = rolagemInicial.getHeight();
        if (altura <= 0) return;
        int scroll = rolagemInicial.getScrollY();
        int container = fileirasContainer == null ? 0 : fileirasContainer.getTop();
        int topo = scroll - altura;
        int base = scroll + altura + altura; // +1 tela de pré-carga por baixo
        for (FileiraView p : fileiraViews) {
            if (!p.vinculoAdiado) continue;
            // Row position in ScrollView content: the container's top plus the row's top inside
            // the container.
            int ybloco = container + p.wrapper.getTop();
            int ybase = ybloco + p.wrapper.getHeight();
            if (ybase >= topo && ybloco <= base) p.vincularAgora();
        }
    }

    /**
     * Set when the history row is built and updated by onResume after it refreshes that row.
     */
    private String ultimoHistoricoKey = null;

    // Mescla fileiras de mesmo rótulo (exceto as especiais e as de SEM_UNIFICAR).
    private void unificarFileiras(List<FileiraView> plan) {
        // The first row with a label keeps its place and absorbs the channels of later rows with
        // the same label. Special rows, favorite rows and labels in SEM_UNIFICAR are never merged.
        Map<String, FileiraView> porRotulo = new HashMap<String, FileiraView>();
        List<FileiraView> out = new ArrayList<FileiraView>();
        for (FileiraView p : plan) {
            if (p != continuarFileira && p != top10Fileira && p != recomendadosFileira
                    && !p.rotulo.startsWith("FAVORITOS") && !estaEm(p.rotulo, SEM_UNIFICAR)) {
                FileiraView existente = porRotulo.get(p.rotulo);
                if (existente == null) {
                    porRotulo.put(p.rotulo, p);
                    out.add(p);
                } else {
                    // adicionarCanais appends to the surviving row's own list and widens it; no
                    // cards are bound yet, since binding happens later.
                    existente.adicionarCanais(p.canais);
                }
                continue;
            }
            out.add(p);
        }
        plan.clear();
        plan.addAll(out);
    }

    /**
     * Exact, case-sensitive match against every entry.
     */
    private static boolean estaEm(String s, String[] lista) {
        for (int i = 0; i < lista.length; i++) {
            if (lista[i].equals(s)) return true;
        }
        return false;
    }

    // Especiais primeiro, depois ORDEM_PREMIUM, depois o resto por popularidade.
    private void reordenarHome(List<FileiraView> plan) {
        // Three groups: the special rows keep their order, rows named in ORDEM_PREMIUM follow in
        // that order, then the rest sorted by popularity.
        List<FileiraView> especiais = new ArrayList<FileiraView>();
        List<FileiraView> resto = new ArrayList<FileiraView>();
        for (FileiraView p : plan) {
            if (p != continuarFileira && p != top10Fileira && p != recomendadosFileira
                    && !p.rotulo.startsWith("FAVORITOS")) {
                resto.add(p);
                continue;
            }
            especiais.add(p);
        }
        List<FileiraView> premium = new ArrayList<FileiraView>();
        for (int i = 0; i < ORDEM_PREMIUM.length; i++) {
            // Takes only the first row with that label; labels are uppercase, matching family rows
            // built with toUpperCase.
            int idx = indiceFileira(resto, ORDEM_PREMIUM[i]);
            if (idx >= 0) premium.add(resto.remove(idx));
        }
        // Known-channel counts are computed once per row instead of on each comparison.
        Map<FileiraView, Integer> tops = new HashMap<FileiraView, Integer>();
        for (FileiraView p : resto) tops.put(p, contarTop(p.canais));
        // Stable insertion sort: more known channels first, then more channels. Rows with 5 and 3
        // known channels come out in that order; equal rows keep their earlier order.
        for (int i = 1; i < resto.size(); i++) {
            FileiraView p = resto.get(i);
            int j = i - 1;
            while (j >= 0 && comparaPopularidade(resto.get(j), p, tops) > 0) {
                resto.set(j + 1, resto.get(j));
                j--;
            }
            resto.set(j + 1, p);
        }
        plan.clear();
        plan.addAll(especiais);
        plan.addAll(premium);
        plan.addAll(resto);
    }

    private int comparaPopularidade(FileiraView a, FileiraView b) {
        int topA = contarTop(a.canais);
        int topB = contarTop(b.canais);
        if (topA != topB) return topB - topA;
        if (a.canais.size() != b.canais.size()) return b.canais.size() - a.canais.size();
        return 0;
    }

    /**
     * A positive result means b ranks above a. Counts come from the map when present, otherwise
     * contarTop computes them.
     */
    private int comparaPopularidade(FileiraView a, FileiraView b, Map<FileiraView, Integer> tops) {
        Integer ca = tops.get(a);
        Integer cb = tops.get(b);
        int topA = ca != null ? ca : contarTop(a.canais);
        int topB = cb != null ? cb : contarTop(b.canais);
        if (topA != topB) return topB - topA;
        if (a.canais.size() != b.canais.size()) return b.canais.size() - a.canais.size();
        return 0;
    }

    /**
     * Index of the first row with exactly this label, or -1.
     */
    private int indiceFileira(List<FileiraView> lista, String rotulo) {
        for (int i = 0; i < lista.size(); i++) {
            if (rotulo.equals(lista.get(i).rotulo)) return i;
        }
        return -1;
    }

    private void montarFileirasInicial(List<FileiraView> plan, Set<String> escondidos) {
        // Rows are added in this order: history, favorites by type, Top 10, Recomendados, genres,
        // families and frentes. reordenarHome then rearranges them.
        List<Channel> hist = carregarHistorico();
        // Recording the key here keeps onResume from refreshing the history row that was just
        // built.
        ultimoHistoricoKey = chaveHistorico(hist);
        List<Channel> continuar = hist.isEmpty() ? sementeContinuarAssistindo() : hist;
        continuarFileira = new FileiraView("CONTINUAR ASSISTINDO", continuar, false);
        plan.add(continuarFileira);

        List<Channel> favs = carregarFavoritos();
        if (!favs.isEmpty()) adicionarFileirasFavoritos(plan, favs);

        List<Channel> top = carregarTop10();
        if (!top.isEmpty()) {
            top10Fileira = new FileiraView("TOP 10", top, true);
            plan.add(top10Fileira);
        }

        List<Channel> rec = carregarRecomendados();
        if (!rec.isEmpty()) {
            recomendadosFileira = new FileiraView("RECOMENDADOS PRA VOCÊ", rec, false);
            plan.add(recomendadosFileira);
        }

        // Fileiras por gênero
        for (int g = 0; g < GENERO_ROTULOS.length; g++) {
            List<Channel> doGenero = new ArrayList<Channel>();
            for (Channel c : all) {
                // A genre row lists every non-hidden channel of that genre in catalog order; empty
                // genres get no row.
                if (escondidos.contains(c.url) || !GENERO_VALORES[g].equals(c.genero)) continue;
                doGenero.add(c);
            }
            if (!doGenero.isEmpty()) plan.add(new FileiraView(GENERO_ROTULOS[g], doGenero, false));
        }

        // Fileiras por família (só famílias com 2+ canais)
        Map<String, List<Channel>> porFamilia = new HashMap<String, List<Channel>>();
        for (Channel c : all) {
            if (escondidos.contains(c.url) || c.familia.length() == 0) continue;
            List<Channel> l = porFamilia.get(c.familia);
            if (l == null) {
                l = new ArrayList<Channel>();
                porFamilia.put(c.familia, l);
            }
            l.add(c);
        }
        // Families in FAMILIA_ORDEM come first, in that order, and only when they have at least
        // two visible channels.
        List<String> familias = new ArrayList<String>();
        for (String f : FAMILIA_ORDEM) {
            List<Channel> l = porFamilia.get(f);
            if (l != null && l.size() >= 2) familias.add(f);
        }
        // Famílias fora da ordem fixa: mais canais primeiro, empate por nome.
        List<String> extras = new ArrayList<String>();
        for (String f : porFamilia.keySet()) {
            if (familias.contains(f)) continue;
            List<Channel> l = porFamilia.get(f);
            if (l != null && l.size() >= 2) extras.add(f);
        }
        // The remaining families with two or more channels sort by size, largest first, then by
        // name. Families of sizes 4, 4 and 6 named B, A and C come out as C, A, B.
        for (int i = 1; i < extras.size(); i++) {
            String f = extras.get(i);
            int n = porFamilia.get(f).size();
            int j = i - 1;
            while (j >= 0 && (porFamilia.get(extras.get(j)).size() < n
                    || porFamilia.get(extras.get(j)).size() == n && extras.get(j).compareTo(f) > 0)) {
                extras.set(j + 1, extras.get(j));
                j--;
            }
            extras.set(j + 1, f);
        }
        familias.addAll(extras);
        for (String f : familias) {
            // The row label is the uppercased family name, which is what ORDEM_PREMIUM and
            // SEM_UNIFICAR compare against.
            plan.add(new FileiraView(f.toUpperCase(), porFamilia.get(f), false));
        }

        // Fileiras por frente, quebradas por subgrupo
        for (int i = 0; i < FILEIRA_ROTULOS.length; i++) {
            List<Channel> daFrente = new ArrayList<Channel>();
            for (Channel c : all) {
                if (escondidos.contains(c.url) || !FILEIRA_FRENTES[i].equals(c.frente)) continue;
                daFrente.add(c);
            }
            if (daFrente.isEmpty()) continue;
            // A frente splits into one row per subgroup, in first-appearance order (webcam frentes
            // use ordenarSubgrupos).
            Map<String, List<Channel>> grupos = agruparPorSubgrupo(daFrente);
            for (String sub : ordenarSubgrupos(FILEIRA_FRENTES[i], new ArrayList<String>(grupos.keySet()))) {
                // A subgroup row is titled with the uppercased subgroup; channels without one use
                // the frente's title.
                String rot = sub.length() > 0 ? sub.toUpperCase() : FILEIRA_ROTULOS[i];
                plan.add(new FileiraView(rot, grupos.get(sub), false));
            }
        }
    }

    private static boolean ehTelaDedicada(String frente) {
        // Only these frentes replace the home with their own rows; every other chip shows the
        // grid.
        return "Webcam".equals(frente) || "Filme".equals(frente);
    }

    private Map<String, List<Channel>> agruparPorSubgrupo(List<Channel> canais) {
        // LinkedHashMap keeps subgroups in the order they first appear, and channels with no
        // subgroup share the "" key.
        Map<String, List<Channel>> grupos = new LinkedHashMap<String, List<Channel>>();
        for (Channel c : canais) {
            String sub = c.subgrupo == null ? "" : c.subgrupo;
            List<Channel> l = grupos.get(sub);
            if (l == null) {
                l = new ArrayList<Channel>();
                grupos.put(sub, l);
            }
            l.add(c);
        }
        return grupos;
    }

    // Webcams: ordena os subgrupos por WEBCAM_ORDEM e, dentro de cada estado, pelo resto do nome.
    private static List<String> ordenarSubgrupos(String frente, List<String> subgrupos) {
        // Non-webcam frentes come back unchanged. Webcam subgroups are gathered state by state in
        // WEBCAM_ORDEM order: each state takes subgroups equal to it or starting with "State — ",
        // sorted by the rest of the name. A subgroup that matches no state goes last, in original
        // order.
        if (!(frente != null && (frente.startsWith("Webcam") || "Webcam".equals(frente)))) return subgrupos;
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < WEBCAM_ORDEM.length; i++) {
            final String estado = WEBCAM_ORDEM[i];
            List<String> doEstado = new ArrayList<String>();
            for (String s : subgrupos) {
                // A subgroup already taken by an earlier state is not added again. "Mato Grosso do
                // Sul" never matches "Mato Grosso", because it neither equals it nor starts with
                // "Mato Grosso — ".
                if (!out.contains(s) && !doEstado.contains(s) && restoAposEstado(s, estado) != null) {
                    doEstado.add(s);
                }
            }
            for (int k = 1; k < doEstado.size(); k++) {
                String s = doEstado.get(k);
                // The sort key is the text after the state, accentless and case-insensitive; the
                // state alone has key "", so it sorts first.
                String chave = semAcento(restoAposEstado(s, estado));
                int j = k - 1;
                while (j >= 0 && semAcento(restoAposEstado(doEstado.get(j), estado)).compareToIgnoreCase(chave) > 0) {
                    doEstado.set(j + 1, doEstado.get(j));
                    j--;
                }
                doEstado.set(j + 1, s);
            }
            out.addAll(doEstado);
        }
        for (String s : subgrupos) {
            if (!out.contains(s)) out.add(s);
        }
        return out;
    }

    // "" se o subgrupo e o proprio estado, o resto apos "Estado — ", ou null se nao casa.
    private static String restoAposEstado(String subgrupo, String estado) {
        // ("São Paulo — Centro", "São Paulo") gives "Centro", ("São Paulo", "São Paulo") gives "",
        // and ("Santos", "São Paulo") gives null. The length check makes a bare prefix with
        // nothing after it return null.
        if (subgrupo.equalsIgnoreCase(estado)) return "";
        String prefixo = estado + " — ";
        if (subgrupo.length() > prefixo.length()
                && subgrupo.substring(0, prefixo.length()).equalsIgnoreCase(prefixo)) {
            return subgrupo.substring(prefixo.length());
        }
        return null;
    }

    private void adicionarFileirasWebcams(List<FileiraView> plan, Set<String> escondidos) {
        // Every frente starting with "Webcam" belongs here, matching how casaFrente treats the
        // Webcam chip.
        List<Channel> webcams = new ArrayList<Channel>();
        for (Channel c : all) {
            if (escondidos.contains(c.url) || !c.frente.startsWith("Webcam")) continue;
            webcams.add(c);
        }
        Map<String, List<Channel>> grupos = agruparPorSubgrupo(webcams);
        for (String sub : ordenarSubgrupos("Webcam", new ArrayList<String>(grupos.keySet()))) {
            String rot = sub.length() > 0 ? sub.toUpperCase() : "WEBCAMS";
            plan.add(new FileiraView(rot, grupos.get(sub), false));
        }
    }

    private void adicionarFileirasFilmes(List<FileiraView> plan, Set<String> escondidos) {
        // Film subgroups keep first-appearance order with no extra sorting; channels with no
        // subgroup form a row titled "FILMES".
        List<Channel> filmes = new ArrayList<Channel>();
        for (Channel c : all) {
            if (escondidos.contains(c.url) || !"Filme".equals(c.frente)) continue;
            filmes.add(c);
        }
        Map<String, List<Channel>> grupos = agruparPorSubgrupo(filmes);
        for (String sub : grupos.keySet()) {
            String rot = sub.length() > 0 ? sub.toUpperCase() : "FILMES";
            plan.add(new FileiraView(rot, grupos.get(sub), false));
        }
    }

    private static String tipoFavorito(Channel c) {
        // Radio, any webcam frente and films get their own type; every other frente counts as TV.
        if ("Radio".equals(c.frente)) return "RÁDIO";
        if (c.frente.startsWith("Webcam")) return "WEBCAMS";
        if ("Filme".equals(c.frente)) return "FILMES";
        return "TV";
    }

    private void adicionarFileirasFavoritos(List<FileiraView> plan, List<Channel> favs) {
        // One row per non-empty type, always in the order TV, radio, webcams, films, each keeping
        // favorite order.
        String[] tipos = {"TV", "RÁDIO", "WEBCAMS", "FILMES"};
        for (int i = 0; i < 4; i++) {
            List<Channel> doTipo = new ArrayList<Channel>();
            for (Channel c : favs) {
                if (tipoFavorito(c).equals(tipos[i])) doTipo.add(c);
            }
            if (!doTipo.isEmpty()) plan.add(new FileiraView("FAVORITOS - " + tipos[i], doTipo, false));
        }
    }

    // Mostra a tela de perfil na primeira abertura de quem ainda nao tem uso salvo.
    private boolean precisaTelaPerfil() {
        // Returns true only while the flag is unset and the unscoped history, favorites and counts
        // are all empty. Once any of them has data, the flag is saved and the profile screen is
        // not forced again.
        SharedPreferences p = getSharedPreferences(Perfis.PREFS_PERFIS, Context.MODE_PRIVATE);
        if (p.getBoolean("tela_perfil_vista", false)) return false;
        if (lerUrlsArquivo(PREFS_HISTORICO).isEmpty() && lerUrlsArquivo(PREFS_FAVORITOS).isEmpty()
                && getSharedPreferences(PREFS_CONTAGENS, Context.MODE_PRIVATE).getAll().isEmpty()) {
            return true;
        }
        p.edit().putBoolean("tela_perfil_vista", true).commit();
        return false;
    }

    // Como lerUrlsPrefs, mas no arquivo sem escopo de perfil.
    private List<String> lerUrlsArquivo(String nomeArquivo) {
        // Same parsing as lerUrlsPrefs, but on the unscoped file name.
        List<String> out = new ArrayList<String>();
        String s = getSharedPreferences(nomeArquivo, Context.MODE_PRIVATE).getString(CHAVE_URLS, "");
        if (s == null || s.length() == 0) return out;
        for (String linha : s.split("\n")) {
            String t = linha.trim();
            if (t.length() > 0) out.add(t);
        }
        return out;
    }

    private void atualizarIconePerfil() {
        if (botaoPerfil == null) return;
        String id = Perfis.getAtivo(this);
        String nome = Perfis.getNomeAtivo(this);
        // The first character of the profile name is the fallback initial; an empty name uses "P".
        String inic = nome.length() > 0 ? nome.substring(0, 1) : "P";
        float d = getResources().getDisplayMetrics().density;
        // A 36 dp square; at density 2 that is 72 px, with the same rounding used for the 8 dp
        // gap.
        int lado = (int) (36 * d + 0.5f);
        Bitmap bmp = Avatares.iconeAvatar(this, Perfis.getAvatar(this, id), inic, Avatares.corPara(nome), lado);
        BitmapDrawable dr = new BitmapDrawable(getResources(), bmp);
        botaoPerfil.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
        botaoPerfil.setCompoundDrawablePadding((int) (8 * d + 0.5f));
    }

    private void mostrarDialogoPerfil() {
        // Each entry of perfis is read as [0] = id and [1] = name. Profiles fill the first
        // positions and five fixed actions follow, or six when a code is saved, so any `which`
        // below perfis.size() selects a profile.
        final List<String[]> perfis = Perfis.listar(this);
        String ativo = Perfis.getAtivo(this);
        final String codigo = Licenca.codigoSalvo(this);
        // A 14-character saved code counts as present and adds the "Renovar acesso" item.
        final boolean temCodigo = codigo.length() == 14;
        String[] itens = new String[perfis.size() + (temCodigo ? 6 : 5)];
        for (int i = 0; i < perfis.size(); i++) {
            itens[i] = perfis.get(i)[1] + (perfis.get(i)[0].equals(ativo) ? " (atual)" : "");
        }
        itens[perfis.size()] = "Novo perfil...";
        itens[perfis.size() + 1] = "Renomear perfil atual...";
        itens[perfis.size() + 2] = "Foto do perfil atual...";
        itens[perfis.size() + 3] = "Excluir perfil...";
        itens[perfis.size() + 4] = temCodigo ? "Meu código: " + codigo : "Meu código";
        if (temCodigo) itens[perfis.size() + 5] = "Renovar acesso";
        arredondarDialogo(new AlertDialog.Builder(this)
            .setTitle("Perfil")
            .setItems(itens, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (which == perfis.size()) {
                        mostrarDialogoNovoPerfil();
                    } else if (which == perfis.size() + 1) {
                        mostrarDialogoRenomear();
                    } else if (which == perfis.size() + 2) {
                        mostrarDialogoAvatar();
                    } else if (which == perfis.size() + 3) {
                        mostrarDialogoExcluirPerfil();
                    } else if (which == perfis.size() + 4) {
                        if (codigo.length() == 14) {
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText("Código de ativação", codigo));
                            Toast.makeText(MainActivity.this, "Código copiado.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, "Nenhum código salvo.", Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == perfis.size() + 5) {
                        Intent renov = new Intent(MainActivity.this, TelaAtivacaoActivity.class);
                        renov.putExtra("renovar", true);
                        startActivity(renov);
                    } else {
                        // Switching recreates the activity only when Perfis.trocar reports
                        // success.
                        String id = perfis.get(which)[0];
                        if (Perfis.trocar(MainActivity.this, id)) recreate();
                    }
                }
            })
            .show());
    }

    // Renomear o perfil atual. O perfil Infantil não pode ser renomeado.
    private void mostrarDialogoRenomear() {
        final String id = Perfis.getAtivo(this);
        // The infantil profile is refused before the dialog opens.
        if (Perfis.ID_INFANTIL.equals(id)) {
            Toast.makeText(this, "O perfil Infantil não pode ser renomeado.", Toast.LENGTH_SHORT).show();
            return;
        }
        final String nomeAtual = Perfis.getNomeAtivo(this);
        final EditText input = new EditText(this);
        input.setText(nomeAtual);
        input.setSelection(input.getText().length());
        input.setHint("Nome do perfil");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 16, 24, 16);
        box.addView(input);
        arredondarDialogo(new AlertDialog.Builder(this)
            .setTitle("Renomear perfil")
            .setView(box)
            .setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // A blank name after trim shows a toast; the dialog still closes, because the
                    // positive button dismisses it.
                    String novo = input.getText().toString().trim();
                    if (novo.length() == 0) {
                        Toast.makeText(MainActivity.this, "Digite um nome para o perfil.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Perfis.renomear(MainActivity.this, id, novo)) {
                        recreate(); // reflete o novo nome no botao Perfil
                    } else {
                        Toast.makeText(MainActivity.this, "Não foi possível renomear o perfil.", Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton("Cancelar", null)
            .show());
    }

    // Excluir um perfil criado pelo usuário, com confirmação.
    private void mostrarDialogoExcluirPerfil() {
        final List<String> ids = Perfis.listarIds(this);
        final List<String> nomes = Perfis.listarNomes(this);

        // An empty id list means there is nothing the user can delete, so no dialog opens.
        if (ids.isEmpty()) {
            Toast.makeText(this, "Só dá para excluir perfis criados por você.", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] itens = new String[ids.size()];
        // ids and nomes are read as parallel lists; the loop stops at the shorter one.
        for (int i = 0; i < ids.size() && i < nomes.size(); i++) {
            itens[i] = nomes.get(i);
        }

        arredondarDialogo(new AlertDialog.Builder(this)
            .setTitle("Excluir perfil")
            .setItems(itens, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // A second dialog confirms before Perfis.excluir runs; the activity is then
                    // recreated.
                    final String id = ids.get(which);
                    final String nomeExcluir = which < nomes.size() ? nomes.get(which) : "";

                    arredondarDialogo(new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Excluir " + nomeExcluir + "?")
                        .setMessage("O histórico e os favoritos desse perfil serão apagados.")
                        .setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog2, int which2) {
                                Perfis.excluir(MainActivity.this, id);
                                recreate();
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .show());
                }
            })
            .show());
    }

    // Editar a foto/avatar do perfil atual.
    private void mostrarDialogoAvatar() {
        final String id = Perfis.getAtivo(this);
        final String nomeAtual = Perfis.getNomeAtivo(this);
        // The avatar row starts on the current avatar and shows the profile's initial with its
        // color.
        final Avatares.LinhaAvatares linha = new Avatares.LinhaAvatares(this, Perfis.getAvatar(this, id), null);
        linha.setInicial(nomeAtual.length() > 0 ? nomeAtual.substring(0, 1) : "?", Avatares.corPara(nomeAtual));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 16, 24, 16);
        TextView lbl = new TextView(this);
        lbl.setText("Escolha a foto do perfil:");
        lbl.setTextColor(0xFFE0E0E0);
        lbl.setTextSize(16);
        box.addView(lbl);
        HorizontalScrollView sc = new HorizontalScrollView(this);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.setMargins(0, 12, 0, 0);
        sc.setLayoutParams(slp);
        sc.addView(linha);
        box.addView(sc);

        arredondarDialogo(new AlertDialog.Builder(this)
            .setTitle("Foto do perfil")
            .setView(box)
            .setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // The chosen avatar is saved and the activity recreated, so
                    // atualizarIconePerfil redraws the button.
                    Perfis.setAvatar(MainActivity.this, id, linha.getSelecionado());
                    recreate(); // atualiza o avatar no botao
                }
            })
            .setNegativeButton("Cancelar", null)
            .show());
    }

    // Novo perfil: avatar opcional + nome; a inicial do avatar acompanha o nome digitado.
    private void mostrarDialogoNovoPerfil() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 16, 24, 16);

        // The avatar row starts with no selection; the initial shown follows the typed name.
        final Avatares.LinhaAvatares linha = new Avatares.LinhaAvatares(this, "", null);
        TextView lbl = new TextView(this);
        lbl.setText("Foto (opcional):");
        lbl.setTextColor(0xFFE0E0E0);
        lbl.setTextSize(15);
        box.addView(lbl);
        HorizontalScrollView sc = new HorizontalScrollView(this);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.setMargins(0, 12, 0, 0);
        sc.setLayoutParams(slp);
        sc.addView(linha);
        box.addView(sc);

        final EditText input = new EditText(this);
        input.setHint("Nome do perfil (ex.: Mae)");
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ip.setMargins(0, 16, 0, 0);
        input.setLayoutParams(ip);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Each edit redraws the initial with the color for the typed name; an empty name
                // shows "?".
                String t = s.toString().trim();
                linha.setInicial(t.length() > 0 ? t.substring(0, 1) : "?", Avatares.corPara(t));
            }
        });
        box.addView(input);

        arredondarDialogo(new AlertDialog.Builder(this)
            .setTitle("Novo perfil")
            .setView(box)
            .setPositiveButton("Criar", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    String nome = input.getText().toString().trim();
                    if (nome.length() == 0) {
                        Toast.makeText(MainActivity.this, "Digite um nome para o perfil.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A null id means creation failed, and the avatar is not saved; on success the
                    // new profile becomes active.
                    String novoId = Perfis.criar(MainActivity.this, nome);
                    if (novoId == null) {
                        Toast.makeText(MainActivity.this, "Nao foi possivel criar o perfil.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Perfis.setAvatar(MainActivity.this, novoId, linha.getSelecionado());
                    if (Perfis.trocar(MainActivity.this, novoId)) recreate();
                }
            })
            .setNegativeButton("Cancelar", null)
            .show());
    }

    // ====== Surpreenda-me =====

    private void surpreendaMe() {
        // Works on the full catalog, minus hidden channels, ignoring the active chip and search.
        if (!canaisCarregados || all.isEmpty()) {
            Toast.makeText(this, "A lista ainda esta carregando.", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Channel> pool;
        // Canal aleatorio entre os nao escondidos.
        Set<String> escondidos = carregarEscondidosSet();
        pool = new ArrayList<Channel>();
        for (Channel c : all) {
            if (!escondidos.contains(c.url)) pool.add(c);
        }
        if (pool.isEmpty()) {
            Toast.makeText(this, "Nenhum canal disponivel.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Math.random() is in [0, 1), so the index lies between 0 and size - 1; with 10 channels,
        // 0.37 picks index 3.
        Channel c = pool.get((int) (Math.random() * pool.size()));
        abrirCanal(c, pool);  // passa a lista como contexto de zap
    }

    /** Canal infantil: gênero "Desenhos" ou nome com termos infantis (sem acento). */
    private static boolean ehCanalInfantil(Channel c) {
        // The "Desenhos" genre or any listed term in the folded name marks a channel as infantil;
        // substring matching means a term inside a longer word also counts.
        if ("Desenhos".equals(c.genero)) return true;
        String n = fold(c.name);
        return n.contains("anime") || n.contains("otaku")
                || n.contains("yu-gi-oh") || n.contains("tooncast")
                || n.contains("infantil") || n.contains("kids") || n.contains("desenho")
                || n.contains("cartoon")
                || n.contains("pokemon") || n.contains("naruto")
                || n.contains("dragon ball");
    }

    // ====== Carga da lista ======
    final void loadChannels() {
        try {
            InputStream in = getAssets().open("channels.json");
            // The whole asset is read into one buffer sized by available(), looping until it is
            // full or the stream ends, and decoded as UTF-8.
            int total = in.available();
            byte[] buf = new byte[total];
            int lidos = 0;
            while (lidos < total) {
                int n = in.read(buf, lidos, total - lidos);
                if (n < 0) break;
                lidos += n;
            }
            in.close();
            JSONArray arr = new JSONArray(new String(buf, 0, lidos, "UTF-8"));
            // A missing name or url, bad JSON or a read error jumps to the catch and sets
            // erroCarga. Channels parsed before the failure stay in all, but the UI block stops at
            // the error toast.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String nome = o.getString("name");
                String url = o.getString("url");
                boolean geo = o.optBoolean("geo", false);
                String frente = o.optString("frente", "");
                boolean destaque = o.optBoolean("destaque", false);
                // An absent "logo" gives null, and an empty one is treated the same: no drawable,
                // not opaque.
                String logo = o.optString("logo", null);
                String genero = o.optString("genero", "");
                String familia = o.optString("familia", "");
                String referer = o.optString("referer", "");
                String subgrupo = o.optString("subgrupo", "");
                int logoRes;
                boolean opaco;
                if (logo != null && logo.length() > 0) {
                    logoRes = drawableResId(logo);
                    // A logo name starting with "art_" marks the logo as opaque.
                    opaco = logo.startsWith("art_");
                } else {
                    logoRes = 0;
                    opaco = false;
                }
                Channel c = new Channel(nome, url, geo, frente, destaque, logoRes,
                        initialsOf(nome), tileColorOf(nome), opaco, genero, familia, referer, subgrupo);
                all.add(c);
                // A duplicate url replaces the earlier channel in porUrl, while both stay in all.
                porUrl.put(url, c);
                if (destaque) featured.add(c);
            }
        } catch (Exception e) {
            erroCarga = true;
        }
    }

    private static boolean casaFrente(String frente, String cardFrente) {
        // Exact match, except the "Webcam" chip, which takes every frente that starts with
        // "Webcam".
        if (frente.equals(cardFrente)) return true;
        // A frente "Webcam" do chip agrega todos os sub-rotulos de webcam.
        if ("Webcam".equals(frente) && cardFrente.startsWith("Webcam")) return true;
        return false;
    }

    // ====== Filtro ======
    final void applyFilter() {
        // Calls made before the load ends return here; the load block calls it again afterwards.
        if (!canaisCarregados) return;  // não processa antes do load terminar
        final long t0 = SystemClock.uptimeMillis();
        final String qRaw = buscaAtual.trim();
        final String q = fold(qRaw);

        // Busca ou chip de frente comum mostram a grade; senão, as fileiras.
        final boolean mostrarGrade = q.length() > 0 || (frenteAtiva.length() > 0 && !ehTelaDedicada(frenteAtiva));

        // A query such as "x", or a chip such as "CXTV" or "Favoritos", shows the grid; the
        // "Webcam" chip with an empty query, or no chip and no query, shows the rows.
        if (mostrarGrade) {
            rolagemInicial.setVisibility(View.GONE);
            gradeView.setVisibility(View.VISIBLE);
        } else {
            rolagemInicial.setVisibility(View.VISIBLE);
            gradeView.setVisibility(View.GONE);
            final String modoAtual = ehTelaDedicada(frenteAtiva) ? frenteAtiva : "";
            // Rows are rebuilt only when the mode actually changed, such as going from home to
            // webcams.
            if (!modoAtual.equals(fileirasModo)) {
                montarFileiras();
            }
        }

        // shown is recomputed even when the grid is hidden, so the counter and the grid's player
        // list stay current.
        shown.clear();
        Set<String> escondidos = carregarEscondidosSet();
        // The "Favoritos" chip filters by the favorite set instead of frente.
        Set<String> favSet = "Favoritos".equals(frenteAtiva) ? carregarFavoritosSet() : null;
        for (Channel c : all) {
            if (escondidos.contains(c.url)) continue;
            if (favSet != null) {
                if (!favSet.contains(c.url)) continue;      // favoritos: só os favoritados
            } else if (frenteAtiva.length() > 0 && !casaFrente(frenteAtiva, c.frente)) {
                continue;
            }
            // Substring match on the folded name, so "noticia" finds "Notícias 24".
            if (q.length() > 0 && c.search.indexOf(q) < 0) continue;
            shown.add(c);
        }

        adapter.notifyDataSetChanged();
        updateCounter();
        Log.d(TAG_PERF, "applyFilter: query=" + q.length() + ", " + shown.size() + " resultados em "
            + (SystemClock.uptimeMillis() - t0) + " ms");
    }

    // ====== Atualização do app ======

    /** Mostra um banner de nova versão no topo da Main; tocar baixa e instala. */
    private void mostrarBannerAtualizacao(final Licenca.VersaoInfo info) {
        // Only one banner can exist; it also needs raiz to be a ViewGroup to insert into.
        if (isFinishing() || bannerAtualizacao != null) return;
        if (!(raiz instanceof ViewGroup)) return;
        float d = getResources().getDisplayMetrics().density;
        // 10 dp horizontal and 8 dp vertical padding, rounded to the nearest pixel.
        int pad = (int) (10 * d + 0.5f);
        LinearLayout banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundResource(R.drawable.chip_bg_sel);
        int padV = (int) (8 * d + 0.5f);
        banner.setPadding(pad, padV, pad, padV);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.END;
        blp.setMargins(0, (int) (4 * d + 0.5f), 0, 0);
        banner.setLayoutParams(blp);

        TextView t = new TextView(this);
        t.setText("⬇ Nova versão " + info.versionName + " disponível — tocar para atualizar");
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(15);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        banner.addView(t);
        bannerAtualizacaoTexto = t;

        TextView fechar = new TextView(this);
        fechar.setText("  ✕");
        fechar.setTextColor(0xFFFFFFFF);
        fechar.setTextSize(16);
        fechar.setTypeface(Typeface.DEFAULT_BOLD);
        fechar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                esconderBannerAtualizacao();
            }
        });
        banner.addView(fechar);

        banner.setFocusable(true);
        banner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.foco_chip : R.drawable.chip_bg_sel);
            }
        });
        // A click on the banner starts the download; the ✕ text only removes the banner.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                baixarEInstalarAtualizacao(info);
            }
        });

        bannerAtualizacao = banner;
        ((ViewGroup) raiz).addView(banner, 1);
    }

    /** Remove o banner de atualização. */
    private void esconderBannerAtualizacao() {
        // Clearing both refs lets a later version callback show a new banner.
        if (bannerAtualizacao != null && raiz instanceof ViewGroup) {
            ((ViewGroup) raiz).removeView(bannerAtualizacao);
        }
        bannerAtualizacao = null;
        bannerAtualizacaoTexto = null;
    }

    /** Baixa o APK da atualização numa thread de fundo, mostrando progresso no banner.
     *  No sucesso abre o instalador do Android.
     *  Em erro volta o texto do banner pra original e reabilita o clique (nova tentativa). */
    private void baixarEInstalarAtualizacao(final Licenca.VersaoInfo info) {
        // The banner is disabled while downloading, so a second tap does not start a second
        // thread.
        if (bannerAtualizacaoTexto != null) bannerAtualizacaoTexto.setText("Baixando atualização…");
        if (bannerAtualizacao != null) bannerAtualizacao.setEnabled(false); // evita toque duplo
        new Thread(new Runnable() {
            @Override public void run() {
                final String erro = baixarApk(info);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        // On error the toast shows the message and the banner returns to its
                        // original text and accepts a new tap.
                        if (erro != null) {
                            Toast.makeText(MainActivity.this, erro, Toast.LENGTH_LONG).show();
                            if (bannerAtualizacaoTexto != null) {
                                bannerAtualizacaoTexto.setText("⬇ Nova versão " + info.versionName
                                + " disponível — tocar para atualizar");
                            }
                            if (bannerAtualizacao != null) bannerAtualizacao.setEnabled(true);
                            return;
                        }
                        // Only reached when baixarApk returned null.
                        abrirInstaladorApk(info);
                    }
                });
            }
        }).start();
    }

    /** Baixa o APK de info.apkUrl pra pasta de APKs e confere tamanho + SHA-256.
     *  Roda em background; devolve null em sucesso ou a mensagem de erro. */
    private String baixarApk(Licenca.VersaoInfo info) {
        // The file name carries versionName, so abrirInstaladorApk finds the same path; a previous
        // file with that name is overwritten.
        File dir = ApkProvider.dirApks(this);
        File destino = new File(dir, "iptv-mbe-" + info.versionName + ".apk");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(info.apkUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Any status other than 200 returns an error that includes the code.
            if (conn.getResponseCode() != 200) {
                return "Não foi possível baixar a atualização (HTTP " + conn.getResponseCode() + ").";
            }
            in = conn.getInputStream();
            out = new FileOutputStream(destino);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The loop writes until read returns 0 or -1; the streams are then flushed and closed.
            out.flush(); out.close(); in.close();
        } catch (Exception e) {
            if (out != null) try { out.close(); } catch (Exception ignored) { }
            if (in != null) try { in.close(); } catch (Exception ignored) { }
            // A failed download leaves no partial file behind.
            if (destino.exists()) destino.delete();
            return "Sem conexão para baixar a atualização.";
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Valida tamanho + (se informado) SHA-256 antes de instalar
        if (info.apkSize > 0 && destino.length() != info.apkSize) {
            destino.delete();
            return "Download incompleto — tente de novo.";
        }
        // Size is checked only when apkSize is positive, and the hash only when one is given,
        // compared ignoring case. A mismatch deletes the file.
        if (info.apkSha256 != null && info.apkSha256.length() > 0) {
            String real = Licenca.sha256Arquivo(destino);
            if (!info.apkSha256.equalsIgnoreCase(real)) {
                destino.delete();
                return "Download corrompido — tente de novo.";
            }
        }
        return null; // sucesso
    }

    /** Abre o instalador do Android pro APK baixado (content:// no Android 7+, file:// antes). */
    private void abrirInstaladorApk(Licenca.VersaoInfo info) {
        // Rebuilds the path baixarApk wrote, so a missing file means the download was deleted.
        File apk = new File(ApkProvider.dirApks(this),
            "iptv-mbe-" + info.versionName + ".apk");
        if (!apk.exists()) {
            Toast.makeText(this, "APK não encontrado — baixe de novo.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // From Android 7 the file goes out as a content URI with read permission granted;
            // older versions use a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.setDataAndType(ApkProvider.uriPara(this, apk),
                    "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // The banner is removed only after the installer intent starts without an exception.
            esconderBannerAtualizacao(); // some o banner depois que o instalador sobe
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível abrir o instalador.", Toast.LENGTH_LONG).show();
        }
    }

    // ====== Adapter da grade (busca / chips) ======
    class ChannelAdapter extends BaseAdapter {
        /**
         * Renders `shown` for the grid; it never keeps a copy, so each change to that list needs
         * notifyDataSetChanged.
         */
        private ChannelAdapter() { }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int pos) {
            return shown.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the item id.
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            Holder h;
            // A new view gets a Holder with its child views; a recycled view reuses its tag.
            if (view == null) {
                view = LayoutInflater.from(MainActivity.this).inflate(R.layout.grid_item, parent, false);
                h = new Holder();
                h.nome = (TextView) view.findViewById(R.id.nome);
                h.logo = (ImageView) view.findViewById(R.id.logo);
                h.inic = (TextView) view.findViewById(R.id.iniciais);
                aplicarFonte(h.nome);
                view.setTag(h);
            } else {
                h = (Holder) view.getTag();
            }
            Channel c = shown.get(pos);
            // Background and text color are set on every bind, because a recycled view may come
            // from before a theme change.
            view.setBackgroundResource(temaClaro ? R.drawable.card_bg_claro : R.drawable.card_bg);
            h.nome.setTextColor(temaClaro ? 0xFF212121 : 0xFFFFFFFF);
            h.nome.setText(c.name);
            long t0 = SystemClock.uptimeMillis();
            boolean usouLogo = c.logoResId != 0 && imageCache != null
                    && imageCache.aplicarAsync(h.logo, h.inic, c.logoResId, c.logoOpaco);
            if (usouLogo) {
                h.logo.setVisibility(View.VISIBLE);
                h.inic.setVisibility(View.GONE);
            } else {
                if (c.logoResId == 0) h.logo.setTag(null);
                h.logo.setVisibility(View.GONE);
                h.inic.setVisibility(View.VISIBLE);
                h.inic.setText(c.initials);
                // Reusa o tile se a cor nao mudou
                if (h.tile == null || h.tileCor != c.tileColor) {
                    h.tile = ImageCache.tileArredondado(c.tileColor, raioPxCache);
                    h.tileCor = c.tileColor;
                }
                h.inic.setBackgroundDrawable(h.tile);
            }
            long dt = SystemClock.uptimeMillis() - t0;
            // Binds over 50 ms are logged with the channel name.
            if (dt > 50) {
                Log.d(TAG_PERF, "getView lento: " + dt + " ms (" + c.name + ")");
            }
            return view;
        }

        private class Holder {
            TextView inic;
            ImageView logo;
            TextView nome;
            GradientDrawable tile;
            int tileCor;
        }
    }

    // ====== Fileira horizontal ======
    // So os cartoes perto da area visivel ficam inflados; um espacador ocupa o lugar dos anteriores.
    private class FileiraView {
        /**
         * expandido is whether the cards are shown, and fixa marks rows that cannot be collapsed.
         * chipRotulo keeps the chip title on fixed rows, and inicioEsquerda keeps the row scrolled
         * to the left after refreshes.
         */
        boolean expandido = true;
        boolean fixa = false;
        boolean chipRotulo = false;
        boolean vinculoAdiado = false;
        boolean inicioEsquerda = false;
        int fundoRepouso = 0;
        /**
         * ativas maps card index to inflated view; pool holds detached views for reuse, so
         * scrolling inflates only when the pool is empty.
         */
        final HashMap<Integer, View> ativas = new HashMap<Integer, View>();
        final ArrayList<View> pool = new ArrayList<View>();
        /**
         * The spacer's width takes the place of the cards before the window: inicio times the card
         * slot width.
         */
        final LinearLayout.LayoutParams lpEspacador = new LinearLayout.LayoutParams(0, 1);
        /**
         * The window applied last; -1 forces the next atualizarJanela to rebuild.
         */
        int janelaInicio = -1;
        int janelaFim = -1;
        /**
         * Index of the focused card, or -1. atualizarJanela keeps it inside the window.
         */
        int focoIndice = -1;
        /**
         * Last horizontal scroll handled, so repeated callbacks at the same X do nothing.
         */
        int ultimoScrollX = -1;
        final String rotulo;
        List<Channel> canais;
        final boolean mostrarRank;
        /**
         * A 130 dp slot used both for the row width and for the index math; at density 2 that is
         * 260 px.
         */
        final int larguraCartaoPx;
        final int margemCartaoPx;
        final LinearLayout wrapper;
        TextView titulo;
        final HorizontalScrollView rolagem;
        final LinearLayout linha;
        final View espacador;

        FileiraView(String rotulo, List<Channel> canais, boolean mostrarRank) {
            this.rotulo = rotulo;
            this.canais = canais;
            this.mostrarRank = mostrarRank;
            float d = getResources().getDisplayMetrics().density;
            larguraCartaoPx = (int) (130 * d + 0.5f);
            margemCartaoPx = (int) (10 * d + 0.5f);
            wrapper = new LinearLayout(MainActivity.this);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            titulo = new TextView(MainActivity.this);
            titulo.setTextColor(temaClaro ? 0xFF212121 : 0xFFF5F5F5);
            titulo.setTextSize(17);
            aplicarFonte(titulo);
            // A focusable, clickable title toggles collapse until fixar turns both off.
            titulo.setFocusable(true);
            titulo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (expandido) colapsar();
                    else expandir();
                }
            });
            titulo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackgroundResource(hasFocus
                            ? (temaClaro ? R.drawable.foco_chip_claro : R.drawable.foco_chip)
                            : fundoRepouso);
                }
            });
            atualizarMarcador();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 10, 0, 2);
            titulo.setLayoutParams(lp);
            wrapper.addView(titulo);
            rolagem = new RolagemFileira();
            rolagem.setHorizontalScrollBarEnabled(false);
            rolagem.setMinimumHeight((int) (120 * d + 0.5f));
            linha = new LinearLayout(MainActivity.this);
            linha.setOrientation(LinearLayout.HORIZONTAL);
            // linha is as wide as every card together, so the scroll range covers the whole list
            // while only a few cards exist; 40 cards at 260 px give 10400 px.
            linha.setLayoutParams(new FrameLayout.LayoutParams(larguraTotalPx(), FrameLayout.LayoutParams.WRAP_CONTENT));
            espacador = new View(MainActivity.this);
            espacador.setLayoutParams(lpEspacador);
            linha.addView(espacador);
            rolagem.addView(linha);
            wrapper.addView(rolagem);
            // The first bind waits until after layout, when the row has a width, and is skipped
            // for rows marked as deferred.
            rolagem.post(new Runnable() {
                @Override public void run() {
                    if (!vinculoAdiado) atualizarJanela();
                }
            });
        }

        void estiloTituloTodos() {
            // Large home titles; estiloTituloDedicada uses the smaller dedicated size.
            estiloCabecalho(true);
        }

        void estiloTituloDedicada() {
            estiloCabecalho(false);
        }

        void estiloCabecalho(boolean home) {
            titulo.setTextSize(home ? 23 : 17);
            titulo.setGravity(Gravity.CENTER);
            titulo.setSingleLine(true);
            titulo.setEllipsize(TextUtils.TruncateAt.END);
            titulo.setTextColor(temaClaro ? 0xFF212121 : 0xFFF5F5F5);
            float d = getResources().getDisplayMetrics().density;
            // Fixed rows that are not chips get a plain, full-width title; every other row gets a
            // centered chip that ellipsizes.
            if (fixa && !chipRotulo) {
                fundoRepouso = 0;
                titulo.setBackgroundResource(0);
                titulo.setPadding(0, 0, 0, 0);
                titulo.setMaxWidth(Integer.MAX_VALUE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 10, 0, 2);
                titulo.setLayoutParams(lp);
            } else {
                // Título em forma de chip centralizado
                fundoRepouso = temaClaro ? R.drawable.chip_bg_claro : R.drawable.chip_bg;
                titulo.setBackgroundResource(fundoRepouso);
                int padH = (int) (18 * d + 0.5f);
                int padV = (int) (8 * d + 0.5f);
                titulo.setPadding(padH, padV, padH, padV);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.setMargins(0, 10, 0, 2);
                titulo.setLayoutParams(lp);
                int larguraTela = getResources().getDisplayMetrics().widthPixels;
                // Max width is the screen width minus 16 dp, so a long label ellipsizes instead of
                // overflowing.
                titulo.setMaxWidth(larguraTela - (int) (16 * d + 0.5f));
            }
            // The arrow is redrawn so the text matches the current expandido and fixa.
            atualizarMarcador();
        }

        /**
         * The scroller wraps its content and is centered, so a short row sits in the middle.
         */
        void centralizarRolagem() {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            rolagem.setLayoutParams(lp);
        }

        void alinharEsquerda() {
            // Set so atualizarCanais returns the row to X = 0 after each refresh.
            inicioEsquerda = true;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rolagem.setLayoutParams(lp);
            rolagem.scrollTo(0, 0);
        }

        void fixar() {
            // A fixed row is always expanded, and its title can no longer be focused or clicked.
            fixa = true;
            expandido = true;
            titulo.setFocusable(false);
            titulo.setOnClickListener(null);
            atualizarMarcador();
        }

        void chipComoRotulo() {
            fixar();
            chipRotulo = true;
            atualizarMarcador();
        }

        void colapsar() {
            // Fixed rows and rows already closed are left alone. Inflated cards go back to the
            // pool and the window resets, so expandir rebinds from scratch.
            if (fixa) return;
            if (!expandido) return;
            expandido = false;
            atualizarMarcador();
            for (View v : ativas.values()) pool.add(v);
            ativas.clear();
            linha.removeAllViews();
            linha.addView(espacador);
            lpEspacador.width = 0;
            espacador.setLayoutParams(lpEspacador);
            janelaInicio = -1;
            janelaFim = -1;
            focoIndice = -1;
            ultimoScrollX = -1;
            rolagem.setVisibility(View.GONE);
        }

        void expandir() {
            if (expandido) return;
            // Showing the scroller again is followed by a bind of the visible cards.
            expandido = true;
            atualizarMarcador();
            rolagem.setVisibility(View.VISIBLE);
            atualizarJanela();
        }

        // Seta de aberta/fechada antes do rótulo (fileiras fixas mostram só o rótulo).
        void atualizarMarcador() {
            // Fixed rows show the bare label; the others start with an arrow at 85% size, ↑ when
            // open and ↓ when closed.
            if (titulo == null) return;
            if (fixa) {
                titulo.setText(rotulo);
            } else {
                String seta = expandido ? "↑ " : "↓ ";
                SpannableString s = new SpannableString(seta + rotulo);
                s.setSpan(new RelativeSizeSpan(0.85f), 0, seta.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titulo.setText(s);
            }
        }

        int larguraTotalPx() {
            // Count times slot width; 12 cards at 260 px give 3120 px.
            return canais.size() * larguraCartaoPx;
        }

        void vincularAgora() {
            // Used by the batch binder and the scroll listener; atualizarJanela also clears
            // vinculoAdiado.
            atualizarJanela();
        }

        void atualizarCanais(List<Channel> novos) {
            // The new list replaces the old one, the width and window reset, and the row rebinds
            // at once.
            canais = novos;
            linha.setLayoutParams(new FrameLayout.LayoutParams(larguraTotalPx(), FrameLayout.LayoutParams.WRAP_CONTENT));
            for (View v : ativas.values()) pool.add(v);
            ativas.clear();
            linha.removeAllViews();
            linha.addView(espacador);
            lpEspacador.width = 0;
            espacador.setLayoutParams(lpEspacador);
            janelaInicio = -1;
            janelaFim = -1;
            focoIndice = -1;
            ultimoScrollX = -1;
            // Left-aligned rows return to X = 0 now and again after the next layout, because a
            // width change can move the scroll position.
            if (inicioEsquerda) rolagem.scrollTo(0, 0);
            atualizarJanela();
            if (inicioEsquerda) {
                rolagem.post(new Runnable() {
                    @Override public void run() {
                        rolagem.scrollTo(0, 0);
                    }
                });
            }
        }

        void adicionarCanais(List<Channel> mais) {
            // The new channels go into this row's own list and only the width changes; cards bind
            // on the next atualizarJanela.
            canais.addAll(mais);
            linha.setLayoutParams(new FrameLayout.LayoutParams(larguraTotalPx(), FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        // Recalcula quais cartoes ficam inflados conforme o scroll e o foco.
        void atualizarJanela() {
            // An empty row returns while still marked deferred. Otherwise vinculoAdiado is cleared
            // even when the row is collapsed, so the batch binder does not retry it.
            if (canais == null || canais.isEmpty()) return;
            vinculoAdiado = false;
            if (!expandido) return;
            long t0 = SystemClock.uptimeMillis();
            int largura = rolagem.getWidth();
            int scrollX = rolagem.getScrollX();
            int inicio;
            int fim;
            // Before the row has a width, the first twelve cards are bound.
            if (largura <= 0) {
                inicio = 0;
                fim = Math.min(canais.size() - 1, JANELA_INICIAL - 1);
            } else {
                // With 260 px slots, X = 1300 and a width of 1920, the window is max(0, 5 - 3) = 2
                // to (3220 / 260) + 3 = 15, capped at the last index.
                inicio = Math.max(0, scrollX / larguraCartaoPx - JANELA_EXTRA);
                fim = Math.min(canais.size() - 1, (scrollX + largura) / larguraCartaoPx + JANELA_EXTRA);
            }
            if (inicio > fim) inicio = fim;
            // The focused card is always kept inside the window. When it sits at an edge, the
            // window grows by 6 cards on that side.
            if (focoIndice >= 0) {
                inicio = Math.min(inicio, focoIndice);
                fim = Math.max(fim, focoIndice);
                // Foco perto da borda da janela: estende a janela daquele lado
                if (focoIndice >= fim - 1) {
                    fim = Math.min(canais.size() - 1, fim + 2 * JANELA_EXTRA);
                }
                if (focoIndice <= inicio + 1) {
                    inicio = Math.max(0, inicio - 2 * JANELA_EXTRA);
                }
            }
            // The same window with cards already inflated means there is nothing to do.
            if (inicio == janelaInicio && fim == janelaFim && !ativas.isEmpty()) return;
            janelaInicio = inicio;
            janelaFim = fim;

            // Cards outside the new window are detached and moved to the pool.
            Iterator<Map.Entry<Integer, View>> it = ativas.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, View> e = it.next();
                int idx = e.getKey();
                if (idx >= inicio && idx <= fim) continue;
                pool.add(e.getValue());
                linha.removeView(e.getValue());
                it.remove();
            }
            lpEspacador.width = larguraCartaoPx * inicio;
            espacador.setLayoutParams(lpEspacador);

            // Child 0 is the spacer, followed by kept cards with lower indexes; each new card goes
            // in at its sorted position, so children stay in index order.
            int pos = 1; // posicao 0 e o espacador
            for (Integer k : ativas.keySet()) {
                if (k < inicio) pos++;
            }
            for (int i = inicio; i <= fim; i++) {
                if (ativas.containsKey(i)) {
                    pos++;
                    continue;
                }
                // A view from the pool is reused when there is one; otherwise a new card is
                // inflated.
                View v = pool.isEmpty() ? null : pool.remove(pool.size() - 1);
                if (v == null) {
                    v = LayoutInflater.from(MainActivity.this).inflate(R.layout.row_item, linha, false);
                }
                vincularCartao(v, i);
                linha.addView(v, pos);
                ativas.put(i, v);
                pos++;
            }
            long dt = SystemClock.uptimeMillis() - t0;
            if (dt > 50) {
                Log.d(TAG_PERF, "atualizarJanela lento: " + dt + " ms (" + rotulo + ", " + inicio + ".." + fim + ")");
            }
        }

        private void vincularCartao(View v, int indice) {
            Channel c = canais.get(indice);
            // Listeners are set once per view and read holder.canal and holder.indice, so a
            // recycled card opens its current channel.
            CartaoHolder h = (CartaoHolder) v.getTag();
            if (h == null) {
                h = new CartaoHolder();
                h.nome = (TextView) v.findViewById(R.id.nome);
                h.logo = (ImageView) v.findViewById(R.id.logo);
                h.inic = (TextView) v.findViewById(R.id.iniciais);
                h.posicao = (TextView) v.findViewById(R.id.posicao);
                aplicarFonte(h.nome);
                h.lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                h.lp.setMargins(0, 0, margemCartaoPx, 0);
                v.setLayoutParams(h.lp);
                v.setFocusable(true);
                final CartaoHolder holder = h;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The player receives this row's list, so it navigates within the row.
                        abrirCanal(holder.canal, canais);
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View view) {
                        mostrarOpcoesCanal(holder.canal);
                        return true;
                    }
                });
                v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            focoIndice = holder.indice;
                            view.setBackgroundResource(temaClaro ? R.drawable.foco_cartao_claro : R.drawable.foco_cartao);
                            view.setScaleX(1.05f);
                            view.setScaleY(1.05f);
                            // Focusing a card within one slot of the window edge widens the
                            // window, so the next D-pad move finds a card already inflated.
                            if (holder.indice >= janelaFim - 1 || holder.indice <= janelaInicio + 1) {
                                atualizarJanela();
                            }
                        } else {
                            view.setBackgroundResource(temaClaro ? R.drawable.card_bg_claro : R.drawable.card_bg);
                            view.setScaleX(1.0f);
                            view.setScaleY(1.0f);
                        }
                    }
                });
                v.setTag(h);
            }
            h.canal = c;
            h.indice = indice;
            v.setBackgroundResource(temaClaro ? R.drawable.card_bg_claro : R.drawable.card_bg);
            h.nome.setTextColor(temaClaro ? 0xFF212121 : 0xFFFFFFFF);
            if (mostrarRank) {
                // Rank numbers are 1-based: index 0 shows "1".
                h.posicao.setText(String.valueOf(indice + 1));
                h.posicao.setVisibility(View.VISIBLE);
            } else {
                h.posicao.setVisibility(View.GONE);
            }
            h.nome.setText(c.name);
            boolean usouLogo = c.logoResId != 0 && imageCache != null
                    && imageCache.aplicarAsync(h.logo, h.inic, c.logoResId, c.logoOpaco);
            if (usouLogo) {
                h.logo.setVisibility(View.VISIBLE);
                h.inic.setVisibility(View.GONE);
            } else {
                if (c.logoResId == 0) h.logo.setTag(null);
                h.logo.setVisibility(View.GONE);
                h.inic.setVisibility(View.VISIBLE);
                h.inic.setText(c.initials);
                if (h.tile == null || h.tileCor != c.tileColor) {
                    h.tile = ImageCache.tileArredondado(c.tileColor, raioPxCache);
                    h.tileCor = c.tileColor;
                }
                h.inic.setBackgroundDrawable(h.tile);
            }
            // Resets the scale a recycled view may have kept from being focused.
            v.setScaleX(1.0f);
            v.setScaleY(1.0f);
        }

        // Scroll horizontal que reposiciona a janela de cartoes quando o X muda.
        private class RolagemFileira extends HorizontalScrollView {
            RolagemFileira() {
                // Built on the activity context; only onScrollChanged is overridden.
                super(MainActivity.this);
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Each new X recomputes the window; repeated calls at the same X return early.
                int x = getScrollX();
                if (x == ultimoScrollX) return;
                ultimoScrollX = x;
                atualizarJanela();
            }
        }
    }

    private static class CartaoHolder {
        /**
         * Per-card state kept in the view tag; canal and indice change on every bind, and
         * tile/tileCor let the same color tile be reused.
         */
        Channel canal;
        int indice;
        TextView inic;
        ImageView logo;
        LinearLayout.LayoutParams lp;
        TextView nome;
        TextView posicao;
        GradientDrawable tile;
        int tileCor;
    }
}
