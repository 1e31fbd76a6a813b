/*
 * Follows the "botp_billtracker" link records from source bills down to the bills and entries
 * derived from them, either one hop or along the whole chain. Bill-level reads filter by one
 * source table id and a set of source bill ids, and turn each result row into target row ids.
 * Entry-level reads hand the target bills they find to a CtEntryTrackReader, created lazily, whose
 * readUpEntryBFRows returns entry links. The full-chain methods repeat these hops breadth-first,
 * keyed by table id, for at most 100 rounds. They use addToMap's boolean result to decide whether
 * an id also joins the next round.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Its only mutable state is the entry reader; every read method reaches it through
 * getEntryTrackReader, so a reader injected with setEntryTrackReader is the one used.
 */
final class CtBillTrackReader {
    private static final String FORM_BOTP_BILLTRACKER = "botp_billtracker";

    private static final String KEY_S_TABLEID = "stableid";

    private static final String KEY_S_BILLID = "sbillid";

    /**
     * Column order matters: the read loops take values by position with row.getLong(0), getLong(1)
     * and so on, so reordering these names changes what each variable holds.
     */
    private static final String KEYS_TTABLEID_TBILLID = "ttableid, tbillid";

    private static final String KEYS_STABLEID_SBILLID_TTABLEID_TBILLID = "stableid, sbillid, ttableid, tbillid";

    /**
     * Passed as the first argument of queryDataSet to label each query.
     */
    private static final String ALGO_KEY_READ_DOWN_BILL_BFROWIDS = "kd.bos.botp.BillTrackReader.readDownBillBFRowIds";

    private static final String ALGO_KEY_READ_DOWN_BILL_BFROWS = "kd.bos.botp.BillTrackReader.readDownBillBFRows";

    private CtEntryTrackReader entryTrackReader;

    /**
     * <p>
     * Description : 获取分录穿透读取器，如果对象不存在，则创建
     * </p>
     * 
     * @return 分录穿透读取器
     */
    public CtEntryTrackReader getEntryTrackReader() {
        // A null reader, whether never set or set to null, is replaced by a new one on the next
        // call.
        if (entryTrackReader == null) {
            entryTrackReader = new CtEntryTrackReader();
        }

        return entryTrackReader;
    }

    /**
     * 
     * <p>
     * Description : 设置分录穿透读取器
     * </p>
     * 
     * @param entryTrackReader
     *            分录穿透读取器
     */
    public void setEntryTrackReader(final CtEntryTrackReader entryTrackReader) {
        this.entryTrackReader = entryTrackReader;
    }

