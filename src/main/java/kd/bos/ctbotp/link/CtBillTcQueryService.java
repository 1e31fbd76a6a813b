/*
 * Reads bill-link tracker tables and turns each record into a CtBFRow that holds a source and a
 * target CtBFRowId. Downward queries start from source bill ids: they ask CtSyncRouteService for
 * the routes leaving the source entity, find each route's target-entity tracker table, run one
 * select per route filtered on FSBillId, and concatenate the results. The upward query reads the
 * target entity's own tracker table filtered on FTBillId. Every query selects the same 17 columns,
 * maps them by position, and normalizes the sync model through setSyncModel.
 */
package kd.bos.ctbotp.link;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * tracker表查询服务
 *
 */
public class CtBillTcQueryService {
	private static final String FIELD_FTBILLID = "FTBillId";
	private static final String FIELD_FSBILLID = "FSBillId";
	@SuppressWarnings("unused")
	private static final String FIELD_FTID = "FTId";
	private static final String SQL_FROM = "FROM ";
	private static final String SQL_WHERE = "WHERE ";
	private static final String WHERE_FTBILLID = "FTBillId = ? ";
	private static final String WHERE_FSBILLID = "FSBillId = ? ";
	private static final String WHERE_FTID = "FTId = ? ";
	@SuppressWarnings("unused")
	private static final String SELECT_SBILLID_STABLEID_TBILLID_TTABLEID = 
			"SELECT FSBillId, FSTableId, FTBillId, FTTableId ";
	@SuppressWarnings("unused")
	private static final String SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID = 
			"SELECT FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId ";
	/**
	 * Every ResultSetHandler below reads these columns by index 1 to 17, so adding or moving a
	 * column means updating all three handlers; the trailing spaces keep the appended FROM clause
	 * separate.
	 */
	private final static String selectFields =  ""
			+ "SELECT fstenantcode, fsaccountid, fsentitykey,"
			+ "fstableid,"
			+ "fsbillid,"
			+ "fslkentitykey, fslktableid,"
			+ "fsid,"
			+ "fttenantcode, ftaccountid, ftentitykey,"
			+ "fttableid,"
			+ "ftbillid,"
			+ "ftlkentitykey, ftlktableid,"
			+ "ftid,"
			+ "fsyncmodel "
			+ " " ;
	
