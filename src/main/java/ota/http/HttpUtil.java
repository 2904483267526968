/*
 * Provides one helper that returns an SSLSocketFactory for HTTPS connections and turns any
 * security, access or I/O exception into a logged warning and a null result.
 */
package ota.http;

import android.content.Context;

import app.util.LogUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

/**
 * 网络请求的工具类
 *
 */
public class HttpUtil {
    private static final String TAG = "ota_HttpUtil";

    /**
     * 获取https的安全套接字工厂
     *
     * @param context 上下文
     * @return SSLSocketFactory，出现异常时返回null
     */
    public static SSLSocketFactory getSecureSocketFactory(Context context) {
        try {
            return c.a.d.a.a.b.b.b(context);
        } catch (GeneralSecurityException | IllegalAccessException | IOException e) {
            LogUtil.warn(TAG, () -> "getSecureSocketFactory exception, msg = " + e.getMessage());
            return null;
        }
    }
}