    protected List<CtBFRowId> readDownBillBFRowIds(final Long srcMainTableId, final Long[] srcBillIds) {
        // Null or empty ids return an empty list without querying, so no "in" filter is built with
        // no values.
        if (srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<CtBFRowId>();
        }

        final List<QFilter> qFilters = new ArrayList<QFilter>(2);
        qFilters.add(new QFilter(KEY_S_TABLEID, "=", srcMainTableId));
        qFilters.add(new QFilter(KEY_S_BILLID, "in", srcBillIds));

        // The capacity is only a hint, since one source bill can have several targets or none.
        final List<CtBFRowId> rowIds = new ArrayList<CtBFRowId>(srcBillIds.length);
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_DOWN_BILL_BFROWIDS, FORM_BOTP_BILLTRACKER,
            KEYS_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                final Row row = ds.next();
                final Long tTableId = row.getLong(0);
                final Long tBillId = row.getLong(1);

                // Tenant and account come from the current request context, and the target table
                // id and bill id are each passed twice.
                final CtBFRowId rowId =
                        new CtBFRowId(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), tTableId,
                            tBillId, tTableId, tBillId);
                rowIds.add(rowId);
            }
        }

        return rowIds;
    }

    /**
     * <p>
     * Description : 读取下游单据穿透
     * </p>
     * 
     * @param sTenantCode 源租户代码
     * @param sAccountId  源账户ID
     * @param srcMainTableId  源主表ID
     * @param srcBillIds 源单据ID
     * @return 下游单据穿透
     */
    protected List<CtBFRow> readDownBillBFRows(final String sTenantCode, final String sAccountId,
            final Long srcMainTableId, final Long[] srcBillIds) {
        if (srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<CtBFRow>();
        }

        // One service instance serves every loadTableDefine call of this read.
        final CtConvertDataService reader = new CtConvertDataService();
        final List<QFilter> qFilters = new ArrayList<QFilter>(2);
        qFilters.add(new QFilter(KEY_S_TABLEID, "=", srcMainTableId));
        qFilters.add(new QFilter(KEY_S_BILLID, "in", srcBillIds));

        final List<CtBFRow> rows = new ArrayList<CtBFRow>(srcBillIds.length);
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_DOWN_BILL_BFROWS, FORM_BOTP_BILLTRACKER,
            KEYS_STABLEID_SBILLID_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                final Row row = ds.next();
                final Long sTableId = row.getLong(0);
                final Long sBillId = row.getLong(1);
                final Long tTableId = row.getLong(2);
                final Long tBillId = row.getLong(3);

                // Unlike readDownBillBFRowIds, tenant and account come from the caller's
                // parameters here.
                final CtBFRowId sRowId =
                        new CtBFRowId(sTenantCode, sAccountId, sTableId, sBillId, sTableId, sBillId);
                // Each row costs two table definition loads and two metadata lookups: the entity
                // number becomes the key and its display name, in the current locale, becomes the
                // name.
                final TableDefine sTableDefine = reader.loadTableDefine(sTableId);
                sRowId.setMainEntityKey(sTableDefine.getEntityNumber());
                sRowId.setMainEntityName(
                    EntityMetadataCache.getDataEntityType(sTableDefine.getEntityNumber()).getDisplayName()
                        .getLocaleValue());

                final CtBFRowId rowId =
                        new CtBFRowId(sTenantCode, sAccountId, tTableId, tBillId, tTableId, tBillId);
                final TableDefine tTableDefine = reader.loadTableDefine(tTableId);
                rowId.setMainEntityKey(tTableDefine.getEntityNumber());
                rowId.setMainEntityName(
                    EntityMetadataCache.getDataEntityType(tTableDefine.getEntityNumber()).getDisplayName()
                        .getLocaleValue());

                // The source side goes into sId and the target side into id.
                final CtBFRow bfRow = new CtBFRow();
                bfRow.setSId(sRowId);
                bfRow.setId(rowId);
                rows.add(bfRow);
            }
        }

        return rows;
    }

    /**
     * Finds the target bills one hop down, asks the entry reader for the upstream entry links of
     * those bills, and keeps a link only if its source table is srcTableId and its source entry is
     * in srcEntryIds. With searchEntry true, a row whose target main table id equals its table id
     * is also dropped. Example: with srcTableId 5 and srcEntryIds {11}, a row whose source is
     * table 5, entry 11 is kept, and one with entry 12 is dropped.
     */
    protected List<CtBFRow> readDownEntryBFRows(final Long srcMainTableId, final Long srcTableId,
            final Long[] srcBillIds, final Set<Long> srcEntryIds, final boolean searchEntry) {
        final List<CtBFRowId> targetBillRowIds = readDownBillBFRowIds(srcMainTableId, srcBillIds);

        final Map<Long, Set<Long>> tgtBillIds = new HashMap<Long, Set<Long>>();
        for (final CtBFRowId rowId : targetBillRowIds) {
            final Long tMainTableId = rowId.getMainTableId();
            final Long tBillId = rowId.getBillId();

            // Grouping bill ids by main table lets readUpEntryBFRows run once per target table
            // instead of once per bill.
            getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
        }

        final List<CtBFRow> allEntryRows = new ArrayList<CtBFRow>();
        for (final Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            final Long tMainTableId = entry.getKey();
            final Long[] tBillIds = entry.getValue().toArray(new Long[0]);
            final List<CtBFRow> bfRows = getEntryTrackReader().readUpEntryBFRows(tMainTableId, tBillIds);

            for (final CtBFRow bfRow : bfRows) {
                // Long.compare unboxes its arguments, so a null srcTableId or table id here throws
                // NullPointerException.
                if ((!searchEntry
                    || (Long.compare(bfRow.getId().getMainTableId(), bfRow.getId().getTableId()) != 0))
                    && (Long.compare(srcTableId, bfRow.getSId().getTableId()) == 0)
                    && srcEntryIds.contains(bfRow.getSId().getEntryId())) {
                    allEntryRows.add(bfRow);
                }
            }
        }

        return allEntryRows;
    }

    /**
     * Gathers the links of the whole downstream chain. The first hop is read directly, and each
     * round then reads the links of the targets found in the round before.
     */
    protected List<CtBFRow> readFullDownBillBFRows(final String sTenantCode, final String sAccountId,
            final Long srcMainTableId, final Long[] srcBillIds) {
        List<CtBFRow> rows = readDownBillBFRows(sTenantCode, sAccountId, srcMainTableId, srcBillIds);
        final List<CtBFRow> allRows = new ArrayList<CtBFRow>(rows);
        final Map<Long, Set<Long>> allTargetBillIds = new HashMap<Long, Set<Long>>();
        // Seeds the seen-map with the start bills, which then go through the same addToMap check
        // as targets found later.
        allTargetBillIds.put(srcMainTableId, new HashSet<Long>(Arrays.asList(srcBillIds)));

        int count = 0;
        // The cap of 100 rounds bounds the depth. Example: for A→B→C, round 1 expands B and reads
        // B→C, round 2 expands C and reads nothing, so the loop ends with allRows holding A→B and
        // B→C.
        while (!rows.isEmpty() && (count < 100)) {
            count++;

            final Map<Long, Set<Long>> targetBillIds = new HashMap<Long, Set<Long>>(2);
            for (final CtBFRow row : rows) {
                final Long tMainTableId = row.getId().getMainTableId();
                final Long tBillId = row.getId().getBillId();

                // Only ids for which addToMap on the seen-map returns true join this round's
                // targets.
                if (getEntryTrackReader().addToMap(allTargetBillIds, tMainTableId, tBillId)) {
                    getEntryTrackReader().addToMap(targetBillIds, tMainTableId, tBillId);
                }
            }

            // The list returned by readDownBillBFRows is reused as the frontier, so it is cleared
            // before being refilled with this round's results.
            rows.clear();
            for (final Map.Entry<Long, Set<Long>> entry : targetBillIds.entrySet()) {
                final Long tMainTableId = entry.getKey();
                final Long[] tBillIds = entry.getValue().toArray(new Long[0]);
                rows.addAll(readDownBillBFRows(sTenantCode, sAccountId, tMainTableId, tBillIds));
            }
            // Added after the refill, so each round's links enter the result once.
            allRows.addAll(rows);
        }
        return allRows;
    }

    /**
     * Collects target bill ids, either direct ones or, when onlyDirtLink is false, the whole
     * chain, and then reads the entry links of every bill collected.
     */
    protected List<CtBFRow> readFullDownEntryBFRows(final Long srcMainTableId, final Long[] srcBillIds,
            final boolean onlyDirtLink) {
        final List<CtBFRowId> targetBillRowIds = readDownBillBFRowIds(srcMainTableId, srcBillIds);

        final Map<Long, Set<Long>> allTgtBillIds = new HashMap<Long, Set<Long>>();
        final Map<Long, Set<Long>> tgtBillIds = new HashMap<Long, Set<Long>>();
        for (final CtBFRowId rowId : targetBillRowIds) {
            final Long tMainTableId = rowId.getMainTableId();
            final Long tBillId = rowId.getBillId();

            if (getEntryTrackReader().addToMap(allTgtBillIds, tMainTableId, tBillId)) {
                getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
            }
        }

        // With onlyDirtLink true, only the direct targets found above are used.
        if (!onlyDirtLink) {
            int count = 0;
            while ((tgtBillIds.size() > 0) && (count < 100)) {
                count++;

                final List<CtBFRowId> allBillRowIds = new ArrayList<CtBFRowId>();
                for (final Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
                    final Long sMainTableId = entry.getKey();
                    final Long[] sBillIds =
                            entry.getValue().toArray(new Long[entry.getValue().size()]);

                    final List<CtBFRowId> billRowIds = readDownBillBFRowIds(sMainTableId, sBillIds);
                    allBillRowIds.addAll(billRowIds);
                }

                // Cleared only after the whole frontier has been read; it is then refilled with
                // this round's ids that addToMap accepted on the seen-map.
                tgtBillIds.clear();
                for (final CtBFRowId billRowId : allBillRowIds) {
                    final Long tMainTableId = billRowId.getMainTableId();
                    final Long tBillId = billRowId.getBillId();

                    if (getEntryTrackReader().addToMap(allTgtBillIds, tMainTableId, tBillId)) {
                        getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
                    }
                }
            }
        }

        final List<CtBFRow> allEntryRows = new ArrayList<CtBFRow>();
        // Each main table is read once, over the bills from all rounds. Unlike
        // readDownEntryBFRows, no filtering by source table or entry takes place here.
        for (final Map.Entry<Long, Set<Long>> entry : allTgtBillIds.entrySet()) {
            final Long tMainTableId = entry.getKey();
            final Long[] tBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);

            final List<CtBFRow> entryRows = getEntryTrackReader().readUpEntryBFRows(tMainTableId, tBillIds);
            allEntryRows.addAll(entryRows);
        }

        return allEntryRows;
    }

    /**
     * Follows links entry by entry, starting from the given source entries. The targets found in
     * each round become the sources of the next, grouped by their table id.
     */
    protected List<CtBFRow> readFullDownEntryBFRows(final Long srcMainTableId, final Long srcEntryTableId,
            final Long[] srcBillIds, final Set<Long> srcEntryIds, final boolean onlyDirtLink,
            final boolean searchEntry) {
        final List<CtBFRow> allEntryRows = new ArrayList<CtBFRow>();
        List<CtBFRow> targetBFRows =
                readDownEntryBFRows(srcMainTableId, srcEntryTableId, srcBillIds, srcEntryIds, searchEntry);
        allEntryRows.addAll(targetBFRows);

        // Direct links only: no further rounds.
        if (onlyDirtLink) {
            return allEntryRows;
        }

        final Map<Long, Set<CtBFRowId>> allTargetRowIds = new HashMap<Long, Set<CtBFRowId>>();
        final Map<Long, Set<CtBFRowId>> targetRowIds = new HashMap<Long, Set<CtBFRowId>>();
        for (final CtBFRow bfRow : targetBFRows) {
            final Long tTableId = bfRow.getId().getTableId();
            // Keyed by the target's table id and holding whole row ids, so repeat detection
            // depends on addToMap and on CtBFRowId equality.
            if (getEntryTrackReader().addToMap(allTargetRowIds, tTableId, bfRow.getId())) {
                getEntryTrackReader().addToMap(targetRowIds, tTableId, bfRow.getId());
            }
        }

        int count = 0;
        while ((targetRowIds.size() > 0) && (count < 100)) {
            count++;

            final List<CtBFRow> list = new ArrayList<CtBFRow>();
            for (final Map.Entry<Long, Set<CtBFRowId>> entry : targetRowIds.entrySet()) {
                final Long tTableId = entry.getKey();
                // The main table id comes from the first id in the group, which assumes every id
                // sharing a table id also shares a main table.
                final Long tMainTableId = entry.getValue().iterator().next().getMainTableId();
                final Set<Long> tBillIds = new HashSet<Long>(entry.getValue().size());
                final Set<Long> tEntryIds = new HashSet<Long>(entry.getValue().size());
                for (final CtBFRowId rowId : entry.getValue()) {
                    tBillIds.add(rowId.getBillId());
                    tEntryIds.add(rowId.getEntryId());
                }

                // Each group becomes a new source, with its table id as the source table and its
                // bill and entry ids as the sources.
                targetBFRows = readDownEntryBFRows(tMainTableId, tTableId, tBillIds.toArray(new Long[0]),
                    tEntryIds, searchEntry);

                allEntryRows.addAll(targetBFRows);
                list.addAll(targetBFRows);
            }

            // The next frontier holds only links found in this round that addToMap accepted on the
            // seen-map.
            targetRowIds.clear();
            for (final CtBFRow bfRow : list) {
                final Long tTableId = bfRow.getId().getTableId();
                if (getEntryTrackReader().addToMap(allTargetRowIds, tTableId, bfRow.getId())) {
                    getEntryTrackReader().addToMap(targetRowIds, tTableId, bfRow.getId());
                }
            }
        }

        return allEntryRows;
    }
}
