// Stand-in for the platform's eventual-consistency global session: the branches registered on a session run, in
// order, when the local transaction it began in commits (at once when none is open); a rollback drops them.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECGlobalSession {
    private static final Log logger = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<ECGlobalSession> CURRENT = new ThreadLocal<>();
    private static final Set<String> LOCKED = Collections.synchronizedSet(new HashSet<>());

    private final String name;
    private final boolean deferred;
    private final List<Object[]> branches = new ArrayList<>();
    private List<String> businessInfo = Collections.emptyList();

    private ECGlobalSession(String name, boolean deferred) {
        this.name = name;
        this.deferred = deferred;
    }

    /**
     * This stub ignores route and async. Branches wait for the open local transaction's outcome,
     * or run at once when none is open.
     */
    public static void begin(String name, DBRoute route, boolean async) {
        ECGlobalSession session = new ECGlobalSession(name, DB.inTransaction());
        CURRENT.set(session);
        if (session.deferred) {
            DB.afterTransaction(committed -> session.finish(committed));
        }
    }

    public static void setAsync(boolean async) {
    }

    public static void setBusinessType(String businessType) {
    }

    /** The business ids the session holds until it finishes (see TxCheckUtil). */
    public static void setBusinessInfo(List<String> businessIds) {
        ECGlobalSession session = CURRENT.get();
        session.businessInfo = new ArrayList<>(businessIds);
        if (session.deferred) {
            LOCKED.addAll(businessIds);
        }
    }

    /** Registers a branch: the service app.serviceName with the argument as it stands now. */
    public static void register(String cloudId, String appId, String serviceName, Object arg) {
        ECGlobalSession session = CURRENT.get();
        Object[] branch = {appId, serviceName, JSON.toJSONString(arg)};
        if (session.deferred) {
            session.branches.add(branch);
        } else {
            run(session.name, branch);
        }
    }

    public static boolean isLocked(String businessId) {
        return LOCKED.contains(businessId);
    }

    private void finish(boolean committed) {
        LOCKED.removeAll(businessInfo);
        if (committed) {
            branches.forEach(branch -> run(name, branch));
        }
    }

    private static void run(String session, Object[] branch) {
        try {
            EventualConsistencyService service = (EventualConsistencyService) DispatchServiceHelper
                    .findService((String) branch[0], (String) branch[1]).getDeclaredConstructor().newInstance();
            service.execute(JSON.parse((String) branch[2]), null);
        } catch (Exception e) {
            // A failing branch is only logged. This stub does not retry it.
            logger.error("global session " + session + " branch " + branch[1] + " failed: " + e);
        }
    }
}
