/*
 * Extension point: fills a downloaded transaction detail from the extension data the bank sent
 * with it.
 */
package kd.sdk.tmc.bei.extpoint.transdetail;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFillTransDetail {
    void fillExtData(DynamicObject transDetail, String extData);
}
