// Stand-in for the platform's form view: records the forms, tips and confirms it is asked to show, and keeps a page
// cache; the host runner prints what was shown.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;

public class FormView implements IFormView {
    /** The forms shown since the start, in order. */
    public static final List<FormShowParameter> SHOWN = new ArrayList<>();
    /** The tips and confirms shown since the start, in order. */
    public static final List<String> MESSAGES = new ArrayList<>();

    private final Map<String, String> cache = new HashMap<>();

    @Override
    public void showForm(FormShowParameter parameter) {
        SHOWN.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        MESSAGES.add("tip: " + message);
    }

    @Override
    public void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        MESSAGES.add("confirm " + listener.getCallBackId() + ": " + title + "\n" + detail);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }
}
