/*
 * Turns bill-link tracker rows into source-to-target link objects for the current tenant and
 * account. Downward lookups pass source bill ids to CtBillTcQueryService.queryDownLkForCurrTenant,
 * and upward lookups pass target bill ids to queryUpEntryBFRows. Each returned CtBFRow is copied
 * by buildCtBillLk into a CtBillLk, and equal links are dropped; the Row variants hand back the
 * raw rows instead. No state is kept between calls, and getCtBillLks reads tenant and account from
 * RequestContext.
 */
package kd.bos.ctbotp.link;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基础单据链查询服务
 *
 */
public class CtBillLinkService {
	private static final String FORMID_CTBOTP_LINK = "bos_ctbotp_billlk";
	
	private static final String KEY_ID = "id";
	private static final String KEY_STENANTCODE = "stenantcode";
	private static final String KEY_SENTITYKEY = "sentitykey";
	private static final String KEY_STABLEID = "stableid";//DB中的sTableId对应的字段名
	private static final String KEY_SBILLID = "sbillid";//DB中的sBillId对应的字段名
	private static final String KEY_TTENANTCODE = "ttenantcode";
	private static final String KEY_TTABLEID = "ttableid";//DB中的tTableId对应的字段名
	private static final String KEY_TENTITYKEY = "tentitykey";
	private static final String KEY_TBILLID = "tbillid";
	private static final String KEY_SACCOUNTID = "saccountid";
	private static final String KEY_TACCOUNTID = "taccountid";
	private static final String KEY_CREATETIME = "createtime";
	private static final String KEY_DELETETIME = "deletetime";
	@SuppressWarnings("unused")
	private static final String KEY_UNIQUEKEY = "uniquekey";
	private static final String KEY_STATUS = "status";
	@SuppressWarnings("unused")
	private static final String KEY_DELSTATUS = "delstatus";
	private static final Log log = LogFactory.getLog(CtBillLinkService.class);

	private static final String selectFields = "stenantcode,"//
			+ "stableid, sentitykey, sbillid, "//
			+ "ttenantcode, ttableid,"//
			+ "tentitykey, tbillid, saccountid, taccountid,"//
			+ "createtime,status,deletetime,delstatus";
	
	/**
	 * 目标基础单据id封装成基础单据链对象集合
	 */
	public static List<CtBillLk> getCtBillLks(List<Long> ids,String tentitykey){
		// The passed key is stored as the source entity key, so the lookup runs downward from
		// these bills; tenant and account come from the current request, not from the caller.
		CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
		ctLkDownQueryArgs.setsTenantCode(RequestContext.get().getTenantId());
		ctLkDownQueryArgs.setsAccountId(RequestContext.get().getAccountId());
		ctLkDownQueryArgs.setsEntityKey(tentitykey);
		ctLkDownQueryArgs.setsBillIds(ids);
		
		List<CtBillLk> ctBillLks = getCtDirtBillLkDown(ctLkDownQueryArgs);
		
		return ctBillLks;
	}

	/**
	 * Queries downward links for the source bills in the args and converts each row; the id list
	 * must be non-null because toArray is called on it, and the query keeps only routes whose
	 * target is the current tenant and account.
	 */
	public static List<CtBillLk> getCtDirtBillLkDown(CtLkDownQueryArgs ctLkDownQueryArgs) {
		
		List<CtBFRow> ctBFRows = CtBillTcQueryService.queryDownLkForCurrTenant(ctLkDownQueryArgs.getsTenantCode(),
				ctLkDownQueryArgs.getsAccountId(),ctLkDownQueryArgs.getsEntityKey(),
				ctLkDownQueryArgs.getsBillIds().toArray(new Long[0]));
		
		List<CtBillLk> ctBillLks = new ArrayList<>(10);
		for(CtBFRow ctBFRow : ctBFRows){
			CtBillLk ctBillLk = buildCtBillLk(ctBFRow);
			// Deduplication depends on CtBillLk.equals; because buildCtBillLk copies only
			// bill-level fields, rows that differ only in their entry ids produce objects with
			// identical fields, and the first one found keeps its position.
			if(ctBillLks.contains(ctBillLk)){
				continue;
			}
			ctBillLks.add(ctBillLk);
		}	
		
		return ctBillLks;
	}

