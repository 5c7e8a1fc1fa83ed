/*
 * Hands out the bank-enterprise service facade.
 */
package kd.tmc.bei.business.ebservice.api;

public class EBServiceFacadeFactory {

    private static final IEBServiceFacade BANK_SERVICE = new EBServiceFacadeImpl();

    public static IEBServiceFacade getBankService() {
        return BANK_SERVICE;
    }
}
