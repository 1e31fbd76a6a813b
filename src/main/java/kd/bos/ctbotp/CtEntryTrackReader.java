/*
 * Reads the BOTP tracker tables to find the links between bills or entry rows, and returns them as
 * CtBFRow pairs with a source CtBFRowId (getSId) and a target CtBFRowId (getId). Each one-level
 * reader takes the tracker table from the entity's link set, selects by target bill id, target
 * entry id or source bill id, runs the query on the entity's DB route, and builds rows from the
 * result columns by position. When ShardingHinter returns a hint, the query runs inside it. The
 * full-path readers repeat one-level reads breadth-first: each round's source ids become the next
 * round's targets, a visited map stops repeats, and the walk ends after 100 rounds. Two
 * per-instance caches, table id to main table id and entity number to MainEntityType, fill as
 * calls run and are kept for the life of the instance.
 */
package kd.bos.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * @description: botp 追溯表读取相关操作类
 */
@SuppressWarnings("unchecked" )
final class CtEntryTrackReader {
	/**
	 * Tracker column names used in the WHERE clauses and as SqlParameter names. They must match
	 * the column names used in the SELECT constants below.
	 */
	private static final String FIELD_FTBILLID = "FTBillId";
	private static final String FIELD_FSBILLID = "FSBillId";
	private static final String FIELD_FTID = "FTId";

	/**
	 * The trailing spaces let these fragments be appended directly before a table name or a
	 * condition.
	 */
	private static final String SQL_FROM = "FROM ";
	private static final String SQL_WHERE = "WHERE ";

	/**
	 * Equality conditions used when exactly one id is given. The single placeholder is bound to
	 * the SqlParameter that the caller passes in sBuilder.append(" ", params).
	 */
	private static final String WHERE_FTBILLID = FIELD_FTBILLID + " = ? ";
	private static final String WHERE_FSBILLID = FIELD_FSBILLID + " = ? ";
	private static final String WHERE_FTID = FIELD_FTID + " = ? ";

	/**
	 * Bill-level column list. The handlers read it by position: 1 source bill, 2 source table, 3
	 * target bill, 4 target table. Reordering it breaks readUpBillBFRows.
	 */
	private static final String SELECT_SBILLID_STABLEID_TBILLID_TTABLEID = "SELECT "
			+ "FSBillId, FSTableId, FTBillId, FTTableId ";

	/**
	 * Entry-level column list, read by position 1 to 6 as source bill, table and row id, then
	 * target bill, table and row id. It is shared by readUpEntryBFRows and isExistsEntryTracker.
	 */
	private static final String SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID = "SELECT "
			+ "FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId ";

	/**
	 * Sixteen columns of the cross-tenant tracker table, read by position 1 to 16 in
	 * readDownEntryBFRows. Each side has tenant, account, main entity key, main table, bill,
	 * linked entity key, linked table and row id.
	 */
	private static final String tSelectFields = "SELECT "
			+ "fstenantcode, fsaccountid, fsentitykey,fstableid,fsbillid,fslkentitykey, fslktableid,"
			+ "fsid,fttenantcode, ftaccountid, ftentitykey,fttableid,ftbillid,ftlkentitykey, ftlktableid,ftid  ";

	/**
	 * Cache for loadMainTableId, mapping any table id (main or entry) to its entity's main table
	 * id. It saves one table-definition lookup per result row.
	 */
	private Map<Long, Long> mainTableIds = new HashMap<>();
	/**
	 * Cache for loadMainType, keyed by entity number.
	 */
	private Map<String, MainEntityType> mainTypes = new HashMap<>();

	/**
	 * 读取上游单据行(全路径读取)
	 * 
	 * @param tTenantId      租户ID
	 * @param tAccountId     账套ID
	 * @param targetEntityNumber  目标实体标识
	 * @param targetBillIds 单据行id
	 * @return 上游单据行状态Entrys
	 */
	protected Set<CtBFRow> readFullUpBillBFRows(String tTenantId, String tAccountId, String targetEntityNumber,
			Long[] targetBillIds) {
		// Collects the first level and every later level. The HashSet drops rows that compare
		// equal.
		Set<CtBFRow> allEntryBFRows = new HashSet<CtBFRow>(targetBillIds.length);

		// Level one: direct upstream bills of the given targets, read through the entity-number
		// overload.
		Set<CtBFRow> myEntryBFRows = readUpBillBFRows(tTenantId, tAccountId, targetEntityNumber, targetBillIds);

		allEntryBFRows.addAll(myEntryBFRows);

		// 所有已经处理过的单据行
		Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(myEntryBFRows.size());

		// 需要继续进一步查询的单据行
		Map<Long, Set<Long>> srcBillIds = new HashMap<>(myEntryBFRows.size());

		// 初始化需要处理单据行
		for (CtBFRow myEntryBFRow : myEntryBFRows) {
			// Sources are grouped by main table, because the next round needs one tracker query
			// per upstream entity.
			Long sMainTableId = myEntryBFRow.getSId().getMainTableId();
			Long sBillId = myEntryBFRow.getSId().getBillId();

			// addToMap returns true only the first time a bill is seen. So a source bill reached
			// from several targets, or again later through a cycle, is queued only once.
			if (addToMap(allSrcBillIds, sMainTableId, sBillId)) {
				addToMap(srcBillIds, sMainTableId, sBillId);
			}
		}
		// Reused buffer that holds only the current round's results.
		Set<CtBFRow> entryBFRows = new HashSet<CtBFRow>(myEntryBFRows.size());

		// 循环限定次数100, 避免错误数据出现死循环几乎耗尽可用内存的堆栈
		int count = 0;
		// The walk stops when a round finds no new source bill. The 100-round cap only limits very
		// deep or bad chains; cycles are already cut by allSrcBillIds.
		while (srcBillIds.size() > 0 && count < 100) {
			count++;
			entryBFRows.clear();

			// One query per upstream main table per round. For example, sources {A:[1,2], B:[7]}
			// make two reads, with A's bills as targets in one and B's in the other.
			for (Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
				Long tMainTableId = entry.getKey();
				Set<Long> tBillIds = entry.getValue();
				// Uses the table-id overload, so each upstream bill is read through its own
				// entity's link set and tracker table.
				entryBFRows.addAll(readUpBillBFRows(tTenantId, tAccountId, tMainTableId, tBillIds.toArray(new Long[0])));
			}
			allEntryBFRows.addAll(entryBFRows);

			// Cleared only after this round's reads, then refilled with sources not visited
			// before. Clearing it earlier would end the loop at once.
			srcBillIds.clear();
			for (CtBFRow bfRow : entryBFRows) {
				Long sMainTableId = bfRow.getSId().getMainTableId();
				Long sBillId = bfRow.getSId().getBillId();
				if (addToMap(allSrcBillIds, sMainTableId, sBillId)) {
					addToMap(srcBillIds, sMainTableId, sBillId);
				}
			}
		}
		return allEntryBFRows;
	}

