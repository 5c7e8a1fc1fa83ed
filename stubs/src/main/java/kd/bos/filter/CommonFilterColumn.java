// Stand-in for the platform's common list filter column: its preset values and choices.
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<Object> defaultValues;
    private List<ComboItem> comboItems;

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = Arrays.asList(defaultValues);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = Arrays.asList((Object) defaultValue);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
