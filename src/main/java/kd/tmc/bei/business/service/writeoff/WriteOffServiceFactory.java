/*
 * Provides a lazily created singleton factory and a static accessor returning the
 * WriteOffServiceImpl singleton as an IWriteOffService.
 */
package kd.tmc.bei.business.service.writeoff;

import kd.tmc.bei.business.service.writeoff.impl.WriteOffServiceImpl;

public class WriteOffServiceFactory {

    /**
     * 单例服务
     */
    private static final class Singleton {
        private static final WriteOffServiceFactory INSTANCE = new WriteOffServiceFactory();
    }

    /**
     * 获取单例工厂
     */
    public static WriteOffServiceFactory getInstance() {
        return Singleton.INSTANCE;
    }

    public static IWriteOffService getWriteOffService() {
        // Static, so it can be used without getInstance; each call returns the same service
        // instance that WriteOffServiceImpl provides.
        return WriteOffServiceImpl.getInstance();
    }

}
