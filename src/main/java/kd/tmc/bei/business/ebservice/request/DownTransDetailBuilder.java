/*
 * Builds the transaction-detail download request for the next page of a DetailQueryInfo: each
 * build moves the query's page number on by one, so stepping it back re-queries a page. The body
 * names the account, currency, date range, page and whether the gateway asks the bank or answers
 * from what it already holds.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class DownTransDetailBuilder implements IEBRequestBuilder {

    private DetailQueryInfo detailQueryInfo;

    public DownTransDetailBuilder(DetailQueryInfo detailQueryInfo) {
        this.detailQueryInfo = detailQueryInfo;
    }

    @Override
    public EBRequest buildRequest() {
        detailQueryInfo.setPageNum(detailQueryInfo.getPageNum() + 1);
        String currency = detailQueryInfo.getCurr().getString("number");
        Map<String, Object> body = new HashMap<>(8);
        body.put("accNo", detailQueryInfo.getBankAcct().getString("bankaccountnumber"));
        body.put("currency", currency);
        body.put("beginDate", DateUtils.formatString(detailQueryInfo.getBeginDate(), "yyyyMMdd"));
        body.put("endDate", DateUtils.formatString(detailQueryInfo.getEndDate(), "yyyyMMdd"));
        body.put("pageNum", detailQueryInfo.getPageNum());
        body.put("downloadFromBank", detailQueryInfo.isDownloadFromBank());
        EBRequest request = new EBRequest();
        request.setHeader(buildHeader("queryTransDetail", currency));
        request.setBody(body);
        return request;
    }

    /**
     * The header every bank request carries: the client, the tenant and account-set pair, the
     * time, and the business type that tells the gateway what is asked.
     */
    public static EBHeader buildHeader(String bizType, String currency) {
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("云ERP客户端", "AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        header.setCurrency(currency);
        header.setIdentificationCode(TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes()));
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType(bizType);
        header.setSubBizType("default");
        header.setOperationName(bizType);
        return header;
    }
}
