/*
 * Checks a server's certificate chain in two steps: the platform's default trust manager must
 * accept it, and then at least one certificate in the chain must carry exactly the pinned public
 * key bytes. The constructor looks up the platform manager once, and client checks and accepted
 * issuers go straight to it.
 */
package com.selbero.azimov.services;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only if its chain is valid for the system and one of its certificates holds
 * the pinned public key (the Base64 of the key's SubjectPublicKeyInfo).
 */
public class PublicKeyPinningTrustManager implements X509TrustManager {

    private final byte[] mPinnedKey;

    private final X509TrustManager mSystemTrustManager;

    public PublicKeyPinningTrustManager(String publicKey) throws GeneralSecurityException {
        // The pin is decoded once, so each check is a plain byte comparison with getEncoded(),
        // which is the DER SubjectPublicKeyInfo of a certificate's key.
        mPinnedKey = Base64.decode(publicKey, Base64.DEFAULT);

        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trusted certificates.
        factory.init((KeyStore) null);
        X509TrustManager systemTrustManager = null;
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                systemTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (systemTrustManager == null) {
            throw new GeneralSecurityException("No system X509TrustManager");
        }
        mSystemTrustManager = systemTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        mSystemTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // This runs first, so a chain the platform rejects throws here and is never compared with
        // the pin.
        mSystemTrustManager.checkServerTrusted(chain, authType);

        // Any certificate in the chain may match, so a pinned root or intermediate key passes as
        // well as the leaf's.
        for (X509Certificate certificate : chain) {
            if (Arrays.equals(mPinnedKey, certificate.getPublicKey().getEncoded())) {
                return;
            }
        }
        throw new CertificateException("Server public key is not the pinned key");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mSystemTrustManager.getAcceptedIssuers();
    }
}
