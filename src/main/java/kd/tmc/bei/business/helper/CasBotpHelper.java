/*
 * Reads, writes and removes links between upstream and downstream bills, which are kept in two
 * places. One is the shared T_BOTP_BillTracker table on the basedata route; the other is a pair of
 * business tables (tracker table "tc" and link table "lk") taken from the target entity's link
 * set. batchSaveRelation and saveRelation fill tc and lk on the caller's route, then insert
 * tracker rows inside a separate new transaction. deleteRation mirrors this: it reads tracker
 * rows, resolves their table ids through T_META_EntityInfo, filters them and removes each pair
 * from tc, lk and the tracker table. The remaining methods look up linked bills through
 * BFTrackerServiceHelper or group transaction details by linked bill.
 */
package kd.tmc.bei.business.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.bei.common.constants.CasBFRow;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no fields; every member is static, so each call works straight against the database and
 * metadata cache.
 */
public class CasBotpHelper {

    /**
     * 查询上下游中间表
     *
     * @param id 单据主键
     * @param isLinkUp 是否为链接上游
     */
    private static List<CasBFRow> getLinkedBill(Long id, boolean isLinkUp) {
        // The flag only picks the matched column: linking up matches the bill as target
        // (FTBILLID), so each row's source side is its upstream bill; otherwise the bill is
        // matched as source.
        String sql = null;
        List<SqlParameter> params = new ArrayList<>();
        if (isLinkUp) {
            sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FTBILLID= ?";
            params.add(new SqlParameter(":FTBILLID", java.sql.Types.BIGINT, id));
        } else {
            sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FSBILLID= ?";
            params.add(new SqlParameter(":FSBILLID", java.sql.Types.BIGINT, id));
        }
        ResultSetHandler<List<CasBFRow>> action = new ResultSetHandler<List<CasBFRow>>() {
            @Override
            public List<CasBFRow> handle(ResultSet rs) throws Exception {
                List<CasBFRow> rowIds = new ArrayList<>(10);
                while (rs.next()) {
                    // JDBC getLong yields 0 for SQL NULL, so an absent value arrives as 0L rather
                    // than null.
                    Long id = rs.getLong("FID");
                    Long sTableId = rs.getLong("FSTABLEID");
                    Long sBillId = rs.getLong("FSBILLID");
                    Long tTableId = rs.getLong("FTTABLEID");
                    Long tBillId = rs.getLong("FTBILLID");
                    // Constructor order is id, source bill, source table, target table, target
                    // bill, the same order batchSaveRelation uses.
                    CasBFRow rowId = new CasBFRow(id, sBillId, sTableId, tTableId, tBillId);
                    rowIds.add(rowId);
                }
                return rowIds;
            }
        };
        return DB.query(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]), action);
    }

    /**
     * 根据id 查询下游记录
     */
    @Deprecated
    public static List<Map<String, Object>> gettargetBill(Long id) {
        // Produces one map per downstream tracker row, with keys id (target bill), entity,
        // sourceEntity and sourceBillId; each row costs two metadata queries, one per table id.
        List<CasBFRow> list = getLinkedBill(id, false);
        List<Map<String, Object>> result = new ArrayList<>(list.size());
        Map<String, Object> temp = null;
        for (int i = 0; i < list.size(); i++) {
            temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            result.add(temp);
        }
        return result;
    }

    /**
     * 通过entitykey获取table
     */
    public static Long getTableIdByEntityKey(String entityName) {
        // Only the first T_META_EntityInfo row with a matching FEntityKey is read, and its
        // FTableId is returned.
        SqlParameter[] parameters = new SqlParameter[1];
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId, FEntityKey, FTableId ");
        sBuilder.append("FROM T_META_EntityInfo ");
        sBuilder.append("WHERE FEntityKey = ? ");
        parameters[0] = new SqlParameter(":FEntityKey", java.sql.Types.VARCHAR, entityName);
        ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {

            @Override
            public TableDefine handle(ResultSet rs) throws Exception {
                TableDefine tableDefine = null;
                if (rs.next()) {
                    tableDefine = new TableDefine();
                    tableDefine.setEntityNumber(rs.getString("FId"));
                    // The key is copied from the argument rather than the row, since the WHERE
                    // clause already fixes it.
                    tableDefine.setEntityKey(entityName);
                    tableDefine.setTableId(rs.getLong("FTableId"));
                }
                return tableDefine;
            }
        };
        TableDefine tableDefine = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
        return tableDefine.getTableId();
    }

    /**
     * 根据table获取enitykey
     */
    public static String getEntiKeyByTableId(Long tableId) {
        SqlParameter[] parameters = new SqlParameter[1];
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId, FEntityKey, FTableId ");
        sBuilder.append("FROM T_META_EntityInfo ");
        sBuilder.append("WHERE FTableId = ? ");
        parameters[0] = new SqlParameter(":FTableId", java.sql.Types.BIGINT, tableId);
        ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {

            @Override
            public TableDefine handle(ResultSet rs) throws Exception {
                TableDefine tableDefine = null;
                if (rs.next()) {
                    tableDefine = new TableDefine();
                    tableDefine.setEntityNumber(rs.getString("FId"));
                    tableDefine.setEntityKey(rs.getString("FEntityKey"));
                    // The table id is copied from the argument, as the WHERE clause already fixes
                    // it.
                    tableDefine.setTableId(tableId);
                }
                return tableDefine;
            }
        };
        TableDefine tableDefine = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
        // Returns the value read from the FId column, stored as the entity number; deleteRation
        // compares this value with caller keys and passes it on to EntityMetadataCache.getLinkSet.
        return tableDefine.getEntityNumber();
    }

    /**
     * 根据对应关系表的数据，进行上下游关系删除
     *
     * @param map
     */
    private static void deleteRation(Map<String, Object> map) {
        //删除对应关系表数据
        Long FSBillId = (Long) map.get("sourceBillId");
        Long FTBILLID = (Long) map.get("id");
        String sBuilder = "";
        List<SqlParameter> params = new ArrayList<>();
        // Both ids are matched, so other links of either bill stay in T_BOTP_BillTracker; tc and
        // lk rows are handled by deleteDBRation.
        sBuilder = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
        params.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
        params.add(new SqlParameter(":FTBillId", java.sql.Types.BIGINT, FTBILLID));
        DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * 删除单据的上下游关联关系（业务中间表及系统关系表）
     *
     * @param dbRoute
     * @param pk
     * @param entityKeys
     */
    public static void deleteRation(DBRoute dbRoute, Object pk, Boolean isLinkUp, String... entityKeys) {
        //查找pk的关联数据
        List<CasBFRow> list;
        // Null means both directions: rows where pk is the target are read first, then rows where
        // pk is the source are appended to the same list.
        if (isLinkUp != null) {
            list = getLinkedBill((Long) pk, isLinkUp);
        } else {
            list = getLinkedBill((Long) pk, true);
            list.addAll(getLinkedBill((Long) pk, false));
        }
        // Each tracker row becomes the same four-key map gettargetBill builds, with id as the
        // target bill and sourceBillId as the source bill.
        List<Map<String, Object>> source = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> temp = new HashMap<>(4);
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            source.add(temp);
        }
        List<Map<String, Object>> relations = new ArrayList<>(source);
        // With no entity keys, every found link is removed through dbRoute; otherwise a link goes
        // only when one of the keys matches the side that isLinkUp selects.
        if (entityKeys.length == 0) {//获取所有上下游
            for (int j = 0; j < relations.size(); j++) {
                deleteRation_NewMethod(dbRoute, relations.get(j));
            }
        } else {
            for (int i = 0; i < entityKeys.length; i++) {
                for (int j = 0; j < relations.size(); j++) {
                    String entityKey = (String) relations.get(j).get("entity");
                    String sourceEntityKey = (String) relations.get(j).get("sourceEntity");
                    // Both directions: a match on either the target or the source side is enough.
                    if (isLinkUp == null) {
                        if (entityKey.equals(entityKeys[i]) || sourceEntityKey.equals(entityKeys[i])) {
                            deleteRation_NewMethod(dbRoute, relations.get(j));
                        }
                    } else if (isLinkUp && sourceEntityKey.equals(entityKeys[i])) {
                        deleteRation_NewMethod(dbRoute, relations.get(j));
                    } else if (!isLinkUp && entityKey.equals(entityKeys[i])) {
                        deleteRation_NewMethod(dbRoute, relations.get(j));
                    }
                }
            }
        }
    }

    /**
     * 只针对当前的上下游单据，解除tracker和lk的对应关系
     */
    private static void deleteRation_NewMethod(DBRoute dbRoute, Map<String, Object> map) {
        // The link set comes from the target side's entity value, because tc and lk belong to the
        // target entity.
        String entityKey = (String) map.get("entity");

        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityKey);
        //tc表名
        String tc = linkSet.getTrackerTable();
        String lk = null;
        List<LinkSetItemElement> items = linkSet.getItems();
        // Only the first link item's table is used as lk, whereas saveRelation picks the item
        // whose parent entity key equals the target entity.
        if (items != null && items.size() > 0) {
            lk = items.get(0).getTableName();
            // tc and lk rows are removed in the caller's current transaction; the tracker row is
            // then deleted in its own transaction from TX.requiresNew, so that step does not
            // follow the outer transaction's outcome.
            deleteDBRation(dbRoute, map, tc, lk);
            try(TXHandle h =  TX.requiresNew()){
                deleteRation(map);
            }
        } else {
            // A link set with no items stops the call before any row of this link is deleted.
            throw new KDException(new ErrorCode("CASBOTPERROR",entityKey+ ResManager.loadKDString("没有定义lk表，请在目标单据设计页面配置。","CasBotpHelper_0",
                    "tmc-bei-business", new Object[0])));
        }
    }

    /**
     * Deletes one source/target pair from the business tables: in tc the target bill is matched
     * through FTId and in lk through FId, the same columns saveBizRelation fills with the target
     * bill id. FSBillId is also matched, so other links of the target bill survive.
     */
    private static void deleteDBRation(DBRoute dbRoute, Map<String, Object> map, String tc, String lk) {
        //删除对应关系表数据

        Long FSBillId = (Long) map.get("sourceBillId");
        Long FTBILLID = (Long) map.get("id");

        String sBuilder_tc = "";
        List<SqlParameter> params_tc = new ArrayList<>();
        sBuilder_tc = "delete from  " + tc + " where FSBillId= ? and FTId= ?";
        params_tc.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
        params_tc.add(new SqlParameter(":FTId", java.sql.Types.BIGINT, FTBILLID));

        DB.execute(dbRoute, sBuilder_tc, params_tc.toArray(new SqlParameter[params_tc.size()]));

        String sBuilder_lk = "";
        List<SqlParameter> params_lk = new ArrayList<>();
        sBuilder_lk = "delete from  " + lk + " where FSBillId= ? and FId= ?";
        params_lk.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
        params_lk.add(new SqlParameter(":FId", java.sql.Types.BIGINT, FTBILLID));

        DB.execute(dbRoute, sBuilder_lk, params_lk.toArray(new SqlParameter[params_lk.size()]));
    }

    /**
     * 批量生成上下游关系
     *
     * @param targetDBRoute 目标单据的dbRoute
     * @param sourceEntityKey 上游单据的entityKey
     * @param targetEntityKey 下游单据的entityKey
     * @param srcTarIds Pair<srcId,TargetId>
     */
    public static void batchSaveRelation(DBRoute targetDBRoute, String sourceEntityKey, String targetEntityKey, List<Pair<Long, Long>> srcTarIds) {
        //获取对应实体的表id
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(srcTarIds.size());
        // Each pair's key is the source bill id and its value the target bill id. Each pair gets a
        // new global id, which saveSysRelation writes as the tracker row's FID. An empty list
        // still performs both table-id lookups and passes an empty batch on.
        for (Pair<Long, Long> srcTarId : srcTarIds) {
            //获取主键id
            long pk = DBServiceHelper.genGlobalLongId();
            //组装上下游实体和数据对应数据
            CasBFRow row = new CasBFRow(pk, srcTarId.getKey(), sourceTableId, targetTableId, srcTarId.getValue());
            rows.add(row);
        }
        saveRelation(targetDBRoute, rows, targetEntityKey);
    }

    /**
     * 批量生成上下游关系对应表数据
     *
     * @param targetDBRoute
     * @param rows
     */
    public static void saveRelation(DBRoute targetDBRoute, List<CasBFRow> rows, String targetEntityKey) {
        //根据business端的中间表生成方式
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityKey);
        //tc表名
        String tc = linkSet.getTrackerTable();
        String lk = null;
        // lk is the first link item whose parent entity key equals the target entity, compared
        // ignoring case; when none matches, nothing is written and an error is raised.
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            if (StringUtils.equalsIgnoreCase(linkEntry.getParentEntityKey(), targetEntityKey)) {
                lk = linkEntry.getTableName();
                break;
            }
        }
        if (lk == null) {
            throw new KDException(new ErrorCode("CAS_BOTP_ERROR", String.format(ResManager.loadKDString("%s没有定义lk表，请在设计页面配置！","CasBotpHelper_6",
                    "fi-cas-common", new Object[0]),targetEntityKey)));
        }

        // Business tables are written first, on targetDBRoute in the caller's transaction. The
        // tracker rows are then inserted in a new transaction, so their commit does not depend on
        // the caller's transaction.
        saveBizRelation(targetDBRoute, rows, tc, lk);

        try(TXHandle h =  TX.requiresNew()){
            saveSysRelation(rows);
        }
    }

    /**
     * 保存业务下上下游单据关联
     *
     * @param dbRoute
     */
    private static void saveBizRelation(DBRoute dbRoute, List<CasBFRow> rows, String tc, String lk) {
        // Three parallel batches are built, one parameter array per row: tc inserts, lk deletes
        // and lk inserts.
        List<Object[]> tcBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> lkBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> deleteBatchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params_tc = new ArrayList<>(10);
        List<SqlParameter> params_lk = new ArrayList<>(10);
        List<SqlParameter> delParams_lk = new ArrayList<>(10);
        for (CasBFRow row : rows) {
            // The lists are reused, but toArray copies each into a fresh array before the next
            // clear, so earlier batch entries keep their values.
            params_tc.clear();
            params_lk.clear();
            delParams_lk.clear();
            //保存tc
            Long id_tc = DBServiceHelper.genGlobalLongId();
            Long FTBillId = row.getTbillId();
            Long FTTableId = row.gettTableId();
            // FTId repeats the target bill id and FSId the source bill id, so the entry-level
            // columns carry the same values as the bill-level ones.
            Long FTId = row.getTbillId();
            Long FSBillId = row.getsBillid();
            Long FSTableId = row.getsTableId();
            Long FSId = row.getsBillid();
            // The statement uses positional placeholders, so the add order must follow its column
            // list: FID, FTBillId, FTTableId, FTId, FSBillId, FSTableId, FSId.
            params_tc.add(new SqlParameter(":FID", java.sql.Types.BIGINT, id_tc));
            params_tc.add(new SqlParameter(":FTBillId", java.sql.Types.BIGINT, FTBillId));
            params_tc.add(new SqlParameter(":FTTableId", java.sql.Types.BIGINT, FTTableId));
            params_tc.add(new SqlParameter(":FTId", java.sql.Types.BIGINT, FTId));
            params_tc.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
            params_tc.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, FSTableId));
            params_tc.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, FSId));
            tcBatchParameters.add(params_tc.toArray(new SqlParameter[params_tc.size()]));
            //保存lk
            Long id_lk = DBServiceHelper.genGlobalLongId();
            //tlk设置
            params_lk.add(new SqlParameter(":FId", java.sql.Types.BIGINT, FTId));
            params_lk.add(new SqlParameter(":FPKId", java.sql.Types.BIGINT, id_lk));
            params_lk.add(new SqlParameter(":FSeq", java.sql.Types.INTEGER, 1));//目前固定
            params_lk.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, FSTableId));
            params_lk.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
            params_lk.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, FSBillId));
            lkBatchParameters.add(params_lk.toArray(new SqlParameter[params_lk.size()]));
            // The delete key is the lk insert's values minus FPKId and FSeq, so an existing lk row
            // for the same pair is cleared before the new one is written.
            delParams_lk.add(new SqlParameter(":FId", java.sql.Types.BIGINT, FTId));
            delParams_lk.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, FSTableId));
            delParams_lk.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, FSBillId));
            delParams_lk.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, FSBillId));
            deleteBatchParameters.add(delParams_lk.toArray(new SqlParameter[delParams_lk.size()]));
        }
        // Execution order is tc insert, then lk delete, then lk insert; running the delete after
        // the insert would also match and remove the new lk rows.
        String sBuilder_tc = "INSERT INTO " + tc + " (FID, FTBillId, FTTableId," + "FTId,FSBillId,FSTableId,FSId) VALUES (?, ?,?,?, ?,?,?)";
        DB.executeBatch(dbRoute, sBuilder_tc, tcBatchParameters);
        String delete_lk = "delete from  " + lk + " where  FId= ? and FSTableId=? and FSBillId=? and FSId=?";
        DB.executeBatch(dbRoute, delete_lk, deleteBatchParameters);
        String sBuilder_lk = "INSERT INTO " + lk + " (FId, FPKId, FSeq,FSTableId,FSBillId,FSId) VALUES (?, ?,?,?, ?,?)";
        DB.executeBatch(dbRoute, sBuilder_lk, lkBatchParameters);
    }

    /**
     * 保存系统下链路关联
     *
     * @param rows
     */
    private static void saveSysRelation(List<CasBFRow> rows) {
        List<Object[]> batchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params = new ArrayList<>(10);
        for (CasBFRow row : rows) {
            params.clear();
            // FID is the id already carried by the CasBFRow, not a new one, so callers of
            // saveRelation must supply distinct row ids.
            params.add(new SqlParameter(":FID", java.sql.Types.BIGINT, row.getId()));
            params.add(new SqlParameter(":FSTABLEID", java.sql.Types.BIGINT, row.getsTableId()));
            params.add(new SqlParameter(":FSBILLID", java.sql.Types.BIGINT, row.getsBillid()));
            params.add(new SqlParameter(":FTTABLEID", java.sql.Types.BIGINT, row.gettTableId()));
            params.add(new SqlParameter(":FTBILLID", java.sql.Types.BIGINT, row.getTbillId()));
            // Each row gets its own current timestamp, bound with the java.sql.Types.DATE type.
            params.add(new SqlParameter(":FCREATETIME", java.sql.Types.DATE, new Date()));
            batchParameters.add(params.toArray(new SqlParameter[params.size()]));
        }
        String sBuilder = "INSERT INTO T_BOTP_BillTracker (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID, FCREATETIME) " + "VALUES (?, ?, ?, ?, ?, ?)";
        DB.executeBatch(DBRoute.basedata, sBuilder, batchParameters);
    }

    /**
     * 由目标单据查找源单据
     *
     * @param destBillId 目标单据ID
     * @param destEntityKey 目标单据实体主键
     * @param srcEntityKey 源单据实体主键
     * @return 返回源单据的id集合
     */
    public static Set<Long> getSrcBillByDestBill(Long destBillId, String destEntityKey, String srcEntityKey) {
        // findSourceBills groups source bill ids by entity key; only the set stored under
        // srcEntityKey is returned.
        Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(destEntityKey, new Long[]{destBillId});
        Set<Map.Entry<String, HashSet<Long>>> entrySet = srcBills.entrySet();
        for (Map.Entry<String, HashSet<Long>> entry : entrySet) {
            String key = entry.getKey();
            HashSet<Long> value = entry.getValue();
            if (srcEntityKey.equals(key)) {
                return value;
            }
        }
        // Null, not an empty set, means the bill has no source bills of that entity, so callers
        // must test for null.
        return null;
    }

    /**
     * 由源单据查找目标单据
     *
     * @param srcBillId 源单据ID
     * @param srcEntityKey 源单据实体主键
     * @param destEntityKey 目标单据实体主键
     * @return 返回目标单据的id集合
     */
    public static Set<Long> getDestBillBySrcBill(Long srcBillId, String srcEntityKey, String destEntityKey) {
        // findTargetBills groups target bill ids by entity key; the set for destEntityKey is
        // returned, or null when there is none.
        Map<String, HashSet<Long>> destBills = BFTrackerServiceHelper.findTargetBills(srcEntityKey, new Long[]{srcBillId});
        Set<Map.Entry<String, HashSet<Long>>> entrySet = destBills.entrySet();
        for (Map.Entry<String, HashSet<Long>> entry : entrySet) {
            String key = entry.getKey();
            HashSet<Long> value = entry.getValue();
            if (destEntityKey.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 由关联单据查找交易明细
     *
     * @param pkIds 关联单据主键
     * @param entityId 业务对象标识
     * @return 返回交易明细的id集合
     */
    public static Map<Long, Set<Long>> getBotpTransDetails(Set<Long> pkIds, String entityId) {
        // Matches details whose recedbillentry lines point at one of pkIds with bill type
        // entityId; only id and the linked bill id are read afterwards.
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas",
                "id,receredway,debitamount,creditamount,recedbillentry.e_recedbillid",
                new QFilter("recedbillentry.e_recedbillid", "in", pkIds).and(new QFilter("recedbillentry.e_recedbilltype", "=", entityId))
                    .toArray());
        if (EmptyUtil.isNoEmpty(transDetails)) {
            // Groups detail ids by linked bill id. For example, rows (id 7, bill 100), (id 8, bill
            // 100) and (id 9, bill 200) give {100=[7,8], 200=[9]}. A detail matched through
            // several entry lines is listed under each of their bills.
            return transDetails.stream().collect(Collectors.groupingBy(o -> o.getLong("recedbillentry.e_recedbillid"), Collectors.mapping(v -> v.getLong("id"), Collectors.toSet())));
        }
        // When nothing matches, a new mutable empty map is returned rather than null.
        return new HashMap<>();
    }

    /**
     * 由目标单据获取脏源单据
     */
    public static void getDirtSrcBillByDestBill(Map<Long, Set<Long>> result, Set<Long> billIds, String destEntityKey, Set<String> srcEntityKeySet) {
        // Fills the caller's result map in place instead of returning one; nothing is added when
        // findDirtSourceBills finds no rows.
        Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(destEntityKey, billIds.toArray(new Long[0]));
        if (EmptyUtil.isNoEmpty(dirtSourceBills)) {
            // 根据源单据的entityKey获取对应的主表id
            Set<Long> mainTableIdSet = new HashSet<>(srcEntityKeySet.size());
            // Each source entity key is turned into its main table id via loadTableDefine, with
            // the key used as both arguments. Rows are later filtered by these table ids, not by
            // entity key.
            for (String srcEntityKey : srcEntityKeySet) {
                TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcEntityKey, srcEntityKey);
                Long mainTableId = tableDefine.getTableId();
                mainTableIdSet.add(mainTableId);
            }
            // Reached only when srcEntityKeySet is empty, in which case result is left untouched.
            if (mainTableIdSet.isEmpty()) {
                return;
            }
            for (Map.Entry<Long, List<BFRow>> entry : dirtSourceBills.entrySet()) {
                Set<Long> billIdSet = new HashSet<>(16);
                List<BFRow> rowList = entry.getValue();
                for (BFRow bfRow : rowList) {
                    // Only the source side of each row is checked; its bill id is kept when its
                    // main table belongs to a requested source entity.
                    BFRowId sbf = bfRow.getSId();
                    Long sbfmainTableId = sbf.getMainTableId();
                    if (mainTableIdSet.contains(sbfmainTableId)) {
                        billIdSet.add(sbf.getBillId());
                    }
                }
                if (!billIdSet.isEmpty()) {
                    Long srcId = entry.getKey();
                    // Ids merge into any existing set for the key, so repeated calls accumulate.
                    // For example, result {5=[1]} plus kept ids [2,3] under key 5 becomes
                    // {5=[1,2,3]}.
                    Set<Long> targetIdSet = result.getOrDefault(srcId, new HashSet<>(16));
                    targetIdSet.addAll(billIdSet);
                    result.put(srcId, targetIdSet);
                }
            }
        }
    }
}
