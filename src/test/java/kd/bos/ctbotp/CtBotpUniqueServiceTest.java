/*
 * Checks the static unique-key service on its own db routes. Keys go into t_ctbotp_unique behind a
 * unique index, and a duplicate key makes the insert fail without writing anything. delete removes
 * rows by target bill and target form. A second test blocks table creation with a clashing
 * constraint name, then checks that the next call does create the table.
 */
package kd.bos.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ctbotp.link.CtBotpUnique;

class CtBotpUniqueServiceTest {
    private static final String ROUTE = "unique_keys";

    @BeforeEach
    void setContext() {
        RequestContext.set("t1", "a1", 7L);
    }

    /**
     * Source tenant, account and form are fixed; keys differ only by source bill, target form and
     * target bill.
     */
    private static CtBotpUnique unique(long sBillId, String tEntityKey, long tBillId) {
        CtBotpUnique unique = new CtBotpUnique();
        unique.setsTenantCode("t2");
        unique.setsAccountId("a2");
        unique.setsEntityKey("order");
        unique.setsBillId(sBillId);
        unique.settEntityKey(tEntityKey);
        unique.settBillId(tBillId);
        return unique;
    }

    private static List<Long> targetBillIds(String route) {
        return DB.query(new DBRoute(route), "SELECT ftbillid FROM t_ctbotp_unique ORDER BY ftbillid", null, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    @Test
    void uniqueKeysAreStoredOnceAndDeletedByTargetBill() {
        CtBotpUniqueService.addCtBotpUniques(ROUTE, new CtBotpUnique[] {unique(501L, "delivery", 601L),
                unique(502L, "delivery", 602L), unique(501L, "invoice", 701L)}, null);
        assertTrue(DB.query(new DBRoute(ROUTE),
                "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_CTBOTP_UNIQUE' AND KSQL_INDNAME = 'IDX_CTBOTP_UNI_UNIQUEKEY'",
                null, ResultSet::next));
        assertEquals(List.of(601L, 602L, 701L), targetBillIds(ROUTE));

        // The key (501, delivery) already exists, so target bill 603 is rejected. The target bill
        // is therefore not part of the uniqueness, and no rows are added.
        assertThrows(RuntimeException.class, () -> CtBotpUniqueService.addCtBotpUniques(ROUTE,
                new CtBotpUnique[] {unique(501L, "delivery", 603L)}, null));
        assertEquals(List.of(601L, 602L, 701L), targetBillIds(ROUTE));

        // The delete names the delivery form, so 601 goes but 701, stored under invoice, stays.
        CtBotpUniqueService.delete(ROUTE, new Long[] {601L, 701L}, "delivery");
        assertEquals(List.of(602L, 701L), targetBillIds(ROUTE));
    }

    @Test
    void aTableThatCouldNotBeCreatedIsCreatedOnTheNextCall() {
        String route = "unique_keys_retry";
        CtBotpUnique[] uniques = {unique(501L, "delivery", 601L)};
        // An existing constraint named pk_ctbotp_unique makes the first call fail. Once that table
        // is dropped, the next call creates t_ctbotp_unique and inserts the key.
        DB.execute(new DBRoute(route), "CREATE TABLE t_taken (fid BIGINT, CONSTRAINT pk_ctbotp_unique PRIMARY KEY (fid))");
        assertThrows(RuntimeException.class, () -> CtBotpUniqueService.addCtBotpUniques(route, uniques, null));

        DB.execute(new DBRoute(route), "DROP TABLE t_taken");
        CtBotpUniqueService.addCtBotpUniques(route, uniques, null);
        assertEquals(List.of(601L), targetBillIds(route));
    }
}
