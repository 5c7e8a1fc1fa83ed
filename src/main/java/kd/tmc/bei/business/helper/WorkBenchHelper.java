/*
 * Pushes records of a source entity into downstream receipt, payment or transfer bills, and
 * presets list filters for a tracking view. With the "rule" way, RecPayRuleHelper works out a
 * target type and fill values for each selected record. The records are then grouped by target
 * entity, and receipt bills whose company fails the initialization check are dropped. Each group
 * is pushed with the rule id configured on the source operation, and the rule values and
 * configured extension fields are written onto the bills it produces. With the "hand" way, every
 * selected record is pushed to one chosen target with no checks and no filling.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.botp.helper.SystemStatusCtrolHelper;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.helper.BeiBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class WorkBenchHelper {


    private static final Log LOGGER = LogFactory.getLog(WorkBenchHelper.class);

    /**
     * 根据途径下推业务单据
     *
     * @param selectedPks 选择的主键
     * @param entity      entity
     * @param way         途径
     * @param target      目标实体编码
     * @return Map<String, DynamicObject [ ]>
     */
    public static Map<String, DynamicObject[]> getTargetBillByWay(Object[] selectedPks, String entity, String way, String target, boolean isThrowErr, OperationResult result) {
        return getTargetBillByWay(selectedPks, entity, way, target, isThrowErr, result, null);
    }

    /**
     * Only "rule" and "hand" do anything; any other way returns an empty map. A null way throws
     * NullPointerException at the switch. The ruleNameMap is used only by the rule path.
     */
    public static Map<String, DynamicObject[]> getTargetBillByWay(Object[] selectedPks, String entity, String way, String target, boolean isThrowErr, OperationResult result, Map<Long, String> ruleNameMap) {
        Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
        switch (way) {
            case "rule":
                targetBills = createBusinessBillRule(selectedPks, entity, isThrowErr, result, ruleNameMap);
                break;
            case "hand":
                targetBills = createBusinessBillHand(selectedPks, entity, target);
                break;
            default:
                break;
        }

        return targetBills;
    }

    /**
     * When isThrowErr is true the bills pass unchanged. Otherwise each company is checked once and
     * must have a status record with an exratetable. A company that fails is remembered in
     * orgIds_err, so later bills of that company are rejected without another query. Each rejected
     * bill adds one error to result. Example: A and B under org 1 and C under org 2, with org 1
     * lacking an exratetable, returns [C] and adds two errors.
     */
    private static List<DynamicObject> checkOrgIni(List<DynamicObject> srcBills, boolean isThrowErr, OperationResult result) {
        if (srcBills == null || srcBills.size() == 0) {
            return new ArrayList<>(16);
        }
        if (isThrowErr) {
            return srcBills;
        }
        Set<Long> orgIds = new HashSet<>(srcBills.size());
        Set<Long> orgIds_err = new HashSet<>(srcBills.size());
        List<DynamicObject> returns = new ArrayList<>(srcBills.size());
        for (DynamicObject srcBill : srcBills) {
            Long orgId = srcBill.getDynamicObject("company").getLong("id");
            if (orgIds.add(orgId)) {
                DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
                if (systemStatusCtrol != null && systemStatusCtrol.getDynamicObject("exratetable") != null) {
                    returns.add(srcBill);
                } else {
                    orgIds_err.add(orgId);
                    doException(srcBill, result);
                }
            } else {
                if (orgIds_err.contains(orgId)) {
                    doException(srcBill, result);
                } else {
                    returns.add(srcBill);
                }
            }
        }
        return returns;
    }

    /**
     * 根据规则生成
     *
     * @param selectedPks selectedPks
     * @param entity      entity
     * @return Map<String, DynamicObject [ ]>
     */
    public static Map<String, DynamicObject[]> createBusinessBillRule(Object[] selectedPks, String entity, boolean isThrowErr, OperationResult result, Map<Long, String> ruleNameMap) {
        LOGGER.info("createBusinessBillRule begin");
        // Each key is turned into a Long through its string form, so a non-numeric key throws
        // NumberFormatException.
        DynamicObject[] transDetail = BusinessDataServiceHelper.load(Arrays.stream(selectedPks).map(p -> Long.valueOf(p.toString())).toArray(), EntityMetadataCache.getDataEntityType(entity));
        // Every entity other than bei_intelpay is handled as a receipt source.
        String type = "rec";
        if ("bei_intelpay".equals(entity)) {
            type = "pay";
        }
        // Rows are indexed by id so the rule results, which are keyed by record id, can be joined
        // back to the loaded rows.
        Map<Long, DynamicObject> detailMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : transDetail) {
            detailMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        // smp maps each record id to a pair: the short target type, such as "recbill" or
        // "downbill", and the field values the matched rule wants filled.
        Map<Long, Pair<String, Map<String, Object>>> smp = RecPayRuleHelper.getBillNameByMatchRuleApiFill(selectedPks, type, isThrowErr, result);
        // If rule matching has marked the result as failed, nothing is pushed at all.
        if (!result.isSuccess()) {
            return new HashMap<>();
        }
        Map<Long, Map<String, Object>> fillMap = new HashMap<>(4);
        if (null != smp && null != ruleNameMap) {
            setRuleNameMap(ruleNameMap, smp);
        }
        Map<String, List<DynamicObject>> listMap = new HashMap<>(4);
        if (null != smp) {
            for (Map.Entry<Long, Pair<String, Map<String, Object>>> entry : smp.entrySet()) {
                // Grouping uses the full entity name, so an unrecognised type is keyed under null,
                // which none of the push branches below reads.
                List<DynamicObject> dynamicObjects = listMap.get(getEntityNameByString(entry.getValue().getLeft()));
                if (EmptyUtil.isEmpty(dynamicObjects)) {
                    dynamicObjects = new ArrayList<>(8);
                    dynamicObjects.add(detailMap.get(entry.getKey()));
                } else {
                    dynamicObjects.add(detailMap.get(entry.getKey()));
                }
                // fillMap is keyed by the source record id; fillTargetBills later matches it
                // against each produced bill's sourcebillid.
                fillMap.put(entry.getKey(), entry.getValue().getRight());
                listMap.put(getEntityNameByString(entry.getValue().getLeft()), dynamicObjects);
            }
        }

        Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
        String ruleId = "";
        LOGGER.info("[createBusinessBillRule]下推单据：{}", listMap.keySet());
        // In the receipt path only cas_recbill goes through checkOrgIni; fca_transupbill records
        // are pushed without that check.
        if ("rec".equals(type)) {
            if (EmptyUtil.isNoEmpty(listMap.get("cas_recbill"))) {
                List<DynamicObject> bills_ok = checkOrgIni(listMap.get("cas_recbill"), isThrowErr, result);
                if (bills_ok.size() > 0) {
                    // The rule id comes from the source entity's operation parameter and is empty
                    // when the operation allows all rules.
                    ruleId = getRuleIdByOP("bei_intelrec", "pushandsave");
                    targetBills.put("cas_recbill", BeiBotpHelper.push(bills_ok.toArray(new DynamicObject[0]), "cas_recbill", ruleId));
                }
            }
            if (EmptyUtil.isNoEmpty(listMap.get("fca_transupbill"))) {
                ruleId = getRuleIdByOP("bei_intelrec", "pushandsavefca");
                targetBills.put("fca_transupbill", BeiBotpHelper.push(listMap.get("fca_transupbill").toArray(new DynamicObject[0]), "fca_transupbill", ruleId));
            }
        } else {
            // The payment path applies no organization check to either target type.
            if (EmptyUtil.isNoEmpty(listMap.get("cas_paybill"))) {
                ruleId = getRuleIdByOP("bei_intelpay", "pushandsave");
                targetBills.put("cas_paybill", BeiBotpHelper.push(listMap.get("cas_paybill").toArray(new DynamicObject[0]), "cas_paybill", ruleId));
            }
            if (EmptyUtil.isNoEmpty(listMap.get("fca_transdownbill"))) {
                ruleId = getRuleIdByOP("bei_intelpay", "pushandsavefca");
                targetBills.put("fca_transdownbill", BeiBotpHelper.push(listMap.get("fca_transdownbill").toArray(new DynamicObject[0]), "fca_transdownbill", ruleId));
            }
        }
        // Bills produced by the pushes are filled in place, and target types whose push returned
        // nothing are dropped.
        return fillTargetBills(targetBills, fillMap);
    }

    /**
     * Copies e_rulesname for each record id into the caller's map; records whose rule map is empty
     * get no entry.
     */
    private static void setRuleNameMap(Map<Long, String> ruleNameMap, Map<Long, Pair<String, Map<String, Object>>> smp) {
        for (Map.Entry<Long, Pair<String, Map<String, Object>>> entry : smp.entrySet()) {
            Long transDetailId = entry.getKey();
            Map<String, Object> ruleMap = entry.getValue().getRight();
            if (EmptyUtil.isNoEmpty(ruleMap)) {
                ruleNameMap.put(transDetailId, (String) ruleMap.get("e_rulesname"));
            }
        }
    }

    public static Map<String, DynamicObject[]> createBusinessBillRule(Object[] selectedPks, String entity, boolean isThrowErr, OperationResult result) {
        return createBusinessBillRule(selectedPks, entity, isThrowErr, result, null);
    }

    private static String getRuleIdByOP(String entity, String opKey) {
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate(entity, opKey);
        Map<String, Object> opParameter = (Map<String, Object>) operateMetaMap.get("parameter");
        String ruleId = (String) opParameter.get("ruleid");
        if (StringUtils.equals(ruleId, "@all")) {
            ruleId = "";
        }
        return ruleId;
    }

    /**
     * Every pushed bill is matched to its source record through sourcebillid. Bills with no fill
     * values stay as pushed. A null or empty array is left out of the returned map.
     */
    private static Map<String, DynamicObject[]> fillTargetBills(Map<String, DynamicObject[]> targetBills, Map<Long, Map<String, Object>> fillMap) {
        Map<String, DynamicObject[]> filledTargetBills = new HashMap<>(4);
        for (Map.Entry<String, DynamicObject[]> entry : targetBills.entrySet()) {
            DynamicObject[] dynamicObjects = entry.getValue();
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                continue;
            }
            for (int i = 0; i < dynamicObjects.length; i++) {
                Long sourceBillId = dynamicObjects[i].getLong("sourcebillid");
                Map<String, Object> fills = fillMap.get(sourceBillId);
                if (EmptyUtil.isNoEmpty(fills)) {
                    fillBillByRule(dynamicObjects[i], fills, entry.getKey());
                }
            }
            filledTargetBills.put(entry.getKey(), dynamicObjects);
        }
        return filledTargetBills;
    }

    /**
     * The type-specific filler runs first, then the extension config for every key. So a config
     * field can overwrite a value the filler set, as long as the rule supplies a non-empty value
     * for it.
     */
    private static void fillBillByRule(DynamicObject dynamicObject, Map<String, Object> fills, String key) {
        if (fills == null || fills.isEmpty()) {
            return;
        }
        switch (key) {
            case "cas_recbill":
                WorkBenchFillBill.setRecValueByRule(fills, dynamicObject);
                break;
            case "cas_paybill":
                WorkBenchFillBill.setPayValueByRule(fills, dynamicObject);
                break;
            case "fca_transdownbill":
            case "fca_transupbill":
                WorkBenchFillBill.setTransBillValue(fills, dynamicObject);
                break;
            default:
                break;
        }

        setValueByExtConfig(dynamicObject, fills, key);
    }

    /**
     * Loads the conversion field configs, limited to enabled rows only when the entity has an
     * enable field. Each matching config copies the value that fills holds under its target field
     * name. Empty values never overwrite.
     */
    private static void setValueByExtConfig(DynamicObject dynamicObject, Map<String, Object> fills, String key) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cas_billconvertfieldcfg");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        QFilter qFilter = QFilter.of("1=1");
        if (properties.containsKey("enable")) {
            qFilter.and("enable", "=", "1");
        }
        boolean hasEntryname = properties.containsKey("entryname");
        // The entryname column is queried only when it exists, so both layouts of
        // cas_billconvertfieldcfg are supported.
        String pros = hasEntryname ? "billtype, datatype, tarfieldname, entryname" : "billtype, datatype, tarfieldname";
        DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg", pros, qFilter.toArray());
        billConFieldConfigs.stream().filter(billConFieldConfig -> {
            String billtype = billConFieldConfig.getString("billtype");
            // Configs use "recvbill" while the key is "cas_recbill". Dropping the v makes
            // "recbill", so key.contains matches. "paybill" already matches "cas_paybill".
            if ("recvbill".equals(billtype)) {
                billtype = billtype.replace("v", "");
            }
            boolean entryNameEm = true;
            if (hasEntryname) {
                entryNameEm = EmptyUtil.isEmpty(billConFieldConfig.getString("entryname"));
            }
            // Only header-level configs pass here, meaning those with no entryname; a null or
            // empty key matches nothing.
            return EmptyUtil.isNoEmpty(key) && key.contains(billtype) && entryNameEm;
        }).forEach(billConFieldConfig -> {
            // A field that is absent from the bill is skipped, so configs meant for other bill
            // layouts are ignored.
            String tarfieldname = billConFieldConfig.getString("tarfieldname");
            if (dynamicObject.containsProperty(tarfieldname)) {
                Object tarfieldVal = fills.get(tarfieldname);
                if (EmptyUtil.isNoEmpty(tarfieldVal)) {
                    dynamicObject.set(tarfieldname, tarfieldVal);
                }
            }
        });
        //如果有entryName，则按entryName设值
        if (hasEntryname) {
            //过滤出有entryName
            billConFieldConfigs.stream().filter(billConFieldConfig -> {
                        // Uses the same bill type matching as above, but keeps only configs bound
                        // to an entry. They are grouped so that each entry collection is walked
                        // once.
                        String billtype = billConFieldConfig.getString("billtype");
                        if ("recvbill".equals(billtype)) {
                            billtype = billtype.replace("v", "");
                        }
                        return EmptyUtil.isNoEmpty(key) && key.contains(billtype) && EmptyUtil.isNoEmpty(billConFieldConfig.getString("entryname"));
                    }).collect(Collectors.groupingBy(billConFieldConfig -> billConFieldConfig.getString("entryname")))
                    .forEach((entryName, configs) -> {
                        // Every row of the named entry gets every grouped field that the row has
                        // and that has a non-empty fill value.
                        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryName);
                        entryEntity.stream().forEach(entryRow -> {
                            configs.stream().forEach(config -> {
                                String tarfieldname = config.getString("tarfieldname");
                                if (entryRow.containsProperty(tarfieldname)) {
                                    Object targetFieldVal = fills.get(tarfieldname);
                                    if (EmptyUtil.isNoEmpty(targetFieldVal)) {
                                        entryRow.set(tarfieldname, targetFieldVal);
                                    }
                                }
                            });
                        });

                    });
        }
    }

    /**
     * 手动生成
     *
     * @param selectedPks selectedPks
     * @param entity      entity
     * @param targetEntity   目标实体
     * @return Map<String, DynamicObject [ ]>
     */
    public static Map<String, DynamicObject[]> createBusinessBillHand(Object[] selectedPks, String entity, String targetEntity) {
        // Turns the short code into an entity name, for example "upbill" into fca_transupbill. The
        // cas bills use the pushandsave operation and the fca bills use pushandsavefca. The
        // payment-side targets read their rule from bei_intelpay and the others from bei_intelrec.
        // So "upbill" resolves through bei_intelrec with pushandsavefca.
        targetEntity = getEntityNameByString(targetEntity);
        // All loaded records go to the single target with no organization check and no rule
        // filling.
        DynamicObject[] transDetail = BusinessDataServiceHelper.load(Arrays.stream(selectedPks).map(p -> Long.valueOf(p.toString())).toArray(), EntityMetadataCache.getDataEntityType(entity));
        Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
        String ruleId = "";
        String opKey = "";
        if ("cas_recbill".equals(targetEntity) || "cas_paybill".equals(targetEntity)) {
            opKey = "pushandsave";
        } else {
            opKey = "pushandsavefca";
        }
        if ("cas_paybill".equals(targetEntity) || "fca_transdownbill".equals(targetEntity)) {
            ruleId = getRuleIdByOP("bei_intelpay", opKey);
        } else {
            ruleId = getRuleIdByOP("bei_intelrec", opKey);
        }
        targetBills.put(targetEntity, BeiBotpHelper.push(transDetail, targetEntity, ruleId));
        return targetBills;
    }

    /**
     * Accepts both the short rule codes and the source type names; any other string maps to null,
     * and a null input throws at the switch.
     */
    private static String getEntityNameByString(String type) {
        switch (type) {
            case "rec":
            case "recbill":
                return "cas_recbill";
            case "pay":
            case "paybill":
                return "cas_paybill";
            case "downbill":
                return "fca_transdownbill";
            case "upbill":
                return "fca_transupbill";
            default:
                return null;
        }
    }

    /*
     * 设置异常
     */
    private static void doException(DynamicObject detailDO, OperationResult result) {
        // Adds an error for the bill's primary key, using the localized message that names the
        // bill number.
        LOGGER.info("WorkBenchHelper.doException");
        String errorStr = String.format(ResManager.loadKDString("单据“%1$s”上的资金组织没有结束初始化。", "WorkBenchHelper_01", "tmc-bei-business", new Object[0]), detailDO.getString("billno"));
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(detailDO.getPkValue());
        operateErrorInfo.setMessage(errorStr);
        result.addErrorInfo(operateErrorInfo);
    }

    public static void setTraceFilter(FormShowParameter formShowParameter, List<FilterColumn> filterColumns) {
        // Only a form opened with isTrack set to true is changed. When present, isTrack must be a
        // Boolean, or the cast fails.
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        boolean fromTrack = EmptyUtil.isEmpty(isTrack) ? false : (boolean) isTrack;
        if (fromTrack) {
            for (FilterColumn filterColumn : filterColumns) {
                String fieldName = filterColumn.getFieldName();
                if ("company.name".equals(fieldName)) {
                    // trackOrg must be present whenever a company.name column exists, because
                    // toString is called on it.
                    filterColumn.setDefaultValue(formShowParameter.getCustomParam("trackOrg").toString());
                } else if ("accountbank.finorgtype".equals(fieldName)) {
                    // The bank type and account number filters are reset to empty, so the tracked
                    // list is not narrowed by them.
                    filterColumn.setDefaultValues(new Object[]{""});
                } else if ("bizdate".equals(fieldName)) {
                    // The tracking start and end dates are read as strings and become the two
                    // bounds of the bizdate filter.
                    String startDate = (String) formShowParameter.getCustomParam("trackStartDate");
                    String endDate = (String) formShowParameter.getCustomParam("trackEndDate");
                    filterColumn.setDefaultValues(new Object[]{startDate, endDate});
                } else if ("accountbank.bankaccountnumber".equals(fieldName)) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }
}
