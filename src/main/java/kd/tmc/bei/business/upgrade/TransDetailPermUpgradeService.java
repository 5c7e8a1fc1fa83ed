/*
 * Adds two permission items on the bei_transdetail_cas form, both taken from the same old item
 * 47150e89000000ac, in two steps after the upgrade SQL. Each step passes one mapping row and a
 * shared StringBuilder to PermissionServiceHelper.appendPermItemAuthUpgrade and logs the text the
 * helper wrote. An exception skips any remaining step and is recorded on the returned
 * UpgradeResult.
 */
package kd.tmc.bei.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p>交易明细权限升级服务类
 *
 */
public class TransDetailPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TransDetailPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Starts at level "warning"; only the catch block sets the error text and success flag.
        result.setEl("warning");
        // Serves as both source and target form, so the grants stay within this one form.
        String formId = "bei_transdetail_cas";//交易明细ID
        // Row layout: source form, old item id, target form, new item id, and a Long[] holding
        // PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID, followed by an empty array.
        try {
            //业务权限点迁移,查询->标记
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{formId, "47150e89000000ac", formId,
                            "4=Y+5YTIPKMV", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{});
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            //业务权限点迁移,查询->取消标记
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{formId, "47150e89000000ac", formId,
                            "4=Y+BQLCHQ5K", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{});
            // Reset so the second log line holds only the second step's output.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} cancel mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());
        } catch (Exception e) {
            // If the second call throws, the first mapping to 4=Y+5YTIPKMV stays applied. The
            // method still returns normally with the failure recorded.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("bei_transdetail_cas perm upgrade error: ", e);
        }
        return result;
    }


}
