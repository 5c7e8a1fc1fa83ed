// Stand-in for the platform's bill tracker: the links of T_BOTP_BillTracker, by entity (its table id) and bill ids.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class BFTrackerServiceHelper {
    /** The source bills of the target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return byEntity(links(entity, billIds, true), 1, 2);
    }

    /** The target bills of the source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return byEntity(links(entity, billIds, false), 3, 4);
    }

    /** The direct source rows of each target bill. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> rows = new HashMap<>();
        for (Long[] link : links(entity, billIds, true)) {
            rows.computeIfAbsent(link[4], k -> new ArrayList<>()).add(new BFRow(new BFRowId(link[1], link[2])));
        }
        return rows;
    }

    private static Map<String, HashSet<Long>> byEntity(List<Long[]> links, int tableColumn, int billColumn) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (Long[] link : links) {
            String entity = DB.query(DBRoute.meta, "SELECT FEntityKey FROM T_META_EntityInfo WHERE FTableId = ?",
                    new SqlParameter[]{new SqlParameter("", 0, link[tableColumn])}, rs -> rs.next() ? rs.getString(1) : null);
            bills.computeIfAbsent(entity, k -> new HashSet<>()).add(link[billColumn]);
        }
        return bills;
    }

    /** Rows (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID) where the entity is the target (or the source). */
    private static List<Long[]> links(String entity, Long[] billIds, boolean asTarget) {
        List<Long[]> links = new ArrayList<>();
        Long tableId = EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
        String side = asTarget ? "FT" : "FS";
        for (Long billId : Arrays.asList(billIds)) {
            DB.query(DBRoute.basedata, "SELECT FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID FROM T_BOTP_BillTracker WHERE "
                    + side + "TABLEID = ? AND " + side + "BILLID = ?", new SqlParameter[]{new SqlParameter("", 0, tableId),
                    new SqlParameter("", 0, billId)}, rs -> {
                        while (rs.next()) {
                            links.add(new Long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5)});
                        }
                        return null;
                    });
        }
        return links;
    }
}
