// Stand-in for the platform's distributed-transaction branch service: runs once its global session commits.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object arg, Object extra) throws Exception;
}
