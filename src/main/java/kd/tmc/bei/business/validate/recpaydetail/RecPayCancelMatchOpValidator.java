/*
 * Checks that each selected transaction detail can have its match cancelled. The record must be in
 * the accounted state, and it must count as matched: either its smart-match flag is set, or its
 * match way is one of five listed ways. Each failed check adds an error message to that record, so
 * other records are still checked and one record can collect both messages. Only an empty
 * selection stops the whole operation, by throwing.
 */
package kd.tmc.bei.business.validate.recpaydetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class RecPayCancelMatchOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Maps a bill entity name to a comma-separated field list. The static block below fills it
     * once, keyed by the entity-name constants.
     */
    private static final Map<String, String> billMetas = new HashMap<>(16);

    private static final String CAS_PAY_BILL = "cas_paybill";
    private static final String CAS_AGENT_PAY_BILL = "cas_agentpaybill";
    private static final String CAS_REC_BILL = "cas_recbill";
    private static final String CAS_EXCHANGE_BILL = "cas_exchangebill";
    private static final String FCA_TRANS_DOWN_BILL = "fca_transdownbill";
    private static final String IFM_TRANS_HANDLE_BILL = "ifm_transhandlebill";

    private static final String STATUS_D = "D";
    private static final String STATUS_F = "F";

    private static final String CHANNEL_BEI = "bei";

    static {
        //初始化各单据的子元数据
        billMetas.put(CAS_PAY_BILL, "id, org, paymentchannel,billstatus, payerbank");
        billMetas.put(CAS_AGENT_PAY_BILL, "id, org, paymentchannel, billstatus");
        billMetas.put(CAS_REC_BILL, "id, org, billstatus, payeebank");
        billMetas.put(CAS_EXCHANGE_BILL, "id, org, billstatus");
        billMetas.put(FCA_TRANS_DOWN_BILL, "id, company, billstatus");
        billMetas.put(IFM_TRANS_HANDLE_BILL, "id, org, paidstatus");
    }

    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> lst = new ArrayList<>();
        lst.add("receredtype");
        lst.add("billno");
        lst.add("smartmatch");
        lst.add("billno");
        lst.add("datasource");
        lst.add("receredway");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        //参数校验
        if (EmptyUtil.isEmpty(dataEntity)) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "RecPayCancelMatchOpValidator_0", "tmc-bei-business", new Object[0]));
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject detailDO = extendedDataEntity.getDataEntity();
            String receredType = detailDO.getString("receredtype");
            //已入账
            if (!ReceredtypeEnum.ACCOUNTED.getValue().equals(receredType)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易明细编号：%s未入账，不能取消匹配。", "RecPayCancelMatchOpValidator_1", "tmc-bei-business",
                        detailDO.getString("billno")));
            }
            String smartmatch = detailDO.getString("smartmatch");
            String receredway = detailDO.getString("receredway");
            // 已匹配
            if (!MatchStatusEnum.SMARTMATCH.getValue().equals(smartmatch)
                    && !StringUtils.equalsAnyIgnoreCase(receredway,
                    ReceredWayEnum.BEIPAY.getValue(),
                    ReceredWayEnum.HANDMATCH.getValue(),
                    ReceredWayEnum.DIFFERMATCH.getValue(),
                    ReceredWayEnum.REVERSEMATCH.getValue(),
                    ReceredWayEnum.SINGLEMATCH.getValue()
            )) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易明细编号：%s未匹配记录，不能取消匹配。", "RecPayCancelMatchOpValidator_2", "tmc-bei-business",
                        detailDO.getString("billno")));
            }

        }

    }

}
