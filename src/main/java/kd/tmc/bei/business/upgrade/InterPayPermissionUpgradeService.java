/*
 * Moves permission grants on the bei_intelpay form from old permission items to new ones, in five
 * fixed steps that run after the upgrade SQL. Each step builds a one-row mapping list and hands
 * it, with a shared StringBuilder, to PermissionServiceHelper.appendPermItemAuthUpgrade. It then
 * logs the text the helper wrote into the builder. Any exception stops the remaining steps and is
 * recorded on the returned UpgradeResult.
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
 * <p>智能付款平台-权限升级服务类
 *
 */
public class InterPayPermissionUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(InterPayPermissionUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result starts at level "warning". The catch block below adds the error text and
        // success flag, so callers read the outcome from this one object.
        result.setEl("warning");
        // Every row uses this id as both source and target, so grants move between items within
        // the same form.
        String formId = "bei_intelpay";//智能付款平台ID
        // Each row reads: source form, old item id, target form, new item id, then a Long[]
        // holding PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID. Each list holds one such row
        // followed by an empty array.
        try {
            //业务权限点迁移，查询->追踪单操作权限
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{formId, "47150e89000000ac", formId,
                            "5/C+679I8T8Z", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{});
            // One builder serves all five steps, and each later step clears it before use.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} track down bill perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            // 创建单据的标出再付标志-通知->标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0XSS0TYLT0CV", formId, "4=Y+5YTIPKMV", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            // Cleared so this step's log line shows only its own helper output, not the text of
            // earlier steps as well.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} notice -> mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            //创建单据的标出再付标志-手工制单->标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0PV8825N0C15", formId, "4=Y+5YTIPKMV", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} hand -> mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            // 创建单据的标出再付标志-通知->取消标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0XSS0TYLT0CV", formId, "4=Y+BQLCHQ5K", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            // Old items 0XSS0TYLT0CV and 0PV8825N0C15 are each mapped to both 4=Y+5YTIPKMV and
            // 4=Y+BQLCHQ5K, which gives the four steps after the first.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} notice -> cancel mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());

            //创建单据的标出再付标志-手工制单->取消标记再付
            oldEntPerItem2NewMapList = Arrays.asList(new Object[]{formId,
                    "0PV8825N0C15", formId, "4=Y+BQLCHQ5K", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[]{});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} hand -> cancel mark renote perm upgrade finish："+" {}", formId, pProcessInfo.toString());
        } catch (Exception e) {
            // Steps run in order, so a failure in the third call leaves the first two migrations
            // applied and skips the rest. The message goes on the result and the stack trace goes
            // to the log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("bei_intelpay perm upgrade error: ", e);
        }
        // Returned whether or not a step failed, because the exception is never rethrown.
        return result;
    }


}