	/**
	 * 读取直接上游单据行（只读取单据一层）
	 * 
	 * @param tTenantId      租户ID
	 * @param tAccountId     账套ID
	 * @param targetEntityNumber  目标实体标识
	 * @param targetBillIds 单据行id
	 * @return 上游单据行状态Entrys
	 */
	protected Set<CtBFRow> readUpBillBFRows(String tTenantId, String tAccountId, String targetEntityNumber,
			Long[] targetBillIds) {

		// Passing the entity number as both number and key resolves the main (header) table
		// definition.
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(targetEntityNumber, targetEntityNumber);
		return readUpBillBFRows(tTenantId, tAccountId, mainTableDefine.getTableId(), targetBillIds);
	}

	/**
	 * 读取直接上游单据行（只读取单据一层）
	 * 
	 * @param tTenantId      租户ID
	 * @param tAccountId     账套ID
	 * @param targetMainTableId  目标主表id
	 * @param targetBillIds 单据行id
	 * @return 上游单据行状态Entrys
	 */
	protected Set<CtBFRow> readUpBillBFRows(String tTenantId, String tAccountId, Long targetMainTableId,
			Long[] targetBillIds) {
		// With no ids nothing is queried, because an empty IN list or an unbound placeholder
		// cannot be built.
		if (targetBillIds == null || targetBillIds.length == 0) {
			return new HashSet<CtBFRow>(0);
		}

		CtConvertDataService reader = new CtConvertDataService();

		// Table id to entity number. The entity's link set and DB route come from this number.
		TableDefine mainTableDefine = reader.loadTableDefine(targetMainTableId);
		String entityNumber = mainTableDefine.getEntityNumber();
		MainEntityType mainType = loadMainType(entityNumber);

		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
		// An entity with no link set, no tracker table or no link items has no recorded upstream,
		// so the result is empty.
		if (linkSet == null || StringUtils.isBlank(linkSet.getTrackerTable()) || linkSet.getItems().size() == 0) {
			return new HashSet<CtBFRow>(0);
		}

		SqlBuilder sBuilder = new SqlBuilder();
		List<SqlParameter> params = new ArrayList<>();
		sBuilder.append(SELECT_SBILLID_STABLEID_TBILLID_TTABLEID);
		sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
		sBuilder.append(SQL_WHERE);

		// One id uses "= ?" with a BIGINT parameter, while several ids use appendIn. In the IN
		// case, params stays empty.
		if (targetBillIds.length == 1) {
			sBuilder.append(WHERE_FTBILLID);
			params.add(new SqlParameter("FTBillId", Types.BIGINT, targetBillIds[0]));
		} else {
			sBuilder.appendIn(FIELD_FTBILLID, targetBillIds);
		}
		// Attaches the collected parameters to the builder. This is empty for the IN branch.
		sBuilder.append(" ", params.toArray(new Object[params.size()]));

		ResultSetHandler<Set<CtBFRow>> action = new ResultSetHandler<Set<CtBFRow>>() {
			@Override
			public Set<CtBFRow> handle(ResultSet rs) throws SQLException {
				Set<CtBFRow> rows = new HashSet<CtBFRow>(16);
				while (rs.next()) {
					Long sBillId = rs.getLong(1);
					Long sTableId = rs.getLong(2);
					// Tracker rows may store entry table ids, so each table id is mapped to its
					// main table through the cache.
					Long sMainTableId = loadMainTableId(sTableId);
					Long tBillId = rs.getLong(3);
					Long tTableId = rs.getLong(4);
					Long tMainTableId = loadMainTableId(tTableId);

					// 只处理主表
					if ((targetMainTableId - tMainTableId) != 0) {
						continue;
					}

					// A bill-level id: the main table id is used as both main and row table, and
					// the bill id as both bill and row id. Tenant and account come from the
					// caller's parameters.
					CtBFRowId sRowId = new CtBFRowId(tTenantId, tAccountId, sMainTableId, sBillId, sMainTableId, sBillId);
					// The source entity's number and localized display name are attached so
					// callers can show which bill type the link comes from.
					TableDefine sTableDefine = reader.loadTableDefine(sMainTableId);
					sRowId.setMainEntityKey(sTableDefine.getEntityNumber());
					sRowId.setMainEntityName(
							EntityMetadataCache.getDataEntityType(sTableDefine.getEntityNumber()).getDisplayName()
									.getLocaleValue());

					// The target id is built the same way, always on the requested main table.
					CtBFRowId tRowid = new CtBFRowId(tTenantId, tAccountId, targetMainTableId, tBillId, targetMainTableId, tBillId);
					TableDefine tTableDefine = reader.loadTableDefine(targetMainTableId);
					tRowid.setMainEntityKey(tTableDefine.getEntityNumber());
					tRowid.setMainEntityName(
							EntityMetadataCache.getDataEntityType(tTableDefine.getEntityNumber()).getDisplayName()
									.getLocaleValue());

					CtBFRow row = new CtBFRow();
					row.setSId(sRowId);
					row.setId(tRowid);
					rows.add(row);
				}
				return rows;
			}
		};

		// 按单据id尝试设置分片提示
		ShardingHintContext ctx = ShardingHinter.tryHint(mainType, targetBillIds);
		if (ctx != null) {
			try {
				// The hint is set just before the query, and close() in finally releases it even
				// when the query throws.
				ctx.set();
				return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
			} finally {
				ctx.close();
			}
		} else {
			return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
		}
	}

