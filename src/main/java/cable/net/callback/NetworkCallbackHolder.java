package cable.net.callback;

import app.cable.util.CableUtils;

/**
 * NetworkCallback holder class
 *
 */
public class NetworkCallbackHolder {
    static {
        // 生成通用标签，结果未使用
        CableUtils.generateCommonTag("NetworkCallback");
    }

    public Callback callback;

    public NetworkCallbackHolder() {
    }

    /**
     * getInstance
     *
     * @return instance
     */
    public static NetworkCallbackHolder getInstance() {
        // There is one shared holder, created when Holder is first loaded. A callback set through
        // any caller is seen by every other caller.
        return Holder.getInstance();
    }

    /**
     * 获取callback
     *
     * @return callback
     */
    public Callback getCallback() {
        return callback;
    }

    /**
     * 设置callback
     *
     * @param callback callback
     * @param <T> T
     */
    public <T> void setCallback(final Callback<? super T> callback) {
        this.callback = callback;
    }

    public static class Holder {
        public static final NetworkCallbackHolder INSTANCE = new NetworkCallbackHolder();

        /**
         * getInstance
         *
         * @return instance
         */
        public static NetworkCallbackHolder getInstance() {
            return INSTANCE;
        }
    }

    public interface Callback<T> {
        /**
         * callback when result is ready
         *
         * @param result result.
         */
        void onResult(T result);
    }
}
