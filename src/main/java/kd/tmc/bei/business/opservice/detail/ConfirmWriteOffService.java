/*
 * Confirms write-offs by matching transaction detail rows to receipt or payment bills per
 * write-off batch, within beforeProcess. Batch ids from the selected rows give the linked bills,
 * each batch's transaction rows and its confirm type. DetailManualWriteOffHelper builds the match
 * params, and the auto-match service's execute call applies them. A batch with no usable bill or a
 * thrown exception has its rows reported and dropped before the base beforeProcess runs, so
 * process only logs how many rows remain.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ResultCodeEnum;
import kd.tmc.bei.business.helper.DetailManualWriteOffHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

import org.apache.commons.lang3.StringUtils;

/**
 *  确认核销：按核销批次将流水明细与收付款单进行匹配
 */
public class ConfirmWriteOffService extends AbstractTmcBizOppService {
	private static final Log	logger	= LogFactory.getLog(ConfirmWriteOffService.class);

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("billno");
		selector.add("receredtype");
		selector.add("writeoffstatus");
		selector.add("writeoffbatch");
		selector.add("currency");
		selector.add("debitamount");
		selector.add("creditamount");
		return selector;
	}

	@Override
	public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
		DynamicObject[] dynamicObjects = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
		// Blank batch values are filtered out; with no batch left the operation continues
		// untouched and super.beforeProcess is not reached.
		Set<String> batchIds = Arrays.stream(dynamicObjects).map(t->t.getString("writeoffbatch")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
		// 没有回单确认对应的保存批次
		if(batchIds.isEmpty()) {
			return;
		}
		// 获取当批正在确认的回单记录对应收付款单
		Map<String, Set<Long>> batchBillMap = DetailManualWriteOffHelper.getBatchBillMap(batchIds);
		Set<Long> billIds = batchBillMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		OperationResult operationResult = getOperationResult();
		String emptyBillMsg = ResManager.loadKDString("关联收付款单为空。", "ConfirmWriteOffService_1",
				"tmc-bei-business");
		// 如果没有获取到对应的收付款单
		if(billIds.isEmpty()) {
			logger.info("关联收付款单ID为空。");
			// 清除掉结果
			dataEntities.forEach(t->
					operationResult.addErrorInfo(new ValidationErrorInfo("", t, ResultCodeEnum.ERROR.getCode(),"", emptyBillMsg, ErrorLevel.Error))
			);
			dataEntities.clear();
			return;
		}
		// 获取交易流水明细及各批次的确认类型
		DynamicObjectCollection transList = DetailManualWriteOffHelper.getBatchTransList(batchIds);
		// One confirm type per batch, taken from the first transaction row of that batch; later
		// rows with a different type are ignored.
		Map<String, String> confirmMap = transList.stream().collect(Collectors.toMap(t -> t.getString("batchid"), t -> t.getString("confirmtype"), (p,q)->p));
		// 根据batch 统计
		Map<String,Set<Long>> batchTransIdMap = transList.stream().collect(Collectors.groupingBy(t->t.getString("batchid"),Collectors.mapping(
				w->Long.valueOf(w.getString("billid")), Collectors.toSet())));
		Map<Long, DynamicObject> transMap = DetailManualWriteOffHelper.getAllBatchMap(batchTransIdMap);
		// 供失败取消用
		Map<Long, ExtendedDataEntity> entityMap = dataEntities.stream().collect(Collectors.toMap(t -> t.getDataEntity().getLong("id"), Function.identity(), (p, q) -> p));
		// 循环按照各个批次进行调用确认服务
		for (String batch : batchIds) {
			Set<Long> transIds = batchTransIdMap.get(batch);
			try {
				Set<Long> billBatchIds = batchBillMap.get(batch);
				List<AutoMatchInfoParam> params = DetailManualWriteOffHelper.makeBatchParam(dynamicObjects, batch, transIds, billBatchIds, transMap);
				// An empty list means the batch's bills could not be paired with its transactions,
				// so execute is skipped and the rows are failed.
				if(params.isEmpty()) {
					// 没有对应的收付款单
					addErrorInfo(transIds, dataEntities, entityMap, emptyBillMsg);
					continue;
				}
				String confirmType = confirmMap.get(batch);
				// A batch confirmed as "claim" is executed with the HANDWRITEOFF value of
				// ReceredWayEnum; any other type is passed on as read.
				confirmType = "claim".equals(confirmType) ? ReceredWayEnum.HANDWRITEOFF.getValue() : confirmType;
				AutoMatchServiceFactory.getAutoMatchService().execute(params, confirmType, null, true, Collections.emptySet());
			} catch (Exception e) {
				logger.error("batchId【" + batch + "】," + "error:", e);
				String message = ResManager.loadKDString("批次“%1$s”匹配失败：“%2$s”。", "ConfirmWriteOffService_0",
						"tmc-bei-business", batch, e.getMessage());
				addErrorInfo(transIds, dataEntities, entityMap, message);
			}
		}
		super.beforeProcess(dataEntities);
	}

	/**
	 * Only ids that belong to the current selection are reported and removed; others are silently
	 * passed over.
	 */
	private void addErrorInfo(Set<Long> transIds, List<ExtendedDataEntity> dataEntities, Map<Long, ExtendedDataEntity> entityMap, String message) {
		for (Long transId : transIds) {
			ExtendedDataEntity extendedData = entityMap.get(transId);
			if(null != extendedData) {
				operationResult.addErrorInfo(new ValidationErrorInfo(
						"", extendedData, ResultCodeEnum.ERROR.getCode(),"", message, ErrorLevel.Error));
				dataEntities.remove(extendedData);
			}
		}
	}

	public void process(DynamicObject[] dynamicObjects) throws KDException {
		logger.info("process size{}", dynamicObjects.length);
	}
}
