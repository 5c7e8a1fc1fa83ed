/*
 * Runs a query in batches of at most 1000 primary keys, adding the caller's filter to each batch,
 * and concatenates the rows in batch order.
 */
package kd.tmc.bei.business.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BatchQueryHelper {

    @SdkDeprecated
    public static List<DynamicObject> batchQuery(List<Object> tdIdList, String entityName, String pkName, String selectFields, QFilter filter){
        // For example, 2,500 ids give three queries of 1000, 1000 and 500 ids. An empty id list
        // runs no query and returns an empty list.
        List<List<Object>> idLists = Lists.partition(tdIdList, 1000);   //拆分，每批最多1000个ID
        List<DynamicObject> resultList = new ArrayList<>();
        for (List<Object> idList : idLists) {
            // Each query carries both the id IN condition for this batch and the caller's extra
            // filter.
            QFilter[] filters = new QFilter[]{new QFilter(pkName, "in", idList), filter};
            DynamicObjectCollection collection = QueryServiceHelper.query(entityName, selectFields, filters);
            if(EmptyUtil.isNoEmpty(collection)){
                resultList.addAll(collection);
            }
        }
        return resultList;
    }
}
