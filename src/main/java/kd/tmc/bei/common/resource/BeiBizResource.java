/*
 * Messages of the bei business code.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class BeiBizResource {

    /**
     * A receipt download found no receipt to match with a transaction detail.
     */
    public String getNoUnmatChreceipt() {
        return ResManager.loadKDString("未发现需要匹配的回单。", "BeiBizResource_0", "tmc-bei-common", new Object[0]);
    }

    /**
     * The account's receipts are being downloaded by another run.
     */
    public String getReceipt_Lock() {
        return ResManager.loadKDString("该账户正在下载电子回单，请稍后再试。", "BeiBizResource_1", "tmc-bei-common", new Object[0]);
    }
}
