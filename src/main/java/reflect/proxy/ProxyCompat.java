package reflect.proxy;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Helpers for creating and unwrapping reflection proxies
 */
public class ProxyCompat {
    /**
     * create a proxy of the given interface backed by the handler
     *
     * @param cls     interface to implement
     * @param handler invocation handler, may be null
     * @return proxy instance, or null if handler is null
     */
    @Nullable
    public static <T> T newProxy(@NonNull Class<T> cls, @Nullable InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        // The proxy is defined in ProxyCompat's class loader, so cls must be an interface visible
        // to that loader, or newProxyInstance throws IllegalArgumentException.
        return cls.cast(Proxy.newProxyInstance(ProxyCompat.class.getClassLoader(), new Class<?>[]{cls}, handler));
    }

    public static boolean isAllowed(Collection<String> allowList, String checkApi) {
        // A plain entry allows the API on every build, while "api:dev" allows it only on eng or
        // userdebug builds. For example, {"foo:dev"} allows "foo" on debug builds only.
        return allowList.contains(checkApi) || (isDebugBuild() && allowList.contains(checkApi + ":dev"));
    }

    /**
     * wrap an object in a handler that forwards calls to it
     *
     * @param object target object, may be null
     * @return handler, or null if object is null
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public static InvocationHandler createHandler(@Nullable Object object) {
        if (object == null) {
            return null;
        }
        return new DelegatingHandler(object);
    }

    /**
     * find the same method on the class loaded by the given class loader
     *
     * @param base        method
     * @param classLoader class loader
     * @return method
     * @throws ClassNotFoundException classnot found exception
     * @throws NoSuchMethodException  nosuch method
     */
    public static Method resolveMethod(Method base, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // Reloads the declaring class by name in the given loader, initialising it, so a method
        // from another loader maps to its counterpart there. getDeclaredMethod finds only methods
        // declared directly on that class, not inherited ones.
        Class<?> resolvedClass = Class.forName(base.getDeclaringClass().getName(), true, classLoader);
        Class<?>[] paramTypes = base.getParameterTypes();
        Method method = resolvedClass.getDeclaredMethod(base.getName(), paramTypes);
        return method;
    }

    /**
     * find target
     *
     * @param handler handler created by createHandler
     * @return target
     */
    @Nullable
    public static Object unwrap(@Nullable InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        // Throws ClassCastException for any handler not created by createHandler.
        return ((DelegatingHandler) handler).getTarget();
    }

    /**
     * @return whether this is an eng or userdebug build
     */
    public static boolean isDebugBuild() {
        String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public static class DelegatingHandler implements InvocationHandler {

        public final Object target;

        /**
         * DelegatingHandler
         *
         * @param target target
         */
        public DelegatingHandler(@NonNull Object target) {
            this.target = target;
        }

        @NonNull
        public Object getTarget() {
            return target;
        }

        /**
         * @param proxy  proxy
         * @param method method
         * @param args   args
         * @return obj
         * @throws Throwable exception thrown by the target method
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            ClassLoader targetLoader = target.getClass().getClassLoader();
            try {
                Method resolvedMethod = resolveMethod(method, targetLoader);
                return resolvedMethod.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the target's own exception so callers see it unwrapped, as from a
                // direct call.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                // Lookup and access failures surface as unchecked exceptions carrying the method
                // name.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }
}
