// Stand-in for the platform's distributed-transaction check: the business ids of global sessions not yet finished.
package kd.bos.kdtx.sdk.check;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class TxCheckUtil {
    public static List<String> getLocked(List<String> businessIds) {
        return businessIds.stream().filter(ECGlobalSession::isLocked).collect(Collectors.toList());
    }
}
