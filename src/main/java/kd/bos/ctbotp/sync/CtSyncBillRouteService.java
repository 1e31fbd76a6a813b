/*
 * Reads rows of the bos_ctbotp_billroute entity, each linking a source bill to a target bill, and
 * turns them into per-table bill id groups, distinct table sets or distinct SyncRoute lists. A
 * source bill is given by tenant code, account id, entity key and bill id, and a target bill
 * likewise. "Down" methods look rows up by source bill id and "Up" methods by target bill id. Each
 * method runs one ORM query filtered only by the id list. The non-ByIds variants then keep, in
 * Java code, just the rows whose own side matches the given tenant, account and entity. Every
 * method returns null rather than an empty collection when the id list is null or empty, so
 * callers must null-check.
 */
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 同步单据路由信息
 */
public class CtSyncBillRouteService {

  private static final Log logger = LogFactory.getLog(CtSyncBillRouteService.class);

  private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
  private static final String FORMID_CTBOTP_BILLROUTE = "bos_ctbotp_billroute";
  /**
   * Column order matters because the methods read rows by position. Indexes 0 to 2 are the source
   * tenant, account and entity, 3 is the source bill id, 4 to 6 are the target tenant, account and
   * entity, and 7 is the target bill id. Reordering this string would misalign every positional
   * read below.
   */
  private static final String selectFields
      = "stenantcode,saccountid,sentitykey,sbillid,ttenantcode,taccountid,tentitykey,tbillid";

  //billroute
  private static final String KEY_STENANTCODE = "stenantcode";
  private static final String KEY_SACCOUNTID = "saccountid";
  private static final String KEY_SENTITYKEY = "sentitykey";
  private static final String KEY_SBILLID = "sbillid";
  private static final String KEY_TTENANTCODE = "ttenantcode";
  private static final String KEY_TACCOUNTID = "taccountid";
  private static final String KEY_TENTITYKEY = "tentitykey";
  private static final String KEY_TBILLID = "tbillid";

  /**
   * Passed as the first argument of each queryDataSet call; all eight queries share this one key.
   */
  private static final String ALGO_KEY_READ_BILL_ROUTE = CtSyncBillRouteService.class.getName();

