// Stand-in for the platform's extension-point proxy: no extension is installed, so no plug-in answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    public static <T> PluginProxy<T> create(Class<T> type, String pointName) {
        return new PluginProxy<>();
    }

    /** Calls each installed plug-in and returns their answers. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
