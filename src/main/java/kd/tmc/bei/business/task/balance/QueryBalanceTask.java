/*
 * Runs a manual account-balance query job that records the task, loads the chosen bank accounts
 * and groups them by currency and bank interface. It then sends each group to the bank service in
 * batches, with the batch size read from the service configuration. execute builds the grouping
 * maps once and getBalanceData consumes them, twice when the range reaches today: first for the
 * end date alone, then for the earlier history. Each batch gets a query request record that is
 * built before the call and saved after it with a SUCCESS or FAILED status. The inherited taskId
 * ties the task entry and every record to this run.
 */
package kd.tmc.bei.business.task.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.bei.common.helper.SyncQueryBankAccountHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class QueryBalanceTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(QueryBalanceTask.class);

	/**
	 * 执行定时任务
	 * 
	 * @param context   上下文
	 * @param parameter 自定义参数
	 * @throws KDException 异常对象
	 */
	@Override
	public void execute(RequestContext context, Map<String, Object> parameter) throws KDException {
		// 保存查询任务
		logger.info("当前任务id" + taskId);
		// Registers the run as a BALANCE query with the HAND execute way before any account is
		// loaded; taskId must be numeric or parseLong throws.
		QueryRequestRecordHelper.saveQueryTaskInfo(Long.parseLong(taskId), QueryTypeEnum.BALANCE.getValue(),
				ExecuteWayEnum.HAND.getValue());
		// 查询条件
		List<Long> accountid = (List<Long>) parameter.get("accountid");
		// Both dates must be yyyy-MM-dd strings, and "accountid" is read as a list of account ids.
		Date beginDate = DateUtils.stringToDate((String) parameter.get("startdate"), "yyyy-MM-dd");
		Date endDate = DateUtils.stringToDate((String) parameter.get("enddate"), "yyyy-MM-dd");
		// The incoming context is replaced by one deserialized from the "RequestContext" string
		// parameter.
		context = JSONObject.parseObject((String) parameter.get("RequestContext"), RequestContext.class);
		Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountid.toArray(),
				MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
		// Currency ids arrive as strings and are turned into Long values; an absent key gives an
		// empty list, which below means every currency of an account is kept.
		List<Long> currencyid = parameter.containsKey("currencyid")
				? ((List<String>) parameter.get("currencyid")).stream().map(Long::valueOf).collect(Collectors.toList())
				: Collections.emptyList();
		int size = accountBanks.size();
		Map<Long, DynamicObject> accountBankMap = new HashMap<>(size);// 账户主键为key
		Map<Long, String> bankId_Number = new HashMap<>(size);// 记录账户主键与账号的map
		// Each key is a small map holding the currency object and the interface string, so two
		// accounts share a group only when both entries compare equal.
		Map<Map<String, Object>, Set<Long>> bankInterface_AcctIds = new HashMap<>(16);// 接口版本、币种为一组的账户主键
		for (Map.Entry<Object, DynamicObject> entry : accountBanks.entrySet()) {
			DynamicObject accountBank = entry.getValue();
			Long accountBankId = accountBank.getLong("id");
			String accountBankNumber = accountBank.getString("bankaccountnumber");
			String bankinterface = accountBank.getString("bankinterface");
			accountBankMap.put(accountBankId, accountBank);
			bankId_Number.put(accountBankId, accountBankNumber);
			DynamicObjectCollection currencys = new DynamicObjectCollection();
			for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
				DynamicObject thisCurrency = currency.getDynamicObject("fbasedataid");
				// Keeps a currency when no filter was given or when its id is in the filter; for
				// example, filter [1] with account currencies 1 and 2 keeps only 1.
				if (!EmptyUtil.isNoEmpty(currencyid) || currencyid.contains(thisCurrency.getLong("id"))) {
					currencys.add(thisCurrency);
				} else {
					logger.info("查询条件中指定了币种:" + currencyid + "，跳过币种：" + thisCurrency.getLong("id"));
				}
			}
			for (DynamicObject currency : currencys) {
				HashMap<String, Object> mapForCurrAndBankInterFace = new HashMap<>();
				mapForCurrAndBankInterFace.put("currency", currency);
				mapForCurrAndBankInterFace.put("bankinterface", bankinterface);
				// The first account of a group creates its set and later accounts join that set,
				// so an id appears once per group.
				if (CollectionUtils.isEmpty(bankInterface_AcctIds.get(mapForCurrAndBankInterFace))) {
					Set<Long> bankAccIds = new HashSet<>();
					bankAccIds.add(accountBankId);
					bankInterface_AcctIds.put(mapForCurrAndBankInterFace, bankAccIds);
				} else {
					Set<Long> bankIdSet = bankInterface_AcctIds.get(mapForCurrAndBankInterFace);
					bankIdSet.add(accountBankId);
				}
			}
		}
		// Defaults to one account per batch, and a configured count of zero also falls back to
		// one, which keeps the batching loop step positive; only the first configuration row is
		// read.
		int batchDownAcctCount = 1;
		/** 获取使用的银企联批量下载策略 **/
		DynamicObjectCollection servConfInits = QueryServiceHelper.query("bei_serviceconfig",
				"id,batchdownstrategy,batchdownaccountsnum", null);
		if (servConfInits.size() > 0) {
			batchDownAcctCount = servConfInits.get(0).getInt("batchdownaccountsnum");
			if (0 == batchDownAcctCount) {
				batchDownAcctCount = 1;
			}
		}
		// If the end date is today or later, the end date is queried alone first and the rest of
		// the range follows as history. For example, begin on the 1st and end today on the 5th
		// gives a 5th–5th call, then 1st–4th. If begin equals end, only the first call runs.
		if (endDate.compareTo(DateUtils.getCurrentDate()) >= 0) {
			logger.info("is start to get curr data ");
			getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, endDate, endDate, batchDownAcctCount);
			Date endBeforeDay = DateUtils.getLastDay(endDate, 1);
			if (endBeforeDay.compareTo(beginDate) >= 0) {
				logger.info("start to get history data after get curr ");
				getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, beginDate, endBeforeDay,
						batchDownAcctCount);
				logger.info("end to get history data after get curr ");
			}
		} else {
			logger.info("start to get history data");
			// An end date in the past is fetched as one history pass over the whole range.
			getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, beginDate, endDate, batchDownAcctCount);
			logger.info("end to get history data ");
		}
	}

	/**
	 * Walks each currency-and-interface group and slices its account ids into consecutive batches.
	 * For each batch it collects account numbers and SWIFT codes in matching order, builds a
	 * request record, calls the bank service and saves the outcome.
	 */
	private void getBalanceData(Map<Long, DynamicObject> accountBankMap, Map<Map<String, Object>, Set<Long>> bankInterface_AcctIds, Map<Long, String> bankId_Number, Date beginDate, Date endDate, Integer batchDownAcctCount) {
		logger.info("bankInterfaceAccounMap is that:" + SerializationUtils.toJsonString(bankInterface_AcctIds));
		// 查询所有委托书的swiftcode，外部银行账号主键加上币种作为key
		Map<String, String> accountSwiftCode = SyncQueryBankAccountHelper.getProxyAccountSwiftCode(accountBankMap.values());
		for (Map.Entry<Map<String, Object>, Set<Long>> group : bankInterface_AcctIds.entrySet()) {
			Set<Long> bankIds = group.getValue();
			Map<String, Object> keyMap = group.getKey();
			// The set is copied into a list so subList can cut batches, and the order follows the
			// HashSet's iteration.
			List<Long> bankAccts = new ArrayList<>(bankIds);
			int bankSize = bankIds.size();
			// With 5 accounts and a batch size of 2, the slices are [0,2), [2,4) and [4,5); the
			// shorter last slice comes from the first branch.
			for (int i = 0; i < bankSize; i += batchDownAcctCount) {
				List<Long> subList;
				if (i + batchDownAcctCount >= bankSize) {
					subList = bankAccts.subList(i, bankSize);
				} else {
					subList = bankAccts.subList(i, i + batchDownAcctCount);
				}
				DynamicObject currency = (DynamicObject) keyMap.get("currency");
				Object currencyId = currency.getPkValue();
				List<String> bankNumList = new ArrayList<>(10);
				List<String> swCodeList = new ArrayList<>(10);
				List<DynamicObject> accountList = new ArrayList<>(10);
				for (Long bankId : subList) {
					bankNumList.add(bankId_Number.get(bankId));
					DynamicObject account = accountBankMap.get(bankId);
					accountList.add(account);
					DynamicObject bank = account.getDynamicObject("bank");
					// An account with no bank keeps an empty SWIFT code, and a non-empty proxy
					// code overrides the bank's own code.
					String swCode = "";
					if (bank != null) {
						swCode = bank.getString("swift_code");
					}
					// 外部银行账号查询共享账号的swiftcode ，并做空处理
					String proxySwiftCode = accountSwiftCode.get(bankId + "_" + currencyId);
					if (EmptyUtil.isNoEmpty(proxySwiftCode)) {
						swCode = proxySwiftCode;
					}
					// One entry is added per account, so swCodeList stays index-aligned with
					// bankNumList.
					swCodeList.add(swCode);
				}
				// The record supplies the requestid that is set on the query info below, which
				// links the bank call to this record.
				DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(accountList, currency, beginDate, endDate, Long.parseLong(taskId));
				String bankInterface = keyMap.get("bankinterface").toString();
				long requestId = queryRequestRecord.getLong("requestid");
				BalanceQueryParam balanceQueryParam = new BalanceQueryParam(null, beginDate, endDate, null);
				BalanceQueryInfo balanceQueryInfo = new BalanceQueryInfo(balanceQueryParam);
				balanceQueryInfo.setBankAccts(bankNumList);
				balanceQueryInfo.setSwiftCode(swCodeList);
				// The first account of the batch is set as the query's bank account, and its open
				// org supplies the org id for the whole batch.
				DynamicObject accountBankDy = accountBankMap.get(subList.get(0));
				balanceQueryInfo.setBankAcct(accountBankDy);
				balanceQueryInfo.setCurrency(currency);
				balanceQueryInfo.setBankVersion(bankInterface);
				balanceQueryInfo.setOrgId(accountBankDy.getDynamicObject("openorg").getLong("id"));
				balanceQueryInfo.setRequestId(requestId);
				// errorMsg starts empty, so a result without an error message marks the record as
				// SUCCESS, while a caught exception sets it from the exception message.
				String errorMsg = "";
				try {
					BalanceResult balanceResult = EBServiceFacadeFactory.getBankService().queryBatchBalance(balanceQueryInfo, queryRequestRecord);
					errorMsg = balanceResult.getErrMsg();
				} catch (Exception e) {
					logger.error("queryBatchBalance" + requestId + "Exception:", e);
					errorMsg = e.getMessage();
				} finally {
					// Runs whether or not the call threw; messages longer than 255 characters are
					// cut to 250 plus "..." for the exception field, while exception_tag keeps the
					// full text.
					if (EmptyUtil.isNoEmpty(errorMsg)) {
						queryRequestRecord.set("status", QueryRequestStatusEnum.FAILED.getValue());
						queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
						queryRequestRecord.set("exception_tag", errorMsg);
					} else {
						queryRequestRecord.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
					}
				}
				// Saved once per batch, after its status is set.
				SaveServiceHelper.save(new DynamicObject[]{queryRequestRecord});
			}
		}
	}
}
