/*
 * Handles an eventual-consistency call that cancels a claim. It turns the argument into a
 * DtxWriteOffParam by a JSON round trip and passes only its batchId, unchecked, to
 * claimTransCancel on the service from WriteOffServiceFactory, returning null.
 */
package kd.tmc.bei.business.service.writeoff.impl;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.service.writeoff.DtxWriteOffParam;
import kd.tmc.bei.business.service.writeoff.WriteOffServiceFactory;

/**
 * 取消认领 核销单关联流水业务服务
 */
public class TransDetailCancelClaimService extends EventualConsistencyService {
    private static final Log logger = LogFactory.getLog(TransDetailCancelClaimService.class);

    @Override
    public DtxResponse execute(Object arg, Object extra) throws Exception {
        String json = SerializationUtils.toJsonString(arg);
        DtxWriteOffParam param = SerializationUtils.fromJsonString(json, DtxWriteOffParam.class);
        String batchId = param.getBatchId();
        logger.info("receiver batchId[{}]", batchId);

        WriteOffServiceFactory.getWriteOffService().claimTransCancel(batchId);
        return null;
    }

}
