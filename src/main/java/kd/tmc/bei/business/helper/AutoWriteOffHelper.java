/*
 * Runs automatic write-off matching for selected bei_intelpay payment records and stores each
 * match as cas_autowriteoffresult records. autoWriteOff groups the selected rows by company and
 * collects the enabled cas_writeoff_rule bills that apply to those companies. It then calls
 * AutoWriteOffCalMultiHelper.autoMatchCal once per bill and passes each result list to
 * dealMatchResult. dealMatchResult loads the rule objects and maps entry ids to bill ids,
 * addAutoSaveList picks a builder by match relation, and the two create methods build the result
 * rows. The static doOpDate is shared by all calls and gates a once-a-day cleanup of older
 * results.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchRelEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class AutoWriteOffHelper {

    /**
     * Earliest date on which the next cleanup of older result records may start. It begins at the
     * class-load date, and the cleanup task moves it to the following day, so later calls on the
     * same day skip the cleanup once that task has run.
     */
    private static Date doOpDate = DateUtils.getCurrentDate();

    private static final Log logger = LogFactory.getLog(AutoWriteOffHelper.class);

    /**
     * 自动核销规则匹配
     * @param selectRows 要匹配的流水
     * @param thisOpNumber 操作单号编码
     */
    public static boolean autoWriteOff(ListSelectedRowCollection selectRows, String thisOpNumber, String direction) {

        // Returns true when at least one write-off bill produced saved results. A null or empty
        // selection returns false before any query runs.
        if (selectRows != null && selectRows.size() > 0) {
            Set<Object> companyPKs = new HashSet<>();

            List<Object> pkIds = selectRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());

            // Loads only id and company for the selected rows. The map records each row's company,
            // and a duplicate key keeps the first value.
            DynamicObject[] selObjs = BusinessDataServiceHelper.load("bei_intelpay",
                "id,company", new QFilter[]{new QFilter("id", "in", pkIds)});
            Map<Object, Object> orgRelationMap = Arrays.asList(selObjs).stream()
                .collect(Collectors.toMap(o -> o.getPkValue(), o -> o.getDynamicObject("company").getPkValue(), (a, b) -> a));

            // Maps each company id to its selected row ids. For example, rows A and B of company 1
            // and row C of company 2 give {1:[A,B], 2:[C]}, and companyPKs becomes {1, 2}.
            Map<Object, List<Object>> tdIdMap = new HashMap<>();
            for (ListSelectedRow row : selectRows) {
                Object companyId = orgRelationMap.get(row.getPrimaryKeyValue());

                companyPKs.add(companyId);

                List<Object> tdIdList = tdIdMap.get(companyId);
                if (tdIdList == null) {
                    tdIdList = new ArrayList<>();
                }
                tdIdList.add(row.getPrimaryKeyValue());
                tdIdMap.put(companyId, tdIdList);
            }

            boolean result = false;

            // Rules must be enabled. When a direction is given they must also match it, and an
            // empty direction leaves the direction unfiltered.
            QFilter commonFilter = new QFilter("enable", "=", "1");
            if(EmptyUtil.isNoEmpty(direction)){
                commonFilter.and(new QFilter("direction", "=", direction));
            }
            // A rule applies when one of its org entries names a selected company, or when its org
            // entry value is null.
            QFilter orgFilter = new QFilter("org_entry.u_org", "in", companyPKs).or(QFilter.isNull("org_entry.u_org"));
            // Collects the distinct business bill identifiers targeted by the applicable rules;
            // each one drives one matching pass below.
            Set<String> writeOffBills = QueryServiceHelper.query("cas_writeoff_rule", "writeoffbill",
                new QFilter[]{commonFilter, orgFilter}).stream().map(dynamicObject -> dynamicObject.getString("writeoffbill"))
                .collect(Collectors.toSet());

            // Cleanup is scheduled only when there are rules to run and the current date has
            // reached doOpDate.
            if (EmptyUtil.isNoEmpty(writeOffBills) && DateUtils.getCurrentDate().compareTo(doOpDate) >= 0) {
                ThreadPools.executeOnceIncludeRequestContext("deleteHistoryData", () -> {
                    // Removes every result created before the value DateUtils.getCurrentDate
                    // returns, then pushes doOpDate to the next day so the cleanup does not repeat
                    // today.
                    QFilter datefilter = new QFilter("createtime", "<", DateUtils.getCurrentDate());
                    DeleteServiceHelper.delete("cas_autowriteoffresult", new QFilter[]{datefilter});
                    doOpDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
                });
            }

            for (String writeOffBill : writeOffBills) {
                // The 10,000-row limit is checked only when at least one rule bill exists. It
                // throws on the first pass, before any matching runs.
                if (selectRows.size() > 10000) {
                    throw new KDBizException(ResManager.loadKDString("选择记录不能超过一万条。", "AutoMatchHelper_01", "tmc-bei-business", new Object[0]));
                }

                // In each pair, the left side is a cas_writeoff_rule id and the right side is the
                // list of compare results found under that rule.
                List<Pair<Object, List<CompareResult>>> results = AutoWriteOffCalMultiHelper.autoMatchCal(companyPKs, tdIdMap, writeOffBill, direction);
                boolean dealResult = dealMatchResult(results, writeOffBill, thisOpNumber);
                // Once any bill has saved results, the flag stays true, and every remaining bill
                // is still processed.
                result = result ? result : dealResult;
            }
            return result;
        }
        return false;
    }

    /**
     * 匹配结果保存。
     * @param results 匹配结果
     * @param biztype  对应业务单据标识
     */
    private static boolean dealMatchResult(List<Pair<Object, List<CompareResult>>> results, String biztype, String thisOpnumber) {
        // Builds result rows for all pairs and saves them in one SaveServiceHelper.save call. It
        // returns true only if at least one row was built, and returns false for null or empty
        // input.
        if (results != null && results.size() > 0) {

            // bizentryprop names the entry collection of the business bill. Its id path is needed
            // to turn matched entry ids back into bill ids.
            DynamicObject coreBillConfig = AutoWriteOffCalMultiHelper.getCoreBillConfig(biztype);
            String bizEntryProp = coreBillConfig.getString("bizentryprop");
            // Under entry write-off every target id is an entry id, whatever the rule entry says.
            boolean isEntryWriteOff = coreBillConfig.getBoolean("isentrywriteoff") && EmptyUtil.isNoEmpty(bizEntryProp);

            List<Object> matchRuleIdList = results.stream()
                .map(item -> item.getLeft())
                .collect(Collectors.toList());

            // Loads the full rule objects so their rule entries can be read, keyed by long id; a
            // duplicate id keeps the first object.
            DynamicObject[] smartMatchArr = BusinessDataServiceHelper.load(
                matchRuleIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_writeoff_rule"));
            Map<Long, DynamicObject> smartMatchMap = Arrays.stream(smartMatchArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity(),(k1, k2) -> k1));


            List<DynamicObject> autoSaveList = new ArrayList<>();
            for (Pair<Object, List<CompareResult>> result : results) {
                List<CompareResult> rs = result.getRight();
                if (rs != null && rs.size() > 0) {
                    DynamicObject smartMatch = smartMatchMap.get(result.getLeft());
                    DynamicObjectCollection matchEntrys = smartMatch.getDynamicObjectCollection("entryentity");
                    // Entry-level matching is on for the whole rule under entry write-off or if any
                    // of its rule entries sets e_matchbyentry.
                    boolean matchByEntry = isEntryWriteOff || matchEntrys.stream().anyMatch(item -> item.getBoolean("e_matchbyentry"));
                    Map<Object, Object> bizBillEntryMap = new HashMap<>(16);
                    if(matchByEntry){
                        // With entry matching, target ids are bill entry ids. The query maps each
                        // entry id to its bill header id, so entry 501 of bill 77 gives {501:77}.
                        // If bizentryprop is empty, the map stays empty.
                        Set<Object> billEntryIdSet = rs.stream().map(item -> item.getTarIdSet())
                            .flatMap(Collection::stream).collect(Collectors.toSet());
                        if(EmptyUtil.isNoEmpty(bizEntryProp)){
                            String entryId = bizEntryProp + ".id";
                            DynamicObjectCollection billEntryColl = QueryServiceHelper.query(biztype, "id," + entryId,
                                new QFilter[]{new QFilter(entryId, "in", billEntryIdSet)});

                            bizBillEntryMap = billEntryColl.stream().collect(
                                Collectors.toMap(item -> item.get(entryId), item -> item.get("id")));
                        }
                    }
                    // 按照规则ID分组
                    Map<Object, List<CompareResult>> group = rs.stream().collect(Collectors.groupingBy(CompareResult::getRuleId));
                    // Each group key is a rule entry id, so a result set matched by several rule
                    // entries yields rows for each of them.
                    addAutoSaveList(biztype, thisOpnumber, autoSaveList, result, matchEntrys, bizBillEntryMap, group, isEntryWriteOff);
                }
            }

            if (autoSaveList.size() > 0) {
                SaveServiceHelper.save(autoSaveList.toArray(new DynamicObject[autoSaveList.size()]));
                return true;
            }
        }

        return false;
    }

    private static void addAutoSaveList(String biztype, String thisOpnumber, List<DynamicObject> autoSaveList,
                                        Pair<Object, List<CompareResult>> result, DynamicObjectCollection matchEntrys,
                                        Map<Object, Object> bizBillEntryMap,
                                        Map<Object, List<CompareResult>> group, boolean isEntryWriteOff) {
        // Appends the rows built for every rule-entry group to autoSaveList in place.
        for (Map.Entry<Object, List<CompareResult>> compareEntry : group.entrySet()) {
            Object ruleId = compareEntry.getKey();
            List<CompareResult> compareResults = compareEntry.getValue();
            // The rule must contain an entry whose id equals the group key; otherwise get() throws
            // NoSuchElementException.
            DynamicObject matchEntry = matchEntrys.stream().filter(v -> ruleId.equals(v.get("id"))).findFirst().get();
            String matchRel = matchEntry.getString("e_matchrel");
            // The rule entry's seq is copied into entryseq on every result built for this group.
            int seq = matchEntry.getInt("seq");
            MatchRelEnum matchRelEnum = MatchRelEnum.getByValue(matchRel);
            List<DynamicObject> autoSaveObj;
            // ONE_TO_ONE builds one source row and one target row per result. ONE_TO_MANY and
            // MANY_TO_ONE share a builder that writes every id. Any other relation adds nothing.
            switch (matchRelEnum) {
                case ONE_TO_ONE:
                    autoSaveObj = createOneToOneAutoSaveObj(thisOpnumber, compareResults, ruleId, seq, biztype, result.getLeft(),
                        isEntryWriteOff || matchEntry.getBoolean("e_matchbyentry"), bizBillEntryMap);
                    break;
                case ONE_TO_MANY:
                case MANY_TO_ONE:
                    autoSaveObj = createNotOneToOneAutoSaveObj(thisOpnumber, compareResults, ruleId, seq, biztype, result.getLeft(),
                        isEntryWriteOff || matchEntry.getBoolean("e_matchbyentry"), bizBillEntryMap);
                    break;
                default:
                    autoSaveObj = null;
            }
            if (null != autoSaveObj) {
                autoSaveList.addAll(autoSaveObj);
            }
        }
    }

    private static List<DynamicObject> createNotOneToOneAutoSaveObj(String thisOpnumber, List<CompareResult> compareResults, Object ruleId, int entrySeq,
                                                                    String biztype, Object smartMatch, boolean matchByEntry, Map<Object, Object> bizBillEntryMap) {
        // The row counter is declared outside the loop, so numbering continues across results. For
        // example, a first result with one source and two targets uses 1 to 3, and the next result
        // starts at 4.
        int seq = 1;
        List<DynamicObject> autoSaveList = new ArrayList<>(10);
        for (CompareResult compareResult : compareResults) {
            DynamicObject autoSaveObj = BusinessDataServiceHelper.newDynamicObject("cas_autowriteoffresult");
            // The id is generated before saving so that name can repeat it.
            Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_autowriteoffresult").getAlias());
            autoSaveObj.set("id", pk);
            autoSaveObj.set("number", thisOpnumber);
            autoSaveObj.set("name", String.valueOf(pk));
            autoSaveObj.set("matchstatus", "0");
            autoSaveObj.set("smartmatch", smartMatch);
            autoSaveObj.set("createtime", new Date());
            autoSaveObj.set("ruleentry", ruleId);
            autoSaveObj.set("entryseq", entrySeq);

            // Each result gets one batch number. It is shared by that result's source rows and,
            // when matching by entry, by its target rows.
            String writeBatchNo = DB.genGlobalLongId() + "";
            DynamicObjectCollection entry = autoSaveObj.getDynamicObjectCollection("entryentity");
            // Source rows always record bei_transdetail_cas, and their billid is the id from the
            // source set.
            for (Object srcId : compareResult.getSrcIdSet()) {
                DynamicObject srcEntry = entry.addNew();
                srcEntry.set("seq", seq++);
                srcEntry.set("record", "bei_transdetail_cas");
                srcEntry.set("billid", srcId);
                srcEntry.set("writeBatchNo", writeBatchNo);
            }

            for (Object tarId : compareResult.getTarIdSet()) {
                DynamicObject tarEntry = entry.addNew();
                tarEntry.set("seq", seq++);
                tarEntry.set("record", biztype);
                Object billId = tarId;
                tarEntry.set("billid", billId);
                // When matching by entry, the target id is an entry id: it is kept in billentryid,
                // and billid is replaced by the header id from bizBillEntryMap, or null if the id
                // is absent.
                if(matchByEntry){
                    tarEntry.set("billentryid", billId);
                    billId = bizBillEntryMap.get(billId);
                    tarEntry.set("billid", billId);
                    tarEntry.set("writeBatchNo", writeBatchNo);
                }
            }

            autoSaveList.add(autoSaveObj);
        }

        return autoSaveList;
    }

    private static List<DynamicObject> createOneToOneAutoSaveObj(String thisOpnumber, List<CompareResult> compareResults, Object ruleId, int seq,
                                                                 String biztype, Object smartMatch, boolean matchByEntry, Map<Object, Object> bizBillEntryMap) {
        // Uses only the first id of each source and target set, so every result has exactly two
        // rows, seq 1 and 2. An empty set makes iterator().next() throw NoSuchElementException.
        List<DynamicObject> autoSaveList = new ArrayList<>(10);
        for (CompareResult compareResult : compareResults) {
            DynamicObject autoSaveObj = BusinessDataServiceHelper.newDynamicObject("cas_autowriteoffresult");
            Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_autowriteoffresult").getAlias());
            autoSaveObj.set("id", pk);
            autoSaveObj.set("number", thisOpnumber);
            autoSaveObj.set("name", String.valueOf(pk));
            autoSaveObj.set("matchstatus", "0");
            autoSaveObj.set("smartmatch", smartMatch);
            autoSaveObj.set("createtime", new Date());
            autoSaveObj.set("ruleentry", ruleId);
            autoSaveObj.set("entryseq", seq);

            DynamicObjectCollection entry = autoSaveObj.getDynamicObjectCollection("entryentity");

            String writeBatchNo = DB.genGlobalLongId() + "";

            DynamicObject srcEntry = entry.addNew();
            srcEntry.set("seq", 1);
            srcEntry.set("record", "bei_transdetail_cas");
            srcEntry.set("writeBatchNo", writeBatchNo);
            srcEntry.set("billid", compareResult.getSrcIdSet().iterator().next());

            DynamicObject tarEntry = entry.addNew();
            tarEntry.set("seq", 2);
            tarEntry.set("record", biztype);
            Object billId = compareResult.getTarIdSet().iterator().next();
            tarEntry.set("billid", billId);
            if(matchByEntry){
                // Same entry-id handling as the many-row builder: the entry id moves to
                // billentryid and billid becomes the mapped header id.
                tarEntry.set("billentryid", billId);
                billId = bizBillEntryMap.get(billId);
                tarEntry.set("billid", billId);
                tarEntry.set("writeBatchNo", writeBatchNo);
            }
            autoSaveList.add(autoSaveObj);
        }

        return autoSaveList;
    }
}
