// Stand-in for the platform's service dispatch: a service is this module's own (services.properties) or another
// app's stand-in, the class host.<app>.<service>.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        try {
            // Here cloudId plays no part in finding the class and shows up only in the error
            // message, whereas the platform routes the call by cloud, app and service.
            Class<?> cls = findService(appId, serviceName);
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(cls.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new KDBizException("no method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + cloudId + "." + appId + "." + serviceName);
        }
    }

    public static Object invokeService(String factoryName, String appId, String serviceName, String methodName,
            Object... params) {
        // The factory name lands where invokeBizService expects the cloud id, so the lookup
        // ignores it. The platform instead resolves the service through the named factory.
        return invokeBizService(factoryName, appId, serviceName, methodName, params);
    }

    /** The class of the app's service. */
    public static Class<?> findService(String appId, String serviceName) throws ClassNotFoundException {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("services.properties")) {
            if (in != null) {
                services.load(in);
            }
        } catch (IOException e) {
            throw new KDBizException("services.properties is unreadable: " + e.getMessage());
        }
        String own = services.getProperty(appId + "." + serviceName);
        return Class.forName(own != null ? own : "host." + appId + "." + serviceName);
    }
}
