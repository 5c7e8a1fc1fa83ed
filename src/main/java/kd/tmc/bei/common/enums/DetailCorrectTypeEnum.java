/*
 * Findings of the balance and detail completeness check: each has a code (stored comma-joined in
 * correcttype), the check result it belongs to (checkresult: intact, intact with a note, previous
 * balance lost, today's data lost, receipts incomplete) and its description.
 */
package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DetailCorrectTypeEnum {
    INTACT("A", "1", "完整"),
    INTACT_NOT_TRADE("B", "2", "上日余额完整，当日无交易"),
    INTACT_NOT_ENDTIME("C", "2", "当日余额在当日结束前更新"),
    INTACT_NOT_HISTORICALDATA("D", "2", "交易明细未进入历史数据"),
    LOST_LST_BALANCE("E", "3", "上日余额缺失"),
    LOST_CUR_BALANCE("F", "4", "当日余额缺失"),
    LOST_TRADE_DETAIL("G", "4", "交易明细缺失"),
    LOST_NOT_ENDTIME("H", "4", "交易明细取数早于当日余额取数"),
    DETAIL_LOST("I", "5", "电子回单对应的交易明细缺失"),
    DETAIL_NOT_MATCH("J", "5", "交易明细与电子回单未匹配"),
    ELEC_LOST("K", "5", "交易明细对应的电子回单缺失");

    private final String value;
    private final String result;
    private final String name;

    DetailCorrectTypeEnum(String value, String result, String name) {
        this.value = value;
        this.result = result;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getResult() {
        return result;
    }

    /**
     * The description of a code; an unknown code has none.
     */
    public static String getName(String value) {
        for (DetailCorrectTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, "DetailCorrectTypeEnum_" + type.value, "tmc-bei-common", new Object[0]);
            }
        }
        return "";
    }
}
