/*
 * Mutable holder that groups, for one company, the smart-match rule rows, that company's
 * transaction detail rows, the unmatched business bills and the field names and filter properties
 * used when matching them. Each getter returns the stored reference and each setter assigns it,
 * with no validation, defaults or copying. Every field stays null until set, and callers share the
 * same list, set and map instances they pass in. The class carries @SdkDeprecated, so it is marked
 * deprecated in the SDK.
 */
package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Plain data carrier with no behaviour of its own, so any consistency between the fields, such as
 * bizFields matching the bill type named by bizName, is kept by the code that fills it.
 */
@SdkDeprecated
public class CompanyMatchData {
    private Object companyId; // 公司id
    private DynamicObjectCollection smartmatchDCs;//智能匹配规则汇总实体数据
    private List<DynamicObject> transdetails; // 公司下对账数据
    /**
     * Field names for the transaction detail side; this class only stores the set, and its meaning
     * lies with whoever fills and reads it.
     */
    private Set<String> detailFields;
    private String bizName; // 业务单据标识
    private List<DynamicObject> bizBillDCs;//不匹配的业务单据
    /**
     * Field names for the business bill side, stored alongside bizName and bizBillDCs; like
     * detailFields it is only held here.
     */
    private Set<String> bizFields;
    private Map<String, DynamicProperty> bizFilterProperties; // 业务单-收付方式/对方账号 字段属性
    private Map<String, DynamicProperty> transFilterProperties; // 交易明细-收付方式/对方账号 字段属性
    private String bizDateProp; // 起始、截止日期字段名，不同家单据不同
    public Object getCompanyId() {
        return companyId;
    }
    public void setCompanyId(Object companyId) {
        this.companyId = companyId;
    }
    public DynamicObjectCollection getSmartmatchDCs() {
        return smartmatchDCs;
    }
    public void setSmartmatchDCs(DynamicObjectCollection smartmatchDCs) {
        this.smartmatchDCs = smartmatchDCs;
    }
    public List<DynamicObject> getTransdetails() {
        return transdetails;
    }
    public void setTransdetails(List<DynamicObject> transdetails) {
        this.transdetails = transdetails;
    }
    public String getBizName() {
        return bizName;
    }
    public void setBizName(String bizName) {
        this.bizName = bizName;
    }
    public List<DynamicObject> getBizBillDCs() {
        return bizBillDCs;
    }
    public void setBizBillDCs(List<DynamicObject> bizBillDCs) {
        this.bizBillDCs = bizBillDCs;
    }
    public Map<String, DynamicProperty> getBizFilterProperties() {
        return bizFilterProperties;
    }
    public void setBizFilterProperties(Map<String, DynamicProperty> bizFilterProperties) {
        this.bizFilterProperties = bizFilterProperties;
    }
    public Map<String, DynamicProperty> getTransFilterProperties() {
        return transFilterProperties;
    }
    public void setTransFilterProperties(Map<String, DynamicProperty> transFilterProperties) {
        this.transFilterProperties = transFilterProperties;
    }
    public Set<String> getDetailFields() {
        return detailFields;
    }
    public void setDetailFields(Set<String> detailFields) {
        this.detailFields = detailFields;
    }
    public Set<String> getBizFields() {
        return bizFields;
    }
    public void setBizFields(Set<String> bizFields) {
        this.bizFields = bizFields;
    }
	public String getBizDateProp() {
		return bizDateProp;
	}
	public void setBizDateProp(String bizDateProp) {
		this.bizDateProp = bizDateProp;
	}
}
