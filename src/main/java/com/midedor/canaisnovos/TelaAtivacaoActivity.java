/*
 * Runs the activation screen, where the user either types a twelve-character access code or buys
 * access through Pix. The text watcher keeps the typed code in XXXX-XXXX-XXXX form, and ativar
 * sends it to Licenca.ativarEmFundo. For Pix, iniciarCompraPix asks Licenca for a payment on a
 * worker thread and posts the QR image and copy-and-paste text back through uiHandler.
 * iniciarPollingPix then checks the status every five seconds on another thread. pixPaymentId and
 * pixPolling are the shared state that lock the plan selector, block duplicate payments and end
 * the polling thread, which onDestroy also clears. With the "renovar" extra and a valid saved
 * code, only the Pix block is shown and the payment renews that saved code.
 */
package com.midedor.canaisnovos;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Tela de ativação (e também de renovação, quando aberta com o extra "renovar").
// Pede o código de acesso no formato XXXX-XXXX-XXXX, já formatado enquanto digita,
// e permite comprar acesso via Pix. Ao ativar com sucesso, vai para a MainActivity.
public class TelaAtivacaoActivity extends Activity {

    /**
     * Spacing between status checks; with PIX_MAX_TENTATIVAS it bounds the wait at 180 × 5000 ms =
     * 900 s, or 15 minutes, after which the QR code is treated as expired.
     */
    private static final long PIX_INTERVALO_MS = 5000L;
    private static final int PIX_MAX_TENTATIVAS = 180;

    private EditText campoCodigo;
    private TextView textoErro;
    private Button btnAtivar;
    /**
     * Re-entrancy guard for the mask: setText inside afterTextChanged fires the watcher again, and
     * this flag makes that nested call return at once instead of reformatting recursively.
     */
    private boolean formatando = false;

    // Modo renovação: paga a renovação do código já salvo no aparelho
    private boolean renovacao = false;
    /**
     * Only meaningful when renovacao survives the 14-character check in onCreate; it is then
     * passed to the renewal form of criarPagamentoPix.
     */
    private String codigoRenovacao = "";

    // Compra via Pix in-app
    private int planoDias = 30;                 // opção atual do seletor de plano
    TextView notaPix;
    private LinearLayout pixBox;
    private TextView pixStatus;
    private ImageView pixQr;
    private TextView pixCodigo;
    private Button pixCopiar;
    private TextView pixCodigoTitulo;
    private TextView pixCodigoAtivacao;
    private TextView pixCodigoNota;
    private Button pixCodigoCopiar;
    private Button pixContinuar;
    /**
     * A non-empty value means a QR code is on screen: it locks the plan selector and makes the buy
     * option only reshow the box. The failure, timeout and renewal-failure paths clear it.
     */
    private String pixPaymentId = "";           // id do pagamento atual (vazio = nada em andamento)
    private String pixCodigoTexto = "";         // código copia-e-cola, pra botão "Copiar código"
    private String codigoGeradoPix = "";        // código de ativação gerado após o Pix aprovado
    /**
     * volatile because the polling thread reads it in its loop while the main thread (result
     * handlers, onDestroy) writes it; setting it false makes the loop return at its next check.
     */
    private volatile boolean pixPolling = false;