	/**
	 * 查询单据链目标行集合
	 */
	public static List<CtBFRow> queryDownEntryBFRows(String sTenantCode, String sAccountId,
			String sEntityKey, Long[] sBillIds) {
		List<CtBFRow> ctBFRows = new ArrayList<>(8);
		// Routes are looked up from the source side, and each route names a target entity whose
		// tracker table stores the links.
		List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(sTenantCode,
				sAccountId, sEntityKey);
		for (final SyncRoute syncRoute : syncRoutes) {
			// A null or empty id array yields an empty list; with no routes the loop never runs
			// and the empty accumulator is returned anyway.
			if(null == sBillIds || sBillIds.length == 0){
				return new ArrayList<>();
			}
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(syncRoute.gettEntityKey());
			final CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(syncRoute.gettEntityKey());
			// A route whose target entity has no link set or no tracker table name is skipped, and
			// the other routes are still queried.
			if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
				continue;
			}
			SqlBuilder sBuilder = new SqlBuilder();
			final List<SqlParameter> params = new ArrayList<>();
			sBuilder.append(selectFields);
			sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");
			sBuilder.append(SQL_WHERE);
			// A single id is bound as a BIGINT parameter in "FSBillId = ?"; several ids go through
			// appendIn, which leaves params empty.
			if(sBillIds.length ==1){
				sBuilder.append(WHERE_FSBILLID);
				params.add(new SqlParameter(FIELD_FSBILLID, Types.BIGINT, sBillIds[0]));
			}else{
				sBuilder.appendIn(FIELD_FSBILLID, sBillIds);
			}
			// Attaches the collected parameters to the builder; in the IN case the array has
			// length 0.
			sBuilder.append(" ", params.toArray(new Object[params.size()]));
			ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
				
				@Override
				public List<CtBFRow> handle(ResultSet rs) throws SQLException {
					List<CtBFRow> rows = new ArrayList<>(16);
					while (rs.next()) {
						String sTenantCode = rs.getString(1);
						String sAccountId = rs.getString(2);
						String sEntityKey = rs.getString(3);
						// getLong returns 0 for SQL NULL, so a missing id arrives as 0 rather than
						// null.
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
						String syncModel = rs.getString(17);
						// Each side gets its main entity key and its link entity key set
						// separately, and the target side is built the same way from columns 9 to
						// 16.
						CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId,
								sTableId, sBillId, sLkTableId, sId);
						sRowId.setMainEntityKey(sEntityKey);
						sRowId.setEntityKey(sLkEntityKey);
						CtBFRowId tRowId = new CtBFRowId(tTenantCode, tAccountId,
								tTableId, tBillId, tLkTableId, tId);
						tRowId.setMainEntityKey(tEntityKey);
						tRowId.setEntityKey(tLkEntityKey);
						CtBFRow row = new CtBFRow();
						row.setSId(sRowId);
						row.setId(tRowId);
						
						setSyncModel(row,syncModel);
						rows.add(row);
					}
					return rows;
				}

			};
			List<CtBFRow> ctBFRowList = new ArrayList<>(16);
			// tryHint may return a sharding context for the target entity type and these ids; when
			// it does, the context is set before the query and closed in finally so it is released
			// even if the query throws.
			ShardingHintContext ctx = ShardingHinter.tryHint(mainType, sBillIds);
			if(ctx != null) {
				try {
					ctx.set();
					// Database routing uses the target entity's route key, matching the tracker
					// table taken from that entity's link set.
					ctBFRowList = DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
				} finally {
					ctx.close();
				}
			}else {
				ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
			}
			// Routes that return no rows add nothing to the result.
			if(CollectionUtils.isEmpty(ctBFRowList)){
				continue;
			}
			ctBFRows.addAll(ctBFRowList);
		}
		return ctBFRows;
	}
	/**
	 * Blank or the NORMAL value gives NORMAL, and any other string gives MIRROR; for example a
	 * null column becomes NORMAL. Both sides of the row always receive the same value.
	 */
	private static void setSyncModel(CtBFRow row, String syncModel) {
		if(StringUtils.isBlank(syncModel) || syncModel.equals(SyncModelEnum.NORMAL.getValue())){
			row.getId().setSyncModel(SyncModelEnum.NORMAL.getValue());
			row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
		}
		else {
			row.getId().setSyncModel(SyncModelEnum.MIRROR.getValue());
			row.getSId().setSyncModel(SyncModelEnum.MIRROR.getValue());
		}
	}
	/**
	 * Works like queryDownEntryBFRows, except that routes whose target tenant or account differ
	 * from the current request are skipped, so only links that land in the current tenant and
	 * account are read.
	 */
	public static List<CtBFRow> queryDownLkForCurrTenant(String sTenantCode, String sAccountId,
			String sEntityKey, Long[] sBillIds) {
		List<CtBFRow> ctBFRows = new ArrayList<>(8);
		List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(sTenantCode,
				sAccountId, sEntityKey);
		for (final SyncRoute syncRoute : syncRoutes) {
			if(!syncRoute.getTtenantCode().equals(RequestContext.get().getTenantId()) 
					|| !syncRoute.gettAccountId().equals(RequestContext.get().getAccountId())){
				continue;
			}
			// Placed after the tenant filter, so with no matching route the empty accumulator is
			// returned instead.
			if(null == sBillIds || sBillIds.length == 0){
				return new ArrayList<>();
			}
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(syncRoute.gettEntityKey());
			final CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(syncRoute.gettEntityKey());
			if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
				continue;
			}
			SqlBuilder sBuilder = new SqlBuilder();
			final List<SqlParameter> params = new ArrayList<>();
			sBuilder.append(selectFields);
			sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");
			sBuilder.append(SQL_WHERE);
			// Same single-parameter versus IN choice as the unrestricted downward query.
			if(sBillIds.length ==1){
				sBuilder.append(WHERE_FSBILLID);
				params.add(new SqlParameter(FIELD_FSBILLID, Types.BIGINT, sBillIds[0]));
			}else{
				sBuilder.appendIn(FIELD_FSBILLID, sBillIds);
			}
			sBuilder.append(" ", params.toArray(new Object[params.size()]));
			ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
				
				@Override
				public List<CtBFRow> handle(ResultSet rs) throws SQLException {
					List<CtBFRow> rows = new ArrayList<>(16);
					while (rs.next()) {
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
						String syncModel = rs.getString(17);
						CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId,
								sTableId, sBillId, sLkTableId, sId);
						sRowId.setMainEntityKey(sEntityKey);
						sRowId.setEntityKey(sLkEntityKey);
						CtBFRowId tRowId = new CtBFRowId(tTenantCode, tAccountId,
								tTableId, tBillId, tLkTableId, tId);
						tRowId.setMainEntityKey(tEntityKey);
						tRowId.setEntityKey(tLkEntityKey);
						CtBFRow row = new CtBFRow();
						row.setSId(sRowId);
						row.setId(tRowId);
						setSyncModel(row,syncModel);
						rows.add(row);
					}
					return rows;
				}

			};
			List<CtBFRow> ctBFRowList = new ArrayList<>(16);
			// Same sharding-hint handling as queryDownEntryBFRows: the context is set only when
			// tryHint supplies one and is closed in finally.
			ShardingHintContext ctx = ShardingHinter.tryHint(mainType, sBillIds);
			if(ctx != null) {
				try {
					ctx.set();
					ctBFRowList = DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
				} finally {
					ctx.close();
				}
			}else {
				ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
			}
			if(CollectionUtils.isEmpty(ctBFRowList)){
				continue;
			}
			ctBFRows.addAll(ctBFRowList);
		}
		return ctBFRows;
	}
	
	/**
	 * Upward lookup from target bills that reads the target entity's tracker table directly, with
	 * no sync routes involved.
	 */
	public static List<CtBFRow> queryUpEntryBFRows(String tTenantCode, String tAccountId,
			String tEntityKey, Long[] tBillIds) {
		
		List<CtBFRow> ctBFRows = new ArrayList<>(8);
		// Null or empty ids return an empty list before any metadata or database access.
		if(null == tBillIds || tBillIds.length == 0){
			return new ArrayList<>();
		}
		// Only the current tenant and account can be queried; any other target returns an empty
		// list.
		if (!tTenantCode.equals(RequestContext.get().getTenantId())
				|| !tAccountId.equals(RequestContext.get().getAccountId())) {
			return new ArrayList<>();
		}
		
		
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(tEntityKey);
		final CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(tEntityKey);
		// With no link set or tracker table for the target entity, there is nothing to read.
		if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
			return new ArrayList<>();
		}
		SqlBuilder sBuilder = new SqlBuilder();
		final List<SqlParameter> params = new ArrayList<>();
		sBuilder.append(selectFields);
		sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");
		sBuilder.append(SQL_WHERE);
		// Filters on the target bill column, using the same single-parameter versus IN split as
		// the downward queries.
		if(tBillIds.length ==1){
			sBuilder.append(WHERE_FTBILLID);
			params.add(new SqlParameter(FIELD_FTBILLID, Types.BIGINT, tBillIds[0]));
		}else{
			sBuilder.appendIn(FIELD_FTBILLID, tBillIds);
		}
		sBuilder.append(" ", params.toArray(new Object[params.size()]));
		ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
			
			@Override
			public List<CtBFRow> handle(ResultSet rs) throws SQLException {
				List<CtBFRow> rows = new ArrayList<>(16);
				while (rs.next()) {
					String sTenantCode = rs.getString(1);
					String sAccountId = rs.getString(2);
					String sEntityKey = rs.getString(3);
					Long sTableId = rs.getLong(4);
					Long sBillId = rs.getLong(5);
					String sLkEntityKey = rs.getString(6);
					Long sLkTableId = rs.getLong(7);
					Long sId = rs.getLong(8);
					// Target values are read into separate names so they can be compared with the
					// method arguments that the handler captures.
					String tatgetTenantCode = rs.getString(9);
					String tatgetAccountId = rs.getString(10);
					String tatgetEntityKey = rs.getString(11);
					Long tTableId = rs.getLong(12);
					Long tBillId = rs.getLong(13);
					String tLkEntityKey = rs.getString(14);
					Long tLkTableId = rs.getLong(15);
					Long tId = rs.getLong(16);
					// 只保留目标租户、账套和实体都一致的行
					if (!tTenantCode.equals(tatgetTenantCode)
							|| !tAccountId.equals(tatgetAccountId)
							|| !tEntityKey.equals(tatgetEntityKey)) {
						continue;
					}
					// Column 17 is read only for rows that pass the filter.
					String syncModel = rs.getString(17);
					CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId,
								sTableId, sBillId, sLkTableId, sId);
					sRowId.setMainEntityKey(sEntityKey);
					sRowId.setEntityKey(sLkEntityKey);
					CtBFRowId tRowId = new CtBFRowId(tatgetTenantCode, tatgetAccountId,
								tTableId, tBillId, tLkTableId, tId);
					tRowId.setMainEntityKey(tatgetEntityKey);
					tRowId.setEntityKey(tLkEntityKey);
					CtBFRow row = new CtBFRow();
					row.setSId(sRowId);
					row.setId(tRowId);
					setSyncModel(row,syncModel);	
					rows.add(row);
				}
				return rows;
			}

		};
		List<CtBFRow> ctBFRowList = new ArrayList<>(16);		
		// Sharding hint and routing are based on the target entity type and the target bill ids.
		ShardingHintContext ctx = ShardingHinter.tryHint(mainType, tBillIds);
		if(ctx != null) {
			try {
				ctx.set();
				ctBFRowList = DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
			} finally {
				ctx.close();
			}
		}else {
			ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
		}
		// A null or empty query result leaves the fresh empty list in place, so this path never
		// returns null.
		if(CollectionUtils.isNotEmpty(ctBFRowList)){
			ctBFRows = ctBFRowList;
		}
		return ctBFRows;
	}

}
