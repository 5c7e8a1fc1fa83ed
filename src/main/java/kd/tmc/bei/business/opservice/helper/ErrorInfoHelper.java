/*
 * Turns the results of bank downloads into operation error infos: one error per result that
 * carries an error message.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Keeps only the download results that have a non-blank error message and wraps each such message
 * in an error-level OperateErrorInfo, in the results' order. Both public methods use the one
 * private builder, so balance and detail results give errors of the same shape.
 */
public class ErrorInfoHelper {

    public static List<OperateErrorInfo> convertBalanceErrorInfos(List<BalanceResult> results) {
        return results.stream().filter(r -> EmptyUtil.isNotBlank(r.getErrMsg())).map(r -> error(r.getErrMsg())).collect(Collectors.toList());
    }

    public static List<OperateErrorInfo> convertErrorInfos(List<TransDetailResult> results) {
        return results.stream().filter(r -> EmptyUtil.isNotBlank(r.getErrMsg())).map(r -> error(r.getErrMsg())).collect(Collectors.toList());
    }

    /**
     * Only the level and the message are set; no pk value is given, so the error is not tied to
     * any one bill or detail.
     */
    private static OperateErrorInfo error(String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(message);
        return errorInfo;
    }
}
