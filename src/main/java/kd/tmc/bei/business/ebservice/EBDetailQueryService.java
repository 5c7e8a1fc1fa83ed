/*
 * Downloads the transaction details of the parameter's accounts over its date range, page by page
 * through the bank facade, one currency of an account at a time (the parameter's, else every
 * currency of the account). deleteNoExistDetail clears what the bank no longer returns: downloaded
 * details of the account, currency and range whose detail id and unique sequence the bank did not
 * send are deleted, or flagged with errortype D when business is linked to them.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;

public class EBDetailQueryService {

    private DetailQueryParam detailQueryParam;

    public EBDetailQueryService(DetailQueryParam detailQueryParam) {
        this.detailQueryParam = detailQueryParam;
    }

    /**
     * One result per page downloaded; a failed page ends that account and currency.
     */
    public List<TransDetailResult> downTransDetails() {
        List<TransDetailResult> results = new ArrayList<>(8);
        for (Long acctId : detailQueryParam.getAcctIds()) {
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks");
            for (DynamicObject currency : currencies(bankAcct, detailQueryParam.getCurrency())) {
                DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
                detailQueryInfo.setBankAcct(bankAcct);
                detailQueryInfo.setCurr(currency);
                detailQueryInfo.setBeginDate(detailQueryParam.getBeginDate());
                detailQueryInfo.setEndDate(detailQueryParam.getEndDate());
                detailQueryInfo.setAsyncTask(detailQueryParam.isAsyncTask());
                detailQueryInfo.setSchedule(detailQueryParam.isSchedule());
                detailQueryInfo.setDownloadFromBank(detailQueryParam.isDownloadFromBank());
                while (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
                    results.add(EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo));
                }
            }
        }
        return results;
    }

    public void deleteNoExistDetail(DynamicObject bankAcct, DynamicObject curr, List<String> detailIds, List<String> uniqueSeqIds) {
        QFilter filter = new QFilter("accountbank", "=", bankAcct.getPkValue());
        filter.and("currency", "=", curr.getPkValue());
        filter.and("datasource", "=", DataSourceEnum.FROMBANK.getValue());
        filter.and("bizdate", ">=", DateUtils.getDataFormat(detailQueryParam.getBeginDate(), true));
        filter.and("bizdate", "<=", DateUtils.getDataFormat(detailQueryParam.getEndDate(), true));
        filter.and("detailid", "not in", detailIds);
        if (!uniqueSeqIds.isEmpty()) {
            filter.and("uniqueseq", "not in", uniqueSeqIds);
        }
        List<Object> deleteIds = new ArrayList<>(8);
        List<DynamicObject> flagged = new ArrayList<>(8);
        for (DynamicObject detail : BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id,isreced,receredtype,writeoffstatus,errortype,errormsg", new QFilter[]{filter})) {
            if (TransDetailHelper.noneBusiness(detail)) {
                deleteIds.add(detail.getPkValue());
            } else {
                detail.set("errortype", "D");
                detail.set("errormsg", ResManager.loadKDString("银行已不再返回该笔交易明细，该笔交易明细已关联业务，未删除。", "EBDetailQueryService_2", "tmc-bei-business", new Object[0]));
                flagged.add(detail);
            }
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete("bei_transdetail_cas", new QFilter[]{new QFilter("id", "in", deleteIds)});
        }
        SaveServiceHelper.save(flagged.toArray(new DynamicObject[0]));
    }

    static List<DynamicObject> currencies(DynamicObject bankAcct, DynamicObject currency) {
        if (currency != null) {
            return Collections.singletonList(currency);
        }
        List<DynamicObject> currencies = new ArrayList<>(4);
        bankAcct.getDynamicObjectCollection("currency").forEach(c -> currencies.add(c.getDynamicObject("fbasedataid")));
        return currencies;
    }
}
