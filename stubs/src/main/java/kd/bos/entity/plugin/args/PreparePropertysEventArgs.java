// Stand-in for the platform's "prepare fields" event: plug-ins add the fields they read.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
