/*
 * Mutable holder that pairs a set of QFilter conditions with a notExistExpression flag. A new
 * instance starts with an empty set and the flag false.
 */
package kd.tmc.bei.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class BuildFilterInfo {
    private Set<QFilter> filterList;

    private boolean notExistExpression;

    public BuildFilterInfo() {
        filterList = new HashSet<QFilter>();

        notExistExpression = false;
    }

    @SdkDeprecated
    public Set<QFilter> getFilterList() {
        return filterList;
    }

    /**
     * Stores the given set reference, replacing the default set; the getter then returns that same
     * set.
     */
    public void setFilterList(Set<QFilter> filterList) {
        this.filterList = filterList;
    }

    @SdkDeprecated
    public boolean getNotExistExpression() {
        return notExistExpression;
    }

    @SdkDeprecated
    public void setNotExistExpression(boolean notExistExpression) {
        this.notExistExpression = notExistExpression;
    }
}
