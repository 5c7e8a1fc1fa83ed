// Stand-in for the platform's query service: flat rows of the selected fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The query's rows as a data set, columns named by the selected paths or their aliases. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        DynamicObjectCollection rows = ORM.query(entity, selectFields, filters, orderBy, -1);
        List<String> columns = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> columns.add(p.getName()));
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            data.add(columns.stream().map(row::get).toArray());
        }
        return new DataSet(columns, data);
    }
}
