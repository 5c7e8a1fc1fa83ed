/*
 * Checks bank-enterprise-link payment bills before audit. getSelector names the fields to load,
 * and validate walks every entity with two checks. The first adds an error when the bank pay state
 * is not OP. The second adds an error when a linked payment lacks either the parent or the child
 * account bank. Each check adds its own message and the loop goes on, so one bill can carry both
 * errors.
 */
package kd.tmc.bei.business.validate.bankpay;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.BankPayingErrorCode;

/**
 * @Description 银企联支付单审核校验器
 */
public class BankPayingAuditValidator extends AbstractTmcBizOppValidator {

	/**
	 * Builds a fresh list of field keys; bankpaystate, islinkpay, parentacctbank and childacctbank
	 * must stay in it because validate reads them.
	 */
	@Override
	public List<String> getSelector() {
		// 定义属性列表，为提高性能，列表之外的字段不能操作
		List<String> lst = new ArrayList<String>(60);
		lst.add("creator");
		lst.add("auditor");
		lst.add("auditdate");
		lst.add("billno");
		lst.add("billstatus");
		lst.add("srcbilltype");
		lst.add("srcbillno");
		lst.add("company");
		lst.add("applyorg");
		lst.add("submittime");
		lst.add("expectdealtime");
		lst.add("payeeacct");
		lst.add("currency");
		lst.add("amount");
		lst.add("usage");
		lst.add("isbitback");
		lst.add("isrefund");
		lst.add("accountbank");
		lst.add("payeename");
		lst.add("payeeacct");
		lst.add("payeebank");
		lst.add("recbanknumber");
		lst.add("reccountry");
		lst.add("recprovince");
		lst.add("reccity");
		lst.add("serialnumber");
		lst.add("bankreturnmsg");
		lst.add("bitbacker");
		lst.add("bitbacktime");
		lst.add("bankpaystate");
		lst.add("batchseqid");
		lst.add("isprivatepay");
		lst.add("submituser");
		lst.add("sourcebillid");
		lst.add("statementrefno");
		lst.add("islinkpay");
		lst.add("parentacctbank");
		lst.add("childacctbank");
		return lst;
	}

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// The error code is built once and reused for every entity in the loop.
		ErrorCode STATUS_CANNOT_AUDIT = new BankPayingErrorCode().STATUS_CANNOT_AUDIT();
		// There is no continue after the status error, so a non-OP bill is still checked for
		// linked-payment data.
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject info = data.getDataEntity();
			String bankPayState = info.getString("bankpaystate");
			// 仅 OP 状态的银企联支付单允许审核
			if (!bankPayState.equals(BeBillStatusEnum.OP.getValue())) {
                addErrorMessage(data, STATUS_CANNOT_AUDIT.getMessage());
            }
			Boolean islinkpay = info.getBoolean("islinkpay");
			// Both bank references are required only when islinkpay is true; isAnyoneEmpty flags
			// the bill if either one is empty.
			if (islinkpay
					&& EmptyUtil.isAnyoneEmpty(info.getDynamicObject("parentacctbank"), info.getDynamicObject("childacctbank"))) {
				// 联动支付场景下，联动支付相关信息不能为空。
				this.addErrorMessage(data, ResManager.loadKDString("联动支付场景下，联动支付相关信息不能为空。",
						"BankPayingAuditValidator_0", "tmc-bei-business", new Object[0]));
			}
		}
	}
}
