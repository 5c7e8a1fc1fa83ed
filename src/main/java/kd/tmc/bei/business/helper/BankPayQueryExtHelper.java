/*
 * Reads field names that extension plugins supply for bank payment result queries, payment details
 * and payment extension data. It keeps only names that start with the current ISV id. Each method
 * creates a PluginProxy for its extension point and takes the first value returned by callReplace.
 * When no plugin answers, or the answer is empty, it returns an empty map or set.
 */
package kd.tmc.bei.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.bei.extpoint.bankpay.IAfterBankPayQueryExt;
import kd.sdk.tmc.bei.extpoint.bankpay.IBankPayDetailExt;
import kd.sdk.tmc.bei.extpoint.bankpay.IBankPayExtDataExt;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 插件提取工具类
 */
public class BankPayQueryExtHelper {

    private static final Log logger = LogFactory.getLog(BankPayQueryExtHelper.class);

    /**
     * 获取付款结果查询的扩展字段
     *
     */
    public static Map<String, String> getPayQueryResultExtFields() {

        // The result is keyed by the reserved names reversed1 to reversed4. Keys the plugin did
        // not supply are left out.
        Map<String, String> resultFieldMap = new HashMap<>(4);

        PluginProxy<IAfterBankPayQueryExt> pluginProxy = PluginProxy.create(IAfterBankPayQueryExt.class,
            "kd.sdk.tmc.bei.extpoint.bankpay.IAfterBankPayQueryExt.getExtReversedFields");
        List<Map<String, String>> resultList = pluginProxy.callReplace(plugin -> plugin.getExtReversedFields());
        if (resultList == null || resultList.isEmpty()) {
            return resultFieldMap;
        }

        // Only the first plugin's map is used; any further results are ignored.
        Map<String, String> fieldMap = resultList.get(0);
        if (fieldMap == null || fieldMap.isEmpty()) {
            return resultFieldMap;
        }

        logger.info("同步付款状态 -- 二开备用字段映射:" + fieldMap);

        List<String> reversedFields = Arrays.asList("reversed1", "reversed2", "reversed3", "reversed4");

        String isv = ISVService.getISVInfo().getId();
        logger.info("开发商标识:" + isv);
        for (String reversedField : reversedFields) {
            if (fieldMap.containsKey(reversedField)) {
                String extField = fieldMap.get(reversedField);
                // A value that is empty or lacks the ISV prefix is stored as "", so the key stays
                // present. For example, with ISV id kdx, {reversed1:"kdx_a", reversed2:"y_b",
                // other:"kdx_c"} gives {reversed1:"kdx_a", reversed2:""}.
                resultFieldMap.put(reversedField, EmptyUtil.isNoEmpty(extField) && extField.startsWith(isv) ? extField : "");
            }
        }

        return resultFieldMap;
    }

    /**
     * 获取付款明细的扩展字段
     *
     */
    public static Map<String, String> getPayDetailExtFields() {

        Map<String, String> resultFieldMap = new HashMap<>(4);

        PluginProxy<IBankPayDetailExt> pluginProxy = PluginProxy.create(IBankPayDetailExt.class,
            "kd.sdk.tmc.bei.extpoint.bankpay.IBankPayDetailExt.getPayDetailExtFields");
        List<Map<String, String>> resultList = pluginProxy.callReplace(plugin -> plugin.getPayDetailExtFields());
        if (resultList == null || resultList.isEmpty()) {
            return resultFieldMap;
        }

        Map<String, String> fieldMap = resultList.get(0);
        if (fieldMap == null || fieldMap.isEmpty()) {
            return resultFieldMap;
        }

        // Only payerCity and payerProvince are read from the plugin map; other keys are ignored.
        List<String> detailExtFields = Arrays.asList("payerCity", "payerProvince");

        // 获取当前环境产品标识
        String isv = ISVService.getISVInfo().getId();
        logger.info("bankPayDeail -- extFieldsMap:" + fieldMap + " -- isv: " + isv);

        for (String detailExtField : detailExtFields) {
            if (fieldMap.containsKey(detailExtField)) {
                String extField = fieldMap.get(detailExtField);
                // Applies the same prefix rule as the result-query method, blanking values that do
                // not start with the ISV id.
                resultFieldMap.put(detailExtField, EmptyUtil.isNoEmpty(extField) && extField.startsWith(isv) ? extField : "");
            }
        }

        return resultFieldMap;
    }

    /**
     * 获取付款扩展数据的扩展字段
     *
     */
    public static Set<String> getPayExtDataExtFields() {

        // Unlike the two map methods, this one drops non-matching field names instead of keeping
        // them blank.
        Set<String> resultFieldSet = new HashSet<>(4);

        PluginProxy<IBankPayExtDataExt> pluginProxy = PluginProxy.create(IBankPayExtDataExt.class,
            "kd.sdk.tmc.bei.extpoint.bankpay.IBankPayExtDataExt.getPayExtDataFields");
        List<Set<String>> resultList = pluginProxy.callReplace(plugin -> plugin.getPayExtDataFields());
        if (resultList == null || resultList.isEmpty()) {
            return resultFieldSet;
        }

        Set<String> extFieldSet = resultList.get(0);
        if (extFieldSet == null || extFieldSet.isEmpty()) {
            return resultFieldSet;
        }

        // 获取当前环境产品标识
        String isv = ISVService.getISVInfo().getId();
        logger.info("bankPayExtData -- extFieldsSet:" + extFieldSet + " -- isv: " + isv);
        for (String extField : extFieldSet) {
            if (EmptyUtil.isNoEmpty(extField) && extField.startsWith(isv)) {
                //排除不同产品的标识
                resultFieldSet.add(extField);
            }
        }

        return resultFieldSet;
    }
}
