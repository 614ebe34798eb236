package com.midedor.canaisnovos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Compartilha APKs com outros apps via content:// (ContentProvider direto, sem androidx),
 * validando o nome pra evitar traversal de caminho.
 *
 * Produz content://com.midedor.canaisnovos.apkprovider/NOME.apk, que serve arquivo
 * somente leitura de (externalCacheDir ou cacheDir)/apks.
 */
public class ApkProvider extends ContentProvider {

    /**
     * uriPara puts this authority into every URI it builds.
     */
    public static final String AUTHORITY = "com.midedor.canaisnovos.apkprovider";

    @Override
    public boolean onCreate() {
        // There is nothing to prepare here, because openFile resolves the directory on every call.
        return true;
    }

    /** Diretório onde ficam os APKs (raiz da URI). */
    public static File dirApks(Context ctx) {
        // getExternalCacheDir returns null when external storage is unavailable. The same file
        // name may therefore resolve to either cache depending on storage state at call time.
        File base = ctx.getExternalCacheDir();
        if (base == null) base = ctx.getCacheDir();
        File d = new File(base, "apks");
        // The directory is created on demand, so writers can save into it straight away.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** URI content:// para um APK (o nome do arquivo vira o último segmento). */
    public static Uri uriPara(Context ctx, File apk) {
        // Não depende de 'ctx' em runtime.
        return Uri.parse("content://" + AUTHORITY + "/" + apk.getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String nome = uri.getLastPathSegment();
        // Evita traversal de caminho: sem barras, sem "..", não vazio.
        if (nome == null || nome.length() == 0
                || nome.indexOf('/') >= 0 || nome.indexOf('\\') >= 0
                || "..".equals(nome)) {
            throw new FileNotFoundException("nome invalido: " + uri);
        }
        File f = new File(dirApks(getContext()), nome);
        if (!f.exists()) {
            throw new FileNotFoundException("APK nao achado: " + nome);
        }
        // Sempre somente leitura.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The MIME type is fixed whatever the URI, so receivers treat every served file as an
     * installable package.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a2, String so) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
