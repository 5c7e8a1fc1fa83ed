/*
 * Checks on a transaction detail that the download uses: whether business is linked to it, which
 * of the company's own accounts its counterparty account is, and whether it moves money between
 * the company's own accounts.
 */
package kd.tmc.bei.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailHelper {

    /**
     * True while the detail is not posted, not received and not written off.
     */
    public static boolean noneBusiness(DynamicObject transDetail) {
        String writeOffStatus = transDetail.getString("writeoffstatus");
        return !transDetail.getBoolean("isreced")
                && ReceredtypeEnum.Pending.getValue().equals(transDetail.getString("receredtype"))
                && (EmptyUtil.isEmpty(writeOffStatus) || WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus));
    }

    /**
     * The id of the bank account with the counterparty's number, 0 when there is none.
     */
    public static Object getOppRelAcct(String oppBankNumber) {
        if (EmptyUtil.isEmpty(oppBankNumber)) {
            return 0L;
        }
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks", "id",
                new QFilter[]{new QFilter("bankaccountnumber", "=", oppBankNumber)});
        return acct == null ? 0L : acct.getLong("id");
    }

    /**
     * True when the counterparty account is another account of the detail's company.
     */
    public static boolean updateSynonym(DynamicObject transDetail, DynamicObject bankAcct, DynamicObject company) {
        String oppBankNumber = transDetail.getString("oppbanknumber");
        if (EmptyUtil.isEmpty(oppBankNumber) || company == null || bankAcct == null
                || oppBankNumber.equals(bankAcct.getString("bankaccountnumber"))) {
            return false;
        }
        QFilter filter = new QFilter("bankaccountnumber", "=", oppBankNumber);
        filter.and(new QFilter("company", "=", company.getPkValue()).or("createorg", "=", company.getPkValue()));
        return QueryServiceHelper.queryOne("bd_accountbanks", "id", new QFilter[]{filter}) != null;
    }
}
