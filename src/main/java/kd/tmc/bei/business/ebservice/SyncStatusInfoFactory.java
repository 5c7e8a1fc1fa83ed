/*
 * Turns bank-side payment bills, loaded as DynamicObjects, into SyncStatusInfo records that carry
 * each bill's bank status back to its source bill. createSyncStatusInfo picks a builder by entity
 * name. Each builder emits one SyncStatusInfo per input bill, in input order and always marked
 * SUCCESS, holding the bank bill id, the source bill id from sourcebillid and a list of
 * SyncStatusDetail. Pay bills get a single bill-level detail, while agent and transfer bills get
 * one detail per row of their entrys collection.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class SyncStatusInfoFactory {


    /**
     * 创建SyncStatusInfo对象
     */
    public static List<SyncStatusInfo> createSyncStatusInfo(String entityName, List<DynamicObject> bankBillList) {
        // Dispatch is by exact, case-sensitive name. The up and down transfer bills share one
        // builder, which also receives the name so it can choose the target entity type.
        if ("bei_bankpaybill".equals(entityName)) {
            return createSyncPayBillStatusInfo(bankBillList);
        } else if ("bei_bankagentpay".equals(entityName)) {
            return createSyncAgentPayBillStatusInfo(bankBillList);
        } else if ("bei_banktransupbill".equals(entityName) || "bei_banktransdownbill".equals(entityName)) {
            return createSyncTransPayBillStatusInfo(bankBillList, entityName);
        } else {
            // Any other name, including null, fails here before any bill is read. The localized
            // text is a format string with the unsupported name substituted for %s.
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款单据类型: %s。", "BankPayBillFactory_0", "tmc-bei-business", new Object[0]),entityName));
        }
    }

    /**
     * 创建付款单的同步状态信息
     */
    public static List<SyncStatusInfo> createSyncPayBillStatusInfo(List<DynamicObject> bankPayBillList) {
        // An empty input list yields an empty result list.
        List<SyncStatusInfo> infoList = new ArrayList<>(bankPayBillList.size());
        for (DynamicObject bankPayBill : bankPayBillList) {
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> detailList = new ArrayList<>(bankPayBillList.size());
            syncInfo.setDetailList(detailList);
            syncInfo.setEntityType("cas_paybill");
            SyncStatusDetail syncDetail = new SyncStatusDetail();
            detailList.add(syncDetail);
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            // getPkValue must hold a Long, otherwise this cast throws ClassCastException.
            syncInfo.setBankBillId((Long) bankPayBill.getPkValue());
            syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
            // Pay bills read their status from bankpaystate, whereas agent and transfer bills use
            // paystate.
            syncInfo.setBankPayStatus(bankPayBill.getString("bankpaystate"));
            syncDetail.setEbStatusMsg(bankPayBill.getString("bankreturnmsg"));
            // A pay bill uses its statement reference number as the detail sequence id, while
            // entry-based bills use bankcheckflag.
            syncDetail.setBankDetailSeqId(bankPayBill.getString("statementrefno"));
            //设置回写付款时间
            if (BeBillStatusEnum.TS.getValue().equals(bankPayBill.getString("bankpaystate"))) {
                // For any status other than TS the pay date stays unset, so only bills whose
                // bankpaystate equals TS carry a paytime back.
                syncDetail.setPayDate(bankPayBill.getDate("paytime"));
            }
            infoList.add(syncInfo);
        }
        return infoList;
    }

    /**
     * 创建代发单的同步状态信息
     */
    public static List<SyncStatusInfo> createSyncAgentPayBillStatusInfo(List<DynamicObject> bankAgentBillList) {
        List<SyncStatusInfo> infoList = new ArrayList<>(bankAgentBillList.size());
        for (DynamicObject bankAgentBill : bankAgentBillList) {
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(bankAgentBillList.size());
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            syncInfo.setBankBillId((Long) bankAgentBill.getPkValue());
            syncInfo.setPayBillId(bankAgentBill.getLong("sourcebillid"));
            syncInfo.setDetailList(syncStatusList);
            syncInfo.setEntityType("cas_agentpaybill");
            syncInfo.setBankPayStatus(bankAgentBill.getString("paystate"));
            // Each entry becomes its own detail, linked to its source entry through sourceentryid.
            // An empty entrys collection leaves the bill with an empty detail list.
            DynamicObjectCollection entryList = bankAgentBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                SyncStatusDetail syncDetail = new SyncStatusDetail();
                syncStatusList.add(syncDetail);
                syncDetail.setEbStatusMsg(entry.getString("bankreturnmsg"));
                syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));
                // The entry status is kept on each detail, and the bill-level paystate set above
                // stays on the SyncStatusInfo.
                syncDetail.setBankEntryPayStatus(entry.getString("status"));
                syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
                //设置回写付款时间
                if (BeBillStatusEnum.TS.getValue().equals(entry.getString("status"))) {
                    syncDetail.setPayDate(entry.getDate("paytime"));
                }
            }
            infoList.add(syncInfo);
        }
        return infoList;
    }

    /**
     * 创建上下划拨单的同步状态信息
     */
    public static List<SyncStatusInfo> createSyncTransPayBillStatusInfo(List<DynamicObject> bankTransBillList, String entityName) {
        List<SyncStatusInfo> infoList = new ArrayList<>(bankTransBillList.size());
        for (DynamicObject bankTransBill : bankTransBillList) {
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(bankTransBillList.size());
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            syncInfo.setBankBillId((Long) bankTransBill.getPkValue());
            syncInfo.setPayBillId(bankTransBill.getLong("sourcebillid"));
            syncInfo.setDetailList(syncStatusList);
            // When this method is called directly, any name other than bei_banktransupbill maps to
            // fca_transdownbill, not only bei_banktransdownbill.
            if ("bei_banktransupbill".equals(entityName)) {
                syncInfo.setEntityType("fca_transupbill");
            } else {
                syncInfo.setEntityType("fca_transdownbill");
            }
            syncInfo.setBankPayStatus(bankTransBill.getString("paystate"));
            DynamicObjectCollection entryList = bankTransBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                SyncStatusDetail syncDetail = new SyncStatusDetail();
                syncStatusList.add(syncDetail);
                // Transfer entries copy bankreturnmsg into both the bank message and the status
                // message, whereas agent entries set only the status message.
                syncDetail.setBankMsg(entry.getString("bankreturnmsg"));
                syncDetail.setEbStatusMsg(entry.getString("bankreturnmsg"));
                syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));
                syncDetail.setBankEntryPayStatus(entry.getString("status"));
                syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));

                //设置回写付款时间
                if (BeBillStatusEnum.TS.getValue().equals(entry.getString("status"))) {
                    syncDetail.setPayDate(entry.getDate("paytime"));
                }
            }
            infoList.add(syncInfo);
        }
        return infoList;
    }
}