	/**
	 * 读取上游分录行（全路径读取）
	 * 
	 * @param targetEntityNumber 目标实体标识
	 * @param targetBillIds      目标单据id
	 * @param onlyDirtLink       是否只一次上游(不找上上游)
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readFullUpEntryBFRows(String targetEntityNumber, Long[] targetBillIds,
			boolean onlyDirtLink) {

		// Entry-level variant of the bill walk. The result is a List, so it keeps every row read
		// in every round.
		List<CtBFRow> allEntryBFRows = new ArrayList<>(targetBillIds.length);

		// The first level has every tracker row whose target bill is in targetBillIds, for all
		// rows of those bills.
		List<CtBFRow> myEntryBFRows = readUpEntryBFRows(targetEntityNumber, targetBillIds);

		allEntryBFRows.addAll(myEntryBFRows);

		// With onlyDirtLink true, only direct upstream rows are returned and no further rounds
		// run.
		if (onlyDirtLink) {
			return allEntryBFRows;
		}

		// 所有已经处理过的分录行(块)
		Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(myEntryBFRows.size());

		// 需要继续进一步查询的分录行(块)
		Map<Long, Set<Long>> srcBillIds = new HashMap<>(myEntryBFRows.size());

		// 初始化需要处理单据行
		for (CtBFRow myEntryBFRow : myEntryBFRows) {
			// The walk continues at bill granularity. Later rounds read every tracker row of each
			// upstream bill, not only the entry rows linked so far.
			Long sMainTableId = myEntryBFRow.getSId().getMainTableId();
			Long sBillId = myEntryBFRow.getSId().getBillId();

			if (addToMap(allSrcBillIds, sMainTableId, sBillId)) {
				addToMap(srcBillIds, sMainTableId, sBillId);
			}
		}

		List<CtBFRow> entryBFRows = new ArrayList<>(myEntryBFRows.size());

		// 循环限定次数100, 避免错误数据出现死循环几乎耗尽可用内存的堆栈
		int count = 0;
		while (srcBillIds.size() > 0 && count < 100) {
			count++;
			entryBFRows.clear();

			for (Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
				Long tMainTableId = entry.getKey();
				Set<Long> tBillIds = entry.getValue();
				// Calls the main-table overload, which filters on FTBillId, so whole upstream
				// bills are read.
				entryBFRows.addAll(readUpEntryBFRows(tMainTableId, tBillIds.toArray(new Long[0])));
			}

			allEntryBFRows.addAll(entryBFRows);

			srcBillIds.clear();
			for (CtBFRow bfRow : entryBFRows) {
				Long sMainTableId = bfRow.getSId().getMainTableId();
				Long sBillId = bfRow.getSId().getBillId();

				if (addToMap(allSrcBillIds, sMainTableId, sBillId)) {
					addToMap(srcBillIds, sMainTableId, sBillId);
				}
			}
		}
		return allEntryBFRows;
	}

	/**
	 * 读取上游分录行（Entry行）(查询上游全路径分录行)
	 * 
	 * @param targetEntityNumber 目标实体标识
	 * @param targetEntryKey     目标实体分录标识
	 * @param targetBillIds      目标分录行关联单据行id
	 * @param targetEntryIds     目标分录id
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readFullUpEntryBFRows(String targetEntityNumber, String targetEntryKey,
			Long[] targetBillIds, Long[] targetEntryIds) {
		return readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
	}

	/**
	 * 读取上游分录行（Entry行）(查询上游全路径分录行)
	 * 
	 * @param targetEntityNumber 目标实体标识
	 * @param targetEntryKey     目标实体分录标识
	 * @param targetBillIds      目标分录行关联单据行id
	 * @param targetEntryIds     目标分录id
	 * @param isSearchEntry      true查分录关系, false查单据关系
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readFullUpEntryBFRows(String targetEntityNumber, String targetEntryKey,
			Long[] targetBillIds, Long[] targetEntryIds, boolean isSearchEntry) {

		// Entry-precise walk. Each round follows only the source rows found in the previous round,
		// not whole bills.
		List<CtBFRow> allEntryBFRows = new ArrayList<>(targetBillIds.length);

		// The first level filters on FTId (the target entry ids), and uses the bill ids only for
		// the sharding hint.
		List<CtBFRow> myEntryBFRows = readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds,
				targetEntryIds, isSearchEntry);

		allEntryBFRows.addAll(myEntryBFRows);

		// 所有已经处理过的分录行
		Map<Long, Set<CtBFRowId>> allSrcBillRowIds = new HashMap<>(myEntryBFRows.size());

		// 需要继续进一步查询的分录行
		Map<Long, Set<CtBFRowId>> srcBillRowIds = new HashMap<>(myEntryBFRows.size());

		// 初始化需要处理分录行
		for (CtBFRow myEntryBFRow : myEntryBFRows) {
			CtBFRowId sRowId = myEntryBFRow.getSId();
			Long sEntryTableId = sRowId.getTableId();

			if (addToMap(allSrcBillRowIds, sEntryTableId, sRowId)) {
				addToMap(srcBillRowIds, sEntryTableId, sRowId);
			}
		}

		List<CtBFRow> entryBFRows = new ArrayList<CtBFRow>(myEntryBFRows.size());

		// 循环限定次数100, 避免错误数据出现死循环几乎耗尽可用内存的堆栈
		int count = 0;
		while (srcBillRowIds.size() > 0 && count < 100) {
			count++;
			entryBFRows.clear();
			for (Entry<Long, Set<CtBFRowId>> entry : srcBillRowIds.entrySet()) {
				Long tTableId = entry.getKey();

				// Splits each table's queued rows into bill ids and entry ids. The entry ids drive
				// the FTId filter, and the bill ids only feed the sharding hint, so the pairing of
				// bill and entry is not used in the query.
				Set<Long> tBillIds = new HashSet<>(entry.getValue().size());
				Set<Long> tEntryIds = new HashSet<>(entry.getValue().size());
				for (CtBFRowId bfRowId : entry.getValue()) {
					tBillIds.add(bfRowId.getBillId());
					tEntryIds.add(bfRowId.getEntryId());
				}
				// Goes through the table-id overload, which resolves the table's entity number and
				// key, applies the hint, and queries that entity's tracker table.
				entryBFRows.addAll(
						readUpEntryBFRows(tTableId, tBillIds.toArray(new Long[0]), tEntryIds.toArray(new Long[0]), isSearchEntry));
			}

			// Rows from every round are appended. Rows found again through a different path are
			// not removed.
			allEntryBFRows.addAll(entryBFRows);

			srcBillRowIds.clear();
			for (CtBFRow bfRow : entryBFRows) {
				CtBFRowId sRowId = bfRow.getSId();
				Long sEntryTableId = sRowId.getTableId();

				if (addToMap(allSrcBillRowIds, sEntryTableId, sRowId)) {
					addToMap(srcBillRowIds, sEntryTableId, sRowId);
				}
			}
		}
		return allEntryBFRows;
	}

	/**
	 * 读取上游分录行（Entry行）(查询直接上游分录行)
	 * 
	 * @param targetEntityNumber 目标实体标识
	 * @param targetEntryKey     目标实体分录标识
	 * @param targetEntryIds     目标分录id
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey,
			Long[] targetEntryIds) {
		// Defaults to bill-relation mode (isSearchEntry false).
		return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, false);
	}

	/**
	 * 读取上游分录行（Entry行）(查询直接上游分录行)
	 * 
	 * @param targetEntityNumber    目标实体标识
	 * @param targetEntryKey        目标实体分录标识
	 * @param targetEntryIds        目标分录id
	 * @param isSearchEntry         true查分录关系, false查单据关系
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetEntryIds,
			boolean isSearchEntry) {
		// A blank entity or no entry ids returns an empty list before any metadata lookup.
		if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
			return new ArrayList<>();
		}

		CtConvertDataService reader = new CtConvertDataService();

		// The main table id becomes the target main id of every built row.
		TableDefine mainTableDefine = reader.loadTableDefine(targetEntityNumber, targetEntityNumber);
		Long mainTableId = mainTableDefine.getTableId();

		// 查询目标主表关系
		if (StringUtils.isBlank(targetEntryKey)) {
			return readUpEntryBFRows(mainTableId, targetEntryIds);
		}

		MainEntityType mainType = loadMainType(targetEntityNumber);
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityNumber);
		if (linkSet == null || StringUtils.isBlank(linkSet.getTrackerTable()) || linkSet.getItems().size() == 0) {
			return new ArrayList<>();
		}

		SqlBuilder sBuilder = new SqlBuilder();
		List<SqlParameter> params = new ArrayList<>();
		sBuilder.append(SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID);
		sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
		sBuilder.append(SQL_WHERE);

		// The table definition of the requested entry table. Its id filters the result rows below.
		TableDefine tableDefine = reader.loadTableDefine(targetEntityNumber, targetEntryKey);
		// Filters on the target row id column. A single id is bound as a BIGINT parameter, and
		// several ids go through appendIn.
		if (targetEntryIds.length == 1) {
			sBuilder.append(WHERE_FTID);
			params.add(new SqlParameter(FIELD_FTID, Types.BIGINT, targetEntryIds[0]));
		} else {
			sBuilder.appendIn(FIELD_FTID, targetEntryIds);
		}
		sBuilder.append(" ", params.toArray(new Object[params.size()]));

		ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
			@Override
			public List<CtBFRow> handle(ResultSet rs) throws SQLException {
				List<CtBFRow> rows = new ArrayList<>(16);
				while (rs.next()) {
					Long sBillId = rs.getLong(1);
					Long sTableId = rs.getLong(2);
					Long sId = rs.getLong(3);
					Long sMainTableId = loadMainTableId(sTableId);
					Long tBillId = rs.getLong(4);
					Long tTableId = rs.getLong(5);
					Long tId = rs.getLong(6);

					// 查分录关系时排除源为主表的数据, 且只保留目标为当前分录表的数据
					if ((isSearchEntry && sTableId.longValue() == sMainTableId.longValue())
							|| tTableId.longValue() != tableDefine.getTableId().longValue()) {
						continue;
					}

					// 源为EntryId
					CtBFRowId sRowId = new CtBFRowId(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), sMainTableId, sBillId, sTableId,
							sId);
					// 目标为EntryId
					CtBFRowId tRowid = new CtBFRowId(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), mainTableId, tBillId, tTableId,
							tId);

					CtBFRow row = new CtBFRow();
					row.setSId(sRowId);
					row.setId(tRowid);
					rows.add(row);
				}
				return rows;
			}
		};

		// No sharding hint is applied here. The overload taking bill ids wraps this call in one.
		return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
	}

	/**
	 * 读取上游分录行（Entry行）(查询直接上游分录行)
	 * 
	 * @param targetEntityNumber 目标实体标识
	 * @param targetEntryKey     目标实体分录标识
	 * @param targetBillIds      目标分录行关联单据行id
	 * @param targetEntryIds     目标分录id
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds,
			Long[] targetEntryIds) {
		return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
	}

	/**
	 * 读取上游分录行（Entry行）(查询直接上游分录行)
	 * 
	 * @param targetEntityNumber       目标实体标识
	 * @param targetEntryKey           目标实体分录标识
	 * @param targetBillIds            目标分录行关联单据行id
	 * @param targetEntryIds           目标分录id
	 * @param isSearchEntry            true查分录关系, false查单据关系
	 * 
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds,
			Long[] targetEntryIds, boolean isSearchEntry) {

		// Metadata is needed only for the sharding hint. The delegated method does not use
		// targetBillIds in the query.
		MainEntityType mainType = loadMainType(targetEntityNumber);

		// 按单据id尝试设置分片提示
		ShardingHintContext ctx = ShardingHinter.tryHint(mainType, targetBillIds);
		if (ctx != null) {
			try {
				ctx.set();
				return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, isSearchEntry);
			} finally {
				ctx.close();
			}
		} else {
			return readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, isSearchEntry);
		}
	}

	/**
	 * @param targetEntryTableId 目标实体分录表id
	 * @param targetBillIds      目标分录行关联单据行id
	 * @param targetEntryIds     目标分录id
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(Long targetEntryTableId, Long[] targetBillIds, Long[] targetEntryIds) {
		// Defaults to bill-relation mode.
		return readUpEntryBFRows(targetEntryTableId, targetBillIds, targetEntryIds, false);
	}

	/**
	 * @param targetEntryTableId 目标实体分录表id
	 * @param targetBillIds      目标分录行关联单据行id
	 * @param targetEntryIds     目标分录id
	 * @param isSearchEntry      true查分录关系, false查单据关系
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(Long targetEntryTableId, Long[] targetBillIds, Long[] targetEntryIds,  boolean isSearchEntry) {
		CtConvertDataService reader = new CtConvertDataService();
		// Table id to entity number plus entity key (the entry's key, or the entity number for a
		// main table). The string-based overload is then reused.
		TableDefine tableDefine = reader.loadTableDefine(targetEntryTableId);

		return readUpEntryBFRows(tableDefine.getEntityNumber(), tableDefine.getEntityKey(), targetBillIds,
				targetEntryIds, isSearchEntry);
	}

	/**
	 * 按目标单据读取直接上游分录行（Entry行）
	 * 
	 * @param targetEntityNumber 目标实体标识
	 * @param targetBillIds      单据行id
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(String targetEntityNumber, Long[] targetBillIds) {
		// Resolves the main table of the entity and delegates to the main-table overload.
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(targetEntityNumber, targetEntityNumber);
		Long mainTableId = mainTableDefine.getTableId();
		return readUpEntryBFRows(mainTableId, targetBillIds);
	}

	/**
	 * 读取上游分录行（Entry行）
	 * 
	 * @param targetMainTableId  目标主表id
	 * @param targetBillIds      单据行id
	 * @return 上游分录行状态Entrys
	 */
	protected List<CtBFRow> readUpEntryBFRows(Long targetMainTableId, Long[] targetBillIds) {
		// Same guard as the bill reader: no ids means no query.
		if (targetBillIds == null || targetBillIds.length == 0) {
			return new ArrayList<>();
		}

		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(targetMainTableId);
		String entityNumber = mainTableDefine.getEntityNumber();
		MainEntityType mainType = loadMainType(entityNumber);

		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
		// Without a tracker table in the link set there is nothing to read.
		if (linkSet == null || StringUtils.isBlank(linkSet.getTrackerTable()) || linkSet.getItems().size() == 0) {
			return new ArrayList<>();
		}

		SqlBuilder sBuilder = new SqlBuilder();
		List<SqlParameter> params = new ArrayList<>();
		sBuilder.append(SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID);
		sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
		sBuilder.append(SQL_WHERE);

		// Filters on the target bill, so every linked entry row of those bills is returned.
		if (targetBillIds.length == 1) {
			sBuilder.append(WHERE_FTBILLID);
			params.add(new SqlParameter("FTBillId", Types.BIGINT, targetBillIds[0]));
		} else {
			sBuilder.appendIn(FIELD_FTBILLID, targetBillIds);
		}
		sBuilder.append(" ", params.toArray(new Object[params.size()]));

		ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
			@Override
			public List<CtBFRow> handle(ResultSet rs) throws SQLException {
				List<CtBFRow> rows = new ArrayList<>(16);
				while (rs.next()) {
					Long sBillId = rs.getLong(1);
					Long sTableId = rs.getLong(2);
					Long sId = rs.getLong(3);
					Long sMainTableId = loadMainTableId(sTableId);
					Long tBillId = rs.getLong(4);
					Long tTableId = rs.getLong(5);
					Long tId = rs.getLong(6);
					Long tMainTableId = loadMainTableId(tTableId);

					// 只处理主表
					if ((targetMainTableId - tMainTableId) != 0) {
						continue;
					}

					// 源为EntryId
					CtBFRowId sRowId = new CtBFRowId(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), sMainTableId, sBillId, sTableId,
							sId);

					// 目标为EntryId
					CtBFRowId tRowid = new CtBFRowId(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), targetMainTableId, tBillId, tTableId,
							tId);

					CtBFRow row = new CtBFRow();
					row.setSId(sRowId);
					row.setId(tRowid);
					rows.add(row);
				}
				return rows;
			}
		};

		// 按单据id尝试设置分片提示
		ShardingHintContext ctx = ShardingHinter.tryHint(mainType, targetBillIds);
		if (ctx != null) {
			try {
				ctx.set();
				return DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
			} finally {
				ctx.close();
			}
		} else {
			return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
		}
	}

	/**
	 * 向下读取分录Ctentry
	 */
	protected List<CtBFRow> readDownEntryBFRows(String sTenantCode, String sAccountId, String sEntityKey,
			Long[] sBillIds) {
		List<CtBFRow> ctBFRows = new ArrayList<>(8);
		// Downstream routes are looked up for the source entity. Each route's target entity has
		// its own cross-tenant tracker table and DB route.
		List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(sTenantCode, sAccountId, sEntityKey);
		for (SyncRoute syncRoute : syncRoutes) {
			// The check runs inside the loop: empty or null ids give an empty list on the first
			// route. With no routes at all, the empty ctBFRows is returned.
			if (sBillIds == null || sBillIds.length == 0) {
				return new ArrayList<>();
			}
			MainEntityType mainType = loadMainType(syncRoute.gettEntityKey());
			CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(syncRoute.gettEntityKey());
			// Routes whose target entity has no cross-tenant tracker table are skipped.
			if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
				continue;

			}
			SqlBuilder sBuilder = new SqlBuilder();
			List<SqlParameter> params = new ArrayList<>();
			sBuilder.append(tSelectFields);
			sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");
			sBuilder.append(SQL_WHERE);

			// The filter is on the source bill column, because this reads downward from the given
			// source bills.
			if (sBillIds.length == 1) {
				sBuilder.append(WHERE_FSBILLID);
				params.add(new SqlParameter(FIELD_FSBILLID, Types.BIGINT, sBillIds[0]));
			} else {
				sBuilder.appendIn(FIELD_FSBILLID, sBillIds);
			}
			sBuilder.append(" ", params.toArray(new Object[params.size()]));

			ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
				@Override
				public List<CtBFRow> handle(ResultSet rs) throws SQLException {
					List<CtBFRow> rows = new ArrayList<>(16);
					while (rs.next()) {
						// These locals shadow the method parameters of the same names. Every value
						// here comes from the result row.
						String sTenantCode = rs.getString(1);
						String sAccountId = rs.getString(2);
						String sEntityKey = rs.getString(3);
						Long sTableId = rs.getLong(4);
						Long sBillId = rs.getLong(5);
						String sLkEntityKey = rs.getString(6);
						Long sLkTableId = rs.getLong(7);
						Long sId = rs.getLong(8);
						String tTenantCode = rs.getString(9);
						String tAccountId = rs.getString(10);
						String tEntityKey = rs.getString(11);
						Long tTableId = rs.getLong(12);
						Long tBillId = rs.getLong(13);
						String tLkEntityKey = rs.getString(14);
						Long tLkTableId = rs.getLong(15);
						Long tId = rs.getLong(16);
						// 源为EntryId
						CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId, sTableId, sBillId, sLkTableId,
								sId);
						sRowId.setMainEntityKey(sEntityKey);
						sRowId.setEntityKey(sLkEntityKey);
						// 目标为EntryId
						CtBFRowId tRowId = new CtBFRowId(tTenantCode, tAccountId, tTableId, tBillId, tLkTableId,
								tId);
						tRowId.setMainEntityKey(tEntityKey);
						tRowId.setEntityKey(tLkEntityKey);
						CtBFRow row = new CtBFRow();
						row.setSId(sRowId);
						row.setId(tRowId);
						rows.add(row);
					}
					return rows;
				}
			};

			// 按单据id尝试设置分片提示
			ShardingHintContext ctx = ShardingHinter.tryHint(mainType, sBillIds);
			if (ctx != null) {
				try {
					ctx.set();
					ctBFRows.addAll(DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action));
				} finally {
					ctx.close();
				}
			} else {
				// Empty result lists are skipped. Non-empty ones are appended in route order.
				List<CtBFRow> ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
				if (CollectionUtils.isEmpty(ctBFRowList)) {
					continue;
				} else {
					ctBFRows.addAll(ctBFRowList);
				}
			}

		}
		return ctBFRows;
	}

	/**
	 * 检查是否存在上游路径追溯ID
	 * 
	 * @param srcSearchTableId  来源查询表ID
	 * @param srcSearchId       查询id
	 * @param isSearchEntry     是否查询分录数据
	 * @param targetMainTableId 目标主表ID
	 * @param targetBillIds     目标单据id
	 * @return boolean
	 */
	protected boolean isExistsEntryTracker(Long srcSearchTableId, Long srcSearchId, boolean isSearchEntry,
			Long targetMainTableId, Long[] targetBillIds) {
		// With no target bills, no link can exist.
		if (targetBillIds == null || targetBillIds.length == 0) {
			return false;
		}

		CtConvertDataService reader = new CtConvertDataService();
		TableDefine targetMainTableDefine = reader.loadTableDefine(targetMainTableId);
		String targetEntityNumber = targetMainTableDefine.getEntityNumber();
		MainEntityType targetMainType = loadMainType(targetEntityNumber);

		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityNumber);
		if (linkSet == null || StringUtils.isBlank(linkSet.getTrackerTable()) || linkSet.getItems().size() == 0) {
			return false;
		}
		SqlBuilder sBuilder = new SqlBuilder();
		List<SqlParameter> params = new ArrayList<>();
		// Reuses the six-column list, though the handler reads only the first three columns.
		sBuilder.append(SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID);
		sBuilder.append(SQL_FROM).append(linkSet.getTrackerTable()).append(" ");
		sBuilder.append(SQL_WHERE);

		if (targetBillIds.length == 1) {
			sBuilder.append(WHERE_FTBILLID);
			params.add(new SqlParameter("FTBillId", Types.BIGINT, targetBillIds[0]));
		} else {
			sBuilder.appendIn(FIELD_FTBILLID, targetBillIds);
		}
		sBuilder.append(" ", params.toArray(new Object[params.size()]));

		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				Boolean result = false;
				while (rs.next()) {
					Long sBillId = rs.getLong(1);
					Long sTableId = rs.getLong(2);
					Long sId = rs.getLong(3);
					Long sMainTableId = loadMainTableId(sTableId);
					// Entry mode matches source table and row id. Bill mode matches source main
					// table and bill id. For example, srcSearchTableId A with srcSearchId 5
					// matches a row whose FSTableId is an entry table of A and whose FSBillId is
					// 5.
					if (isSearchEntry) {
						if (srcSearchTableId.longValue() == sTableId.longValue()
								&& srcSearchId.longValue() == sId.longValue()) {
							// Returns on the first match without reading further rows.
							return true;
						}
					} else {
						if (srcSearchTableId.longValue() == sMainTableId.longValue()
								&& srcSearchId.longValue() == sBillId.longValue()) {
							return true;
						}
					}
				}
				return result;
			}
		};

		// 按单据id尝试设置分片提示
		ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, targetBillIds);
		if (ctx != null) {
			try {
				ctx.set();
				return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, action);
			} finally {
				ctx.close();
			}
		} else {
			return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, action);
		}
	}

	/**
	 * 通过实体标识与billIds，读取实际存在的billIds (读取顺序与输入无关，输入的不存在时，不会有响应)
	 * 
	 * @param entityNumber 实体标识
	 * @param billIds      待查询billId
	 * @return 实际存在的billIds
	 */
	protected HashSet<Long> readExistsBillIds(String entityNumber, Long[] billIds) {
		// A blank entity number or no ids returns an empty set without a query.
		if (StringUtils.isBlank(entityNumber)) {
			return new HashSet<>(0);
		}

		if (billIds == null || billIds.length == 0) {
			return new HashSet<Long>(0);
		}

		HashSet<Long> existBillIds = new HashSet<Long>(billIds.length);

		// Selects only "id" with an IN filter. Ids that do not exist produce no row and so are not
		// in the result.
		QFilter idfilter = new QFilter("id", "in", billIds);
		// try-with-resources closes the DataSet even when reading fails.
		try (DataSet dataSet = ORM.create().queryDataSet("EntryTrackReader.readExistsBillIds", entityNumber, "id",
				new QFilter[] { idfilter });) {

			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long billId = row.getLong("id");
				existBillIds.add(billId);
			}
		}
		return existBillIds;
	}

	/**
	 * 读取billId， 当entryKey未值传主键或实体主键，实际读取的为entryIds, 查库时没有顺序要求与判断，因此当输入没有的entryIds时，输出中也会返回
	 * 
	 * @param entityNumber 实体标识
	 * @param entryKey     entryIds实体
	 * @param entryIds     entryIds
	 * @return 实际存储的billId
	 * 
	 */
	@Deprecated
	protected HashSet<Long> readBillIds(String entityNumber, String entryKey, Long[] entryIds) {
		// A blank entity or no ids gives an empty set.
		if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
			return new HashSet<>(0);
		}

		HashSet<Long> billIds = new HashSet<Long>();
		// With no entry key, or a key equal to the entity number, the ids are taken as bill ids
		// and copied as they are, without a query.
		if (StringUtils.isBlank(entryKey) || entityNumber.equals(entryKey)) {
			for (Long billId : entryIds) {
				billIds.add(billId);
			}
			return billIds;
		}

		MainEntityType mainType = loadMainType(entityNumber);

		// An entry key unknown to the entity's metadata yields an empty set.
		EntityType entity = mainType.getAllEntities().get(entryKey);
		if (entity == null) {
			return billIds;
		}

		List<String> selectFields = new ArrayList<>();
		// Alias f0 is the bill primary key. It is the only column read back.
		selectFields.add(mainType.getPrimaryKey().getName() + " f0");
		String entryPKFieldName = "";
		// A sub-entry's key is reached through its parent entry, so the field path is
		// parent.entry.pk, with the parent key as f1 and the sub-entry key as f2.
		if (entity instanceof SubEntryType) {
			// 子分录实体需要join父EntryType
			EntityType parent = (EntityType) entity.getParent();
			selectFields.add(parent.getName() + "." + parent.getPrimaryKey().getName() + " f1");
			entryPKFieldName = parent.getName() + "." + entity.getName() + "." + entity.getPrimaryKey().getName();
			selectFields.add(entryPKFieldName + " f2");
		} else {
			entryPKFieldName = entity.getName() + "." + entity.getPrimaryKey().getName();
			selectFields.add(entryPKFieldName + " f1");
		}
		// Filters bills by the entry primary key, so each bill with at least one matching entry
		// row is returned once in the set.
		QFilter qFilter = new QFilter(entryPKFieldName, "in", entryIds);

		String select = StringUtils.join(selectFields.toArray(), ",");

		ORM orm = ORM.create();
		try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, select, new QFilter[] { qFilter })) {
			// Converts to a plain collection, so f0 can be read by property through getValueFast.
			DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
			DynamicObjectType dType = rows.getDynamicObjectType();
			DynamicProperty property = (DynamicProperty) dType.getProperty("f0");
			for (DynamicObject row : rows) {
				Long billId = (Long) property.getValueFast(row);
				billIds.add(billId);
			}
		}
		return billIds;
	}

	protected TableDefine loadTableDefine(String entityNumber, String entityKey) {
		CtConvertDataService reader = new CtConvertDataService();
		return reader.loadTableDefine(entityNumber, entityKey);
	}

	// loadMain table根据分录tableid加缓存，减少一次查询
	protected Long loadMainTableId(Long entityTableId) {
		// A cache hit skips both table-definition lookups.
		Long mainTableId = mainTableIds.get(entityTableId);
		if (mainTableId == null) {
			CtConvertDataService reader = new CtConvertDataService();

			// Two lookups: table id to entity number, then that number used as both number and key
			// to get the main table.
			TableDefine entityTableDefine = reader.loadTableDefine(entityTableId);

			TableDefine mainTableDefine = reader.loadTableDefine(entityTableDefine.getEntityNumber(),
					entityTableDefine.getEntityNumber());

			mainTableId = mainTableDefine.getTableId();
			// Cached for the life of this instance, including for ids that are already main table
			// ids.
			mainTableIds.put(entityTableId, mainTableId);
		}
		return mainTableId;
	}

	protected MainEntityType loadMainType(String entityNumber) {
		// Cached per instance. Later calls with the same number skip the metadata lookup.
		MainEntityType mainType = mainTypes.get(entityNumber);
		if (mainType == null) {
			// A KDException from the metadata cache is rethrown as a KDBizException whose
			// localized message contains the entity number.
			try {
				mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
			} catch (KDException e) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("number为%s（单据标识）的元数据不存在。", "EntryTrackReader_0",
								"bos-botp-dao", new Object[0]), entityNumber));
			}
			mainTypes.put(entityNumber, mainType);
		}
		return mainType;
	}

	/**
	 * Groups a detail under its key, creating the set on first use. It returns Set.add's result:
	 * true only when the detail was new. For example, adding (A,1) twice returns true, then false.
	 */
	protected <T1, T2> boolean addToMap(Map<T1, Set<T2>> map, T1 groupId, T2 detail) {
		Set<T2> set = map.get(groupId);
		if (set == null) {
			set = new HashSet<>();
			map.put(groupId, set);
		}
		return set.add(detail);
	}
}
