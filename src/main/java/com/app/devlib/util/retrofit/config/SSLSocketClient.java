/*
 * Builds the TLS pieces for the HTTP clients: a trust manager from the KeyStoreUtil key store, an
 * SSL socket factory around it, and the platform's default hostname verifier. getSSLSocketFactory
 * calls getTrustManager, so both share one trust source. Security errors are printed and produce
 * null results.
 */
package com.app.devlib.util.retrofit.config;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the API clients: trusts the app's assets/https.cer (KeyStoreUtil) when it has one, else the system's CAs.
 */
public class SSLSocketClient {

    public static X509TrustManager getTrustManager(Context context) {
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(context);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // When the key store is null, init falls back to the platform's default trust store.
            factory.init(keyStore);
            // The first X509TrustManager is returned; trust managers of other kinds are skipped.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is sent, and the null random source
            // selects the default SecureRandom.
            sslContext.init(null, new TrustManager[]{getTrustManager(context)}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        // This is the verifier HttpsURLConnection uses by default, which checks the host name
        // against the server certificate.
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
