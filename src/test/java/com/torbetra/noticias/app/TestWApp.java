package com.torbetra.noticias.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The device's part: Robolectric installs the app unsigned, so this gives the package the
 * project's own signing certificate before WApp starts. Robolectric picks it by its name.
 */
public class TestWApp extends WApp {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature(readCertificate())};
        super.onCreate();
    }

    private static byte[] readCertificate() {
        try (InputStream in = TestWApp.class.getResourceAsStream("/signing.der")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
