/*
 * Messages of the bei business code.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class BeiBizResource {

    /**
     * The account's receipts are being downloaded by another run.
     */
    public String getReceipt_Lock() {
        return ResManager.loadKDString("该账户正在下载电子回单，请稍后再试。", "BeiBizResource_1", "tmc-bei-common", new Object[0]);
    }
}