    /**
     * Every view change produced by the background Pix threads is posted through this main-looper
     * handler, since views may only be touched on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ativacao);

        // Logotipo no título com a fonte Bebas (assets/bebas.ttf), se ela puder ser carregada
        Typeface bebas = null;
        try {
            bebas = Typeface.createFromAsset(getAssets(), "bebas.ttf");
        } catch (Exception e) {
            // Sem a fonte: fica a padrão do layout
        }
        TextView logoIptv = findViewById(R.id.logo_iptv);
        TextView logoMbe = findViewById(R.id.logo_mbe);
        if (bebas != null) {
            logoIptv.setTypeface(bebas);
            logoMbe.setTypeface(bebas);
        }

        campoCodigo = findViewById(R.id.campo_codigo);
        textoErro = findViewById(R.id.texto_erro);
        btnAtivar = findViewById(R.id.btn_ativar);

        // Modo renovação: esconde o cadastro do código e deixa só o bloco de compra
        // Pix, que neste modo paga a renovação do código salvo. Se não houver código
        // salvo válido, cai pro modo ativação comum.
        renovacao = getIntent().getBooleanExtra("renovar", false);
        if (renovacao) {
            codigoRenovacao = Licenca.codigoSalvo(this);
            // 14 is the full XXXX-XXXX-XXXX length (12 characters plus 2 dashes); a missing or
            // shorter saved code turns renewal mode off here.
            renovacao = codigoRenovacao.length() == 14;
        }
        if (renovacao) {
            findViewById(R.id.titulo_ativacao).setVisibility(View.GONE);
            campoCodigo.setVisibility(View.GONE);
            btnAtivar.setVisibility(View.GONE);
        }

        // Motivo de ter vindo para esta tela (ex.: código bloqueado), se houver
        String motivoEspera = Licenca.textoMotivo(getIntent().getStringExtra("motivo"));
        // An empty string from textoMotivo means there is no reason to show, so the error line
        // stays hidden.
        if (motivoEspera.length() > 0) {
            mostrarErro(motivoEspera);
        }

        // Se já havia um código salvo, sugere ele
        String salvo = Licenca.codigoSalvo(this);
        // The mask watcher is registered only afterwards, so this prefilled text is not run
        // through formatarCodigo; setSelection puts the cursor at the end.
        if (!renovacao && salvo.length() == 14) {
            campoCodigo.setText(salvo);
            campoCodigo.setSelection(salvo.length());
        }

        // Máscara: a cada mudança, normaliza pra maiúsculas/A-Z0-9 e coloca
        // sozinho o "-" em XXXX-XXXX-XXXX.
        campoCodigo.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (formatando) return;
                formatando = true;
                String limpo = formatarCodigo(s.toString());
                // Rewrites only when the mask changed something, e.g. typing "abcd1" becomes
                // "ABCD-1". The cursor goes to the end because the new length can differ from what
                // was typed.
                if (!limpo.equals(s.toString())) {
                    campoCodigo.setText(limpo);
                    campoCodigo.setSelection(limpo.length());
                }
                formatando = false;
            }
        });

        // Tecla "Concluir" no teclado dispara a ativação
        campoCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action is consumed; returning false lets the system
                // handle any other action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ativar();
                    return true;
                }
                return false;
            }
        });

        btnAtivar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ativar();
            }
        });
        btnAtivar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean temFoco) {
                // Swaps the background so the button shows whether it has focus when moving
                // between views without touch.
                v.setBackgroundResource(temFoco ? R.drawable.foco_criar : R.drawable.ativacao_botao_bg);
            }
        });

        // Compra via Pix in-app
        notaPix = findViewById(R.id.nota_pix);
        pixBox = findViewById(R.id.pix_box);
        pixStatus = findViewById(R.id.pix_status);
        pixQr = findViewById(R.id.pix_qr);
        pixCodigo = findViewById(R.id.pix_codigo);
        pixCopiar = findViewById(R.id.pix_copiar);
        notaPix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iniciarCompraPix();
            }
        });
        notaPix.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean temFoco) {
                // White text while focused, grey otherwise.
                notaPix.setTextColor(temFoco ? 0xFFFFFFFF : 0xFFBDBDBD);
            }
        });
        configurarSeletorPlanos();
        atualizarNotaPix();
        pixCopiar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copiarCodigoPix();
            }
        });

        // Bloco do código de ativação gerado após o Pix aprovado
        pixCodigoTitulo = findViewById(R.id.pix_codigo_titulo);
        pixCodigoAtivacao = findViewById(R.id.pix_codigo_ativacao);
        pixCodigoNota = findViewById(R.id.pix_codigo_nota);
        pixCodigoCopiar = findViewById(R.id.pix_codigo_copiar);
        pixContinuar = findViewById(R.id.pix_continuar);
        pixCodigoCopiar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copiarCodigoGeradoPix();
            }
        });
        pixContinuar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                irParaHome();
            }
        });
        pixContinuar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean temFoco) {
                v.setBackgroundResource(temFoco ? R.drawable.foco_criar : R.drawable.ativacao_botao_bg);
            }
        });
    }

    // ========== Seletor de plano (Pix) ==========
    private static final int[] PLANOS_DIAS = {30, 60, 90, 365};
    /**
     * The plan arrays are parallel: index i of PLANOS_DIAS, PLANOS_ROTULO and PLANOS_PRECO
     * describe the same plan. Adding a plan means extending all three and both id arrays in
     * configurarSeletorPlanos.
     */
    private static final String[] PLANOS_ROTULO = {"30 dias", "60 dias", "90 dias", "1 ano"};
    private static final String[] PLANOS_PRECO = {"R$ 25", "R$ 45", "R$ 65", "R$ 250"};

