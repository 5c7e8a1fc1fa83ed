// Stand-in for the platform's collected validator messages of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public String getMessage() {
        return errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
