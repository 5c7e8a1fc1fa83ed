/*
 * Cancels the matches between transaction detail rows and receipt or payment bills, one write-off
 * batch at a time, all within beforeProcess. The selected rows' batch ids lead to the linked bill
 * ids and to each batch's transaction rows, which DetailManualWriteOffHelper turns into
 * AutoMatchInfoParam lists for the auto-match service's cancel call. Rows whose batch fails or has
 * no usable bill are reported and removed from the entity list before the base beforeProcess runs,
 * so only cancelled rows go further; process does nothing.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;
import java.util.Collection;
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
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

import org.apache.commons.lang3.StringUtils;

/**
 *  取消确认：按核销批次取消流水明细与收付款单的匹配
 */
public class CancelConfirmWriteOffService extends AbstractTmcBizOppService {
	private static final Log	logger	= LogFactory.getLog(CancelConfirmWriteOffService.class);

	@Override
	public List<String> getSelector() {
		// Adds the fields beforeProcess reads, mainly writeoffbatch and the two amounts that
		// decide direction.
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
		// Rows without a batch are ignored; if no row has one, the method returns before
		// super.beforeProcess is called.
		Set<String> batchIds = Arrays.stream(dynamicObjects).map(t->t.getString("writeoffbatch")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
		if(batchIds.isEmpty()) {
			return;
		}
		// 获取记录对应关联收付款单
		Map<String, Set<Long>> batchBillMap = DetailManualWriteOffHelper.getBatchBillMap(batchIds);
		Set<Long> billIds = batchBillMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		OperationResult operationResult = getOperationResult();
		String emptyBillMsg = ResManager.loadKDString("关联收付款单为空。", "ConfirmWriteOffService_1",
				"tmc-bei-business");
		// This only fires when no batch has any bill, and then every row fails; a single batch
		// without bills is handled inside the loop.
		if (billIds.isEmpty()) {
			logger.info("关联收付款单为空。");
			// 清除掉结果
			dataEntities.forEach(t->
				operationResult.addErrorInfo(new ValidationErrorInfo("", t, ResultCodeEnum.ERROR.getCode(),"", emptyBillMsg, ErrorLevel.Error))
			);
			dataEntities.clear();
			return;
		}
		// 获取交易流水明细
		DynamicObjectCollection transList = DetailManualWriteOffHelper.getBatchTransList(batchIds);
		// 根据batch 统计
		Map<String,Set<Long>> batchTransIdMap = transList.stream().collect(Collectors.groupingBy(t->t.getString("batchid"),Collectors.mapping(
				w->Long.valueOf(w.getString("billid")), Collectors.toSet())));
		Map<Long, DynamicObject> transMap = DetailManualWriteOffHelper.getAllBatchMap(batchTransIdMap);
		// 供失败取消用
		Map<Long, ExtendedDataEntity> entityMap = dataEntities.stream().collect(Collectors.toMap(t -> t.getDataEntity().getLong("id"), Function.identity(), (p, q) -> p));
		// 循环按照各个批次进行调用取消服务
		for (String batch : batchIds) {
			Set<Long> transIds = batchTransIdMap.get(batch);
			try {
				Set<Long> billBatchIds = batchBillMap.get(batch);
				List<AutoMatchInfoParam> params = DetailManualWriteOffHelper.makeBatchParam(dynamicObjects, batch, transIds, billBatchIds, transMap);
				// No params means none of the batch's bills could be paired, so cancel is not
				// called and its rows are reported.
				if(params.isEmpty()) {
					// 没有对应的收付款单
					addErrorInfo(transIds, dataEntities, entityMap, emptyBillMsg);
					continue;
				}
				AutoMatchServiceFactory.getAutoMatchService().cancel(params,false);
			} catch (Exception e) {
				logger.error("batchId【" + batch + "】," + "error:", e);
				String message = ResManager.loadKDString("批次“%1$s”取消匹配失败：“%2$s”。", "CancelConfirmWriteOffService_0",
						"tmc-bei-business", batch, e.getMessage());
				addErrorInfo(transIds, dataEntities, entityMap, message);
			}
		}
		super.beforeProcess(dataEntities);
	}

	public void process(DynamicObject[] dynamicObjects) throws KDException {
	}

	/**
	 * Ids with no selected row behind them are skipped; each match gets one error and leaves the
	 * list, so later stages never see it.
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
}
