// Stand-in for the platform's service dispatch: another app's service is its stand-in class host.<app>.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        try {
            Class<?> cls = Class.forName("host." + appId + "." + serviceName);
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
}
