// Stand-in for the cash module's cancel of a batch's write-off of its bills: takes the amounts back.
package host.cas;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

public class WriteOffCancelService extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object arg, Object extra) {
        WriteOffBizService.writeOff(arg, -1, " ");
        return null;
    }
}
