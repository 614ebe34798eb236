/*
 * Robolectric tests for ApkProvider. One checks that a file in its APK directory can be read
 * through the content resolver at the URI uriPara gives, but cannot be written through an "rw"
 * open. The other checks that an empty name, "..", an encoded slash or backslash, or a missing
 * file each make openFile throw FileNotFoundException.
 */
package com.midedor.canaisnovos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {

	@Test
	public void servePorContentSoLeitura() throws Exception {
		ApkProvider p = Robolectric.setupContentProvider(ApkProvider.class, ApkProvider.AUTHORITY);
		File apk = new File(ApkProvider.dirApks(Apoio.app()), "novo.apk");
		Files.write(apk.toPath(), "PK-apk".getBytes());
		Uri u = ApkProvider.uriPara(Apoio.app(), apk);
		// Fechar o ParcelFileDescriptor pede --add-opens no Java 17; os testes o deixam aberto.
		InputStream in = Apoio.app().getContentResolver().openInputStream(u);
		assertEquals("PK-apk", new String(in.readAllBytes()));
		try {
			// The write must throw IOException; the next assertion then confirms the file's bytes
			// are unchanged.
			new FileOutputStream(p.openFile(u, "rw").getFileDescriptor()).write(1);
			fail("gravou no APK");
		} catch (IOException esperado) {
		}
		assertEquals("PK-apk", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void recusaNomeVazioTraversalBarrasEArquivoQueFalta() throws Exception {
		ApkProvider p = Robolectric.setupContentProvider(ApkProvider.class, ApkProvider.AUTHORITY);
		File sub = new File(ApkProvider.dirApks(Apoio.app()), "sub");
		sub.mkdirs();
		Files.write(new File(sub, "b.apk").toPath(), new byte[]{1});
		// Both sub/b.apk and a file with a literal backslash in its name exist on disk. Their
		// rejection therefore comes from the name rules, not from a missing file.
		Files.write(new File(ApkProvider.dirApks(Apoio.app()), "a\\b.apk").toPath(), new byte[]{1});
		// %2F and %5C decode to "/" and "\" once the URI path is read.
		for (String nome : new String[]{"", "..", "sub%2Fb.apk", "a%5Cb.apk", "falta.apk"}) {
			try {
				p.openFile(Uri.parse("content://" + ApkProvider.AUTHORITY + "/" + nome), "r");
				fail(nome);
			} catch (FileNotFoundException esperado) {
			}
		}
	}
}
