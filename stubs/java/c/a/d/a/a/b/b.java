// Stand-in for the obfuscated class c.a.d.a.a.b.b of the maker's secure network kit: the socket
// factory (b) and hostname verifier (i) of its secure TLS helper. It uses the same settings as
// com.vendor.common.net.secure.ssl.SslUtil, which does the work.
package c.a.d.a.a.b;

import android.content.Context;

import com.vendor.common.net.secure.ssl.SslUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Secure TLS helper.
 */
public final class b {
    /**
     * Hostname verifier that accepts only the configured server host.
     */
    public static final HostnameVerifier i = SslUtil.hostnameVerifier;

    private b() {
    }

    /**
     * Builds the TLS socket factory that trusts the configured certificates.
     *
     * @param context the app's context
     * @return the socket factory
     * @throws GeneralSecurityException when the certificates or the TLS setup are unusable
     * @throws IllegalAccessException when the trust file cannot be read
     * @throws IOException when the trust file cannot be loaded
     */
    public static SSLSocketFactory b(Context context)
            throws GeneralSecurityException, IllegalAccessException, IOException {
        return SslUtil.getSslSocketFactory(context);
    }
}
