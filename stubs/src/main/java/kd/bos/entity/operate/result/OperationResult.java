// Stand-in for the platform's operation result: success ids, bill count, validator and plug-in messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private List<Object> successPkIds = new ArrayList<>();
    private int billCount;
    private String message = "";
    private String messageType;
    private String sponsor = "";
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success && errorInfos.isEmpty() && validateResult.getAllErrorInfo().isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getSponsor() {
        return sponsor;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(errorInfos);
        return all;
    }

    @Override
    public String toString() {
        return "success=" + isSuccess() + ", successPkIds=" + successPkIds + ", billCount=" + billCount
                + ", message=" + message + ", errors=" + getAllErrorOrValidateInfo();
    }
}