	/**
	 * Runs the same query, conversion and deduplication as getCtDirtBillLkDown.
	 */
	public static List<CtBillLk> getCtDirtLkForCurrTenant(CtLkDownQueryArgs ctLkDownQueryArgs) {
		List<CtBFRow> ctBFRows = CtBillTcQueryService.queryDownLkForCurrTenant(ctLkDownQueryArgs.getsTenantCode(),
				ctLkDownQueryArgs.getsAccountId(),ctLkDownQueryArgs.getsEntityKey(),
				ctLkDownQueryArgs.getsBillIds().toArray(new Long[0]));
		
		List<CtBillLk> ctBillLks = new ArrayList<>(10);
		for(CtBFRow ctBFRow : ctBFRows){
			CtBillLk ctBillLk = buildCtBillLk(ctBFRow);
			if(ctBillLks.contains(ctBillLk)){
				continue;
			}
			ctBillLks.add(ctBillLk);
		}	
		
		return ctBillLks;
	}
	
	/**
	 * Returns the rows unconverted and without deduplication, so the source and target entry ids
	 * that buildCtBillLk leaves out are still available.
	 */
	public static List<CtBFRow> getCtDirtLkRowForCurrTenant(CtLkDownQueryArgs ctLkDownQueryArgs) {
		List<CtBFRow> ctBFRows = CtBillTcQueryService.queryDownLkForCurrTenant(ctLkDownQueryArgs.getsTenantCode(),
				ctLkDownQueryArgs.getsAccountId(),ctLkDownQueryArgs.getsEntityKey(),
				ctLkDownQueryArgs.getsBillIds().toArray(new Long[0]));
		return ctBFRows;
	}

	/**
	 * Upward lookup: the args carry target bills, and the result is empty unless the target tenant
	 * and account match the current request.
	 */
	public static List<CtBillLk> getCtDirtBillLkUp(CtLkUpQueryArgs ctLkUpQueryArgs) {
		List<CtBFRow> ctBFRows = CtBillTcQueryService.queryUpEntryBFRows(ctLkUpQueryArgs.gettTenantCode(),
				ctLkUpQueryArgs.gettAccountId(),ctLkUpQueryArgs.gettEntityKey(),
				ctLkUpQueryArgs.gettBillIds().toArray(new Long[0]));
		
		List<CtBillLk> ctBillLks = new ArrayList<>(10);
		for(CtBFRow ctBFRow : ctBFRows){
			CtBillLk ctBillLk = buildCtBillLk(ctBFRow);
			if(ctBillLks.contains(ctBillLk)){
				continue;
			}
			ctBillLks.add(ctBillLk);
		}
		return ctBillLks;
	}

	/**
	 * Raw-row form of getCtDirtBillLkUp, keeping every row and its entry ids.
	 */
	public static List<CtBFRow> getCtDirtRowBillLkUp(CtLkUpQueryArgs ctLkUpQueryArgs) {
		List<CtBFRow> ctBFRows = CtBillTcQueryService.queryUpEntryBFRows(ctLkUpQueryArgs.gettTenantCode(),
				ctLkUpQueryArgs.gettAccountId(),ctLkUpQueryArgs.gettEntityKey(),
				ctLkUpQueryArgs.gettBillIds().toArray(new Long[0]));
		return ctBFRows;
	}
	
	/**
	 * Copies bill-level identity only: getSId supplies the source side and getId the target side,
	 * while entry ids and link entity keys are not carried over. Rows from CtBillTcQueryService
	 * carry the same sync model on both sides.
	 */
	public static CtBillLk buildCtBillLk(CtBFRow ctBFRow) {
		CtBillLk ctBillLk = new CtBillLk();
		ctBillLk.setsTenantCode(ctBFRow.getSId().getTenantId());
		ctBillLk.setsEntityKey(ctBFRow.getSId().getMainEntityKey());
		ctBillLk.setSBillId(ctBFRow.getSId().getBillId());
		ctBillLk.settTenantCode(ctBFRow.getId().getTenantId());
		ctBillLk.settEntityKey(ctBFRow.getId().getMainEntityKey());
		ctBillLk.setTBillId(ctBFRow.getId().getBillId());
		ctBillLk.setsAccountId(ctBFRow.getSId().getAccountId());
		ctBillLk.settAccountId(ctBFRow.getId().getAccountId());
		ctBillLk.setSTableId(ctBFRow.getSId().getMainTableId());
		ctBillLk.setTTableId(ctBFRow.getId().getMainTableId());
		ctBillLk.setsSyncModel(ctBFRow.getSId().getSyncModel());
		ctBillLk.settSyncModel(ctBFRow.getId().getSyncModel());
		return ctBillLk;
	}
	
}
