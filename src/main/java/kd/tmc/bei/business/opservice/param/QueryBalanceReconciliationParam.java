/*
 * Parameter of a reconciliation state sync: the account, currency and month of the record.
 */
package kd.tmc.bei.business.opservice.param;

public class QueryBalanceReconciliationParam extends BalanceReconciliationParam {
}
