/*
 * Stores and removes records that link a source bill (tenant code, account, entity key, bill id)
 * to a target bill (entity key, bill id), in a table reached through a caller-given database
 * route. addCtBotpUniques builds one dynamic object per record against a copy of the
 * bos_ctbotp_unique entity type bound to that route, makes sure the table exists, then saves all
 * objects in one call. delete removes rows matching a set of target bill ids and one target entity
 * key. The route-bound types live in a shared static cache that is rebuilt when the metadata
 * version changes.
 */
package kd.bos.ctbotp;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ctbotp.table.CtUniqueTable;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.link.CtBotpUnique;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CtBotpUniqueService {
	private static final Log LOG = LogFactory.getLog(CtBotpUniqueService.class);

	/**
	 * One route-bound entity type per route key; an entry is replaced once its version no longer
	 * matches the metadata cache.
	 */
	private static Map<String, MainEntityType> CTBOTP_UNIQUEKEY_TYPES = new ConcurrentHashMap<>();

	private static final String FORMID_CTBOTP_UNIQUE = "bos_ctbotp_unique";

	private static final String KEY_ID = "id";

	private static final String KEY_STENANTCODE = "stenantcode";

	private static final String KEY_SACCOUNTID = "saccountid";

	private static final String KEY_SENTITYKEY = "sentitykey";

	private static final String KEY_SBILLID = "sbillid";

	private static final String KEY_TENTITYKEY = "tentitykey";

	private static final String KEY_TBILLID = "tbillid";

	private static final String KEY_CREATETIME = "createtime";

	/**
	 * Synchronized so that the check, clone and put for a route happen together and concurrent
	 * callers share one cached copy.
	 */
	private static synchronized MainEntityType getCtBotpUniqueType(final String dbRouteKey) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_CTBOTP_UNIQUE);
		MainEntityType cacheType = CTBOTP_UNIQUEKEY_TYPES.get(dbRouteKey);
		if (cacheType != null && !StringUtils.equals(mainType.getVersion(), cacheType.getVersion())) {
			cacheType = null;
		}
		if (cacheType == null) {
			try {
				// The route key is set on a clone, not on the type returned by the metadata cache.
				cacheType = (MainEntityType) mainType.clone();
			} catch (final CloneNotSupportedException exp) {
				throw new KDException(exp,
						new ErrorCode("CtBotpUniqueService.getCtBotpUniqueType", exp.getMessage()),
						new Object[0]);
			}
			cacheType.setDBRouteKey(dbRouteKey);
			CTBOTP_UNIQUEKEY_TYPES.put(dbRouteKey, cacheType);
		}

		return cacheType;
	}

	public static void addCtBotpUniques(final String dbRouteKey, final CtBotpUnique[] ctBotpUniques,
			OperateOption option) {
		// A blank route or an empty or null array returns at once, before any table is created.
		if (StringUtils.isBlank(dbRouteKey) || ctBotpUniques == null || ctBotpUniques.length == 0) {
			return;
		}
		if (option == null) {
			option = OperateOption.create();
		}

		final MainEntityType mainType = getCtBotpUniqueType(dbRouteKey);
		final DynamicObject[] objs = new DynamicObject[ctBotpUniques.length];
		for (int i = 0; i < objs.length; i++) {
			final CtBotpUnique ctBotpUnique = ctBotpUniques[i];
			// A null element is skipped, leaving its slot in objs null.
			if (ctBotpUnique == null) {
				continue;
			}

			final DynamicObject obj = buildCtBotpUniqueObject(mainType, ctBotpUnique);
			objs[i] = obj;
		}

		// The table is created first, so the first save on a new route has a target.
		CtUniqueTable.createTable(new DBRoute(dbRouteKey));
		BusinessDataWriter.save(mainType, objs, option);
	}

	public static void delete(final String dbRouteKey, final Long[] tBillIds, final String tEntityKey) {
		final DBRoute dbRoute = new DBRoute(dbRouteKey);
		// With no table there are no rows to delete, so no SQL is run.
		if (!CtUniqueTable.existTable(dbRoute)) {
			return;
		}

		final SqlBuilder sqlBuilder = new SqlBuilder();

		sqlBuilder.append("delete t_ctbotp_unique where ");
		// appendIn expands the bill ids into an IN condition on ftbillid.
		sqlBuilder.appendIn("ftbillid", tBillIds);
		sqlBuilder.append(" and ftentitykey = ?");
		final List<SqlParameter> params = new ArrayList<>(1);
		params.add(new SqlParameter("ftentitykey", Types.VARCHAR, tEntityKey));
		// Binds tEntityKey to the ? placeholder added above.
		sqlBuilder.append(" ", params.toArray());
		
		DB.execute(dbRoute, sqlBuilder);
	}

	private static DynamicObject buildCtBotpUniqueObject(final MainEntityType mainType, final CtBotpUnique ctBotpUnique) {
		final DynamicObject obj = new DynamicObject(mainType);
		obj.set(KEY_ID, ctBotpUnique.getId());
		obj.set(KEY_STENANTCODE, ctBotpUnique.getsTenantCode());
		obj.set(KEY_SACCOUNTID, ctBotpUnique.getsAccountId());
		obj.set(KEY_SENTITYKEY, ctBotpUnique.getsEntityKey());
		obj.set(KEY_SBILLID, ctBotpUnique.getsBillId());
		obj.set(KEY_TENTITYKEY, ctBotpUnique.gettEntityKey());
		obj.set(KEY_TBILLID, ctBotpUnique.gettBillId());
		// Creation time is taken when the object is built; it is not read from the record.
		obj.set(KEY_CREATETIME, new Date());

		return obj;
	}

	/**
	 * Reverses buildCtBotpUniqueObject, except that createtime is not copied back.
	 */
	private static CtBotpUnique buildCtBotpUnique(final DynamicObject obj) {
		final CtBotpUnique ctBotpUnique = new CtBotpUnique();
		ctBotpUnique.setId((Long) obj.getPkValue());
		ctBotpUnique.setsTenantCode(obj.getString(KEY_STENANTCODE));
		ctBotpUnique.setsAccountId(obj.getString(KEY_SACCOUNTID));
		ctBotpUnique.setsEntityKey(obj.getString(KEY_SENTITYKEY));
		ctBotpUnique.setsBillId(obj.getLong(KEY_SBILLID));
		ctBotpUnique.settEntityKey(obj.getString(KEY_TENTITYKEY));
		ctBotpUnique.settBillId(obj.getLong(KEY_TBILLID));

		return ctBotpUnique;
	}
}
