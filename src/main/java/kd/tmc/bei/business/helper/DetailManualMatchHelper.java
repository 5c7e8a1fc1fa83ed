/*
 * List-side helpers that start manual matching of transaction details and open the cas_manualmatch
 * form in a new main tab. verifySameOrg runs before the operation and passes the selection on only
 * when every row shares one company. bizBillMatchDetail runs after the operation and reads its
 * noMatchBillNo variable to choose between opening the form directly and asking the user first.
 * When some rows are skipped, the remaining ids go into the page cache under manualmatchid and the
 * confirm box reports back through callBackId, so confirmBizBillMatchDetail must follow in the
 * same page.
 */
package kd.tmc.bei.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 人工发起匹配
 */
public class DetailManualMatchHelper {
    /**
     * 人工匹配确认框回调标识
     */
    public static final String callBackId = "CONFIRM_MANUALMATCH";

    /**
     * 人工发起匹配-列表按钮校验是否同一组织
     *
     * @param selectedRows 选中实体
     * @param entityName   实体名称
     * @param view         界面
     * @param args         参数
     */
    public static void verifySameOrg(ListSelectedRowCollection selectedRows, String entityName, IFormView view,
                                     BeforeDoOperationEventArgs args) {
        // A single selected row cannot span two companies, so the query only runs for two or more
        // rows.
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if (selectedRowPks.length > 1) {
            DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id,company"
                    , new QFilter[]{new QFilter("id", "in", selectedRowPks)});
            // Collecting company ids into a set makes the check count distinct companies, e.g.
            // three rows from companies 1, 1 and 2 give a set of size 2 and the operation is
            // cancelled.
            Set<Long> orgIds = bills.stream().map(r -> r.getLong("company")).collect(Collectors.toSet());
            if (orgIds.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("请选择同一组织数据发起匹配。", "DetailManualMatchHelper_0", "tmc-bei-business"));
                args.setCancel(true);
                return;
            }
        }
        // The selection reaches the operation only on this path; a cancelled operation never
        // receives the rows.
        args.getListSelectedData().addAll(selectedRows);
    }

    public static void bizBillMatchDetail(IFormView view,
                                          AfterDoOperationEventArgs e,
                                          ListSelectedRowCollection selectedRows,
                                          IFormPlugin listener,
                                          String entityName,
                                          String fields) {
        AbstractOperate op = (AbstractOperate) e.getSource();
        // The operation reports the details it skipped as a JSON object of id to bill number in
        // the noMatchBillNo option variable; a missing variable is treated the same as an empty
        // map.
        String noMatchBillNoStr = op.getOption().containsVariable("noMatchBillNo") ? op.getOption().getVariableValue("noMatchBillNo") : null;
        // 无需匹配的单据
        LinkedHashMap<Long, String> noMatchBillMap = StringUtils.isNotEmpty(noMatchBillNoStr) ? JSON.parseObject(noMatchBillNoStr, LinkedHashMap.class) : new LinkedHashMap<>();
        // When every selected row was skipped there is nothing left to match, e.g. 3 selected and
        // 3 skipped, so only a tip is shown and no form opens.
        if (!selectedRows.isEmpty() && noMatchBillMap.size() == selectedRows.size()) {
            view.showTipNotification(ResManager.loadKDString("所选交易明细无需匹配业务单据或者已经通知认领。", "DetailManualMatchHelper_1", "tmc-bei-business"));
            return;
        }
        // A missing operation result counts as failure, so the direct-open path below then needs
        // an empty selection.
        boolean isSuccess = e.getOperationResult() == null ? false : e.getOperationResult().isSuccess();
        boolean selectedPass = isSuccess && noMatchBillMap.isEmpty();
        // The form opens directly with no selection or after a clean success; if the operation
        // failed and nothing was skipped, neither branch runs and nothing opens.
        if (selectedRows.isEmpty() || selectedPass) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_manualmatch");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setCustomParam("ismergerows", false);
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // Prefilled filters are set only when there are ids to read them from; an empty
            // selection opens the form unfiltered.
            if (selectedPass && pks.length > 0) {
                setFspCustomParams(fsp, entityName, fields, pks);
            }
            view.showForm(fsp);
        } else if (!noMatchBillMap.isEmpty()) {
            // Example: 3 selected ids with 1 skipped leave 2 ids, which are cached for the confirm
            // callback to reopen with.
            Set<Object> selectedIdSet = Stream.of(selectedRows.getPrimaryKeyValues()).collect(Collectors.toSet());
            Set<Long> noMatchIdSet = noMatchBillMap.keySet();
            selectedIdSet.removeAll(noMatchIdSet);
            view.getPageCache().put("manualmatchid", JSON.toJSONString(selectedIdSet));
            List<String> noMatchBillNoMsg = new ArrayList<>(noMatchBillMap.size());
            for (String value : noMatchBillMap.values()) {
                String tip = String.format(ResManager.loadKDString("%s 无需匹配业务单据或者已经通知认领。", "DetailManualMatchHelper_2", "tmc-bei-business"), value);
                noMatchBillNoMsg.add(tip);
            }
            String detail = String.join("\r\n", noMatchBillNoMsg);
            String title = ResManager.loadKDString(
                    "所选数据中存在无需匹配业务单据或已经通知认领的交易明细，点击“是”，可针对需要匹配的交易明细发起匹配；点击“否”，返回列表界面重新选择交易明细发起匹配。"
                    , "DetailManualMatchHelper_3", "tmc-bei-business");
            // The callback goes to the given plugin with callBackId, and that plugin is expected
            // to call confirmBizBillMatchDetail.
            view.showConfirm(title, detail, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(callBackId, listener));
        }
    }

    /**
     * Rebuilds the form opening from the ids cached by bizBillMatchDetail and takes the entity
     * name from the list view's bill form id, because the original operation arguments are no
     * longer available in the callback.
     */
    public static void confirmBizBillMatchDetail(IFormView view, MessageBoxClosedEvent messageBoxClosedEvent, String fields) {
        String billFormId = ((ListView) messageBoxClosedEvent.getSource()).getBillFormId();
        String manualMatchIdStr = view.getPageCache().get("manualmatchid");
        Set<Long> manualMatchIdSet = JSON.parseObject(manualMatchIdStr, Set.class);
        Object[] pks = manualMatchIdSet.toArray();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_manualmatch");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("ismergerows", false);
        // If every remaining id was removed the cached set is empty, and the form opens without
        // filters.
        if (pks.length > 0) {
            setFspCustomParams(fsp, billFormId, fields, pks);
        }
        view.showForm(fsp);
    }

    /**
     * fields must list at least three comma-separated names in the order org, bank account,
     * currency, because they are read by position 0, 1 and 2; the second and third must hold Long
     * values for the casts.
     */
    private static void setFspCustomParams(FormShowParameter fsp, String entityName, String fields, Object[] pks) {
        DynamicObjectCollection bill = QueryServiceHelper.query(entityName, "id," + fields,
                new QFilter[]{new QFilter("id", "in", pks)});
        String[] fieldArr = fields.split(",");
        Set<Object> orgId = bill.stream().map(b -> b.get(fieldArr[0])).collect(Collectors.toSet());
        Set<Long> acctBankId = bill.stream().map(b -> (Long) b.get(fieldArr[1])).collect(Collectors.toSet());
        Set<Long> currencyId = bill.stream().map(b -> (Long) b.get(fieldArr[2])).collect(Collectors.toSet());
        // Only one org value is passed; verifySameOrg leaves at most one distinct company, so the
        // first set element stands for all rows.
        fsp.setCustomParam("filter_org", orgId.toArray()[0]);
        fsp.setCustomParam("filter_accountbank", acctBankId);
        fsp.setCustomParam("filter_currency", currencyId);
        // The chosen transaction detail ids are passed as a list so the opened form can limit
        // itself to them.
        fsp.setCustomParam("transdetailid", Arrays.asList(pks));
    }
}
