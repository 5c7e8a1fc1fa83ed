// Stand-in for the platform's form operation: its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {
    private final OperateOption option;

    public AbstractOperate(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
