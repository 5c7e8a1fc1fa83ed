/*
 * Bank category of a bank account: the category of the account's bank.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BankCateHelper {
    public static Long getBankCateId(DynamicObject bankAcct) {
        DynamicObject bank = bankAcct == null ? null : bankAcct.getDynamicObject("bank");
        DynamicObject bankCate = bank == null ? null : bank.getDynamicObject("bank_cate");
        return bankCate == null ? null : (Long) bankCate.getPkValue();
    }
}
