/*
 * Moves permission grants on the bei_intelrec form from old permission items to new ones, in five
 * sequential steps after the upgrade SQL. Each step passes one mapping row and a shared
 * StringBuilder to PermissionServiceHelper.appendPermItemAuthUpgrade, then logs what the helper
 * wrote. A failure ends the sequence and is reported through the returned UpgradeResult.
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
 * <p>智能收款平台-权限升级服务类
 *
 */
public class InterRecPermissionUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(InterRecPermissionUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Level "warning" is set up front. Only the catch block changes the success flag and error
        // text.
        result.setEl("warning");
        // Used as both the source and the target form in every row.
        String formId = "bei_intelrec";//智能收款平台ID
        // Row layout: source form, old item id, target form, new item id, and a Long[] holding
        // PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID. An empty array always follows the row in
        // the list.
        try {
            //业务权限点迁移，查询->追踪单操作权限
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{formId, "47150e89000000ac", formId,
                            "5/C+679I8T8Z", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{});
            // Shared by all steps, so each later step resets its length to zero first.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} track down bill perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            //创建单据的标出再付标志 - 通知->取消标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0XSS0TYLT0CV", formId, "4=Y+BQLCHQ5K", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            // Without this reset, each log line would repeat the helper output of every earlier
            // step.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} notice -> cancel mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            //创建单据的标出再付标志 - 手工制单->取消标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0PV8825N0C15", formId, "4=Y+BQLCHQ5K", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} hand -> cancel mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            //创建单据的标出再付标志 - 通知->标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0XSS0TYLT0CV", formId, "4=Y+5YTIPKMV", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} notice -> mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            //创建单据的标出再付标志 - 手工制单->标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0PV8825N0C15", formId, "4=Y+5YTIPKMV", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} hand -> mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());
        } catch (Exception e) {
            // If, for example, the fourth call throws, the first three migrations stay applied and
            // the fifth is skipped. The exception message goes on the result and the full trace
            // goes to the log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("bei_intelrec perm upgrade error: ", e);
        }
        // Always returned normally, because nothing is rethrown from the catch block.
        return result;
    }


}
