/*
 * Contract for automatic matching and posting of transaction details. execute processes prepared
 * AutoMatchInfoParam entries at a given stage and can run with exec off. cancel undoes entries
 * that were never matched or that failed during execution.
 */
package kd.tmc.bei.business.service.factory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public interface IAutoMatchService {

    /**
     * 自动匹配入账
     *
     * @param infoParams 组装好的明细信息
     * @param stage      处理阶段
     * @param ruleNameMap
     * @param exec       是否执行
     * @param promptInfo 执行时，不可勾选的明细
     */
    @SdkDeprecated
    void execute(List<AutoMatchInfoParam> infoParams, String stage, Map<Object, String> ruleNameMap, boolean exec, Set<Object> promptInfo);

    /**
     * 取消执行
     *
     * @param infoParams 组装好的明细信息
     * @param unMatch    true:未被自动匹配入账的交易明细，false:在执行的过程发生异常的交易明细
     */
    void cancel(List<AutoMatchInfoParam> infoParams, boolean unMatch);
}
