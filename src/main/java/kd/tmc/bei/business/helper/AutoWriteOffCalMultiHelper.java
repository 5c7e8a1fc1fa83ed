/*
 * Computes automatic write-off matches between bank transaction details (bei_transdetail_cas) and
 * business bills, company by company. getMatchDataList reads the enabled write-off rules and the
 * core bill setting, turns the rule conditions into query filters, and collects the candidate
 * transaction ids and bill ids. It then loads both sides in one query each and hands each
 * company the bills of its org. transCalMatchData flattens the records into maps and builds one
 * CompareRuleGroup per rule entry. calForThread runs the CompareEngine with
 * SmartWriteOffCompareStrategy on that data, and autoMatchCal gathers one result pair per rule
 * and company.
 */
package kd.tmc.bei.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.compare.SmartWriteOffCompareStrategy;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.dao.CalMatchData;
import kd.tmc.fbp.common.dao.SmartWriteOffMatch;
import kd.tmc.fbp.common.enums.MatchPlanEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stateless helper: every method is static and works only on its arguments and on query results,
 * so calls need no set-up order beyond what autoMatchCal already does.
 */
public class AutoWriteOffCalMultiHelper {
    private static final Log logger = LogFactory.getLog(AutoWriteOffCalMultiHelper.class);

    /**
     * Columns read from cas_writeoff_rule. Because entry fields and org_entry.u_org are selected
     * together, each returned row is one rule entry paired with one applicable org, so one rule
     * header can yield several rows.
     */
    private static final String[] staticMatchField = {"id", "bizcondition", "range_bizcondition_real",
            "range_bizcondition_real_TAG", "bizdateprop", "bizamountprop", "bizcurrencyprop", "bizorgprop", "bizaccountprop", "enabledate",
            "bizwriteoffamtprop", "entryentity.id", "entryentity.seq", "entryentity.e_rulesname",
            "entryentity.e_matchplan_real_TAG", "entryentity.detailcondition_real_TAG", "entryentity.bizcondition_real_TAG",
            "entryentity.e_matchrel", "entryentity.e_multiplematch", "entryentity.e_matchbyentry", "entryentity.e_isenable", "org_entry.u_org"};