    private LinearLayout[] planoLinhas;
    private TextView[] planoPrecos;

    private void configurarSeletorPlanos() {
        // Both id arrays must follow the order and length of PLANOS_DIAS, because row i is bound
        // to PLANOS_DIAS[i].
        int[] ids = {R.id.plano_30, R.id.plano_60, R.id.plano_90, R.id.plano_365};
        int[] precoIds = {R.id.plano_30_preco, R.id.plano_60_preco, R.id.plano_90_preco, R.id.plano_365_preco};
        planoLinhas = new LinearLayout[ids.length];
        planoPrecos = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Copied to a final local so each anonymous listener captures its own index rather
            // than the changing loop variable.
            final int indice = i;
            planoLinhas[i] = findViewById(ids[i]);
            planoPrecos[i] = findViewById(precoIds[i]);
            planoLinhas[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selecionarPlano(PLANOS_DIAS[indice]);
                }
            });
            planoLinhas[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean temFoco) {
                    // Selection is recomputed when focus changes, picking one of four backgrounds
                    // from the selected and focused combinations.
                    boolean sel = planoDias == PLANOS_DIAS[indice];
                    v.setBackgroundResource(temFoco
                            ? (sel ? R.drawable.plano_bg_sel_foco : R.drawable.plano_bg_foco)
                            : (sel ? R.drawable.plano_bg_sel : R.drawable.plano_bg));
                }
            });
        }
    }

    private void selecionarPlano(int dias) {
        // Trava enquanto há um pagamento em andamento (QR Code já gerado)
        if (pixPaymentId.length() > 0) return;
        planoDias = dias;
        // Repaints every row, not just the new one, so the previously selected row loses its
        // highlight; the chosen price turns orange and the rest grey.
        for (int i = 0; i < planoLinhas.length; i++) {
            boolean sel = planoDias == PLANOS_DIAS[i];
            planoLinhas[i].setBackgroundResource(sel ? R.drawable.plano_bg_sel : R.drawable.plano_bg);
            planoPrecos[i].setTextColor(sel ? 0xFFFF5C1A : 0xFFBDBDBD);
        }
        atualizarNotaPix();
    }

    private void atualizarNotaPix() {
        // Index 0 is the fallback if planoDias is not in PLANOS_DIAS. Example: planoDias 90 gives
        // index 2, so the label reads "90 dias" and "R$ 65".
        int indice = 0;
        for (int i = 0; i < PLANOS_DIAS.length; i++) {
            if (PLANOS_DIAS[i] == planoDias) {
                indice = i;
                break;
            }
        }
        // Same plan and price, but the wording changes between renewing the saved code and buying
        // new access.
        if (renovacao) {
            notaPix.setText("Renovar por " + PLANOS_ROTULO[indice] + " \u2022 Comprar via Pix \u2014 "
                    + PLANOS_PRECO[indice]);
        } else {
            notaPix.setText("Acesso por " + PLANOS_ROTULO[indice] + " \u2022 Comprar acesso via Pix \u2014 "
                    + PLANOS_PRECO[indice]);
        }
    }

    // ========== Compra via Pix in-app ==========
    private void iniciarCompraPix() {
        // Já tem QR Code na tela: só garante que a caixa está visível
        if (pixPaymentId.length() > 0) {
            pixBox.setVisibility(View.VISIBLE);
            return;
        }
        // Em paralelo: cria o pagamento, mostra o QR Code na tela e fica
        // consultando o status até o Pix cair.
        pixBox.setVisibility(View.VISIBLE);
        // Hides QR views left from an earlier failed attempt until the new payment data arrives.
        pixQr.setVisibility(View.GONE);
        pixCodigo.setVisibility(View.GONE);
        pixCopiar.setVisibility(View.GONE);
        pixStatus.setText("Gerando QR Code Pix\u2026");
        // Disabled while the request runs so repeated clicks cannot start a second payment; it is
        // re-enabled on failure or once the QR code is shown.
        notaPix.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                // Runs on the worker thread, reading planoDias and renovacao at this moment; in
                // renewal mode the saved code is sent along.
                final Licenca.PixInfo info = renovacao
                        ? Licenca.criarPagamentoPix(
                                TelaAtivacaoActivity.this.getApplicationContext(), planoDias, codigoRenovacao)
                        : Licenca.criarPagamentoPix(
                                TelaAtivacaoActivity.this.getApplicationContext(), planoDias);
                uiHandler.post(new Runnable() {
                    public void run() {
                        // The reply may arrive after the screen started closing; returning here
                        // avoids updating a finishing Activity.
                        if (isFinishing()) return;
                        // A null result counts as a failed creation: the message depends on the
                        // mode, and the buy option is re-enabled so the user can retry.
                        if (info == null) {
                            pixStatus.setText(renovacao
                                    ? "N\u00e3o foi poss\u00edvel iniciar a renova\u00e7\u00e3o \u2014 tente novamente."
                                    : "N\u00e3o foi poss\u00edvel gerar o Pix \u2014 tente novamente.");
                            notaPix.setEnabled(true);
                            return;
                        }
                        // The id must be stored before polling starts: iniciarPollingPix copies it
                        // into pid, and a non-empty value also locks the plan selector.
                        pixPaymentId = info.paymentId;
                        pixCodigoTexto = info.qrCode;
                        mostrarQrPix(info);
                        iniciarPollingPix();
                    }
                });
            }
        }).start();
    }

    private void mostrarQrPix(Licenca.PixInfo info) {
        try {
            // If decoding throws or decodeByteArray returns null, the image view stays hidden and
            // only the text code is offered.
            byte[] bytes = Base64.decode(info.qrCodeBase64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                pixQr.setImageBitmap(bitmap);
                pixQr.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Sem a imagem: o código copia-e-cola abaixo já resolve
        }
        // An empty copy-and-paste code leaves its text and copy button hidden.
        if (info.qrCode.length() > 0) {
            pixCodigo.setText(info.qrCode);
            pixCodigo.setVisibility(View.VISIBLE);
            pixCopiar.setVisibility(View.VISIBLE);
        }
        pixStatus.setText("Escaneie o QR Code ou copie o c\u00f3digo. O app ativa sozinho quando o Pix cair.");
        notaPix.setEnabled(true);
    }

    private void iniciarPollingPix() {
        // Prevents a second polling thread while one is already running.
        if (pixPolling) return;
        pixPolling = true;
        // Captured once, so the thread keeps querying this payment even if pixPaymentId is later
        // cleared on the main thread.
        final String pid = pixPaymentId;
        new Thread(new Runnable() {
            public void run() {
                // Consulta a cada 5s, por até 15 min
                for (int t = 0; pixPolling && t < PIX_MAX_TENTATIVAS && !isFinishing(); t++) {
                    // Sleeps before each query, so the first check comes 5 s after the QR code
                    // appears; an interrupt ends the thread with no UI update.
                    try { Thread.sleep(PIX_INTERVALO_MS); } catch (InterruptedException e) { return; }
                    // Checked again after the sleep because onDestroy or a posted handler may have
                    // cleared pixPolling in the meantime.
                    if (!pixPolling || isFinishing()) return;
                    Licenca.PixStatus status = Licenca.consultarPagamentoPix(
                            TelaAtivacaoActivity.this.getApplicationContext(), pid);
                    if (status == null) continue; // falha de rede transitória: tenta de novo
                    // Approval counts only with a 14-character code. An "approved" status with any
                    // other code length is neither success nor "pending", so it falls into the
                    // stop branch below.
                    if ("approved".equals(status.status) && status.code.length() == 14) {
                        final String codigo = status.code;
                        final long expira = status.expiraEmMs;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                if (isFinishing()) return;
                                // Polling is marked finished first, then the code and expiry are
                                // saved through Licenca in both modes before the result screen is
                                // chosen.
                                pixPolling = false;
                                Licenca.salvarAtivacao(TelaAtivacaoActivity.this.getApplicationContext(),
                                        codigo, expira);
                                // In renewal mode success is shown only for a positive expiry
                                // time; otherwise the renewal failure message is shown.
                                if (renovacao) {
                                    if (expira > 0L) {
                                        mostrarRenovacaoConfirmada(expira);
                                    } else {
                                        mostrarFalhaRenovacao();
                                    }
                                } else {
                                    mostrarCodigoGeradoPix(codigo);
                                }
                            }
                        });
                        return;
                    }
                    // Any status other than approved and pending ends polling. The message depends
                    // on the mode first, then on the status; for example, "not_found" asks for a
                    // new QR code.
                    if (!"pending".equals(status.status)) {
                        // Para de consultar (ex.: valor divergente)
                        final String msg = renovacao
                                ? "N\u00e3o foi poss\u00edvel renovar. Fale com o suporte ou compre um novo acesso na tela de ativa\u00e7\u00e3o."
                                : "invalid_amount".equals(status.status)
                                ? "Valor do pagamento incorreto. Fale com o suporte."
                                : "not_found".equals(status.status)
                                ? "Pagamento n\u00e3o encontrado. Gere outro QR Code."
                                : "Pagamento n\u00e3o aprovado. Gere outro QR Code.";
                        uiHandler.post(new Runnable() {
                            public void run() {
                                if (isFinishing()) return;
                                pixPolling = false;
                                // Clearing the id unlocks the plan selector and lets the buy
                                // option create a fresh payment.
                                pixPaymentId = "";
                                pixStatus.setText(msg);
                                pixQr.setVisibility(View.GONE);
                                pixCodigo.setVisibility(View.GONE);
                                pixCopiar.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                }
                // Estourou o tempo sem confirmação: libera pra gerar outro QR Code
                if (pixPolling && !isFinishing()) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (isFinishing()) return;
                            pixPolling = false;
                            pixPaymentId = "";
                            pixStatus.setText("O QR Code expirou. Toque em 'Comprar acesso via Pix' para gerar outro.");
                            pixQr.setVisibility(View.GONE);
                            pixCodigo.setVisibility(View.GONE);
                            pixCopiar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    // Pix pago e código gerado: mostra o código de ativação na própria tela
    // e só vai para a home ao confirmar
    private void mostrarCodigoGeradoPix(String codigo) {
        // Kept in a field so the copy button still has the value after the views change.
        codigoGeradoPix = codigo;

        // Limpa a tela: a partir daqui o que importa é o código de ativação
        pixQr.setVisibility(View.GONE);
        pixCodigo.setVisibility(View.GONE);
        pixCopiar.setVisibility(View.GONE);
        pixStatus.setText("Pagamento confirmado!");

        pixCodigoTitulo.setVisibility(View.VISIBLE);
        pixCodigoAtivacao.setText(codigo);
        pixCodigoAtivacao.setVisibility(View.VISIBLE);
        pixCodigoNota.setVisibility(View.VISIBLE);
        pixCodigoCopiar.setVisibility(View.VISIBLE);
        pixContinuar.setVisibility(View.VISIBLE);
        // Focus moves to continue so it can be confirmed right away.
        pixContinuar.requestFocus();
    }

    // Renovação paga: mostra a nova data de vencimento
    private void mostrarRenovacaoConfirmada(long expira) {
        pixQr.setVisibility(View.GONE);
        pixCodigo.setVisibility(View.GONE);
        pixCopiar.setVisibility(View.GONE);
        // expira is milliseconds since the epoch, formatted as dd/MM/yyyy with a Brazilian
        // Portuguese locale.
        String data = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(expira));
        pixStatus.setText("Renovado! Seu acesso agora vai at\u00e9 " + data);
        // The buy option stays disabled after a renewal, and pixPaymentId is left set, which also
        // keeps the plan selector locked.
        notaPix.setEnabled(false);
        pixContinuar.setVisibility(View.VISIBLE);
        pixContinuar.requestFocus();
    }

    private void mostrarFalhaRenovacao() {
        // Applies the same reset as a rejected payment, so a new payment can be started.
        pixPolling = false;
        pixPaymentId = "";
        pixStatus.setText("N\u00e3o foi poss\u00edvel renovar. Fale com o suporte ou compre um novo acesso na tela de ativa\u00e7\u00e3o.");
        pixQr.setVisibility(View.GONE);
        pixCodigo.setVisibility(View.GONE);
        pixCopiar.setVisibility(View.GONE);
    }

    private void copiarCodigoGeradoPix() {
        // Nothing to copy until a code has been generated.
        if (codigoGeradoPix.length() == 0) return;
        try {
            // Any exception from the clipboard service is reported with a toast instead of
            // propagating.
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Codigo de ativacao", codigoGeradoPix));
            Toast.makeText(this, "C\u00f3digo copiado.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "N\u00e3o foi poss\u00edvel copiar.", Toast.LENGTH_SHORT).show();
        }
    }

    private void irParaHome() {
        // In renewal mode the screen just closes. In activation mode MainActivity is opened and
        // this screen finishes so back does not return here.
        if (renovacao) {
            finish();
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void copiarCodigoPix() {
        if (pixCodigoTexto.length() == 0) return;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Codigo Pix", pixCodigoTexto));
            Toast.makeText(this, "C\u00f3digo Pix copiado.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "N\u00e3o foi poss\u00edvel copiar.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The polling thread sees this only at its next check, which can be up to one 5 s sleep
        // later, and then exits without posting anything.
        pixPolling = false; // para o polling de status se a tela for fechada
        super.onDestroy();
    }

    // Mantém só A-Z0-9, corta em 12 e devolve no formato XXXX-XXXX-XXXX
    private static String formatarCodigo(String bruto) {
        StringBuilder limpo = new StringBuilder();
        // Uppercases first, so lowercase letters count, and stops as soon as 12 valid characters
        // are kept. Example: "ab12-cd34ef56gh" keeps AB12CD34EF56 and drops GH.
        for (int i = 0; i < bruto.length() && limpo.length() < 12; i++) {
            char c = Character.toUpperCase(bruto.charAt(i));
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) limpo.append(c);
        }
        StringBuilder formatado = new StringBuilder();
        for (int i = 0; i < limpo.length(); i++) {
            // A dash goes before positions 4 and 8, giving AB12-CD34-EF56 (14 characters). Partial
            // input gets only the dashes it has reached, e.g. "ABCD1" becomes "ABCD-1".
            if (i == 4 || i == 8) formatado.append('-');
            formatado.append(limpo.charAt(i));
        }
        return formatado.toString();
    }

    private void mostrarErro(String mensagem) {
        textoErro.setText(mensagem);
        textoErro.setVisibility(View.VISIBLE);
    }

    private void esconderErro() {
        textoErro.setVisibility(View.GONE);
    }

    private void ativar() {
        String codigo = campoCodigo.getText().toString().trim();
        // 14 is the only accepted length; the mask reaches it only with all 12 characters typed.
        if (codigo.length() != 14) {
            mostrarErro("Digite o código completo (XXXX-XXXX-XXXX).");
            return;
        }
        esconderErro();
        // Disabled during the request to avoid duplicate activations; only the failure path
        // restores it, since success leaves the screen.
        btnAtivar.setEnabled(false);
        btnAtivar.setText("Verificando\u2026");

        Licenca.ativarEmFundo(this, codigo, new Licenca.AoAtivar() {
            public void aoAtivar(Licenca.Resultado r) {
                // r.codigo 0 is success and 2 shows the connection message. Any other value is
                // explained by r.motivo, and an unknown reason is shown as code not found.
                if (r.codigo == 0) {
                    Intent i = new Intent(TelaAtivacaoActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    btnAtivar.setEnabled(true);
                    btnAtivar.setText("ATIVAR");
                    if (r.codigo == 2) {
                        mostrarErro("Sem conexão — tente novamente.");
                    } else if ("blocked".equals(r.motivo)) {
                        mostrarErro("Este código foi bloqueado. Fale com o suporte.");
                    } else if ("device_limit".equals(r.motivo)) {
                        // Limite de 2 aparelhos atingido — usuário decide o que liberar
                        mostrarErro("Este código já está em uso em 2 aparelhos. Libere um aparelho ou fale com o suporte.");
                    } else if ("expired".equals(r.motivo)) {
                        mostrarErro("Este código expirou. Compre um novo acesso.");
                    } else {
                        mostrarErro("Código não encontrado. Confira e tente de novo.");
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Voltar fecha a tela
        if (renovacao) {
            finish();
            return;
        }
        finish();
    }
}
