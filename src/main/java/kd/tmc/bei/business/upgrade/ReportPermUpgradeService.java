/*
 * Supplies the base AbstractAuthUpgradeService with a single mapping row for the
 * bei_report_balance_qing form.
 */
package kd.tmc.bei.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

/**
 * <p>余额报表-权限升级服务类
 *
 */
public class ReportPermUpgradeService extends AbstractAuthUpgradeService {

    private static final String QUERY_PERM_ID = "47150e89000000ac";//业务查询权限点
    private static final String EXPORT_PERM_ID = "4730fc9f000004ae";//业务导出权限点

    @Override
    protected List<Object[]> getAppIdEntNumMapObjList() {
        // The row reads: form, QUERY_PERM_ID, same form, EXPORT_PERM_ID, then an empty Long[]. It
        // is followed by an empty array.
        return Arrays.asList(new Object[]{"bei_report_balance_qing", QUERY_PERM_ID, "bei_report_balance_qing",
                EXPORT_PERM_ID, new Long[]{}}, new Object[]{});
    }
}