    /**
     * 按企业及对应的交易明细计算自动匹配结果
     *
     * @param companyPKs 企业id
     * @param tdIdMap    key:企业,value:交易明细id
     * @param biztype    业务单据标识
     * @return 规则id与匹配结果
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs,
                                                                       Map<Object, List<Object>> tdIdMap, String biztype, String direction) {
        // All database work happens here: companies, their transaction details, their rules and
        // their bills are resolved before any matching starts.
        List<CompanyMatchData> companyMatchDataList = getMatchDataList(companyPKs, tdIdMap, biztype, direction);
        // 算法匹配
        logger.info("wtpc-companyMatchDataList-size:{}", companyMatchDataList.size());
        // Holds at most one pair per rule and company. Companies without bills or without usable
        // data add nothing.
        List<Pair<Object, List<CompareResult>>> resultList = new ArrayList<>(companyMatchDataList.size());
        logger.info("wtpc-dataList-size:{}", companyMatchDataList.size());
        // Date-typed fields of the transaction detail entity are computed once and reused for
        // every company. They decide which fields are turned into yyyy-MM-dd strings.
        Set<String> detailDateFields = getFieldsByType("bei_transdetail_cas", "date");
        for (CompanyMatchData matchData : companyMatchDataList) {
            List<DynamicObject> bizBillDCs = matchData.getBizBillDCs();
            // A null bill list means getMatchDataList handed no bills to the company.
            if (bizBillDCs == null) {
                continue;
            }
            logger.info("wtpc-参与匹配业务单据id:{}", bizBillDCs.size());
            // Runs the whole match for one company on the calling thread. A null result means it
            // had no transactions, no rules or no bills.
            Pair<Object, List<CompareResult>> result = calForThread(matchData, detailDateFields, biztype);
            if (result != null) {
                // The company's rows may come from several rules, so each result goes under the
                // header of its own rule entry.
                Map<Long, Long> ruleIds = matchData.getSmartmatchDCs().stream().collect(Collectors.toMap(
                        r -> r.getLong("entryentity.id"), r -> r.getLong("id"), (a, b) -> a));
                result.getRight().stream().collect(Collectors.groupingBy(r -> ruleIds.get(r.getRuleId())))
                        .forEach((ruleId, rs) -> resultList.add(Pair.of(ruleId, rs)));
            }
        }
        // Each pair holds a rule header id and the engine's results under that rule's entries.
        return resultList;
    }

    /**
     * Builds one CompanyMatchData per company. The rule conditions narrow down which transaction
     * ids and bill ids are loaded. After the loop, all transactions are loaded in one query and
     * grouped by company. All bills are loaded in one query and handed out by the rule's org field.
     * The detail and bill field sets are shared by every company's data.
     */
    private static List<CompanyMatchData> getMatchDataList(Set<Object> companyIds, Map<Object, List<Object>> tdIdMap, String bizType, String direction) {
        List<CompanyMatchData> companyMatchDataList = new ArrayList<>(10);
        // Rows come sorted by entry sequence, so rule groups are later built in that order.
        DynamicObjectCollection smartMatchDOCs = getSmartMatchDOC(bizType, direction); // 获取所有生效的智能匹配的单据
        // With no enabled rule, the returned list is empty, and autoMatchCal returns no results.
        if (EmptyUtil.isEmpty(smartMatchDOCs)) {
            return companyMatchDataList;
        }
        // The org field name is taken from the first rule row only and added to the bill query
        // columns for every company.
        String bizOrgProp = smartMatchDOCs.get(0).getString("bizorgprop");
        // Holds the earliest enable date among the company's rule rows seen so far. It is seeded
        // again by each company's first row.
        Date enableDate = null;
        // These two sets become the column lists of the final transaction and bill queries. The
        // same instances are handed to every CompanyMatchData, so each company ends up with the
        // union of all rules' fields.
        Set<String> detailFields = Sets.newHashSetWithExpectedSize(10), bizFields = Sets.newHashSetWithExpectedSize(10);
        // Rules are keyed by the org on their org entry. Rows with org 0 serve as the fallback set
        // for companies that have no rules of their own.
        Map<Long, List<DynamicObject>> smartMatchDOCMap = smartMatchDOCs.stream().collect(Collectors.groupingBy(smartMatchDOC -> smartMatchDOC.getLong("org_entry.u_org")));
        // True when any rule entry matches by entry. It is passed to getTargetBizBills, which only
        // logs and queries.
        boolean matchByEntryHasAny = false;
        // Union of the candidate ids across all rules and companies, loaded once after the loop.
        Set<Long> detailIds = new HashSet<>();
        Set<Long> bizBillIds = new HashSet<>();
        // Entity types used to convert JSON conditions into QFilters for each side.
        MainEntityType dataType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
        MainEntityType dataType_biz = EntityMetadataCache.getDataEntityType(bizType);
        // Counts a company's rule rows, so only its first row seeds enableDate unconditionally.
        int index = 0;

        // 业务单据核销主规则过滤
        DynamicObject coreBillConfig = getCoreBillConfig(bizType);
        // When set together with bizentryprop, bills are matched by their entry id instead of the
        // bill id.
        boolean isEntryWriteOff = coreBillConfig.getBoolean("isentrywriteoff"); // 是否按分录核销
        String bizEntryProp = coreBillConfig.getString("bizentryprop");// 核销分录字段
        // The core setting's range condition applies to every rule. It is parsed once here, and
        // its fields are added to the bill columns.
        String coreBizCondition = coreBillConfig.getString("range_bizcondition_real_TAG");
        buildNeedFields(bizFields, coreBizCondition);
        BuildFilterInfo coreBizConditionFilter = buildQFilters(coreBizCondition, dataType_biz);

        // A companyId must have the same type as the Long org key for a company-specific rule set
        // to be found. Otherwise the fallback org 0 set is used, or none.
        for (Object companyId : companyIds) {
            CompanyMatchData matchData = new CompanyMatchData();
            // A fresh collection, so the later per-company processing cannot change the grouped
            // map's lists.
            DynamicObjectCollection finalSmartMatchDOCs = new DynamicObjectCollection();
            if (smartMatchDOCMap.containsKey(companyId)) {
                finalSmartMatchDOCs.addAll(smartMatchDOCMap.get(companyId));
            } else if (smartMatchDOCMap.containsKey(0L)) {
                finalSmartMatchDOCs.addAll(smartMatchDOCMap.get(0L));
            }
            matchData.setBizName(bizType);
            matchData.setCompanyId(companyId);
            matchData.setSmartmatchDCs(finalSmartMatchDOCs);
            companyMatchDataList.add(matchData);
            // Per company, only the first rules can contribute detail or bill filters. Once a
            // rule's condition is empty or uses an expression, buildQFilters reports false and the
            // flag stays false for the remaining rules of that company.
            boolean detailNotExistExpression = Boolean.TRUE;// 是否可以使用不存在条件检索（即字段与字段的比较），也就是判断是否都是字段与常量的比较
            boolean bizNotExistExpression = Boolean.TRUE;
            index = 0;
            // Each row is one rule entry. For each row the loop widens the field sets, builds its
            // filters, queries the ids that pass, and adds them to the global id sets.
            for (DynamicObject smartmatchDC : finalSmartMatchDOCs) {
                Date enableDateDc = smartmatchDC.getDate("enabledate"); // 生效日期
                // Keeps the minimum date. Example: dates in order 3-1, 2-1, 4-1 leave 2-1. If the
                // company's first row has no date, enableDate stays null, because later
                // replacement needs a non-null current value.
                if (index == 0 || (enableDate != null && enableDateDc != null && enableDate.after(enableDateDc))) {
                    enableDate = enableDateDc;
                }
                index++;
                // Condition JSON strings stored with the rule. Empty means no restriction from
                // that condition.
                String rangeBizCondition = smartmatchDC.getString("range_bizcondition_real_TAG"); // 规则适用范围，单据行的过滤条件
                String bizDateProp = smartmatchDC.getString("bizdateprop"); // 业务日期
                String matchplan = smartmatchDC.getString("entryentity.e_matchplan_real_TAG"); // 匹配方案
                String detailCondition = smartmatchDC.getString("entryentity.detailcondition_real_TAG"); // 收款 - 交易明细过滤
                String bizCondition = smartmatchDC.getString("entryentity.bizcondition_real_TAG"); // 收款--系统单据过滤
                // The matchByEntry flag of the entry is only ORed into matchByEntryHasAny here.
                boolean matchByEntry = smartmatchDC.getBoolean("entryentity.e_matchbyentry");
                matchByEntryHasAny = matchByEntryHasAny || matchByEntry;
                // Fields named in conditions must be selected so the in-memory formula checks in
                // matchRule can read them.
                buildNeedFields(bizFields, rangeBizCondition);
                bizFields.add(bizDateProp);
                matchData.setBizDateProp(bizDateProp);
                // Filters common to all bill queries of this rule: the rule's own range plus the
                // core bill range. The bill-side conditions below are added later in
                // getTargetBizBills.
                Set<QFilter> commBizQFs = new HashSet<>(10);
                BuildFilterInfo rangeBizResult = buildQFilters(rangeBizCondition, dataType_biz);
                // buildQFilters returns an empty set when the condition is empty or uses an
                // expression, so nothing is added in those cases.
                if (rangeBizResult.getFilterList().size() > 0) {
                    commBizQFs.addAll(rangeBizResult.getFilterList());
                }
                if (coreBizConditionFilter.getFilterList().size() > 0) {
                    commBizQFs.addAll(coreBizConditionFilter.getFilterList());
                }
                // Declared per rule, so detail and bill filters from one rule never leak into the
                // next rule's queries.
                Set<QFilter> companyDetailQFs = new HashSet<>(10);
                Set<QFilter> companyBizQFs = new HashSet<>(10);
                // Without a match plan, no field pairs or detail or bill conditions are taken from
                // this row. The status, date and id filters below still apply.
                if (!EmptyUtil.isEmpty(matchplan)) {
                    // The plan is a JSON array of field pairs. Each pair names a transaction
                    // field, a bill field and a relation.
                    JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
                    List<SmartWriteOffMatch> smartWriteOffMatches = matchplanArr.toJavaList(SmartWriteOffMatch.class);
                    // buildNeedFields adds to and returns the same set, so the reassignment keeps
                    // the shared instance.
                    detailFields = buildNeedFields(detailFields, detailCondition);

                    bizFields = buildNeedFields(bizFields, bizCondition);
                    // A condition with a custom expression cannot be pushed into SQL. In that case
                    // no detail filter is used for the query, and the rule is still checked row by
                    // row later in matchRule.
                    if (detailNotExistExpression) {
                        BuildFilterInfo result = buildQFilters(detailCondition, dataType);
                        // Also false for an empty condition, which stops later rules of this
                        // company from adding detail filters.
                        detailNotExistExpression = result.getNotExistExpression();
                        if (detailNotExistExpression) {
                            Set<QFilter> detailQF = result.getFilterList();
                            if (detailQF.size() > 0) {
                                companyDetailQFs.addAll(detailQF);
                            }
                        } else {
                            // Ensures no partial filter is used for this rule when its condition
                            // cannot be expressed as a query.
                            companyDetailQFs.clear();
                        }
                    }
                    // Same rule as for details, applied to the bill condition against the bill
                    // entity.
                    if (bizNotExistExpression) {
                        BuildFilterInfo result = buildQFilters(bizCondition, dataType_biz);
                        bizNotExistExpression = result.getNotExistExpression();
                        if (bizNotExistExpression) {
                            Set<QFilter> bizQF = result.getFilterList();
                            if (bizQF.size() > 0) {
                                companyBizQFs.addAll(bizQF);
                            }
                        } else {
                            companyBizQFs.clear();
                        }
                    }

                    // Every compared field must be loaded on both sides, so the paired field names
                    // join the query columns.
                    for (SmartWriteOffMatch sm : smartWriteOffMatches) {
                        detailFields.add(sm.getTransdetailfields());
                        bizFields.add(sm.getBizfields());
                    }
                }
                // Only transactions in the pending state with write-off status A or blank are
                // candidates.
                QFilter qFilter = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.Pending.getValue())
                        .and(new QFilter("writeoffstatus", QCP.equals, "A").or("writeoffstatus", QCP.equals, " "));
                // Detail filters of a rule are ORed together, so a transaction that satisfies any
                // of them qualifies.
                QFilter detailQFilter = getFilterFromListJoinType(companyDetailQFs, "or");
                qFilter.and(detailQFilter);
                QFilter enableDateFilter = null;
                // Transactions are limited by their own bizdate, and bills by the rule's bill date
                // field. Both use the earliest enable date found so far.
                if (enableDate != null) {
                    qFilter.and(new QFilter("bizdate", ">=", enableDate));
                    // Left null when there is no enable date, so getTargetBizBills then adds no
                    // date bound.
                    enableDateFilter = new QFilter(bizDateProp, ">=", enableDate);
                }
                // Only the ids passed in for this company are considered. Passing this query is
                // what makes a transaction a candidate.
                DynamicObjectCollection transDetailColl = QueryServiceHelper
                        .query("bei_transdetail_cas", "id,accountbank,oppbanknumber,currency",
                                new QFilter[]{new QFilter("id", QCP.in, tdIdMap.get(companyId)), qFilter});
                // Only the ids are kept. The full rows are fetched once, after all rules are
                // processed.
                Set<Long> matchEntryDetails = transDetailColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                detailIds.addAll(matchEntryDetails);
                // Bill ids are not limited by company. They come only from the rule and core
                // conditions and the date bound.
                Set<Long> matchEntryBizBillIds = getTargetBizBillIds(enableDateFilter, bizType, companyBizQFs, commBizQFs);
                bizBillIds.addAll(matchEntryBizBillIds);
            }
            // Fixed columns needed afterwards: company for grouping, bizdate and createtime for
            // the date keys, and id for results.
            detailFields.add("id");
            detailFields.add("company");
            detailFields.add("bizdate");
            detailFields.add("createtime");
            detailFields.add("accountbank");
            detailFields.add("oppunit");
            detailFields.add("oppbanknumber");
            detailFields.add("currency");
            // id is needed for result ids and for the entry id swap. createtime supplies the
            // __createtime key.
            bizFields.add("id");
            bizFields.add("createtime");
            bizFields.add(bizOrgProp);
            // Entry write-off needs the entry id column, so each bill row of the query stands for
            // one entry.
            if (isEntryWriteOff && EmptyUtil.isNoEmpty(bizEntryProp)) {
                bizFields.add(bizEntryProp + ".id");
            }
            // Only the first assignment matters. Because the set is shared and keeps growing,
            // every company sees the final union anyway.
            if (Objects.isNull(matchData.getDetailFields())) {
                matchData.setDetailFields(detailFields);
            }
            if (Objects.isNull(matchData.getBizFields())) {
                matchData.setBizFields(bizFields);
            }
        }
        // 计算交易明细筛选条件（预筛+用于计算）
        List<DynamicObject> transDetails = QueryServiceHelper.query("bei_transdetail_cas", String.join(",", detailFields),
                new QFilter[]{new QFilter("id", QCP.in, detailIds)});
        // The property map is built from the first row's type and reused for all rows. It is null
        // when no transaction was found, and then matchRule is skipped for details.
        Map<String, DynamicProperty> transFilterProperties = null;
        if (!transDetails.isEmpty()) {
            transFilterProperties = getFilterProperties(transDetails.get(0), "bei_transdetail_cas");
        }
        // Transactions are grouped by the company value on the row. Companies with no match get an
        // empty list, and transCalMatchData then returns null for them.
        Map<Object, List<DynamicObject>> tdMap = transDetails.stream().collect(Collectors.groupingBy(v -> v.get("company")));
        for (CompanyMatchData matchData : companyMatchDataList) {
            if (tdMap.containsKey(matchData.getCompanyId()) && tdMap.get(matchData.getCompanyId()) != null) {
                matchData.setTransdetails(tdMap.get(matchData.getCompanyId()));
            } else {
                matchData.setTransdetails(new ArrayList<>(0));
            }
            // Every company receives the same property map, because all rows share one query type.
            matchData.setTransFilterProperties(transFilterProperties);
        }
        // Loads all candidate bills of all rules in one query, by id only.
        DynamicObjectCollection bizBillDCs = getTargetBizBills(bizType, bizFields, matchByEntryHasAny, bizBillIds);
        logger.info("wtpc-所有业务单据的组织{}", JSON.toJSONString(bizBillDCs.size()));
        // Null when no bill qualifies. Every company then gets an empty bill list.
        Map<String, DynamicProperty> bizFilterProperties = null;
        if (!bizBillDCs.isEmpty()) {
            bizFilterProperties = getFilterProperties(bizBillDCs.get(0), bizType);
        }
        int groupNum = companyMatchDataList.size();
        for (int i = 0; i < groupNum; i++) {
            CompanyMatchData matchData = companyMatchDataList.get(i);
            List<DynamicObject> tBizBillDCs = new ArrayList<>(0);
            // Each company gets the bills whose org field names it, as transactions are grouped by
            // their company above.
            for (DynamicObject bizBillDC : bizBillDCs) {
                if (Objects.equals(bizBillDC.get(bizOrgProp), matchData.getCompanyId())) {
                    tBizBillDCs.add(bizBillDC);
                }
            }
            matchData.setBizBillDCs(tBizBillDCs);
            matchData.setBizFilterProperties(bizFilterProperties);
        }
        logger.info("wtpc-参与匹配业务单据共{}，交易明细共{}", bizBillDCs.size(), transDetails.size());
        return companyMatchDataList;
    }

    /**
     * Chains every filter in the set onto the first one, with and for "and" and with or for any
     * other join value. Returns null for a null or empty set. The order follows the set's
     * iteration order.
     */
    private static QFilter getFilterFromListJoinType(Set<QFilter> qFs, String joinType) {
        QFilter qFilter = null;
        if (qFs != null && qFs.size() > 0) {
            for (QFilter qf : qFs) {
                if (qFilter == null) {
                    qFilter = qf;
                } else {
                    if ("and".equals(joinType)) {
                        qFilter.and(qf);
                    } else {
                        qFilter.or(qf);
                    }
                }
            }
        }
        return qFilter;
    }


    /**
     * Looks up the distinct use-org ids of the given bank account ids in the basedata table, 900
     * ids per query. Clearing the subList removes those ids from idList itself, so the loop ends
     * once all batches are done. Example: 2000 ids run queries of 900, 900 and 200.
     */
    private static List<Object> getUseCompanyIds(Set<Object> accountIdSet) {
        if (accountIdSet == null || accountIdSet.size() < 1) {
            return new ArrayList<>(0);
        }
        // The ids are inserted into the SQL text directly through String.format.
        final String sql = "select distinct a.fuseorgid from t_bd_accountbanks_U a where a.fdataid in (%s)";
        List<String> idList = accountIdSet.stream().distinct().map(o -> o.toString()).collect(Collectors.toList());
        List<String> batchIds = null;
        Set<Long> useOrgIds = new HashSet<>(10);
        int tMaxSize = 900;
        while (idList.iterator().hasNext()) {
            if (idList.size() > tMaxSize) {
                batchIds = idList.subList(0, tMaxSize);
            } else {
                batchIds = idList;
            }
            DB.query(DBRoute.basedata, String.format(sql, String.join(",", batchIds)), rs -> {
                while (rs.next()) {
                    useOrgIds.add(rs.getLong("fuseorgid"));
                }
                return null;
            });
            batchIds.clear();
        }
        return new ArrayList<>(useOrgIds);
    }


    /**
     * Despite its name, it runs on the calling thread. It converts the company's data, builds the
     * engine over source (transactions) and target (bills), and runs the smart write-off strategy
     * with one rule group per rule entry.
     */
    private static Pair<Object, List<CompareResult>> calForThread(CompanyMatchData matchData,
                                                                  Set<String> detailDateFields,
                                                                  String biztype) {
        logger.info("------异步调用计算开始,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId());
        // Null when the company has no transactions, no rules or no bills. The caller then adds no
        // pair.
        CalMatchData md = transCalMatchData(matchData, detailDateFields, biztype);
        if (md == null) {
            return null;
        }
        List<Map<String, Object>> tarDataList = md.getTarDataList();
        List<Object> tarIdList = tarDataList.stream().map(i -> i.get("id")).collect(Collectors.toList());
        logger.info("wtpc-最终传输到匹配引擎的业务单据 id:" + JSON.toJSONString(tarIdList));
        CompareEngine engine = new CompareEngine(md.getSrcDataList(), md.getTarDataList());
        logger.info("自动匹配==========源数据数量:" + md.getSrcDataList().size() + "; 目标数据数量:" + md.getTarDataList().size());
        SmartWriteOffCompareStrategy strategy = new SmartWriteOffCompareStrategy(md.getCompareRuleGroupList());
        List<CompareResult> resultList = engine.compare(strategy);
        logger.info("------异步调用计算完成,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId() + "------");
        // The pair key is the header id of the first rule row. Results of all entries of this
        // company share it until autoMatchCal regroups them by rule.
        return Pair.of(md.getRuleId(), resultList);
    }

    /**
     * Turns records into plain maps for the compare engine. Dates become yyyy-MM-dd strings, plus
     * raw dates under the __bizdate and __createtime keys. Amounts are normalized. For entry
     * write-off the id fields of bills are swapped. Then one CompareRuleGroup is built per rule
     * entry, with the ids allowed by its conditions.
     */
    private static CalMatchData transCalMatchData(CompanyMatchData matchData, Set<String> detailDateFields, String biztype) {
        String bizName = matchData.getBizName();
        List<DynamicObject> transDetails = matchData.getTransdetails();
        // The transaction check comes first, so no metadata lookups are made for companies without
        // transactions.
        if (CollectionUtils.isEmpty(transDetails)) {
            return null;
        }
        Set<String> detailFields = matchData.getDetailFields();
        Set<String> bizFields = matchData.getBizFields();
        // Date fields of the bill entity decide which bill columns become date strings.
        Set<String> bizDateFields = getFieldsByType(bizName, "date");
        //源数据
        List<CompareRuleGroup> compareRuleGroupList = new ArrayList<>(10);
        DynamicObjectCollection smartmatchDCs = matchData.getSmartmatchDCs();
        if (smartmatchDCs == null || smartmatchDCs.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> srcDataList = new ArrayList<>(transDetails.size());
        for (DynamicObject orgTransdetail : transDetails) {
            Map<String, Object> srcDataMap = new HashMap<>();
            for (String detailField : detailFields) {
                // The string form makes equality checks compare dates by calendar day. The Date
                // objects are kept separately under the underscore keys.
                if (detailDateFields.contains(detailField)) {
                    Date date = orgTransdetail.getDate(detailField);
                    String dateStr = "";
                    if (!EmptyUtil.isEmpty(date)) {
                        dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
                    }
                    if ("bizdate".equals(detailField)) {
                        if (!EmptyUtil.isEmpty(date)) {
                            // Only the transaction's bizdate is passed through
                            // DateUtils.getDataFormat before it is stored as __bizdate. createtime
                            // stays as read.
                            date = DateUtils.getDataFormat(date, true);
                        }
                        srcDataMap.put("__bizdate", date);
                    } else if ("createtime".equals(detailField)) {
                        srcDataMap.put("__createtime", date);
                    }
                    srcDataMap.put(detailField, dateStr);
                } else {
                    Object detail = orgTransdetail.get(detailField);
                    if (detail instanceof BigDecimal) {
                        // Normalizes scale so equal amounts compare equal. Example: 100.00 is
                        // stripped to 1E+2, printed as 100 and parsed back with scale 0, the same
                        // as 100.0 becomes.
                        detail = new BigDecimal(((BigDecimal) detail).stripTrailingZeros().toPlainString());
                    }
                    srcDataMap.put(detailField, detail);
                }
            }
            srcDataList.add(srcDataMap);
        }
        logger.info("=========符合自动匹配规则条数smartmatchDCs:" + smartmatchDCs.size());
        // Bills are checked only after the source maps are built. Without bills the source work is
        // discarded.
        List<DynamicObject> bizBillDCs = matchData.getBizBillDCs();
        if (bizBillDCs == null || bizBillDCs.isEmpty()) {
            return null;
        }
        logger.info("wtpc-transCalMatchDate:" + bizBillDCs.size());

        // 业务单据核销主规则过滤

        DynamicObject coreBillConfig = getCoreBillConfig(biztype);
        String bizEntryProp = coreBillConfig.getString("bizentryprop");// 核销分录字段
        boolean isEntryWriteOff = coreBillConfig.getBoolean("isentrywriteoff"); // 是否按分录核销
        //目标数据
        List<Map<String, Object>> tarDataList = new ArrayList<>(bizBillDCs.size());
        for (DynamicObject bizBillDy : bizBillDCs) {
            // One map per bill row, or per entry row when entry write-off is on, keyed by the bill
            // field names.
            Map<String, Object> recBillMap = Maps.newHashMapWithExpectedSize(bizFields.size()); // 初始化一轮
            for (String bizField : bizFields) {
                if (bizDateFields.contains(bizField)) {
                    Date date = bizBillDy.getDate(bizField);
                    String dateStr = "";
                    if (!EmptyUtil.isEmpty(date)) {
                        dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
                    }
                    // The rule's bill date field supplies __bizdate, so the engine compares
                    // business dates of both sides under one key.
                    if (matchData.getBizDateProp().equals(bizField)) {
                        if (!EmptyUtil.isEmpty(date)) {
                            date = DateUtils.getDataFormat(date, true);
                        }
                        recBillMap.put("__bizdate", date);
                    } else if ("createtime".equals(bizField)) {
                        recBillMap.put("__createtime", date);
                    }
                    recBillMap.put(bizField, dateStr);
                } else {
                    Object biz = bizBillDy.get(bizField);
                    if (biz instanceof BigDecimal) {
                        biz = new BigDecimal(((BigDecimal) biz).stripTrailingZeros().toPlainString());
                    }
                    recBillMap.put(bizField, biz);
                }
            }
            // For entry write-off the map's id becomes the entry id and the entry key holds the
            // bill id. Match results then refer to entries, and the bill id stays available.
            if (isEntryWriteOff && EmptyUtil.isNoEmpty(bizEntryProp) && recBillMap.containsKey(bizEntryProp + ".id")) {
                String entryId = bizEntryProp + ".id";
                Object id = recBillMap.get("id");
                recBillMap.put("id", recBillMap.get(entryId));
                recBillMap.put(entryId, id);
            }
            tarDataList.add(recBillMap);
        }
        // Amount fields are used by transRule to flag amount comparisons.
        Set<String> detailAmountFields = getFieldsByType("bei_transdetail_cas", "amount");
        Set<String> bizAmountFields = getFieldsByType(bizName, "amount");
        // One rule group per rule row, in query order (entry seq ascending), so earlier entries
        // come first in the strategy's list.
        for (DynamicObject smartmatchDC : smartmatchDCs) {
            String matchplan = smartmatchDC.getString("entryentity.e_matchplan_real_TAG");
            Long entryRuleId = smartmatchDC.getLong("entryentity.id");
            String detailCondition = smartmatchDC.getString("entryentity.detailcondition_real_TAG");
            String bizCondition = smartmatchDC.getString("entryentity.bizcondition_real_TAG");
            Boolean isMultMatch = smartmatchDC.getBoolean("entryentity.e_multiplematch");
            boolean matchByEntry = smartmatchDC.getBoolean("entryentity.e_matchbyentry");
            String matchRel = smartmatchDC.getString("entryentity.e_matchrel");
            // An entry without a match plan has no field pairs to compare, so it matches nothing.
            if (EmptyUtil.isEmpty(matchplan)) {
                continue;
            }
            JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
            List<SmartWriteOffMatch> smartMatches = matchplanArr.toJavaList(SmartWriteOffMatch.class);
            List<CompareRule> rules = new ArrayList<>(smartMatches.size());
            // Filled by matchRule with the transaction ids that satisfy this entry's detail
            // condition, including its expression.
            Set<Object> srcIdSet = new HashSet<>(10);
            // 收款 - 交易明细过滤
            Map<String, DynamicProperty> transFilterProperties = matchData.getTransFilterProperties();
            if (transFilterProperties != null) {
                // Runs over all of the company's transactions, not only those picked for this rule
                // in the query step.
                matchRule(transFilterProperties, "bei_transdetail_cas", matchData.getTransdetails(), detailCondition,
                        srcIdSet, false, coreBillConfig);
            }

            //收款--系统单据过滤
            Set<Object> tarIdSet = new HashSet<>(10);
            Map<String, DynamicProperty> bizFilterProperties = matchData.getBizFilterProperties();
            if (bizFilterProperties != null) {
                // Entry write-off gives the target maps entry ids, so the allowed set holds them too.
                matchRule(bizFilterProperties, bizName, bizBillDCs, bizCondition, tarIdSet, matchByEntry || isEntryWriteOff, coreBillConfig);
            }
            for (SmartWriteOffMatch sm : smartMatches) {
                // Each field pair of the plan becomes one CompareRule.
                rules.add(transRule(sm, detailAmountFields, bizAmountFields));
            }
            CompareRuleGroup compareRuleGroup = new CompareRuleGroup();
            compareRuleGroup.setCompareRuleList(rules);
            // The flags from the entry are passed through unchanged for the strategy to apply.
            compareRuleGroup.setEnableMultiRes(isMultMatch);
            compareRuleGroup.setMatchRel(matchRel);
            compareRuleGroup.setSrcIdSet(srcIdSet);
            compareRuleGroup.setTarIdSet(tarIdSet);
            compareRuleGroup.setRuleId(entryRuleId);
            compareRuleGroupList.add(compareRuleGroup);
        }
        CalMatchData md = new CalMatchData();
        // Header id of the first rule row. It becomes the key of the pair in calForThread.
        md.setRuleId(smartmatchDCs.get(0).getLong("id"));
        md.setCompareRuleGroupList(compareRuleGroupList);
        md.setSrcDataList(srcDataList);
        md.setTarDataList(tarDataList);
        return md;
    }

    /**
     * Adds the common filters and the date bound into the caller's bizQFs set, which changes it in
     * place. It ANDs everything and returns the matching bill ids. A null combined filter passes a
     * null filter array to the query.
     */
    private static Set<Long> getTargetBizBillIds(QFilter enableDateFilter, String biztype, Set<QFilter> bizQFs, Set<QFilter> commBizQFs) {
        bizQFs.addAll(commBizQFs);
        if (enableDateFilter != null) {
            bizQFs.add(enableDateFilter);
        }
        QFilter filterFromListJoinType = getFilterFromListJoinType(bizQFs, "and");
        DynamicObjectCollection billCol = QueryServiceHelper.query(biztype, "id", filterFromListJoinType != null ? filterFromListJoinType.toArray() : null);
        return billCol.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Loads the chosen columns for the collected bill ids. matchByEntry only arrives as a
     * parameter here. With entry columns in the select list, the result has one row per entry.
     */
    private static DynamicObjectCollection getTargetBizBills(String biztype, Set<String> finalBizFields, boolean matchByEntry, Set<Long> bizBillIds) {
        long time = System.currentTimeMillis();
        DynamicObjectCollection billCol = QueryServiceHelper.query(biztype, String.join(",", finalBizFields),
                new QFilter[]{new QFilter("id", QCP.in, bizBillIds)});
        logger.info("根据基础过滤条件获取到的业务单据数量：{}", billCol.size());
        long costMs = System.currentTimeMillis() - time;
        logger.info("getBizListCostMS: {}", costMs);
        return billCol;
    }


    /**
     * Adds the id, or the entry id when matchByEntry is set and an entry prop exists, of every row
     * that satisfies the condition to idSet. The condition is evaluated in memory as a formula, so
     * it also covers expressions that buildQFilters could not turn into SQL. An empty condition
     * accepts every row.
     */
    private static void matchRule(Map<String, DynamicProperty> filterProperties, String entityName, List<DynamicObject> dataCols,
                                  String conditionStr, Set<Object> idSet, boolean matchByEntry, DynamicObject coreBillConfig) {
        String bizEntryProp = coreBillConfig.getString("bizentryprop");// 核销分录字段
        if (EmptyUtil.isNoEmpty(conditionStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            // The full formula covers both the filter rows and any custom expression of the
            // condition.
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // FALSE is passed as the handle's default value alongside the formula.
            FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext,
                    baseFilterStr, Boolean.FALSE);
            for (DynamicObject dataCol : dataCols) {
                // The formula reads values from the row through the property map, so fields
                // missing from the query columns cannot be resolved.
                if (basebillFilterHandle.GetVchFldValue(filterProperties, dataCol, null)) {
                    if (matchByEntry && EmptyUtil.isNoEmpty(bizEntryProp)) {
                        idSet.add(dataCol.get(bizEntryProp + ".id"));
                    } else {
                        idSet.add(dataCol.get("id"));
                    }
                }
            }
        } else {
            for (DynamicObject dataCol : dataCols) {
                if (matchByEntry && EmptyUtil.isNoEmpty(bizEntryProp)) {
                    idSet.add(dataCol.get(bizEntryProp + ".id"));
                } else {
                    idSet.add(dataCol.get("id"));
                }
            }
        }
    }

    /**
     * Builds the name-to-property map used by formula evaluation. Entity properties with an alias
     * are taken, and basedata properties are expanded up to two levels (a.b and a.b.c). Names
     * containing _id are skipped. Only names present on the sample row's type are kept, so the map
     * reflects the columns actually queried.
     */
    private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info, String entityName) {
        Map<String, DynamicProperty> fldProperties = new HashMap<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            String propName = property.getName();
            // Skips every property whose name contains _id, wherever that text occurs in the name.
            if (propName.contains("_id")) {
                continue;
            }
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
                    String secPropName = propName + "." + prop.getName();
                    // A basedata inside a basedata is expanded only one level further. Deeper
                    // nesting is not reached.
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias())) {
                                continue;
                            }
                            selProps.add(secPropName + "." + tp.getName());
                        }
                    } else {
                        selProps.add(secPropName);
                    }
                }
            } else {
                selProps.add(propName);
            }
        }
        DynamicObjectType dType = info.getDynamicObjectType();
        for (String prop : selProps) {
            // Keeps only the names that the queried row type actually has. Example: a.b is kept
            // only if a.b was in the select list.
            if (dType.getProperty(prop) != null) {
                fldProperties.put(prop, dType.getProperty(prop));
            }
        }
        return fldProperties;
    }

    /**
     * 构建所需要的字段
     */
    private static Set<String> buildNeedFields(Set<String> needFields, String conditionStr) {
        // Only the field names of the filter rows are added. Fields that appear only in a custom
        // expression are not added here.
        if (!EmptyUtil.isEmpty(conditionStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            List<SimpleFilterRow> filterRow = filterObj.getFilterCondition().getFilterRow();
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                needFields.add(fieldName);
            }
        }
        return needFields;
    }

    /**
     * 根据条件构造QFilter
     */
    private static BuildFilterInfo buildQFilters(String conditionStr, MainEntityType dataType) {
        // Builds SQL-ready filters only when the condition has no custom expression. An empty
        // condition and a condition with an expression both give an empty set and a false flag.
        // Callers use that flag to stop adding filters.
        BuildFilterInfo result = new BuildFilterInfo();
        Set<QFilter> filterList = new HashSet<>();
        if (!EmptyUtil.isEmpty(conditionStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            if (filterObj.getExpression().isEmpty()) {
                // FilterBuilder turns the condition's filter rows into a QFilter on the given
                // entity. The result is one combined filter.
                FilterBuilder fb = new FilterBuilder(dataType, filterObj.getFilterCondition(), true);
                fb.buildFilter(true);
                QFilter conditionFilter = fb.getQFilter();
                filterList.add(conditionFilter);
                result.setFilterList(filterList);
                result.setNotExistExpression(Boolean.TRUE);
            } else {
                filterList.clear();
                result.setFilterList(filterList);
                result.setNotExistExpression(Boolean.FALSE);
            }
        } else {
            filterList.clear();
            result.setFilterList(filterList);
            result.setNotExistExpression(Boolean.FALSE);
        }
        return result;
    }


    /**
     * Reads the enabled rule entries for a bill type, optionally limited to one direction, sorted
     * by entry sequence.
     */
    public static DynamicObjectCollection getSmartMatchDOC(String biztype, String direction) {
        QFilter rulCommonFilter = getRulCommonFilter(biztype, direction);
        return QueryServiceHelper.query("cas_writeoff_rule", String.join(",", staticMatchField),
                new QFilter[]{rulCommonFilter}, "entryentity.seq asc");
    }

    /**
     * The rule header must target this write-off bill and be enabled, and its entry must be
     * enabled too. direction is only added when not empty.
     */
    private static QFilter getRulCommonFilter(String type, String direction) {
        QFilter filter = new QFilter("writeoffbill", QCP.equals, type).and(new QFilter("enable", QCP.equals, "1"))
                .and(new QFilter("entryentity.e_isenable", QCP.equals, "1"));
        if (EmptyUtil.isNoEmpty(direction)) {
            filter.and(new QFilter("direction", QCP.equals, direction));
        }
        logger.info("自动核销匹配规则的过滤条件" + filter.toString());
        return filter;
    }

    /**
     * Lists the full filter-field names of the entity with the given kind. date covers date, time,
     * datetime, modify date and create date properties. amount covers amount properties. Any other
     * type gives an empty set.
     */
    private static Set<String> getFieldsByType(String entityName, String type) {
        Set<String> typeFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entityName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            IDataEntityProperty fieldProp = transField.getFieldProp();
            if ("date".equals(type)) {
                if (fieldProp instanceof DateProp || fieldProp instanceof TimeProp || fieldProp instanceof DateTimeProp
                        || fieldProp instanceof ModifyDateProp || fieldProp instanceof CreateDateProp) {
                    typeFields.add(transField.getFullFieldName());
                }
            } else if ("amount".equals(type)) {
                if (fieldProp instanceof AmountProp) {
                    typeFields.add(transField.getFullFieldName());
                }
            }
        }
        return typeFields;
    }

    /**
     * 转换对比规则
     */
    private static CompareRule transRule(SmartWriteOffMatch sm, Set<String> detailAmountFields, Set<String> bizAmountFields) {
        // extraVal is set first by the symbol: 1, -1 or 0 for string match by relation, or the
        // tolerance for tolerance rules. A non-empty num then replaces it with that integer. A
        // non-numeric num raises IllegalArgumentException.
        CompareRule r = new CompareRule();
        r.setSymbol(transSymbol(sm.getRelation()));
        if (CompareRule.Symbol.STR_MATCH.equals(r.getSymbol())) {
            if (MatchPlanEnum.LIKE.getValue().equals(sm.getRelation())) {
                r.setExtraVal(1);
            } else if (MatchPlanEnum.LIKERIGHT.getValue().equals(sm.getRelation())) {
                r.setExtraVal(-1);
            } else {
                r.setExtraVal(0);
            }
        } else if (CompareRule.Symbol.TOLERANCE.equals(r.getSymbol())) {
            r.setExtraVal(sm.getTolerance());
        }
        if (!StringUtils.isEmpty(sm.getNum())) {
            try {
                r.setExtraVal(Integer.valueOf(sm.getNum()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // A pair counts as an amount match only when both fields are amount fields and the
        // relation is not tolerance.
        if (detailAmountFields.contains(sm.getTransdetailfields()) && bizAmountFields.contains(sm.getBizfields()) && !CompareRule.Symbol.TOLERANCE.equals(r.getSymbol())) {
            r.setAmountMatch(true);
        }
        r.setPropNameSrc(sm.getTransdetailfields());
        r.setPropNameTgt(sm.getBizfields());
        // nullMatch is only changed when the plan gives a value. Boolean.parseBoolean treats
        // anything other than true, ignoring case, as false.
        if (StringUtils.isNotBlank(sm.getIsnullmatch())) {
            r.setNullMatch(Boolean.parseBoolean(sm.getIsnullmatch()));
        }
        // An explicit allNullMatch value wins and only the exact text true sets it. Without a
        // value, it is set true when isnullmatch is exactly true.
        if (StringUtils.isNotBlank(sm.getIsallnullmatch())) {
            r.setAllNullMatch(sm.getIsallnullmatch().equals("true") ? Boolean.TRUE : Boolean.FALSE);
        } else {
            if ("true".equals(sm.getIsnullmatch())) {
                r.setAllNullMatch(true);
            }
        }
        return r;
    }

    /**
     * 转换对比对称
     */
    private static CompareRule.Symbol transSymbol(String relation) {
        // Tolerance, date difference and the three like relations map to their symbols. Any other
        // or null relation compares by equality.
        if (MatchPlanEnum.TOLERANCE.getValue().equals(relation)) {
            return CompareRule.Symbol.TOLERANCE;
        } else if (MatchPlanEnum.DIFF.getValue().equals(relation)) {
            return CompareRule.Symbol.DATE_DIFF;
        } else if (MatchPlanEnum.LIKE.getValue().equals(relation) || MatchPlanEnum.LIKERIGHT.getValue().equals(relation)
                || MatchPlanEnum.LIKEBOTH.getValue().equals(relation)) {
            return CompareRule.Symbol.STR_MATCH;
        }
        return CompareRule.Symbol.EQUALS;
    }

    public static BigDecimal decodeAmountOld(String encryptAmount) {
        // Null, empty or blank input gives zero. Otherwise the Base64 text is decoded, turned into
        // a string with the platform default charset, and parsed. Bad Base64 or non-numeric text
        // throws.
        if (encryptAmount == null || encryptAmount.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(new String(Base64.getDecoder().decode(encryptAmount)));
    }


    //业务单据核销主规则
    public static DynamicObject getCoreBillConfig(String coreBillNum) {
        // Reads the enabled cas_writeoff setting of the core bill. Callers read fields directly
        // from the returned row.
        QFilter qFilter = new QFilter("corebill", QCP.equals, coreBillNum).and("enable", QCP.equals, "1"
        ).and("biztype", QCP.equals, "cas_writeoff");
        return QueryServiceHelper.queryOne("cas_corebill_setting",
                "bizcondition,range_bizcondition_real,range_bizcondition_real_TAG, isentrywriteoff,bizentryprop", qFilter.toArray());
    }
}
