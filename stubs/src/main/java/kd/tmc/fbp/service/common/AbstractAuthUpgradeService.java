// Stand-in for the shared treasury framework's permission upgrade base: grants the mapped items after the SQL.
package kd.tmc.fbp.service.common;

import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractAuthUpgradeService implements IUpgradeService {
    /** Rows {old form, old item, new form, new item, security entry ids}; empty rows are skipped. */
    protected abstract List<Object[]> getAppIdEntNumMapObjList();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            PermissionServiceHelper.appendPermItemAuthUpgrade(getAppIdEntNumMapObjList(), new StringBuilder());
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
