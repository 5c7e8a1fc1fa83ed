/*
 * Loads 2300 transaction details, half of them with writeoffstatus A, then queries all the ids
 * through BatchQueryHelper with a status filter. The test checks that matching rows come back in
 * id order across more than one batch.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.TestStore;

class BatchQueryHelperTest {
    @Test
    void returnsEveryMatchingRowOfMoreThanOneBatchOfIds() {
        StringBuilder rows = new StringBuilder();
        List<Object> ids = new ArrayList<>();
        for (long id = 1; id <= 2300; id++) {
            rows.append(id == 1 ? "" : ",").append("{'id':").append(id).append(",'billno':'TD-").append(id)
                    .append("','writeoffstatus':'").append(id % 2 == 0 ? "A" : "D").append("'}");
            ids.add(id);
        }
        TestStore.load("{'bei_transdetail_cas': [" + rows + "]}");
        // An id with no stored row is added to show that unknown ids are simply left out.
        ids.add(9999L);

        List<DynamicObject> found = BatchQueryHelper.batchQuery(ids, "bei_transdetail_cas", "id", "id,billno",
                new QFilter("writeoffstatus", "=", "A"));

        List<Long> foundIds = found.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        // Only even ids 2 to 2300 have status A, which gives 1150 rows. Index 500 is id 2 + 2 ×
        // 500 = 1002.
        assertEquals(1150, foundIds.size());
        assertEquals(2L, (long) foundIds.get(0));
        assertEquals(2300L, (long) foundIds.get(foundIds.size() - 1));
        assertEquals("TD-1002", found.get(500).getString("billno"));
    }
}
