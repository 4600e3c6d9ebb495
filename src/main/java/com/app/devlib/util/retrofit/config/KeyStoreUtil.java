/*
 * Builds an in-memory key store holding one trusted certificate read from the app asset https.cer,
 * returning null if any step fails.
 */
package com.app.devlib.util.retrofit.config;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class KeyStoreUtil {
    public static KeyStore getKeyStore(Context ctx) {
        InputStream in = null;
        try {
            AssetManager assetManager = ctx.getAssets();
            in = assetManager.open("https.cer");
            CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
            Certificate ca;
            ca = cFactory.generateCertificate(in);
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            // load(null, null) creates the PKCS12 store empty, which must happen before
            // setCertificateEntry can add the certificate under the alias trust.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", ca);
            return keyStore;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
