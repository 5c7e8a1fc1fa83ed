/*
 * Checks, before transaction details are deleted, whether each detail's business date falls in an
 * accounting period that its bank account's company has already closed. For each entity it follows
 * a chain of lookups: account bank to company, then the company's bei015 parameter, then the
 * company's cash init record for a period type, then the period outlines of that type, then the
 * bd_period rows inside the matching outline, and finally the company's cas_finalcheckout row for
 * that period. A checkout status of "3" adds an error to that entity. Errors are recorded rather
 * than thrown, so every entity in the batch is still checked.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class TransDetailDeleteValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntitys) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
            // Details with no account bank, or an account bank with no company, skip every check
            // and pass.
            DynamicObject company = accountBank == null ? null : accountBank.getDynamicObject("company");
            if (company != null) {
                // The parameter is read again for each entity, even when several share a company;
                // a true value turns the period check off for that company.
                boolean BEI015 = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), company.getLong("id"), "bei015");
                if (!BEI015) {
                    // 校验交易明细的交易日期对应的会计期间是否已结账
                    long companyId = company.getLong("id");
                    QFilter queryFilter = new QFilter("org", "=", companyId);
                    DynamicObjectCollection casInit = QueryServiceHelper.query("cas_cashmgtinit",
                            "id,periodtype.id", new QFilter[]{queryFilter});
                    // Only the first cash init row for the company is used; a company with no such
                    // row is never blocked.
                    if (casInit != null && casInit.size() > 0) {
                        long periodtypeId = casInit.get(0).getLong("periodtype.id");
                        Date detailBizDate = dataEntity.getDate("bizdate");
                        // 查询交易日期对应的会计期间
                        QFilter typeFilter = new QFilter("group", "=", periodtypeId);
                        DynamicObjectCollection periods =
                                QueryServiceHelper.query("bd_periodoutline_tree",
                                        "id,outlinebegindate,outlineenddate", new QFilter[]{typeFilter});
                        // Both bounds are inclusive, in milliseconds: with outlinebegindate 1000
                        // and outlineenddate 5000, a bizdate of 5000 matches and 5001 does not, so
                        // the time of day on the dates decides edge cases.
                        List<DynamicObject> period = periods.stream().filter(e ->
                                detailBizDate.getTime() - e.getDate("outlinebegindate")
                                        .getTime() >= 0 &&
                                        detailBizDate.getTime() - e.getDate("outlineenddate")
                                                .getTime() <= 0)
                                .collect(Collectors.toList());
                        // If more than one outline covers the date, only the first in query order
                        // is used.
                        if (period.size() > 0) {
                            DynamicObject periodData = period.get(0);
                            QFilter peFilter = new QFilter("periodoutline", "=", periodData.getLong("id"));
                            DynamicObjectCollection bdPeriods =
                                    QueryServiceHelper.query("bd_period",
                                            "id,name,begindate,enddate", new QFilter[]{peFilter});
                            // The same inclusive millisecond test picks the concrete period inside
                            // the outline; findFirst takes the first match in query order.
                            Optional<DynamicObject> per = bdPeriods.stream().filter(e ->
                                    detailBizDate.getTime() - e.getDate("begindate")
                                            .getTime() >= 0 &&
                                            detailBizDate.getTime() - e.getDate("enddate")
                                                    .getTime() <= 0)
                                    .findFirst();
                            if (per.isPresent()) {
                                DynamicObject perData = per.get();
                                QFilter filter = new QFilter("org", "=", companyId);
                                filter.and(new QFilter("period", "=", perData.getLong("id")));
                                DynamicObjectCollection finalCheckOuts =
                                        QueryServiceHelper.query("cas_finalcheckout",
                                                "id,checkoutstatus", new QFilter[]{filter});
                                // Only the first checkout row's status is read; no row, or any
                                // status other than "3", lets the delete go ahead.
                                if (finalCheckOuts.size() > 0 &&
                                        "3".equals(finalCheckOuts.get(0).getString("checkoutstatus"))) {
                                    // 交易明细编号为“%1$s”的交易明细对应的会计期间“%2$s”已结账，请先进行反结账再删除该笔交易明细。
                                    String message = String.format(ResManager.loadKDString("交易明细编号为“%1$s”的交易明细对应的会计期间“%2$s”已结账，请先进行反结账再删除该笔交易明细。", "TransDetailDeleteClearOp_3", "tmc-bei-opplugin", new Object[0]), dataEntity.getString("billno"), perData.getString("name"));
                                    // The message carries the detail's bill number and the period
                                    // name; the loop then moves on to the next entity.
                                    this.addErrorMessage(extendedData, message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
