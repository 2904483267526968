// Stand-in for the vendor's secure network kit (com.vendor.common.net.secure.ssl.SslUtil): the TLS
// socket factory and hostname verifier for the update server.
//
// Settings (Java system properties):
//   norvovel.ssl.trust  a file of X.509 certificates (PEM or DER) that are the only trusted roots;
//                       unset: the platform's default trust.
//   norvovel.ssl.host   the one server host name the verifier accepts; default "localhost".
package com.vendor.common.net.secure.ssl;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS helpers for the update server connections.
 */
public final class SslUtil {
    /**
     * System property naming the file of trusted certificates.
     */
    public static final String TRUST_PROPERTY = "norvovel.ssl.trust";

    /**
     * System property naming the accepted server host.
     */
    public static final String HOST_PROPERTY = "norvovel.ssl.host";

    /**
     * Accepts a server only under the configured host name, and only when its certificate names
     * that host.
     */
    public static final HostnameVerifier hostnameVerifier = SslUtil::verifyHost;

    private static final String TAG = "SslUtil";

    private static final int SAN_DNS = 2;

    private static final int SAN_IP = 7;

    private SslUtil() {
    }

    /**
     * Builds a TLS socket factory that trusts the configured certificates.
     *
     * @param context the app's context
     * @return the socket factory
     * @throws GeneralSecurityException when the certificates or the TLS setup are unusable
     * @throws IllegalAccessException when the trust file exists but cannot be read
     * @throws IOException when the trust file cannot be loaded
     */
    public static SSLSocketFactory getSslSocketFactory(Context context)
            throws GeneralSecurityException, IllegalAccessException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        String trustFile = System.getProperty(TRUST_PROPERTY);
        if (trustFile == null || trustFile.isEmpty()) {
            factory.init((KeyStore) null);
        } else {
            factory.init(loadTrustStore(trustFile));
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, factory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private static KeyStore loadTrustStore(String trustFile)
            throws GeneralSecurityException, IllegalAccessException, IOException {
        Path path = Paths.get(trustFile);
        if (Files.exists(path) && !Files.isReadable(path)) {
            throw new IllegalAccessException("trust file is not readable: " + trustFile);
        }
        Collection<? extends Certificate> certificates;
        try (InputStream in = new FileInputStream(trustFile)) {
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        if (certificates.isEmpty()) {
            throw new GeneralSecurityException("no certificate in " + trustFile);
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        int index = 0;
        for (Certificate certificate : certificates) {
            keyStore.setCertificateEntry("trusted-" + index++, certificate);
        }
        Log.i(TAG, "trusting " + index + " certificate(s) from " + trustFile);
        return keyStore;
    }

    private static boolean verifyHost(String host, SSLSession session) {
        String allowed = System.getProperty(HOST_PROPERTY, "localhost");
        if (host == null || !host.equalsIgnoreCase(allowed)) {
            Log.w(TAG, "host not accepted: " + host);
            return false;
        }
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return false;
            }
            boolean named = certificateNames((X509Certificate) chain[0], host);
            if (!named) {
                Log.w(TAG, "certificate does not name " + host);
            }
            return named;
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            Log.w(TAG, "verify " + host + " failed: " + e.getMessage());
            return false;
        }
    }

    private static boolean certificateNames(X509Certificate certificate, String host)
            throws CertificateParsingException {
        Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
        if (altNames != null && !altNames.isEmpty()) {
            for (List<?> altName : altNames) {
                int type = (Integer) altName.get(0);
                if ((type == SAN_DNS || type == SAN_IP) && host.equalsIgnoreCase(String.valueOf(altName.get(1)))) {
                    return true;
                }
            }
            return false;
        }
        // Without alternative names the common name is the certificate's host name. The subject is
        // in RFC 2253 form, e.g. "CN=localhost,O=Test"; a backslash escapes the next character.
        String subject = certificate.getSubjectX500Principal().getName();
        StringBuilder part = new StringBuilder();
        for (int pos = 0; pos <= subject.length(); pos++) {
            char ch = pos < subject.length() ? subject.charAt(pos) : ',';
            if (ch == '\\' && pos + 1 < subject.length()) {
                part.append(subject.charAt(++pos));
            } else if (ch == ',' || ch == '+') {
                String rdn = part.toString().trim();
                if (rdn.regionMatches(true, 0, "CN=", 0, 3)
                        && host.toLowerCase(Locale.ROOT).equals(rdn.substring(3).toLowerCase(Locale.ROOT))) {
                    return true;
                }
                part.setLength(0);
            } else {
                part.append(ch);
            }
        }
        return false;
    }
}