  //source
  public static Map<CtBFTable, List<Long>> getSyncBillRouteDown(String sTenantCode,
      String sAccountId, String sEntityKey, List<Long> sBillIds) {

    // 校验参数
    if (sBillIds == null || sBillIds.isEmpty()) {
      // Returns null, not an empty map, when there are no ids, and the query is skipped entirely.
      return null;
    }

    Map<CtBFTable, List<Long>> ctBFTableListMap = new HashMap<>(16);
    List<QFilter> qFilters = new ArrayList<>(1);
    // Only the bill id goes into the query; tenant, account and entity are checked after reading,
    // so rows from other source tables with the same ids are fetched and then dropped.
    qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));

    // try-with-resources closes the DataSet even if a row read throws.
    try (DataSet ds = ORM.create()
        .queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
            selectFields, qFilters.toArray(new QFilter[0]))) {

      while (ds.hasNext()) {
        Row row = ds.next();

        String sTenantCodeR = row.getString(0);
        String sAccountIdR = row.getString(1);
        String sEntityKeyR = row.getString(2);
        Long sBillId = row.getLong(3);
        String tTenantCode = row.getString(4);
        String tAccountId = row.getString(5);
        String tEntityKey = row.getString(6);

        // The argument strings are the receivers of equals, so a null sTenantCode, sAccountId or
        // sEntityKey throws NullPointerException on the first row. A null column value merely
        // fails the match, and that row is skipped.
        if (sTenantCode.equals(sTenantCodeR) && sAccountId.equals(sAccountIdR) && sEntityKey.equals(
            sEntityKeyR)) {
          // Groups by target table. Example: rows (id 5 to T2/A2/E2), (id 5 to T2/A2/E2 again),
          // (id 6 to T2/A2/E2) and (id 5 to T3/A3/E3) yield {T2/A2/E2: [5, 6], T3/A3/E3: [5]}. The
          // grouping relies on CtBFTable equality and hashing.
          CtBFTable ctBFTable = new CtBFTable(tTenantCode, tAccountId, tEntityKey);
          if (ctBFTableListMap.containsKey(ctBFTable)) {
            List<Long> ids = ctBFTableListMap.get(ctBFTable);
            // A linear contains check keeps each source id once per target table, even when
            // several route rows repeat the same pair.
            if (!ids.contains(sBillId)) {
              ids.add(sBillId);
            }
          } else {
            List<Long> ids = new ArrayList<>(16);
            ids.add(sBillId);
            ctBFTableListMap.put(ctBFTable, ids);
          }
        }
      }
    }

    // Keys are target tables and values are source bill ids in the order the rows arrived, not
    // target bill ids. The map is empty when nothing matched.
    return ctBFTableListMap;
  }

  /**
   * Like getSyncBillRouteDown, but keeps only the distinct source-to-target table pairs and drops
   * the bill ids; returns null when the id list is null or empty.
   */
  public static List<SyncRoute> getSyncRouteDown(String sTenantCode, String sAccountId,
      String sEntityKey, List<Long> sBillIds) {
    // 校验参数
    if (sBillIds == null || sBillIds.isEmpty()) {
      return null;
    }
    List<SyncRoute> syncRouteList = new ArrayList<>();
    List<QFilter> qFilters = new ArrayList<>(1);
    qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));
    try (DataSet ds = ORM.create()
        .queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
            selectFields, qFilters.toArray(new QFilter[0]))) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String sTenantCodeR = row.getString(0);
        String sAccountIdR = row.getString(1);
        String sEntityKeyR = row.getString(2);
        String tTenantCode = row.getString(4);
        String tAccountId = row.getString(5);
        String tEntityKey = row.getString(6);
        // Same post-query filter on the source side as getSyncBillRouteDown, with the same null
        // behaviour for the arguments.
        if (sTenantCode.equals(sTenantCodeR) && sAccountId.equals(sAccountIdR) && sEntityKey.equals(
            sEntityKeyR)) {
          SyncRoute syncRoute = new SyncRoute();
          syncRoute.setStenantCode(sTenantCodeR);
          syncRoute.setsAccountId(sAccountIdR);
          syncRoute.setsEntityKey(sEntityKeyR);
          syncRoute.setTtenantCode(tTenantCode);
          syncRoute.settAccountId(tAccountId);
          syncRoute.settEntityKey(tEntityKey);
          // Duplicate detection uses List.contains, so it depends on SyncRoute's equals, and its
          // cost grows with the square of the number of distinct routes.
          if (!syncRouteList.contains(syncRoute)) {
            syncRouteList.add(syncRoute);
          }
        }
      }
    }
    return syncRouteList;
  }

  /**
   * Mirror of getSyncRouteDown from the target side: it filters the query by target bill ids and
   * keeps rows whose target tenant, account and entity equal the arguments.
   */
  public static List<SyncRoute> getSyncRouteUp(String tTenantCode, String tAccountId,
      String tEntityKey, List<Long> tBillIds) {
    // 校验参数
    if (tBillIds == null || tBillIds.isEmpty()) {
      return null;
    }
    List<SyncRoute> syncRouteList = new ArrayList<>();
    List<QFilter> qFilters = new ArrayList<>(1);
    qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));
    try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
        selectFields, qFilters.toArray(new QFilter[0]))) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String sTenantCode = row.getString(0);
        String sAccountId = row.getString(1);
        String sEntityKey = row.getString(2);
        String tTenantCodeR = row.getString(4);
        String tAccountIdR = row.getString(5);
        String tEntityKeyR = row.getString(6);
        row.getLong(7);
        // Here the target arguments are the equals receivers, so a null tTenantCode, tAccountId or
        // tEntityKey throws on the first row.
        if (tTenantCode.equals(tTenantCodeR) && tAccountId.equals(tAccountIdR) && tEntityKey.equals(
            tEntityKeyR)) {
          SyncRoute syncRoute = new SyncRoute();
          syncRoute.setStenantCode(sTenantCode);
          syncRoute.setsAccountId(sAccountId);
          syncRoute.setsEntityKey(sEntityKey);
          syncRoute.setTtenantCode(tTenantCodeR);
          syncRoute.settAccountId(tAccountIdR);
          syncRoute.settEntityKey(tEntityKeyR);
          if (!syncRouteList.contains(syncRoute)) {
            syncRouteList.add(syncRoute);
          }
        }
      }
    }

    return syncRouteList;
  }

  /**
   * Mirror of getSyncBillRouteDown: it groups target bill ids under the source table each row came
   * from, restricted to rows whose target side matches the arguments. For rows (S1 to target id
   * 9), (S1 to target id 9) and (S2 to target id 9), the result is {S1: [9], S2: [9]}.
   */
  public static Map<CtBFTable, List<Long>> getSyncBillRouteUp(String tTenantCode,
      String tAccountId, String tEntityKey, List<Long> tBillIds) {
    // 校验参数
    if (tBillIds == null || tBillIds.isEmpty()) {
      return null;
    }

    Map<CtBFTable, List<Long>> ctBFTableListMap = new HashMap<>(16);
    List<QFilter> qFilters = new ArrayList<>(1);
    qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));

    try (DataSet ds = ORM.create()
        .queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
            selectFields, qFilters.toArray(new QFilter[0]))) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String sTenantCode = row.getString(0);
        String sAccountId = row.getString(1);
        String sEntityKey = row.getString(2);
        String tTenantCodeR = row.getString(4);
        String tAccountIdR = row.getString(5);
        String tEntityKeyR = row.getString(6);
        Long tBillId = row.getLong(7);
        if (tTenantCode.equals(tTenantCodeR) && tAccountId.equals(tAccountIdR) && tEntityKey.equals(
            tEntityKeyR)) {
          CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, sEntityKey);
          if (ctBFTableListMap.containsKey(ctBFTable)) {
            List<Long> ids = ctBFTableListMap.get(ctBFTable);
            if (!ids.contains(tBillId)) {
              ids.add(tBillId);
            }
          } else {
            List<Long> ids = new ArrayList<>(16);
            ids.add(tBillId);
            ctBFTableListMap.put(ctBFTable, ids);
          }
        }
      }
    }

    // Values are target bill ids from column 7, each listed once per source table.
    return ctBFTableListMap;
  }

  /**
   * Returns the distinct source tables for the given target bill ids without any tenant, account
   * or entity check, so rows from any target table with those ids contribute; the HashSet removes
   * repeats.
   */
  public static Set<CtBFTable> getSyncBillRouteUpByIds(List<Long> tBillIds) {
    // 校验参数
    if (tBillIds == null || tBillIds.isEmpty()) {
      return null;
    }

    Set<CtBFTable> ctBFTables = new HashSet<>();
    List<QFilter> qFilters = new ArrayList<>(1);
    qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));

    try (DataSet ds = ORM.create()
        .queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
            selectFields, qFilters.toArray(new QFilter[0]))) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String sTenantCode = row.getString(0);
        String sAccountId = row.getString(1);
        String sEntityKey = row.getString(2);
        CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, sEntityKey);
        ctBFTables.add(ctBFTable);
      }
    }

    return ctBFTables;
  }

  /**
   * Like getSyncRouteUp but with no target-side filter: every route row whose target bill id is in
   * the list yields a source-to-target pair, deduplicated through SyncRoute equality.
   */
  public static List<SyncRoute> getSyncRouteUpByIds(List<Long> tBillIds) {
    // 校验参数
    if (tBillIds == null || tBillIds.isEmpty()) {
      return null;
    }

    List<SyncRoute> syncRoutes = new ArrayList<>(16);
    List<QFilter> qFilters = new ArrayList<>(1);
    qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));

    try (DataSet ds = ORM.create()
        .queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
            selectFields, qFilters.toArray(new QFilter[0]))) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String sTenantCode = row.getString(0);
        String sAccountId = row.getString(1);
        String sEntityKey = row.getString(2);
        String tTenantCode = row.getString(4);
        String tAccountId = row.getString(5);
        String tEntityKey = row.getString(6);
        row.getLong(7);
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(sTenantCode);
        syncRoute.setsAccountId(sAccountId);
        syncRoute.setsEntityKey(sEntityKey);
        syncRoute.setTtenantCode(tTenantCode);
        syncRoute.settAccountId(tAccountId);
        syncRoute.settEntityKey(tEntityKey);
        if (!syncRoutes.contains(syncRoute)) {
          syncRoutes.add(syncRoute);
        }
      }
    }

    return syncRoutes;
  }

  /**
   * Returns the distinct target tables reached from the given source bill ids, with no source-side
   * check. It returns null for a null or empty list and an empty set when no row matches.
   */
  public static Set<CtBFTable> getSyncBillRouteDownByIds(List<Long> sBillIds) {
    // 校验参数
    if (sBillIds == null || sBillIds.isEmpty()) {
      return null;
    }

    Set<CtBFTable> ctBFTables = new HashSet<>();
    List<QFilter> qFilters = new ArrayList<>(1);
    qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));

    try (DataSet ds = ORM.create()
        .queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
            selectFields, qFilters.toArray(new QFilter[0]))) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String tTenantCode = row.getString(4);
        String tAccountId = row.getString(5);
        String tEntityKey = row.getString(6);
        CtBFTable ctBFTable = new CtBFTable(tTenantCode, tAccountId, tEntityKey);
        ctBFTables.add(ctBFTable);
      }
    }

    return ctBFTables;
  }

  /**
   * Unfiltered counterpart of getSyncRouteDown: all route rows for the source ids, reduced to
   * distinct source-to-target table pairs in first-seen order.
   */
  public static List<SyncRoute> getSyncRouteDownByIds(List<Long> sBillIds) {
    // 校验参数
    if (sBillIds == null || sBillIds.isEmpty()) {
      return null;
    }
    List<SyncRoute> syncRoutes = new ArrayList<>(16);
    List<QFilter> qFilters = new ArrayList<>(1);
    qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));

    try (DataSet ds = ORM.create()
        .queryDataSet(ALGO_KEY_READ_BILL_ROUTE, FORMID_CTBOTP_BILLROUTE,
            selectFields, qFilters.toArray(new QFilter[0]))) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String sTenantCode = row.getString(0);
        String sAccountId = row.getString(1);
        String sEntityKey = row.getString(2);
        String tTenantCode = row.getString(4);
        String tAccountId = row.getString(5);
        String tEntityKey = row.getString(6);
        row.getLong(7);
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(sTenantCode);
        syncRoute.setsAccountId(sAccountId);
        syncRoute.setsEntityKey(sEntityKey);
        syncRoute.setTtenantCode(tTenantCode);
        syncRoute.settAccountId(tAccountId);
        syncRoute.settEntityKey(tEntityKey);
        if (!syncRoutes.contains(syncRoute)) {
          syncRoutes.add(syncRoute);
        }
      }
    }

    // Returns an empty list, not null, when the ids match no rows.
    return syncRoutes;
  }
}
