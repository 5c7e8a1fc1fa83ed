// Stand-in for the platform's form view: records each form it is asked to show; the host runner prints them.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {
    /** The forms shown since the start, in order. */
    public static final List<FormShowParameter> SHOWN = new ArrayList<>();

    @Override
    public void showForm(FormShowParameter parameter) {
        SHOWN.add(parameter);
    }
}
