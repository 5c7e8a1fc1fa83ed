/*
 * Declares the bank-enterprise service operations the bei module calls. These cover paying and
 * querying bank payment bills, writing results back, syncing bill status, and downloading
 * transaction details, balances, receipts and statements. They also cover maintaining bank
 * accounts on the bank server and handling electronic balance accounts and their reconciliation.
 * Every method takes DynamicObject accounts or bills, ids or a parameter object and returns a
 * result bean, so callers depend only on this contract and not on how requests are built or sent.
 */
package kd.tmc.bei.business.ebservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;

public interface IEBServiceFacade {


    /**
     * Unlike queryPay, which returns EBResult, this returns SyncStatusInfo records, the same type
     * SyncStatusInfoFactory builds from bank bills.
     */
    List<SyncStatusInfo> pay(List<DynamicObject> bankPayBills, boolean melt);

    List<EBResult> queryPay(List<DynamicObject> bankPayBills, boolean melt);

    /**
     * Takes the accounts as an array rather than varargs, a flat list of successful ids, and a
     * two-level map keyed by Long down to a String message for the failures.
     */
    List<EBResult> updateStatus(DynamicObject[] bankAcctIds, List<Long> successIds, Map<Long, Map<Long, String>> errorInfoMap);

    /**
     * Works from an entity type and primary keys instead of loaded objects, and returns the same
     * SyncStatusInfo records as pay.
     */
    List<SyncStatusInfo> sync(String entityType, List<Long> pkIds);

    /**
     * 下载银企交易明细
     */
    TransDetailResult downTransDetails(DetailQueryInfo param, DynamicObject... bankAcctIds);

    /**
     * 批量查询最新余额
     */
    BalanceResult queryBatchBalance(BalanceQueryInfo param, DynamicObject... bankAcctIds);

    /**
     * 下载电子回单
     */
    ElecReceiptResult downReceipt(ReceiptQueryParam param, DynamicObject... bankAcctIds);

    /**
     * 获取银行账号下的所有登录账号
     */
    EBGetLoginListResult getBankLoginList(DynamicObject bankAcctId);

    /**
     * 同步银行账号信息到银行服务器
     */
    EBResult syncBankAcct(DynamicObject bankAcctId, boolean delete);

    /**
     * 同步多个银行账号信息到银行服务器
     */
    EBResult syncBankAccts(List<DynamicObject> bankAcctId, boolean delete);

    /**
     * 查询对公电子余额账户基本信息
     */
    ElecBalanceResult queryElecBalance(ElecBalanceQueryParam param);

    /**
     * 绑定/解绑对公电子余额账户
     */
    ElecBalanceResult matchElecBalance(DynamicObject bankAcctId, Boolean bind);

    /**
     * 登记对账关系
     */
    ElecBalanceResult commitBeElecBalanceAcc(BalanceReconciliationParam param);

    /**
     * 通知对账状态
     */
    ElecBalanceResult feedBackElecBalanceAcc(UpdateBalanceReconciliationParam param);

    /**
     * 查询对账关系
     */
    ElecBalanceResult queryElecBalanceAcc(ElecBalanceAccQueryParam param);

    /**
     * 同步对账状态
     */
    ElecBalanceResult syncElecBalanceAcc(QueryBalanceReconciliationParam param);

    /**
     * 下载电子对账单
     */
    ELecStatementResult downElecStatement(ElecStatementPram param);

}
