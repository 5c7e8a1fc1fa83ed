// Stand-in for the platform's extension-point proxy: the plug-ins installed are the classes the host's data names for
// the extension point; with none named, no plug-in answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static Map<String, List<String>> installed = new HashMap<>();

    private final List<T> plugIns = new ArrayList<>();

    /** Installs the extension classes by extension point name, in place of those installed before. */
    @SuppressWarnings("unchecked")
    public static void install(Map<String, ?> extensions) {
        installed = new HashMap<>();
        if (extensions != null) {
            extensions.forEach((point, classes) -> installed.put(point, (List<String>) classes));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String pointName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (String className : installed.getOrDefault(pointName, new ArrayList<>())) {
            try {
                proxy.plugIns.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Extension " + className + " cannot be created: " + e, e);
            }
        }
        return proxy;
    }

    /** Calls each installed plug-in and returns their answers. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> answers = new ArrayList<>();
        plugIns.forEach(plugIn -> answers.add(call.apply(plugIn)));
        return answers;
    }
}
