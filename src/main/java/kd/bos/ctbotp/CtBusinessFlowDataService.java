/*
 * Answers business-flow tracking queries for bills and entry rows by gathering the upstream
 * (source) and downstream (target) link rows of the given ids. It either returns these rows as
 * they are or hands them to the link tree builder to form node lists and maps. Links inside the
 * current tenant and account come from the entry and bill track readers, keyed by runtime table
 * ids that are resolved from table definitions. Cross-tenant links come from CtBillLinkService as
 * CtBillLk records, and each record is converted into a CtBFRow holding a source id and a target
 * id. Multi-hop queries keep a frontier map of table or entity to bill ids, read one hop per
 * round, and queue only newly met ids, and several of these walks stop after 100 rounds.
 * OperateOption variables choose between dirt-only and full link sets, bill-level and entry-level
 * tracking, and entry searching, while RequestContext decides which ends count as local.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtBFTable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtBusinessFlowDataService {
    /**
     * Both constants are the strings "true" and "false". Every option flag below is on only when
     * the option exists and its variable equals BOOLEAN_TRUE. BOOLEAN_FALSE is passed as the
     * default, so an absent variable reads as off.
     */
    private static final String BOOLEAN_TRUE = String.valueOf(true);
    private static final String BOOLEAN_FALSE = String.valueOf(false);

    /**
     * The three collaborators are public and may be assigned from outside. While one is still
     * null, its getter creates a default instance. The methods of this class reach them only
     * through those getters, so an assigned instance is the one used.
     */
    public CtBillTrackReader billTrackReader;
    public CtEntryTrackReader entryTrackReader;
    public CtLinkTreeBuilder linkTreeBuilder;

    /**
     * Creates the bill track reader on first use and keeps it in the field, so later calls share
     * one instance. The downstream reads go through it: readFullDownEntryBFRows,
     * readDownBillBFRows, readFullDownBillBFRows and readDownBillBFRowIds.
     */
    public CtBillTrackReader getBillTrackReader() {
        if (billTrackReader == null) {
            billTrackReader = new CtBillTrackReader();
        }
        return billTrackReader;
    }

    /**
     * Lazily creates the entry track reader in the same way. It serves the upstream reads and also
     * supplies addToMap, readBillIds, readExistsBillIds, loadTableDefine and isExistsEntryTracker
     * to the walks below.
     */
    public CtEntryTrackReader getEntryTrackReader() {
        if (entryTrackReader == null) {
            entryTrackReader = new CtEntryTrackReader();
        }
        return entryTrackReader;
    }

    /**
     * Lazily creates the builder that turns collected CtBFRow lists into up or down node lists and
     * maps.
     */
    public CtLinkTreeBuilder getLinkTreeBuilder() {
        if (linkTreeBuilder == null) {
            linkTreeBuilder = new CtLinkTreeBuilder();
        }
        return linkTreeBuilder;
    }

    /**
     * Builds the entry-level upstream tree in four steps. It reads the rows linking the given
     * entries to their direct sources, collects each row's source id, walks further upstream from
     * those ids with loadSourceRowIds, and gives the builder the walk's rows and the direct rows
     * as two separate lists. A blank entity number, or a null or empty id array, returns an empty
     * list before any read.
     */
    @Deprecated
    public List<CtBFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);
        List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
        for (CtBFRow row : myEntryBFRows) {
            srcBFRowIds.add(row.getSId());
        }
        // The walk returns only rows found beyond the direct ones. Duplicate source ids in
        // srcBFRowIds merge, because the walk groups ids per table in sets before reading.
        List<CtBFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);
        return getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
    }

    /**
     * This variant stops at the direct upstream rows: it makes one read, does no walk, and uses
     * the builder's dirt-link form.
     */
    @Deprecated
    public List<CtBFRowLinkUpNode> loadDirtLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);
        return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
    }

    /**
     * Builds the bill-level upstream tree, driven by option variables. With
     * botp_track_only_bill_link set, loadBillLinkUpNodes takes over and the dirt flag picks its
     * read. Otherwise the entry rows of the whole bills are read; they are used alone when the
     * dirt flag is on, or extended by the upstream walk before building. A null option leaves
     * every flag off, which gives the full entry-level tree.
     */
    public List<CtBFRowLinkUpNode> loadLinkUpNodes(String targetEntityNumber, Long[] targetBillIds, OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new ArrayList<>(0);
        }
        boolean isDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean isBillLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_bill_link", BOOLEAN_FALSE));
        if (isBillLink) {
            Map<Long, CtBFRowLinkUpNode> billLinkUpNodes = loadBillLinkUpNodes("", "", targetEntityNumber, targetBillIds, isDirtLink);
            // Copies the node map's values into a list; the order is whatever that map iterates
            // in.
            return new ArrayList<>(billLinkUpNodes.values());
        }
        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds);
        if (isDirtLink) {
            return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
        } else {
            // Each direct row adds its source id as a starting point of the walk. The builder then
            // gets the walk's rows as the full set and the direct rows as the bills' own rows.
            List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
            for (CtBFRow row : myEntryBFRows) {
                srcBFRowIds.add(row.getSId());
            }
            List<CtBFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);
            return getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
        }
    }

    /**
     * Builds the entry-level upstream tree for given bills and entries. The guard checks only the
     * entity number and the entry ids, so targetBillIds reaches the reader as given.
     * botp_track_search_entry is read from the option and passed to whichever read runs.
     */
    public List<CtBFRowLinkUpNode> loadLinkUpNodes(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        boolean isDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean searchEntry = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_entry", BOOLEAN_FALSE));
        if (isDirtLink) {
            List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
            return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
        } else {
            // The full chain comes from one reader call here, not from the walk used by the
            // bill-level overload. The builder is anchored by the current tenant and account, the
            // entry table's id and the requested entry ids.
            List<CtBFRow> allEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
            TableDefine tableDefine = getEntryTrackReader().loadTableDefine(targetEntityNumber, targetEntryKey);

            return getLinkTreeBuilder().buildLinkUpNodes(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), allEntryBFRows, tableDefine.getTableId(), targetEntryIds);
        }
    }

    /**
     * Reads the bill-level upstream rows of the given bills for the tenant and account in
     * RequestContext, then builds the nodes from the same tenant, account, entity and ids.
     * onlyDirtSource chooses the direct read over the full one inside loadBillLinkUp.
     */
    public Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtSource) {
        List<CtBFRow> allRows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber, billIds, onlyDirtSource);
        return getLinkTreeBuilder().buildBillLinkUpNodes(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber, billIds, allRows);
    }

    /**
     * Collects upstream rows one cross-tenant hop deep, plus the local rows around them. The link
     * service is asked once for links whose target is one of the given bills. Each link becomes a
     * CtBFRow of source id and target id, and its source bill id is filed under its source entity
     * key. Every entity key in that map, the starting entity included, then gets one local
     * upstream read in the current tenant and account. Cross-tenant rows come first in the result
     * and local rows after; the links found are not followed further.
     */
    public List<CtBFRow> loadBillLinkUpRows(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        List<CtBFRow> allRows = new ArrayList<>(16);
        // This list must be growable. It is stored in billIdMap under the starting entity, and new
        // ids are added to it when a link's source entity equals that entity. The fixed-size list
        // from Arrays.asList alone would throw on add.
        List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
        //先查询互联互通单据数据
        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(tTenantCode);
        ctLkUpQueryArgs.settAccountId(tAccountId);
        ctLkUpQueryArgs.settEntityKey(entityNumber);
        ctLkUpQueryArgs.settBillIds(billIdList);
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
        //将源头和目标的映射关系记录起来
        Map<String, List<Long>> billIdMap = new HashMap<>(16);
        // Seeding the map with the requested bills makes the local read below cover them as well
        // as the linked sources.
        billIdMap.put(entityNumber, billIdList);
        List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
        for (CtBillLk ctBillLk : ctBillLks) {
            // Each source bill id is kept once per entity, so the local read never gets it twice.
            // Example: start A:[1,2] with links from B:7, B:7 and A:3 gives A:[1,2,3] and B:[7].
            if (!billIdMap.containsKey(ctBillLk.getsEntityKey())) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getSBillId());
                billIdMap.put(ctBillLk.getsEntityKey(), ids);
            } else {
                List<Long> ids = billIdMap.get(ctBillLk.getsEntityKey());
                if (!ids.contains(ctBillLk.getSBillId())) {
                    ids.add(ctBillLk.getSBillId());
                    billIdMap.put(ctBillLk.getsEntityKey(), ids);
                }
            }
            // The table id and bill id fill both id pairs of the row id, since a bill-level link
            // carries no separate entry row. Tenant and account come from the link's source side.
            CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId(), ctBillLk.getSBillId(),
                    ctBillLk.getSTableId(), ctBillLk.getSBillId());
            //将主实体表id改为数据包内实体标识
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本账套下补齐实体和单据冗余字段
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            // The target side takes its tenant and account from the method's arguments, whereas
            // doCtUpBillLk and getCtUpBillLkDirt take them from the link. No sync model is copied
            // here.
            CtBFRowId rowId = new CtBFRowId(tTenantCode, tAccountId, ctBillLk.getTTableId(), ctBillLk.getTBillId(),
                    ctBillLk.getTTableId(), ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本账套下补齐实体和单据冗余字段
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBotpBFRows.add(bfRow);
        }
        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }
        //如果查出来互联互通数据有账套内单据,则查询账套内数据
        for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
            String entityKey = entry.getKey();
            List<Long> ids = entry.getValue();
            List<CtBFRow> rows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
            if (CollectionUtils.isNotEmpty(rows)) {
                allRows.addAll(rows);
            }
        }
        return allRows;
    }

    /**
     * 查询单据互联互通数据
     *
     * @param ctBFTableListMap 源头实体映射id集合
     * @param ctBotpBFRows     存放互联互通集合
     * @return 源头实体id集合
     */
    private Map<CtBFTable, List<Long>> doCtUpBillLk(Map<CtBFTable, List<Long>> ctBFTableListMap, List<CtBFRow> ctBotpBFRows) {
        //查询互联互通
        List<CtBillLk> billLks = new ArrayList<>();
        // Sends one link-service query per frontier key, using that key's tenant, account and
        // entity key with its bill ids. All links are gathered before any conversion. A null or
        // empty map makes no query, adds no rows and yields an empty returned map.
        if (MapUtils.isNotEmpty(ctBFTableListMap)) {
            for (Map.Entry<CtBFTable, List<Long>> entry : ctBFTableListMap.entrySet()) {
                CtBFTable ctBFTable = entry.getKey();
                CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
                ctLkUpQueryArgs.settTenantCode(ctBFTable.getTenantId());
                ctLkUpQueryArgs.settAccountId(ctBFTable.getAccountId());
                ctLkUpQueryArgs.settEntityKey(ctBFTable.getMainEntityKey());
                ctLkUpQueryArgs.settBillIds(entry.getValue());
                List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
                if (CollectionUtils.isNotEmpty(ctBillLks)) {
                    billLks.addAll(ctBillLks);
                }
            }
        }
        //封装单据id集合
        Map<CtBFTable, List<Long>> tableIds = new HashMap<>();
        // Groups the links' source bill ids by source tenant, account and entity key to form the
        // next frontier. Ids are appended with no duplicate check, and grouping relies on
        // CtBFTable equality to match keys.
        for (CtBillLk ctBillLk : billLks) {
            CtBFTable ctBFTable = new CtBFTable(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getsEntityKey());
            if (tableIds.containsKey(ctBFTable)) {
                tableIds.get(ctBFTable).add(ctBillLk.getSBillId());
            } else {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getSBillId());
                tableIds.put(ctBFTable, ids);
            }
            CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId(), ctBillLk.getSBillId(),
                    ctBillLk.getSTableId(), ctBillLk.getSBillId());
            //将主实体表id改为数据包内实体标识
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            if (ctBillLk.getsTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.getsAccountId().equals(RequestContext.get().getAccountId())) {
                //本账套下补齐实体和单据冗余字段
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            // The sync model is copied for both ends whatever their tenant; loadBillLinkUpRows
            // sets none.
            sRowId.setSyncModel(ctBillLk.getsSyncModel());
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId(), ctBillLk.getTBillId(),
                    ctBillLk.getTTableId(), ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if (ctBillLk.gettTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.gettAccountId().equals(RequestContext.get().getAccountId())) {
                //本账套下补齐实体和单据冗余字段
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            rowId.setSyncModel(ctBillLk.gettSyncModel());
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBotpBFRows.add(bfRow);
        }
        //递归查源头
        if (MapUtils.isNotEmpty(tableIds)) {
            // The recursive call gets the new frontier and appends to the same ctBotpBFRows. One
            // top-level call therefore gathers the whole upstream chain hop by hop, until a round
            // finds no links. The recursive result is dropped, so the map returned to the caller
            // is only the first hop's frontier.
            doCtUpBillLk(tableIds, ctBotpBFRows);
        }
        return tableIds;
    }

    /**
     * 获取互联互通上游数据
     *
     * @param tTenantCode  下游租户
     * @param tAccountId   下游账套
     * @param entityNumber 实体
     * @param billIds      单据id
     * @return ctBFRow
     */
    private List<CtBFRow> getCtUpBillLkDirt(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
        // Reads a single hop of cross-tenant upstream links for the given target bills and
        // converts them as doCtUpBillLk does, with tenant, account and sync model taken from each
        // link. There is no local read and no further hop.
        List<CtBFRow> ctBFRows = new ArrayList<>(10);
        //获取互联互通数据
        List<CtBillLk> billLks = new ArrayList<>(10);
        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(tTenantCode);
        ctLkUpQueryArgs.settAccountId(tAccountId);
        ctLkUpQueryArgs.settEntityKey(entityNumber);
        ctLkUpQueryArgs.settBillIds(Arrays.asList(billIds));
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
        if (CollectionUtils.isNotEmpty(ctBillLks)) {
            billLks.addAll(ctBillLks);
        }
        for (CtBillLk ctBillLk : billLks) {
            CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId(), ctBillLk.getSBillId(),
                    ctBillLk.getSTableId(), ctBillLk.getSBillId());
            //将主实体表id改为数据包内实体标识
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            if (ctBillLk.getsTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.getsAccountId().equals(RequestContext.get().getAccountId())) {
                //本账套下补齐实体和单据冗余字段
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            sRowId.setSyncModel(ctBillLk.getsSyncModel());
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId(), ctBillLk.getTBillId(),
                    ctBillLk.getTTableId(), ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if (ctBillLk.gettTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.gettAccountId().equals(RequestContext.get().getAccountId())) {
                //本账套下补齐实体和单据冗余字段
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            rowId.setSyncModel(ctBillLk.gettSyncModel());
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBFRows.add(bfRow);
        }
        return ctBFRows;
    }

    /**
     * Walks upstream across tenants in rounds. Each round, doCtUpBillLk gathers the full
     * cross-tenant link chain above the frontier. getUpBillIdMap then picks the bill ids on the
     * current tenant and account side and adds those links to the result. Each such entity gets a
     * local upstream read, whose rows are added and whose source bills form the next frontier. The
     * loop ends after a round whose local reads return no rows, or when no ids are local.
     */
    public List<CtBFRow> loadCtBillLinkUpRows(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        //按单据集合、实体key、租户code、账套id把集合取出
        //1.查本地的租户 2.查其他租户
        List<CtBFRow> allRows = new ArrayList<>(16);
        //先放当前单据
        List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
        //先查询互联互通数据
        //1.先从本地库查询数据,查出来的可能是跨租户的数据
        List<CtBFRow> ctBotpBFRows = new ArrayList<>();
        //将源头和地址映射关系记录起来
        Map<CtBFTable, List<Long>> tableIds = new HashMap<>();
        CtBFTable ctBFTable = new CtBFTable(tTenantCode, tAccountId, entityNumber);
        tableIds.put(ctBFTable, billIdList);
        //递归查询源头
        while (tableIds.size() > 0) {
            //调用查互联互通方法
            doCtUpBillLk(tableIds, ctBotpBFRows);
            // From the second round on, tTenantCode, tAccountId, entityNumber and billIdList hold
            // what the inner loop below last assigned. The starting-bill branch of getUpBillIdMap
            // then refers to the last processed row, not to the original request.
            Map<String, List<Long>> billIdMap = getUpBillIdMap(tTenantCode, tAccountId, entityNumber, allRows, billIdList, ctBotpBFRows);
            //每次循环都清空上次数据
            tableIds.clear();
            for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
                String entityKey = entry.getKey();
                List<Long> ids = entry.getValue();
                // Each local read uses the current tenant and account whatever the key came from,
                // with onlyDirtTarget as loadBillLinkUp's dirt switch.
                List<CtBFRow> rows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
                if (CollectionUtils.isNotEmpty(rows)) {
                    allRows.addAll(rows);
                }
                // loadBillLinkUp always returns a list, so on an empty result this loop just runs
                // zero times.
                for (CtBFRow ctBFRow : rows) {
                    CtBFRowId sId = ctBFRow.getSId();
                    tTenantCode = sId.getTenantId();
                    tAccountId = sId.getAccountId();
                    entityNumber = sId.getMainEntityKey();
                    // The frontier key always uses the current tenant and account together with
                    // the row's source entity key. The source row's own tenant and account reach
                    // only the variables above.
                    billIdList = tableIds.computeIfAbsent(new CtBFTable(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber), k -> new ArrayList<>());
                    billIdList.add(sId.getBillId());
                }
            }
            // Clearing this list lets the next getUpBillIdMap see only the links from the next
            // doCtUpBillLk call. Without it, that call would add this round's links to allRows a
            // second time.
            ctBotpBFRows.clear();
        }
        return allRows;
    }

    /**
     * 查询互联互通跟踪信息
     */
    public List<CtBFRow> loadCtBillLinkUpDirt(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
        // Reads one hop of cross-tenant upstream links, then makes one direct local upstream read
        // of the same entity and bills. The local read uses the tenant and account in
        // RequestContext, not the arguments, and nothing is followed further.
        List<CtBFRow> allRows = new ArrayList<>(16);
        List<CtBFRow> ctBFRows = getCtUpBillLkDirt(tTenantCode, tAccountId, entityNumber, billIds);
        if (CollectionUtils.isNotEmpty(ctBFRows)) {
            allRows.addAll(ctBFRows);
        }
        //查询账套内单据信息,不做递归
        List<CtBFRow> rows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber, billIds, true);
        if (CollectionUtils.isNotEmpty(rows)) {
            allRows.addAll(rows);
        }
        return allRows;
    }

    /**
     * Builds the local entity-to-bill-ids map for one round and, as a side effect, appends the
     * round's cross-tenant rows to allRows. The starting list is stored as it is, not copied, so
     * ids added for the same entity land in the caller's list. Example: context T1/A1 with start
     * T1/A1 E:[5] and one link from T2 F:9 to T1 E:5 gives E:[5,5], and F is skipped as not local.
     */
    private Map<String, List<Long>> getUpBillIdMap(String tTenantCode, String tAccountId, String entityNumber, List<CtBFRow> allRows, List<Long> billIdList, List<CtBFRow> ctBotpBFRows) {
        Map<String, List<Long>> billIdMap = new HashMap<>();
        //一、账套内数据
        if (tTenantCode.equals(RequestContext.get().getTenantId()) && tAccountId.equals(RequestContext.get().getAccountId())) {
            billIdMap.put(entityNumber, billIdList);
        }
        //二、跨租户数据
        for (CtBFRow ctBFRow : ctBotpBFRows) {
            if (ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
                // Either end of a link counts when it lies in the current tenant and account, so
                // one row may add ids under two entity keys.
                billIdMap.putIfAbsent(ctBFRow.getSId().getMainEntityKey(),new ArrayList<>());
                List<Long> ids = billIdMap.get(ctBFRow.getSId().getMainEntityKey());
                ids.add(ctBFRow.getSId().getBillId());
            }
            if (ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                billIdMap.putIfAbsent(ctBFRow.getId().getMainEntityKey(),new ArrayList<>());
                List<Long> tIds = billIdMap.get(ctBFRow.getId().getMainEntityKey());
                tIds.add(ctBFRow.getId().getBillId());
            }
        }
        // Because of this side effect on allRows, callers clear ctBotpBFRows after each round.
        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }
        return billIdMap;
    }

    /**
     * Builds the downstream tree for entries, or for bills when the entry key is blank. With a
     * key, the owning bill ids are looked up first, so the entry-level read is limited to those
     * bills. A null option means the full row set, not the dirt-only one.
     */
    @Deprecated
    public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds) {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }
        List<CtBFRow> allEntryBFRows = new ArrayList<>(0);
        if (StringUtils.isBlank(srcEntryKey)) {
            allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
        } else {
            Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);
            allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds, null);
        }
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows);
    }

    /**
     * Works like the variant above, but builds an option with botp_track_only_dirt_link set to
     * true. That option is how loadTargetRowIds is told to return only dirt links.
     */
    @Deprecated
    public List<CtBFRowLinkDownNode> loadDirtLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds) {
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        List<CtBFRow> allEntryBFRows = new ArrayList<>(0);
        if (StringUtils.isBlank(entryKey)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
            allEntryBFRows = loadTargetRowIds(entityNumber, entryIds, option);
        } else {
            HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(entityNumber, entryKey, entryIds);
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
            allEntryBFRows = loadTargetRowIds(entityNumber, entryKey, myBillIds.toArray(new Long[0]), entryIds, option);
        }
        return getLinkTreeBuilder().buildLinkDownNodes(entityNumber, entryKey, entryIds, allEntryBFRows);
    }

    /**
     * Builds the bill-level downstream tree. With botp_track_only_bill_link set,
     * loadBillLinkDownNodes takes over with empty tenant and account strings, which it puts into
     * its link query and into each source row id. Otherwise the full or dirt downstream rows are
     * read by main table id and built with an empty entry key.
     */
    public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, Long[] srcBillIds, OperateOption option) {
        if (StringUtils.isBlank(srcEntityNumber) || srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<>(0);
        }
        boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean onlyBillLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_bill_link", BOOLEAN_FALSE));
        if (onlyBillLink) {
            Map<Long, CtBFRowLinkDownNode> map = loadBillLinkDownNodes("", "", srcEntityNumber, srcBillIds, onlyDirtLink);
            return new ArrayList<>(map.values());
        }
        List<CtBFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcBillIds, option);
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, "", srcBillIds, allEntryBFRows);
    }

    /**
     * Builds the entry-level downstream tree. The guard checks only the entity number and the
     * entry ids. The option goes to loadTargetRowIds, which reads both the dirt flag and the
     * search-entry flag from it.
     */
    public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option) {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        List<CtBFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, srcBillIds, srcEntryIds, option);
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows);
    }

    /**
     * Mirrors loadBillLinkUpRows in the downstream direction. It takes one cross-tenant hop of
     * links whose source is a given bill and turns each into a CtBFRow, filing its target bill id
     * under the target entity key. It then runs one local downstream read per entity in the
     * current tenant and account. Each row's source side takes tenant and account from the
     * arguments, and its target side takes them from the link.
     */
    public List<CtBFRow> loadBillLinkDownRows(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        List<CtBFRow> allRows = new ArrayList<>(16);
        //先放当前单据
        List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
        //先查询互联互通数据
        //1.先从本地库查询数据,查出来的可能是跨组织的数据
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(sTenantCode);
        ctLkDownQueryArgs.setsAccountId(sAccountId);
        ctLkDownQueryArgs.setsEntityKey(entityNumber);
        ctLkDownQueryArgs.setsBillIds(billIdList);
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
        //将源头和地址映射关系记录起来
        Map<String, List<Long>> billIdMap = new HashMap<>(16);
        billIdMap.put(entityNumber, billIdList);
        List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
        for (CtBillLk ctBillLk : ctBillLks) {
            // Target ids are de-duplicated per entity before the local read; for example, two
            // links to C:4 leave C:[4].
            if (!billIdMap.containsKey(ctBillLk.gettEntityKey())) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getTBillId());
                billIdMap.put(ctBillLk.gettEntityKey(), ids);
            } else {
                List<Long> ids = billIdMap.get(ctBillLk.gettEntityKey());
                if (!ids.contains(ctBillLk.getTBillId())) {
                    ids.add(ctBillLk.getTBillId());
                    billIdMap.put(ctBillLk.gettEntityKey(), ids);
                }
            }
            CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId, ctBillLk.getSTableId(), ctBillLk.getSBillId(),
                    ctBillLk.getSTableId(), ctBillLk.getSBillId());
            //将主实体表id改为数据包内实体标识
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本套账内补充实体和单据字段
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId(), ctBillLk.getTBillId(),
                    ctBillLk.getTTableId(), ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本套账内补充实体和单据字段
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBotpBFRows.add(bfRow);
        }
        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }
        //查账内数据
        for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
            String entityKey = entry.getKey();
            List<Long> ids = entry.getValue();
            List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
            if (CollectionUtils.isNotEmpty(rows)) {
                allRows.addAll(rows);
            }
        }
        return allRows;
    }

    /**
     * Returns one hop of downstream cross-tenant links for the given source bills as CtBFRows,
     * taking both ends' tenant and account from the links. Unlike doCtBillLk, it sets no sync
     * model and does not follow the targets.
     */
    public List<CtBFRow> getTenantDirtBillLkDown(String sTenantId, String sAccountId, String sEntityKey, List<Long> billIds) {
        //先查本地
        List<CtBFRow> ctBFRows = new ArrayList<>(16);
        List<CtBillLk> billLks = new ArrayList<>();
        CtLkDownQueryArgs args = new CtLkDownQueryArgs();
        args.setsTenantCode(sTenantId);
        args.setsAccountId(sAccountId);
        args.setsEntityKey(sEntityKey);
        args.setsBillIds(billIds);
        List<CtBillLk> ctDirtBillLkDown = CtBillLinkService.getCtDirtBillLkDown(args);
        if (CollectionUtils.isNotEmpty(ctDirtBillLkDown)) {
            billLks.addAll(ctDirtBillLkDown);
        }
        for (CtBillLk ctBillLk : billLks) {
            CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId(), ctBillLk.getSBillId(),
                    ctBillLk.getSTableId(), ctBillLk.getSBillId());
            //将主实体表id改为数据包内实体标识
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本套账内补充实体和单据字段
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId(), ctBillLk.getTBillId(),
                    ctBillLk.getTTableId(), ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本套账内补充实体和单据字段
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBFRows.add(bfRow);
        }
        return ctBFRows;
    }

    /**
     * Mirrors doCtUpBillLk in the downstream direction, but queries getCtDirtLkForCurrTenant
     * rather than getCtDirtBillLkDown. It sends one query per frontier key, including on the first
     * hop. The links' target bill ids, grouped by target tenant, account and entity key, become
     * the next frontier, and the recursion appends every hop's rows to the same ctBotpBFRows. An
     * empty frontier makes no query.
     */
    private Map<CtBFTable, List<Long>> doCtBillLk(Map<CtBFTable, List<Long>> ctBFTableListMap, List<CtBFRow> ctBotpBFRows) {
        List<CtBillLk> billLks = new ArrayList<>();
        if (MapUtils.isNotEmpty(ctBFTableListMap)) {
            for (Map.Entry<CtBFTable, List<Long>> entry : ctBFTableListMap.entrySet()) {
                CtBFTable ctBFTable = entry.getKey();
                CtLkDownQueryArgs args = new CtLkDownQueryArgs();
                args.setsTenantCode(ctBFTable.getTenantId());
                args.setsAccountId(ctBFTable.getAccountId());
                args.setsEntityKey(ctBFTable.getMainEntityKey());
                args.setsBillIds(entry.getValue());
                List<CtBillLk> ctDirtBillLkDown = CtBillLinkService.getCtDirtLkForCurrTenant(args);
                if (CollectionUtils.isNotEmpty(ctDirtBillLkDown)) {
                    billLks.addAll(ctDirtBillLkDown);
                }
            }
        }
        Map<CtBFTable, List<Long>> tableIds = new HashMap<>();
        for (CtBillLk ctBillLk : billLks) {
            CtBFTable ctBFTable = new CtBFTable(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.gettEntityKey());
            if (tableIds.containsKey(ctBFTable)) {
                tableIds.get(ctBFTable).add(ctBillLk.getTBillId());
            } else {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getTBillId());
                tableIds.put(ctBFTable, ids);
            }
            CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId(), ctBillLk.getSBillId(),
                    ctBillLk.getSTableId(), ctBillLk.getSBillId());
            //将主实体表id改为数据包内实体标识
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本套账内补充实体和单据字段
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }
            sRowId.setSyncModel(ctBillLk.getsSyncModel());
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId(), ctBillLk.getTBillId(),
                    ctBillLk.getTTableId(), ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
                //本套账内补充实体和单据字段
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
            }
            rowId.setSyncModel(ctBillLk.gettSyncModel());
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBotpBFRows.add(bfRow);
        }
        //递归查下游
        if (MapUtils.isNotEmpty(tableIds)) {
            // As upstream, the recursive result is dropped, so the caller sees the full chain only
            // through ctBotpBFRows.
            doCtBillLk(tableIds, ctBotpBFRows);
        }
        return tableIds;
    }

    /**
     * Runs the downstream round loop. Each round gathers the cross-tenant link chain below the
     * frontier, keeps the local bill ids through getDownBillIdMap, reads the local downstream rows
     * per entity, and uses each row's target bill as the next frontier. The loop stops after a
     * round whose local reads return nothing.
     */
    public List<CtBFRow> loadCtBillLinkDownRows(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        //按单据集合、实体key、租户code、账套id把集合取出
        //1.查本地的租户 2.查其他租户
        List<CtBFRow> allRows = new ArrayList<>(16);
        //先放当前单据
        List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
        //先查询互联互通数据
        //1.先从本地库查询数据,查出来的可能是跨租户的数据
        List<CtBFRow> ctBotpBFRows = new ArrayList<>();
        //将源头和地址映射关系记录起来
        Map<CtBFTable, List<Long>> tableIds = new HashMap<>();
        CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, entityNumber);
        tableIds.put(ctBFTable, billIdList);
        //递归查询下游
        while (tableIds.size() > 0) {
            //调用查互联互通方法
            doCtBillLk(tableIds, ctBotpBFRows);
            // From the second round on, sTenantCode, sAccountId, entityNumber and billIdList carry
            // what the inner loop last assigned. The starting-bill branch of getDownBillIdMap
            // therefore follows the last processed row.
            Map<String, List<Long>> currTenantBillIdMap = getDownBillIdMap(sTenantCode, sAccountId, entityNumber, allRows, billIdList, ctBotpBFRows);
            //每次循环都清空上次数据
            tableIds.clear();
            for (Map.Entry<String, List<Long>> entry : currTenantBillIdMap.entrySet()) {
                String entityKey = entry.getKey();
                List<Long> ids = entry.getValue();
                List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
                if (CollectionUtils.isNotEmpty(rows)) {
                    allRows.addAll(rows);
                }
                for (CtBFRow ctBFRow : rows) {
                    CtBFRowId id = ctBFRow.getId();
                    sTenantCode = id.getTenantId();
                    sAccountId = id.getAccountId();
                    entityNumber = id.getMainEntityKey();
                    // The next frontier key takes the row's own target tenant and account here.
                    // loadCtBillLinkDownDirt differs only in using the current tenant and account
                    // for this key.
                    billIdList = tableIds.computeIfAbsent(new CtBFTable(sTenantCode, sAccountId, entityNumber), k -> new ArrayList<>());
                    billIdList.add(id.getBillId());
                }
            }
            // Cleared for the same reason as upstream: the next round must add only its own links
            // to allRows.
            ctBotpBFRows.clear();
        }
        return allRows;
    }

    /**
     * Runs the same round loop as loadCtBillLinkDownRows, still passing onlyDirtTarget to each
     * local read. The one difference is how the frontier key is built.
     */
    public List<CtBFRow> loadCtBillLinkDownDirt(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        List<CtBFRow> allRows = new ArrayList<>(16);
        //先放当前单据
        List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
        List<CtBFRow> ctBotpBFRows = new ArrayList<>();
        //将源头和地址映射关系记录起来
        Map<CtBFTable, List<Long>> tableIds = new HashMap<>();
        CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, entityNumber);
        tableIds.put(ctBFTable, billIdList);
        //递归查询下游
        while (tableIds.size() > 0) {
            //调用查互联互通方法
            doCtBillLk(tableIds, ctBotpBFRows);
            Map<String, List<Long>> currTenantBillIdMap = getDownBillIdMap(sTenantCode, sAccountId, entityNumber, allRows, billIdList, ctBotpBFRows);
            //每次循环都清空上次数据
            tableIds.clear();
            for (Map.Entry<String, List<Long>> entry : currTenantBillIdMap.entrySet()) {
                String entityKey = entry.getKey();
                List<Long> ids = entry.getValue();
                List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
                if (CollectionUtils.isNotEmpty(rows)) {
                    allRows.addAll(rows);
                }
                for (CtBFRow ctBFRow : rows) {
                    CtBFRowId id = ctBFRow.getId();
                    sTenantCode = id.getTenantId();
                    sAccountId = id.getAccountId();
                    entityNumber = id.getMainEntityKey();
                    // The frontier is keyed by the current tenant and account plus the row's
                    // target entity key, so the next doCtBillLk queries links from there.
                    billIdList = tableIds.computeIfAbsent(new CtBFTable(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber), k -> new ArrayList<>());
                    billIdList.add(id.getBillId());
                }
            }
            ctBotpBFRows.clear();
        }
        return allRows;
    }

    /**
     * Mirrors getUpBillIdMap for downstream rounds, with one difference. The starting ids are
     * copied into a new list through addAll, so ids added later for the same entity do not touch
     * the caller's list. It also appends the round's cross-tenant rows to allRows.
     */
    private Map<String, List<Long>> getDownBillIdMap(String sTenantCode, String sAccountId, String entityNumber, List<CtBFRow> allRows, List<Long> billIdList, List<CtBFRow> ctBotpBFRows) {
        Map<String, List<Long>> currTenantBillIdMap = new HashMap<>();
        //一、账内表数据
        if (sTenantCode.equals(RequestContext.get().getTenantId()) && sAccountId.equals(RequestContext.get().getAccountId())) {
            currTenantBillIdMap.putIfAbsent(entityNumber,new ArrayList<>());
            List<Long> ids = currTenantBillIdMap.get(entityNumber);
            ids.addAll(billIdList);
        }
        //二、跨库数据
        for (CtBFRow ctBFRow : ctBotpBFRows) {
            if (ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
                currTenantBillIdMap.putIfAbsent(ctBFRow.getSId().getMainEntityKey(),new ArrayList<>());
                List<Long> ids = currTenantBillIdMap.get(ctBFRow.getSId().getMainEntityKey());
                ids.add(ctBFRow.getSId().getBillId());
            }
            if (ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                currTenantBillIdMap.putIfAbsent(ctBFRow.getId().getMainEntityKey(),new ArrayList<>());
                List<Long> tIds = currTenantBillIdMap.get(ctBFRow.getId().getMainEntityKey());
                tIds.add(ctBFRow.getId().getBillId());
            }
        }
        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }
        return currTenantBillIdMap;
    }

    /**
     * Builds bill-level downstream nodes from one cross-tenant hop plus local reads. Each link
     * becomes a CtBFRow whose ids use main table ids resolved from entity keys, instead of the
     * link's stored table ids. Target ids are grouped per target entity, and one local downstream
     * read runs per entity in the current tenant and account.
     */
    public Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        List<CtBFRow> allRows = new ArrayList<>(16);
        //先查询互联互通数据
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(sTenantCode);
        ctLkDownQueryArgs.setsAccountId(sAccountId);
        ctLkDownQueryArgs.setsEntityKey(entityNumber);
        ctLkDownQueryArgs.setsBillIds(Arrays.asList(billIds));
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
        //将源头和地址映射关系记录起来
        Map<String, List<Long>> billIdMap = new HashMap<>(16);
        billIdMap.put(entityNumber, new ArrayList<>(Arrays.asList(billIds)));
        List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
        //封装集合ID和运行时表ID
        Map<String, Long> tableIdMap = new HashMap<>(16);
        // One CtConvertDataService serves every table-definition lookup in this call. Each entity
        // key is passed as both arguments, the same form the other methods use to get a main
        // table.
        CtConvertDataService reader = new CtConvertDataService();
        for (CtBillLk ctBillLk : ctBillLks) {
            // tableIdMap caches one table id per entity key for this call. Links between the same
            // two entities therefore load two definitions in total; for example, five links from E
            // to F cause two loads.
            if (!tableIdMap.containsKey(ctBillLk.getsEntityKey())) {
                TableDefine sTableDefine = reader.loadTableDefine(ctBillLk.getsEntityKey(), ctBillLk.getsEntityKey());
                tableIdMap.put(ctBillLk.getsEntityKey(), sTableDefine.getTableId());
            }
            if (!tableIdMap.containsKey(ctBillLk.gettEntityKey())) {
                TableDefine tTableDefine = reader.loadTableDefine(ctBillLk.gettEntityKey(), ctBillLk.gettEntityKey());
                tableIdMap.put(ctBillLk.gettEntityKey(), tTableDefine.getTableId());
            }
            if (!billIdMap.containsKey(ctBillLk.gettEntityKey())) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getTBillId());
                billIdMap.put(ctBillLk.gettEntityKey(), ids);
            } else {
                List<Long> ids = billIdMap.get(ctBillLk.gettEntityKey());
                // There is no duplicate check here, so two links to the same target bill list its
                // id twice for the local read.
                ids.add(ctBillLk.getTBillId());
                billIdMap.put(ctBillLk.gettEntityKey(), ids);
            }
            // The source side takes tenant and account from the arguments and the target side
            // takes them from the link. Unlike the other converters, no entity key, display name
            // or sync model is set on these row ids.
            CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId, tableIdMap.get(ctBillLk.getsEntityKey()), ctBillLk.getSBillId(),
                    tableIdMap.get(ctBillLk.getsEntityKey()), ctBillLk.getSBillId());
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), tableIdMap.get(ctBillLk.gettEntityKey()), ctBillLk.getTBillId(),
                    tableIdMap.get(ctBillLk.gettEntityKey()), ctBillLk.getTBillId());
            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBotpBFRows.add(bfRow);
        }
        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }
        //查账内数据
        for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
            String entityKey = entry.getKey();
            List<Long> ids = entry.getValue();
            List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
            if (CollectionUtils.isNotEmpty(rows)) {
                allRows.addAll(rows);
            }
        }
        //1.封装表和单据ID map
        Map<Long, List<Long>> ctBfRowMap = new HashMap<>();
        for (CtBFRow ctBFRow : allRows) {
            if (ctBfRowMap.containsKey(ctBFRow.getId().getMainTableId())) {
                List<Long> idList = ctBfRowMap.get(ctBFRow.getId().getMainTableId());
                idList.add(ctBFRow.getId().getBillId());
                ctBfRowMap.put(ctBFRow.getId().getMainTableId(), idList);
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getId().getBillId());
                ctBfRowMap.put(ctBFRow.getId().getMainTableId(), idList);
            }
            if (ctBfRowMap.containsKey(ctBFRow.getSId().getMainTableId())) {
                List<Long> idList = ctBfRowMap.get(ctBFRow.getSId().getMainTableId());
                idList.add(ctBFRow.getSId().getBillId());
                ctBfRowMap.put(ctBFRow.getSId().getMainTableId(), idList);
            } else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getSId().getBillId());
                ctBfRowMap.put(ctBFRow.getSId().getMainTableId(), idList);
            }
        }
        // Builds the nodes from allRows, passing the requested entity and ids with empty tenant
        // and account strings.
        return getLinkTreeBuilder().buildBillLinkDownNodes("", "", entityNumber, billIds, allRows);
    }

    /**
     * Returns the direct upstream rows of the given entries, followed by the rows found by walking
     * further upstream from their sources.
     */
    @Deprecated
    public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, String targetEntryKey, Long[] targetEntryIds) {
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, false);
        List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
        for (CtBFRow row : myEntryBFRows) {
            srcBFRowIds.add(row.getSId());
        }
        List<CtBFRow> srcEntryBFRows = loadSourceRowIds(srcBFRowIds);
        List<CtBFRow> allEntryBFRows = new ArrayList<>();
        allEntryBFRows.addAll(myEntryBFRows);
        allEntryBFRows.addAll(srcEntryBFRows);
        return allEntryBFRows;
    }

    /**
     * Reads the full or dirt upstream entry rows of whole bills in one reader call, passing the
     * option's dirt flag to readFullUpEntryBFRows.
     */
    public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, Long[] targetBillIds, OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new ArrayList<>(0);
        }
        boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        return getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetBillIds, onlyDirtLink);
    }

    /**
     * With the dirt flag set, only the direct upstream rows of the entries are returned; otherwise
     * the full chain is. The search-entry argument is fixed to false here, whatever the option
     * holds for botp_track_search_entry.
     */
    public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        boolean isDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        if (isDirtLink) {
            List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
            return myEntryBFRows;
        } else {
            List<CtBFRow> allEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
            return allEntryBFRows;
        }
    }

    /**
     * Walks upstream breadth-first from the given row ids by (main table id, bill id).
     * allSrcBillIds holds every pair met so far and srcBillIds the pairs to read next. A pair goes
     * to srcBillIds only when addToMap on allSrcBillIds returns true. Each round reads the
     * upstream entry rows of every frontier table, then queues their source pairs in the same way,
     * and the result is every row read across all rounds. Example: starts (T1,1),(T1,1),(T2,2)
     * give one read for T1:{1} and one for T2:{2}, since the map values are sets.
     */
    public List<CtBFRow> loadSourceRowIds(List<CtBFRowId> entryRowIds) {
        Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(entryRowIds.size());
        Map<Long, Set<Long>> srcBillIds = new HashMap<>(entryRowIds.size());
        for (CtBFRowId entryRowId : entryRowIds) {
            if (getEntryTrackReader().addToMap(allSrcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId())) {
                getEntryTrackReader().addToMap(srcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId());
            }
        }
        List<CtBFRow> allEntryBFRows = new ArrayList<>(entryRowIds.size());
        List<CtBFRow> entryBFRows = new ArrayList<>(entryRowIds.size());
        int count = 0;
        // count caps the walk at 100 rounds: it starts at 0 and the loop runs only while it is
        // below 100. The walk also stops as soon as a round queues no new pair.
        while (srcBillIds.size() > 0 && count < 100) {
            count++;
            entryBFRows.clear();
            for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
                Long targetMainTableId = entry.getKey();
                Set<Long> tergetBillIds = entry.getValue();
                entryBFRows.addAll(getEntryTrackReader().readUpEntryBFRows(targetMainTableId, tergetBillIds.toArray(new Long[0])));
            }
            // The frontier is emptied only after every old key has been read, and is then refilled
            // from this round's rows.
            srcBillIds.clear();
            for (CtBFRow bfRow : entryBFRows) {
                if (getEntryTrackReader().addToMap(allSrcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId())) {
                    getEntryTrackReader().addToMap(srcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId());
                }
            }
            allEntryBFRows.addAll(entryBFRows);
        }
        return allEntryBFRows;
    }

    /**
     * Routes by entry key. A blank key means the ids are bill ids. Otherwise the owning bill ids
     * are looked up and the entry-level read is used. Both paths pass a null option, which means
     * the full row set.
     */
    @Deprecated
    public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds) {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(srcEntryKey)) {
            return loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
        } else {
            Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);
            return loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds, null);
        }
    }

    /**
     * Resolves the entity's main table id, then reads the full downstream rows of those bills from
     * the bill track reader, or dirt-only rows when the option says so.
     */
    public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, Long[] srcBillIds, OperateOption option) {
        if (StringUtils.isBlank(srcEntityNumber) || srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<>();
        }
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        return getBillTrackReader().readFullDownEntryBFRows(myMainTableId, srcBillIds, onlyDirtLink);
    }

    /**
     * Resolves both the main table id and the entry table id, and drops duplicate entry ids
     * through a HashSet. It then passes both option flags to the bill track reader's entry-level
     * downstream read.
     */
    public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option) {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        TableDefine entryTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntryKey);
        Long myEntryTableId = entryTableDefine.getTableId();
        Set<Long> myEntryIds = new HashSet<>(srcEntryIds.length);
        for (Long entryId : srcEntryIds) {
            myEntryIds.add(entryId);
        }
        boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean searchEntry = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_entry", BOOLEAN_FALSE));
        return getBillTrackReader().readFullDownEntryBFRows(myMainTableId, myEntryTableId, srcBillIds, myEntryIds, onlyDirtLink, searchEntry);
    }

    /**
     * 加载单据级的上游连接行
     */
    public List<CtBFRow> loadBillLinkUp(String tTenantId, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtSource) {
        // Returns an empty list for a blank entity or no ids. Otherwise it returns the reader's
        // set of direct or full upstream bill rows, copied into a new list in the set's iteration
        // order. The entity number goes to the reader as it is, whereas loadBillLinkDown resolves
        // a table id first.
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new ArrayList<>(0);
        }
        if (onlyDirtSource) {
            Set<CtBFRow> myRows = getEntryTrackReader().readUpBillBFRows(tTenantId, tAccountId, entityNumber, billIds);
            return new ArrayList<>(myRows);
        } else {
            Set<CtBFRow> allRows = getEntryTrackReader().readFullUpBillBFRows(tTenantId, tAccountId, entityNumber, billIds);
            return new ArrayList<>(allRows);
        }
    }

    /**
     * 加载单据级的下游连接行
     */
    public List<CtBFRow> loadBillLinkDown(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        // Returns an empty list for a blank entity or no ids. Otherwise it resolves the main table
        // id of the entity and asks the bill track reader for direct or full downstream bill rows
        // under the given tenant and account.
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new ArrayList<>(0);
        }
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        if (onlyDirtTarget) {
            return getBillTrackReader().readDownBillBFRows(sTenantCode, sAccountId, mainTableId, billIds);
        } else {
            return getBillTrackReader().readFullDownBillBFRows(sTenantCode, sAccountId, mainTableId, billIds);
        }
    }

    /**
     * 加载单据全链流程里的单据。
     *
     * @param entityNumber : 实体标识
     * @param billIds      : 数据包单据
     * @return 单据流水关系
     */
    public Map<String, HashSet<Long>> findLinkBills(String entityNumber, Long[] billIds) {
        // Merges findSourceBills and findTargetBills by entity number. Source entries come first
        // in the LinkedHashMap, and an entity found both ways gets the union of its ids. Example:
        // sources {A:{1}} and targets {A:{2}, C:{3}} give {A:{1,2}, C:{3}}.
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>();
        }
        Map<String, HashSet<Long>> sourceBills = findSourceBills(entityNumber, billIds);
        Map<String, HashSet<Long>> targetBills = findTargetBills(entityNumber, billIds);
        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
        linkBills.putAll(sourceBills);
        targetBills.forEach((key, ids) -> linkBills.computeIfAbsent(key, k -> new HashSet<>()).addAll(ids));

        return linkBills;
    }

    /**
     * 查找源头单据。
     */
    public Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        // Walks upstream by bill from the entity's main table, for at most 100 rounds. Each round
        // reads direct upstream bill rows with empty tenant and account strings and queues the
        // source pairs that addToMap accepts into allLinkBills. The starting bills are not entered
        // into allLinkBills, so they appear in the result only if some link leads back to them.
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>();
        }
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        HashSet<Long> myBillIds = new HashSet<>();
        for (Long billId : billIds) {
            myBillIds.add(billId);
        }
        if (myBillIds.size() == 0) {
            return new LinkedHashMap<>();
        }
        Map<Long, Set<Long>> allLinkBills = new LinkedHashMap<>();
        Map<Long, Set<Long>> srcBillIds = new HashMap<>();
        srcBillIds.put(myMainTableId, myBillIds);
        int count = 0;
        Set<CtBFRow> allBillLinkRows = new HashSet<>();
        while (srcBillIds.size() > 0 && count < 100) {
            count++;
            // allBillLinkRows is a set reused every round, so a row returned for two frontier
            // tables is handled once, by CtBFRow equality.
            allBillLinkRows.clear();
            for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
                Long targetMainTableId = entry.getKey();
                Long[] targetBillIds = entry.getValue().toArray(new Long[0]);
                Set<CtBFRow> billLinkRows = getEntryTrackReader().readUpBillBFRows("", "", targetMainTableId, targetBillIds);
                allBillLinkRows.addAll(billLinkRows);
            }
            srcBillIds.clear();
            for (CtBFRow billLinkRow : allBillLinkRows) {
                Long sMainTableId = billLinkRow.getSId().getMainTableId();
                Long sBillId = billLinkRow.getSId().getBillId();
                if (getEntryTrackReader().addToMap(allLinkBills, sMainTableId, sBillId)) {
                    getEntryTrackReader().addToMap(srcBillIds, sMainTableId, sBillId);
                }
            }
        }
        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
            Long sMainTableId = item.getKey();
            // Table ids are mapped back to entity numbers, and a table with no definition is left
            // out. If two table ids give the same entity number, the later set replaces the
            // earlier one.
            TableDefine tableDefine = reader.loadTableDefine(sMainTableId);
            if (tableDefine != null) {
                HashSet<Long> sBillIds = new HashSet<>(item.getValue());
                linkBills.put(tableDefine.getEntityNumber(), sBillIds);
            }
        }
        return linkBills;
    }

    /**
     * 查找下游单据。
     */
    public Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        // Walks downstream by bill like findSourceBills, but reads target row ids through the bill
        // track reader and keys pairs by getTableId. After the walk, each entity keeps only the
        // ids returned by readExistsBillIds, and an entity left with none is omitted.
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>();
        }
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        Set<Long> myBillIds = new HashSet<>(16);
        for (Long billId : billIds) {
            myBillIds.add(billId);
        }
        if (myBillIds.size() == 0) {
            return new LinkedHashMap<>();
        }
        Map<Long, Set<Long>> allLinkBills = new LinkedHashMap<>();
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        tgtBillIds.put(myMainTableId, myBillIds);
        int count = 0;
        while (tgtBillIds.size() > 0 && count < 100) {
            count++;
            List<CtBFRowId> allBillRowIds = new ArrayList<>();
            for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
                Long sMainTableId = entry.getKey();
                Long[] sBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
                List<CtBFRowId> billRowIds = getBillTrackReader().readDownBillBFRowIds(sMainTableId, sBillIds);
                allBillRowIds.addAll(billRowIds);
            }
            tgtBillIds.clear();
            for (CtBFRowId billRowId : allBillRowIds) {
                if (getEntryTrackReader().addToMap(allLinkBills, billRowId.getTableId(), billRowId.getBillId())) {
                    getEntryTrackReader().addToMap(tgtBillIds, billRowId.getTableId(), billRowId.getBillId());
                }
            }
        }
        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
            Long mainTableId = item.getKey();
            TableDefine tableDefine = reader.loadTableDefine(mainTableId);
            if (tableDefine != null) {
                HashSet<Long> existBillIds = getEntryTrackReader().readExistsBillIds(tableDefine.getEntityNumber(), item.getValue().toArray(new Long[0]));
                if (!existBillIds.isEmpty()) {
                    linkBills.put(tableDefine.getEntityNumber(), existBillIds);
                }
            }
        }
        return linkBills;
    }

    /**
     * 找出由本单据生成的最脏的下游单据。
     * 由于本单据生成的下游单据是以单据跟踪记录写入的。但是同一个下游单据可以由多个本单据单据行生成，因此会记录多个单据跟踪记录。这些单据跟踪记录只有
     * 一条与本单据相同，其余都是不同的，不能反切出本单据。
     *
     * @param srcEntityNumber : 实体标识
     * @param srcBillIds      : 数据包单据
     * @return 单据流水关系
     */
    public Map<Long, List<CtBFRow>> findDirtTargetBills(String srcEntityNumber, Long[] srcBillIds) {
        // srcBillIds must not be null: it is dereferenced for the map size before any check,
        // unlike the guarded finders above.
        Map<Long, List<CtBFRow>> result = new HashMap<>(srcBillIds.length);

        Set<Long> myBillIds = new HashSet<>(10); //去重
        for (Long billId : srcBillIds) {
            myBillIds.add(billId);
        }

        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();

        // Reads the direct downstream target row ids of the given bills; an empty result returns
        // the empty map at once.
        List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, srcBillIds);

        if (targetBillRowIds.isEmpty()) {
            return result;
        }

        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        for (CtBFRowId rowId : targetBillRowIds) {
            Long tMainTableId = rowId.getMainTableId();
            Long tBillId = rowId.getBillId();
            getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
        }
        // 对于每一个目标单据，找到其源单据行，源单据行属于本单据的即为脏污的下游单据
        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long tMainTableId = entry.getKey();
            Long[] tBillIds = entry.getValue().toArray(new Long[0]);
            Set<CtBFRow> linkRows = getEntryTrackReader().readUpBillBFRows("", "", tMainTableId, tBillIds);
            // Example: bill 1 of table T produced target X:9, and X:9's upstream rows name (T,1)
            // and (U,5). Only the (T,1) row is kept, under key 1. Bills with no kept row are
            // absent from the map rather than mapped to an empty list.
            for (CtBFRow linkRow : linkRows) {
                Long srcBillId = linkRow.getSId().getBillId();

                if (Long.compare(myMainTableId, linkRow.getSId().getMainTableId()) == 0 // 保证是同表
                        && myBillIds.contains(srcBillId) // 保证是本单据
                ) {
                    if (!result.containsKey(srcBillId)) {
                        result.put(srcBillId, new ArrayList<>());
                    }
                    result.get(srcBillId).add(linkRow);
                }
            }
        }
        return result;
    }

    /**
     * 找出下游单据的最脏的，生成该下游单据所有的源头单据。
     *
     * @param targetEntityNumber : 实体标识
     * @param targetBillIds      : 数据包单据
     * @return 单据流水关系<本单据ID，源单据行范围>
     */
    public Map<Long, List<CtBFRow>> findDirtSourceBills(String targetEntityNumber, Long[] targetBillIds) {
        // Reads the direct upstream entry rows of the given bills and groups them by each row's
        // own bill id, which is the target bill. Example: rows for bill 7 from sources 1 and 2
        // give {7:[row1,row2]}; bills with no rows are absent.
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new HashMap<>(0);
        }
        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds); //先尝试查源单据明细
        Map<Long, List<CtBFRow>> result = new HashMap<>(targetBillIds.length);
        for (CtBFRow myRow : myEntryBFRows) {
            List<CtBFRow> bfRows = result.computeIfAbsent(myRow.getId().getBillId(), s -> new ArrayList<>());
            bfRows.add(myRow);
        }
        return result;
    }

    // 判断本单据是否下推过下游单据
    public boolean isPush(String srcEntityNumber, Long srcBillId) {
        // 找到直接下游目标单据行
        CtConvertDataService reader = new CtConvertDataService();
        // Counts a source bill as pushed when it has a direct downstream target and, for at least
        // one target table, readUpBillBFRows finds upstream bill rows for those targets. Any such
        // row counts, whichever source it names. Returns false when no target row ids exist.
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();

        List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[]{srcBillId});

        if (targetBillRowIds.isEmpty()) {
            return false;
        }

        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        for (CtBFRowId rowId : targetBillRowIds) {
            getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
        }
        // 对于直接下游目标单据, 如果有源单据, 生成过下游
        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long targetMainTableId = entry.getKey();
            Long[] targetBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
            Set<CtBFRow> bfRows = getEntryTrackReader().readUpBillBFRows("", "", targetMainTableId, targetBillIds);
            if (!bfRows.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcEntryId) {
        // A blank entry key means the id is taken as a bill id. Otherwise the entry's bill is
        // looked up, false is returned if none is found, and the first id from the set's iterator
        // is used for the entry-level check.
        boolean isEntry = StringUtils.isNotBlank(srcEntryKey);
        if (isEntry) {
            HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, new Long[]{srcEntryId});
            if (myBillIds.isEmpty()) {
                return false;
            }
            return isPush(srcEntityNumber, srcEntryKey, myBillIds.iterator().next(), srcEntryId);
        } else {
            return isPush(srcEntityNumber, srcEntryId);
        }
    }

    // 判断本单据行是否下推过下游单据
    public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcBillId, Long srcEntryId) {
        // 找到直接下游目标单据行
        CtConvertDataService reader = new CtConvertDataService();
        // Checks the entry level in two steps. It first finds the bill's direct downstream
        // targets, returning false if there are none. Then, for each target table, it asks
        // isExistsEntryTracker whether the source entry, given by its entry table id and entry id,
        // is linked to those target bills, and returns true on the first positive answer.
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();

        List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[]{srcBillId});

        if (targetBillRowIds.isEmpty()) {
            return false;
        }

        TableDefine tableDefine = reader.loadTableDefine(srcEntityNumber, srcEntryKey);
        Long myEntryTableId = tableDefine.getTableId();
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        for (CtBFRowId rowId : targetBillRowIds) {
            getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
        }
        // 对于直接下游目标单据行, 如果有源单据行, 生成过下游
        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long targetMainTableId = entry.getKey();
            Long[] targetBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
            Long searchTableId = myEntryTableId;
            Long searchId = srcEntryId;
            boolean existEntryTracker = getEntryTrackReader().isExistsEntryTracker(searchTableId, searchId, true, targetMainTableId, targetBillIds);
            if (existEntryTracker) {
                return true;
            }
        }
        return false;
    }

}
