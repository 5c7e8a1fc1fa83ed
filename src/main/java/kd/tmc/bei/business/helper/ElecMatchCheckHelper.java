/*
 * The electronic receipt completeness check of missing-record rows (bei_missingreord, checktype E):
 * for the row's account, currency and day it compares the downloaded receipts with the transaction
 * details. A receipt whose detail is not there means the detail is lost, a receipt whose detail it
 * was not matched with means they are not matched, a detail no receipt names means its receipt is
 * lost. The row takes the findings (intact when there are none) with a log row, and is saved.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DetailCorrectTypeEnum;

public class ElecMatchCheckHelper {

    public static void processDataEntity(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            QFilter[] day = {new QFilter("accountbank", "=", row.getDynamicObject("accountbank").getPkValue()),
                    new QFilter("currency", "=", row.getDynamicObject("currency").getPkValue()),
                    new QFilter("bizdate", "=", row.getDate("bizdate"))};
            Set<String> receiptDetails = QueryServiceHelper.query("bei_elecreceipt", "detailid", day).stream()
                    .map(r -> r.getString("detailid")).collect(Collectors.toSet());
            Map<String, Boolean> details = QueryServiceHelper.query("bei_transdetail_cas", "detailid,ismatchereceipt", day).stream()
                    .collect(Collectors.toMap(d -> d.getString("detailid"), d -> d.getBoolean("ismatchereceipt"), (p, q) -> p));
            List<DetailCorrectTypeEnum> findings = new ArrayList<>(3);
            if (receiptDetails.stream().anyMatch(id -> !details.containsKey(id))) {
                findings.add(DetailCorrectTypeEnum.DETAIL_LOST);
            }
            if (receiptDetails.stream().anyMatch(id -> Boolean.FALSE.equals(details.get(id)))) {
                findings.add(DetailCorrectTypeEnum.DETAIL_NOT_MATCH);
            }
            if (details.keySet().stream().anyMatch(id -> !receiptDetails.contains(id))) {
                findings.add(DetailCorrectTypeEnum.ELEC_LOST);
            }
            if (findings.isEmpty()) {
                findings.add(DetailCorrectTypeEnum.INTACT);
            }
            Date now = new Date();
            row.set("checkresult", findings.get(0).getResult());
            row.set("correcttype", findings.stream().map(DetailCorrectTypeEnum::getValue).collect(Collectors.joining(",")));
            row.set("checkresultdesc", findings.stream().map(f -> DetailCorrectTypeEnum.getName(f.getValue())).collect(Collectors.joining(";")));
            row.set("count", details.size());
            row.set("modifytime", now);
            DynamicObject log = row.getDynamicObjectCollection("entryentity").addNew();
            log.set("lcount", details.size());
            log.set("lcheckresult", row.getString("checkresult"));
            log.set("lcheckresultdesc", row.getString("checkresultdesc"));
            log.set("exectime", now);
        }
        SaveServiceHelper.save(dataEntities);
    }
}
