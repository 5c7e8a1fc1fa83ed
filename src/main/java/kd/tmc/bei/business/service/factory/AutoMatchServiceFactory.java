/*
 * Provides a lazily created singleton factory and a static accessor that returns the
 * AutoMatchServiceImpl singleton typed as IAutoMatchService.
 */
package kd.tmc.bei.business.service.factory;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.service.factory.impl.AutoMatchServiceImpl;

/**
 * description: 自动生单服务工厂
 */
public class AutoMatchServiceFactory {

    private static final class Singleton {
        private static final AutoMatchServiceFactory INSTANCE = new AutoMatchServiceFactory();
    }
    public static AutoMatchServiceFactory getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * 自动生单实现类的单例
     */
    @SdkDeprecated
    public static IAutoMatchService getAutoMatchService() {
        // Static, so callers do not need getInstance first; the factory object itself holds no
        // state.
        return AutoMatchServiceImpl.getInstance();
    }

}
