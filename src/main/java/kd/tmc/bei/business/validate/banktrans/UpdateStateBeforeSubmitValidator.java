/*
 * Validates a pay-status change bill before submit. It first rejects empty new statuses, then
 * success rows without a pay date, skipping the bill on either failure. It then loads the source
 * bills named by the entries and readies updatestatpush on them with ignoreValidation set. After that
 * it requires at least one changed row and a reason on every changed row, and for bank pay bills
 * it names each unchanged row. When any changed row moves to TF, BEI parameter bei003, or bei009
 * for custom, sets a minimum wait since each source bill's submit time. Once every bill is checked,
 * updatestatpush runs for the bills that got no error.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 付款状态修改提交校验器
 */
public class UpdateStateBeforeSubmitValidator extends AbstractTmcBizOppValidator {

	// The push of each bill to its source bills, dropped when the bill gets an error.
	private final Map<ExtendedDataEntity, Runnable> pushes = new LinkedHashMap<>();

	/**
	 * Adds to the inherited list the keys validate reads from the bill and its entrys rows.
	 */
	@Override
	public List<String> getSelector() {
		// 定义属性列表，为提高性能，列表之外的字段不能操作
		List<String> selector = super.getSelector();
		selector.add("sourcetype");
		selector.add("sourcebillid");// 源单单据ID
		selector.add("statusnew");// 新付款状态
		selector.add("entrys");// 分录
		selector.add("paystatus");// 原付款状态
		selector.add("reason");// 原因说明
		selector.add("sourceentryid");
		selector.add("e_sourcebillid");// 源单单据ID
		selector.add("e_sourcebillno");// 源单单据编号
		selector.add("paydate");
		selector.add("entrys.seq");// 序号
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject info = data.getDataEntity();
			DynamicObjectCollection currEntries = info.getDynamicObjectCollection("entrys");
			// One empty statusnew on any row rejects the whole bill and skips all its later
			// checks.
			boolean anyStatusNewEmpty = currEntries.stream().anyMatch(e -> EmptyUtil.isEmpty(e.getString("statusnew")));
			if(anyStatusNewEmpty) {
				this.addErrorMessage(data, ResManager.loadKDString("“修改后付款状态”不能为空，请检查。", "BEI-D-124563", "tmc-bei-business", new Object[0]));
				continue;
			}

			// Collects the seq of every row set to TS that has no paydate. For example, rows 2 and
			// 5 each get their own message, and then the bill is skipped.
			List<Integer> seqList = currEntries.stream()
					.filter(e -> BeBillStatusEnum.TS.getValue().equals(e.getString("statusnew"))&& e.getDate("paydate") == null)
					.map(e -> e.getInt("seq"))
					.collect(Collectors.toList());
			if(!EmptyUtil.isEmpty(seqList)){
				for (Integer seq : seqList) {

					this.addErrorMessage(data, String.format(ResManager.loadKDString("第%d行修改记录的修改后付款状态为【交易成功】，付款日期不允许为空。",
									"UpdateStateSubmitValidator_5", "tmc-bei-business", new Object[0]),
							seq));
				}
				continue;
			}

			String sourceType = (String) info.get("sourcetype");
			// 推送状态修改至源单, 设置ignoreValidation = true
			Object[] sourceIds = currEntries.stream().map(s -> s.getLong("e_sourcebillid")).toArray();
			DynamicObject[] targetBills = TmcDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType(sourceType));
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ignoreValidation", "true");
			// targetBills[0] supplies the entity name for the operation, so at least one source
			// bill must have been loaded.
			pushes.put(data, () -> TmcOperateServiceHelper.execOperate("updatestatpush", targetBills[0].getDataEntityType().getName(), targetBills, operateOption, true));
			// 并判断状态是否变化,
			List<DynamicObject> updatedRecList = currEntries.stream().filter(o -> !Objects.equals(o.get("statusnew"), o.get("paystatus")))
					.collect(Collectors.toList());
			// Fails the bill when every row's statusnew equals its paystatus.
			if (updatedRecList.size() == 0) {
				this.addErrorMessage(data,
						ResManager.loadKDString("未检测到状态变化, 请修改后在提交。", "UpdateStateSubmitValidator_0", "tmc-bei-business", new Object[0]));
			}
			// 状态未修改的记录, 提示错误
			if ("bei_bankpaybill".equals(sourceType)) {
				// Only for bei_bankpaybill is each unchanged row also named by its source bill
				// number, on top of any general error.
				List<DynamicObject> noUpdatedRecList = currEntries.stream().filter(o -> Objects.equals(o.get("statusnew"), o.get("paystatus")))
						.collect(Collectors.toList());
				for (DynamicObject noUpdatedRec : noUpdatedRecList) {
					this.addErrorMessage(data, ResManager.loadKDString("%s：未检测到状态变化, 请修改后在提交。",
							"UpdateStateSubmitValidator_2", "tmc-bei-business", new Object[] { noUpdatedRec.getString("e_sourcebillno") }));
				}
			}
			// 修改为 “失败” 状态, 需要判断等待时间
			boolean has2TFRec = updatedRecList.stream().anyMatch(o -> Objects.equals(o.get("statusnew"), BeBillStatusEnum.TF.getValue()));
			// 状态有变化的记录, 需要填写 原因字段
			List<DynamicObject> reasonEmptyList = updatedRecList.stream().filter(o -> EmptyUtil.isEmpty(o.getString("reason")))
					.collect(Collectors.toList());
			// A reason is required only on rows whose status actually changed.
			for (DynamicObject reasonEmpty : reasonEmptyList) {
				this.addErrorMessage(data,
						ResManager.loadKDString("%s：请填写“原因”字段。", "UpdateStateSubmitValidator_1", "tmc-bei-business", new Object[] { reasonEmpty.getString("e_sourcebillno") }));
			}
			// The wait-time check applies only when some changed row targets TF; reason errors
			// above are still reported either way.
			if (!has2TFRec) {
				continue;
			}
			Long compId = (Long) info.getDynamicObject("company").getPkValue();
			// bei003 is read for the bill's company; the value nocontrol skips the wait check
			// entirely.
			String timeCtrlPara = (String) TmcParameterHelper.getAppParameter(TmcAppEnum.BEI.getId(), compId, "bei003");
			if (StringUtils.equals(timeCtrlPara, "nocontrol")) {
				continue;// 无需控制时间
			}
			// Every loaded source bill is checked against the wait, not only those on rows changed
			// to TF.
			for (DynamicObject targetBill : targetBills) {
				Date submitTime = targetBill.getDate("submittime");
				Date now = new Date();
				int timeCtrl = 0;
				int minCtrl = 0;
				// The codes 0, 1 and 2 map to 12, 4 and 1 hours, while custom reads a minute count
				// from bei009.
				if (StringUtils.equals(timeCtrlPara, "0")) {
					timeCtrl = 12;
				} else if (StringUtils.equals(timeCtrlPara, "1")) {
					timeCtrl = 4;
				} else if (StringUtils.equals(timeCtrlPara, "2")) {
					timeCtrl = 1;
				} else if (StringUtils.equals(timeCtrlPara, "custom")) {
					minCtrl = TmcParameterHelper.getAppIntParameter(TmcAppEnum.BEI.getId(), compId, "bei009");
				}
				// Any other value, or custom with a bei009 of 0, falls back to 12 hours. For
				// example, custom with 30 keeps timeCtrl at 0, so only the minute check runs.
				if (timeCtrl == 0 && minCtrl == 0) {
					// 未得到有效的控制时间时, 默认按12小时控制
					timeCtrl = 12;
				}
				// For example, with a 4-hour limit, a source bill submitted 3 hours ago gives a
				// difference of 3, which is less than 4, so an error naming its billno is added.
				if (timeCtrl != 0 && DateUtils.getDiffHours(submitTime, now) < timeCtrl) {
					this.addErrorMessage(data, String.format(
							ResManager.loadKDString("付款状态变更为失败的时间间隔为%d小时，本单据%s等待时间未到，请稍候。", "UpdateStateSubmitValidator_3", "tmc-bei-business", new Object[0]),
							timeCtrl, targetBill.getString("billno")));
				}
				// Only the custom case reaches this branch, comparing elapsed minutes against the
				// bei009 value.
				if (minCtrl != 0 && DateUtils.getDiffMinute(submitTime, now) < minCtrl) {
					this.addErrorMessage(data, String.format(
							ResManager.loadKDString("付款状态变更为失败的时间间隔为%d分钟，本单据%s等待时间未到，请稍候。", "UpdateStateSubmitValidator_4", "tmc-bei-business", new Object[0]),
							minCtrl, targetBill.getString("billno")));
				}
			}
		}
		pushes.values().forEach(Runnable::run);
		pushes.clear();
	}

	@Override
	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		super.addErrorMessage(dataEntity, message);
		pushes.remove(dataEntity);
	}
}
