/*
 * Provides a lazily created singleton factory and a static accessor returning the
 * WorkBenchServiceImpl singleton.
 */
package kd.tmc.bei.business.service.factory;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.service.factory.impl.WorkBenchServiceImpl;

/**
 * description:工作台入账
 *
 */
public class WorkBenchServiceFactory {

    static  final class Singleton {
        private static WorkBenchServiceFactory instance = new WorkBenchServiceFactory();
    }

    public static WorkBenchServiceFactory getInstance() {
        return Singleton.instance;
    }

    /**
     * WorkBenchService implementation class of single case
     */
    @SdkDeprecated
    public static WorkBenchServiceImpl getWorkBenchService() {
        // Returns the concrete class rather than an interface, so callers can also reach checkMax
        // and MAX_COUNT.
        return WorkBenchServiceImpl.getInstance();
    }
}
