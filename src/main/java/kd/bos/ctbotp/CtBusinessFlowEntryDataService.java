/*
 * Loads business-flow link rows between bills and their entries, upstream toward source bills and
 * downstream toward target bills, and returns them as link-node trees or as flat CtBFRow lists.
 * Public methods read flags from an OperateOption, fetch rows through three lazily created
 * readers, and pass them to a CtLinkTreeBuilder. Links that cross tenants or accounts come from
 * static CtBillLinkService calls, and their current-tenant ends are then expanded through the
 * local readers. Those expansions repeat round by round until a round finds nothing new. Table ids
 * and entity keys are resolved through CtConvertDataService, with a cache that lasts for one call
 * in setTableInfo.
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
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFEntryTable;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtBillEntryInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtBusinessFlowEntryDataService {
    /**
     * The exact string written into option variables, so that the StringUtils.equals("true", ...)
     * checks on those variables match it.
     */
    private static final String BOOLEAN_TRUE = String.valueOf(true);
    private static final String BOOLEAN_FALSE = String.valueOf(false);
    /**
     * The three reader fields are public and can be assigned directly; the getters below create an
     * instance only while the field is still null.
     */
    public CtBillTrackReader billTrackReader;
    public CtEntryTrackReader entryTrackReader;
    public CtLinkTreeBuilder linkTreeBuilder;

    /**
     * Creates the reader on first use and keeps it in the field, so every later call on this
     * instance reuses the same reader.
     */
    public CtBillTrackReader getBillTrackReader() {
        if (this.billTrackReader == null) {
            this.billTrackReader = new CtBillTrackReader();
        }
        return this.billTrackReader;
    }

    /**
     * Same lazy pattern as the bill reader; most upstream reads and the addToMap helper used by
     * the walks go through this instance.
     */
    public CtEntryTrackReader getEntryTrackReader() {
        if (this.entryTrackReader == null) {
            this.entryTrackReader = new CtEntryTrackReader();
        }
        return this.entryTrackReader;
    }

    /**
     * Lazily created builder that turns flat CtBFRow lists into link-node trees for every
     * load...Nodes method.
     */
    public CtLinkTreeBuilder getLinkTreeBuilder() {
        if (this.linkTreeBuilder == null) {
            this.linkTreeBuilder = new CtLinkTreeBuilder();
        }
        return this.linkTreeBuilder;
    }

    /**
     * Entry-level upstream tree in two stages. First it reads the direct upstream rows of the
     * given entries, with the search flag false. Then it walks from those rows' source ids further
     * up through loadSourceRowIds(List). A blank entity number or a null or empty id array returns
     * an empty list before any read is made.
     */
    @Deprecated
    public List<CtBFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds)
    {
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }

        // These direct rows are kept apart from the ancestors, because the builder takes them as a
        // separate argument and needs to know which rows start the tree.
        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);

        // The walk needs only the source side of each direct row; those ids seed the first round
        // of loadSourceRowIds.
        List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
        for (CtBFRow row : myEntryBFRows) {
            srcBFRowIds.add(row.getSId());
        }

        List<CtBFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);

        // Gets its result by handing both lists to the builder: every row found by the walk, plus
        // the direct rows that start the tree.
        return getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
    }

    /**
     * Returns only the direct upstream links of the given entries, built into nodes with no walk
     * to earlier ancestors.
     */
    @Deprecated
    public List<CtBFRowLinkUpNode> loadDirtLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds)
    {
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);

        return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
    }

    /**
     * Bill-level upstream tree. Two option variables choose among three paths: bill-link mode,
     * dirt mode for direct links only, or full mode with a walk through every ancestor. A null
     * option or a missing variable selects full mode.
     */
    public List<CtBFRowLinkUpNode> loadLinkUpNodes(String targetEntityNumber, Long[] targetBillIds, OperateOption option)
    {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new ArrayList<>(0);
        }

        // A flag is set only by the exact string "true"; any other value, or a null option, leaves
        // it false.
        boolean isDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));
        boolean isBillLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_bill_link", "false")));
        // Bill-link mode takes precedence over everything else and passes empty tenant and account
        // codes. The dirt flag is forwarded as onlyDirtSource, and the result is the values of the
        // returned map, in that map's iteration order.
        if (isBillLink) {
            Map<Long, CtBFRowLinkUpNode> billLinkUpNodes = loadBillLinkUpNodes("", "", targetEntityNumber, targetBillIds, isDirtLink);
            return new ArrayList<>(billLinkUpNodes.values());
        }

        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds);
        // Dirt mode stops at the direct upstream rows and skips the walk below.
        if (isDirtLink) {
            return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
        }

        // Full mode collects each direct row's source id, walks from those ids to every ancestor,
        // and builds the tree from both lists, as the deprecated entry overload does.
        List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
        for (CtBFRow row : myEntryBFRows) {
            srcBFRowIds.add(row.getSId());
        }

        List<CtBFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);

        return getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
    }

    /**
     * Entry-level upstream tree that also takes bill ids. The guard tests only the entry ids;
     * targetBillIds may still be null or empty when it reaches the reader. botp_track_search_entry
     * is passed to the reader in both branches.
     */
    public List<CtBFRowLinkUpNode> loadLinkUpNodes(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, OperateOption option)
    {
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }

        boolean isDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));
        boolean searchEntry = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_search_entry", "false")));
        // Dirt mode builds nodes from the direct upstream rows only.
        if (isDirtLink) {
            List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
            return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
        }

        // Full mode gets the whole upstream chain from one reader call, so no separate walk is
        // needed here. The entry table's define supplies the table id, and the builder also
        // receives the current tenant and account from RequestContext.
        List<CtBFRow> allEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
        TableDefine tableDefine = getEntryTrackReader().loadTableDefine(targetEntityNumber, targetEntryKey);
        return getLinkTreeBuilder().buildLinkUpNodes(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), allEntryBFRows, tableDefine.getTableId(), targetEntryIds);
    }

    /**
     * Row selection is the same as the previous overload, but the result is the flat row list,
     * with entity keys filled in on both ends instead of being built into nodes. The upstream
     * walks call it with a null option, which selects full mode, and with a dirt option for a
     * single level.
     */
    public List<CtBFRow> loadLinkRowUpNodes(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }

        // This initial list is always replaced by one of the two branches below.
        List<CtBFRow> myEntryBFRows = new ArrayList<>(16);
        boolean isDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));
        boolean searchEntry = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_search_entry", "false")));
        if (isDirtLink) {
            myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
        } else {
            myEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
        }

        // Fills in the main entity key and entity key on both ids of every row.
        // loadCtEntryLinkUpRows groups the returned rows by those keys on the source side, so the
        // keys must be set before the rows come back.
        setTableInfo(myEntryBFRows);

        return myEntryBFRows;
    }

    /**
     * Reads the upstream bill rows through loadBillLinkUp and asks the builder to key the nodes,
     * passing along the tenant, account, entity and bill ids it was given.
     */
    public Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtSource) {
        List<CtBFRow> allRows = loadBillLinkUp(tTenantCode, tAccountId, entityNumber, billIds, onlyDirtSource);

        return getLinkTreeBuilder().buildBillLinkUpNodes(tTenantCode, tAccountId, entityNumber, billIds, allRows);
    }

    /**
     * Bill-level upstream rows that start from cross-tenant links. CtBillLinkService returns the
     * Ct links whose target is one of the given bills. Each link becomes a CtBFRow, and its source
     * bill id is grouped under its source entity key. Then every grouped entity, including the
     * starting one, is read locally through loadBillLinkUp. Example: bills [1,2] of A with links
     * from B#7, B#7 and C#9 give {A:[1,2], B:[7], C:[9]} and three local reads. billIds must be
     * non-null, because Arrays.asList is applied to it without a check.
     */
    public List<CtBFRow> loadBillLinkUpRows(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget)
    {
        List<CtBFRow> allRows = new ArrayList<>(16);
        List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(tTenantCode);
        ctLkUpQueryArgs.settAccountId(tAccountId);
        ctLkUpQueryArgs.settEntityKey(entityNumber);
        ctLkUpQueryArgs.settBillIds(billIdList);
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
        // Seeded with the caller's own entity and bills, so the local read below always covers the
        // starting bills even when no Ct link is found.
        Map<String, List<Long>> billIdMap = new HashMap<>(16);
        billIdMap.put(entityNumber, billIdList);
        List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
        for (CtBillLk ctBillLk : ctBillLks) {
            // A source bill id is added only once per entity key, so two links from the same
            // source bill cause one local read of that bill, not two.
            if (!billIdMap.containsKey(ctBillLk.getsEntityKey())) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getSBillId());
                billIdMap.put(ctBillLk.getsEntityKey(),ids);
            }else {
                List<Long> ids = billIdMap.get(ctBillLk.getsEntityKey());
                if (!ids.contains(ctBillLk.getSBillId())) {
                    ids.add(ctBillLk.getSBillId());
                    billIdMap.put(ctBillLk.getsEntityKey(),ids);
                }
            }
            // The source id takes its tenant, account, table and bill from the link. The table id
            // and the bill id each fill both pairs of positions in the constructor.
            CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId(), ctBillLk.getSBillId(), ctBillLk.getSTableId(), ctBillLk.getSBillId());

            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            // The display name is read from EntityMetadataCache only when the source side belongs
            // to the current tenant and account. Rows from other tenants get no name here.
            if ((sRowId.getTenantId().equals(RequestContext.get().getTenantId())) && (sRowId.getAccountId().equals(RequestContext.get().getAccountId()))) {
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }

            // The target side uses the caller's tTenantCode and tAccountId rather than values
            // taken from the link, then gets its key and, for the current tenant, its name in the
            // same way.
            CtBFRowId rowId = new CtBFRowId(tTenantCode, tAccountId, ctBillLk.getTTableId(), ctBillLk.getTBillId(), ctBillLk.getTTableId(), ctBillLk.getTBillId());

            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if ((rowId.getTenantId().equals(RequestContext.get().getTenantId())) && (rowId.getAccountId().equals(RequestContext.get().getAccountId()))) {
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

        for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
            String entityKey = entry.getKey();
            List<Long> ids = entry.getValue();
            // onlyDirtTarget is passed into loadBillLinkUp's onlyDirtSource parameter. When it is
            // true, each entity's bills get only their direct upstream rows rather than the full
            // chain.
            List<CtBFRow> rows = loadBillLinkUp(tTenantCode, tAccountId, entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
            if (CollectionUtils.isNotEmpty(rows)) {
                allRows.addAll(rows);
            }

        }

        return allRows;
    }

    /**
     * Recursive upward step over Ct row links. For each entry table in the map, it queries links
     * for that table's bills and keeps rows whose target matches the table's entry key and entry
     * ids. It groups the kept rows by their source table, appends them to ctBotpBFRows, and
     * recurses on those source groups. Recursion stops when a level keeps no rows. The return
     * value is only the first level's grouping; deeper levels reach the caller only through
     * ctBotpBFRows.
     */
    private Map<CtBFEntryTable, CtBillEntryInfo> doCtUpEntryLk(Map<CtBFEntryTable, CtBillEntryInfo> ctBillEntryInfoMap, List<CtBFRow> ctBotpBFRows)
    {
        List<CtBFRow> ctBFRows = new ArrayList<>();
        if (MapUtils.isNotEmpty(ctBillEntryInfoMap)) {
            for (Map.Entry<CtBFEntryTable, CtBillEntryInfo> entry : ctBillEntryInfoMap.entrySet()) {
                CtBFEntryTable ctBFTable = entry.getKey();
                CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
                ctLkUpQueryArgs.settTenantCode(ctBFTable.getTenantId());
                ctLkUpQueryArgs.settAccountId(ctBFTable.getAccountId());
                ctLkUpQueryArgs.settEntityKey(ctBFTable.getMainEntityKey());
                ctLkUpQueryArgs.settBillIds(entry.getValue().getBillIds());
                // The query covers whole bills, so it can return rows for other entries of those
                // bills; the filter below narrows them to the requested entries.
                List<CtBFRow> ctBFs = CtBillLinkService.getCtDirtRowBillLkUp(ctLkUpQueryArgs);
                if (CollectionUtils.isNotEmpty(ctBFs)) {
                    for (CtBFRow ctBFRow : ctBFs) {
                        // Example: the map holds entry key E with entry ids {3}, and the query
                        // returns rows whose targets are E#3, E#4 and F#3. Only the E#3 row is
                        // kept.
                        if ((ctBFRow.getId().getEntityKey().equals(entry.getKey().getEntryKey())) && (entry.getValue().getEntryIds().contains(ctBFRow.getId().getEntryId()))) {
                            ctBFRows.add(ctBFRow);
                        }
                    }
                }
            }
        }

        Map<CtBFEntryTable, CtBillEntryInfo> tableIds = new HashMap<>();
        for (CtBFRow ctBFRow : ctBFRows) {
            // Rows are regrouped by their source side, keyed by tenant, account, main entity key
            // and entry key, so the next level queries one step further upstream.
            CtBFEntryTable ctBFTable = new CtBFEntryTable(ctBFRow.getSId().getTenantId(), ctBFRow.getSId().getAccountId(), ctBFRow.getSId().getMainEntityKey(), ctBFRow.getSId().getEntityKey());
            if (tableIds.containsKey(ctBFTable)) {
                CtBillEntryInfo ctBillEntryInfo = tableIds.get(ctBFTable);
                ctBillEntryInfo.getBillIds().add(ctBFRow.getSId().getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRow.getSId().getEntryId());
            }else {
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo();
                ctBillEntryInfo.getBillIds().add(ctBFRow.getSId().getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRow.getSId().getEntryId());
                tableIds.put(ctBFTable, ctBillEntryInfo);
            }
            // Each kept row goes into the caller's list, which collects every level.
            ctBotpBFRows.add(ctBFRow);
        }

        if (MapUtils.isNotEmpty(tableIds)) {
            // The returned map of the recursive call is discarded; its rows already sit in
            // ctBotpBFRows.
            doCtUpEntryLk(tableIds, ctBotpBFRows);
        }

        return tableIds;
    }

    /**
     * Single-level form of doCtUpEntryLk. It queries Ct row links for the argument's bills and
     * returns only the rows whose target entry key and entry id match the argument, without
     * recursing.
     */
    private List<CtBFRow> getCtUpEntryLkDirt(CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs) {
        List<CtBFRow> ctBFRows = new ArrayList<>(10);
        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(ctEntryLkUpQueryArgs.gettTenantCode());
        ctLkUpQueryArgs.settAccountId(ctEntryLkUpQueryArgs.gettAccountId());
        ctLkUpQueryArgs.settEntityKey(ctEntryLkUpQueryArgs.gettMainEntityKey());
        ctLkUpQueryArgs.settBillIds(ctEntryLkUpQueryArgs.gettBillIds());
        List<CtBFRow> ctBFRowList = CtBillLinkService.getCtDirtRowBillLkUp(ctLkUpQueryArgs);
        if (CollectionUtils.isNotEmpty(ctBFRowList)) {
            for (CtBFRow ctBFRow : ctBFRowList) {
                if ((ctBFRow.getId().getEntityKey().equals(ctEntryLkUpQueryArgs.gettEntryKey())) && (ctEntryLkUpQueryArgs.gettEntryIds().contains(ctBFRow.getId().getEntryId()))) {
                    ctBFRows.add(ctBFRow);
                }
            }
        }

        return ctBFRows;
    }

    /**
     * Upward walk that mixes Ct and local links. Each round, doCtUpEntryLk adds the Ct rows
     * reachable from tableIds to ctBotpBFRows. getUpBillIdMap then copies those rows into allRows
     * and groups their current-tenant ends by main entity key and entry key. Each group is read
     * locally in full mode, and the local rows' source sides become the next round's tableIds. The
     * loop ends when a round's local reads return no rows. There is no round limit here.
     */
    public List<CtBFRow> loadCtEntryLinkUpRows(CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs)
    {
        List<CtBFRow> allRows = new ArrayList<>(16);

        List<CtBFRow> ctBotpBFRows = new ArrayList<>();
        // The first round starts from the query's own entry table, keyed by tenant, account, main
        // entity key and entry key.
        CtBFEntryTable ctBFEntryTable = new CtBFEntryTable(ctEntryLkUpQueryArgs.gettTenantCode(), ctEntryLkUpQueryArgs.gettAccountId(), ctEntryLkUpQueryArgs.gettMainEntityKey(), ctEntryLkUpQueryArgs.gettEntryKey());

        CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkUpQueryArgs.gettMainEntityKey(), ctEntryLkUpQueryArgs.gettEntryKey(), ctEntryLkUpQueryArgs.gettBillIds(), ctEntryLkUpQueryArgs.gettEntryIds());

        Map<CtBFEntryTable, CtBillEntryInfo> tableIds = new HashMap<>();
        tableIds.put(ctBFEntryTable, ctBillEntryInfo);

        // Computed once before the loop. The map is empty unless the query's tenant and account
        // equal the current RequestContext values.
        Map<String, Map<String, CtBillEntryInfo>> ctBillEntryMap = getUpBillIdMap(ctEntryLkUpQueryArgs);

        int i = 0;
        while (tableIds.size() > 0)
        {
            doCtUpEntryLk(tableIds, ctBotpBFRows);
            Map<String, Map<String, CtBillEntryInfo>> billIdMap = getUpBillIdMap(allRows, ctBotpBFRows);

            // Only the first round adds the query's own entries to the local reads. putAll
            // replaces the whole inner map of any main entity key that the Ct rows also produced.
            if (i == 0) {
                billIdMap.putAll(ctBillEntryMap);
            }

            // Cleared before refilling, so the loop condition sees only the source tables found in
            // this round.
            tableIds.clear();
            for (Map.Entry<String, Map<String, CtBillEntryInfo>> entry : billIdMap.entrySet()) {
                String mainEntityKey = entry.getKey();
                Map<String, CtBillEntryInfo> ctBillEntryInfoMap = entry.getValue();

                for (Map.Entry<String, CtBillEntryInfo> ctBillEntryInfoEntry : ctBillEntryInfoMap.entrySet()) {
                    String entryKey = ctBillEntryInfoEntry.getKey();
                    CtBillEntryInfo ctBill = ctBillEntryInfoEntry.getValue();
                    // A null option means full upstream rows with entry search off, and
                    // setTableInfo has already filled the source-side keys that are used for
                    // grouping below.
                    List<CtBFRow> rows = loadLinkRowUpNodes(mainEntityKey, entryKey, ctBill.getBillIds().toArray(new Long[0]), ctBill.getEntryIds().toArray(new Long[0]), null);
                    if (CollectionUtils.isNotEmpty(rows)) {
                        allRows.addAll(rows);
                    }

                    for (CtBFRow ctBFRow : rows) {
                        CtBFRowId sid = ctBFRow.getSId();
                        // Each local row's source side becomes a table to query in the next round;
                        // rows from the same source table merge into one CtBillEntryInfo.
                        CtBFEntryTable ctBFEntryTab = new CtBFEntryTable(sid.getTenantId(), sid.getAccountId(), sid.getMainEntityKey(), sid.getEntityKey());
                        if (tableIds.containsKey(ctBFEntryTab)) {
                            CtBillEntryInfo ctBillInfo = tableIds.get(ctBFEntryTab);
                            ctBillInfo.getBillIds().add(sid.getBillId());
                            ctBillInfo.getEntryIds().add(sid.getEntryId());
                        }else {
                            CtBillEntryInfo ctBillInfo = new CtBillEntryInfo();
                            ctBillInfo.setMainEntityKey(sid.getMainEntityKey());
                            ctBillInfo.setEntryKey(sid.getEntityKey());
                            ctBillInfo.getBillIds().add(sid.getBillId());
                            ctBillInfo.getEntryIds().add(sid.getEntryId());
                            tableIds.put(ctBFEntryTab, ctBillInfo);
                        }
                    }
                }
            }
            // The previous round's Ct rows are already in allRows through getUpBillIdMap, so they
            // are cleared to keep the next round from adding them again.
            ctBotpBFRows.clear();
            i++;
        }

        return allRows;
    }

    /**
     * One level of upstream dirt links for the given entries. First it adds the Ct rows whose
     * target matches those entries. Then it adds the direct local upstream rows of the same
     * entries. There is no walk beyond the direct level.
     */
    public List<CtBFRow> loadCtEntryLinkUpDirt(CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs)
    {
        List<CtBFRow> allRows = new ArrayList<>(16);
        List<CtBFRow> ctBFRows = getCtUpEntryLkDirt(ctEntryLkUpQueryArgs);
        if (CollectionUtils.isNotEmpty(ctBFRows)) {
            allRows.addAll(ctBFRows);
        }
        // Setting only the dirt variable makes loadLinkRowUpNodes take its readUpEntryBFRows
        // branch, and entry search stays off.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
        List<CtBFRow> rows = loadLinkRowUpNodes(ctEntryLkUpQueryArgs.gettMainEntityKey(), ctEntryLkUpQueryArgs.gettEntryKey(), ctEntryLkUpQueryArgs.gettBillIds().toArray(new Long[0]), ctEntryLkUpQueryArgs.gettEntryIds().toArray(new Long[0]), operateOption);

        if (CollectionUtils.isNotEmpty(rows)) {
            allRows.addAll(rows);
        }

        return allRows;
    }

    /**
     * Turns the query's own bills and entries into the two-level map, but only when the query
     * targets the current tenant and account; otherwise the map stays empty.
     */
    private Map<String, Map<String, CtBillEntryInfo>> getUpBillIdMap(CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs) {
        Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap = new HashMap<>();
        if ((ctEntryLkUpQueryArgs.gettTenantCode().equals(RequestContext.get().getTenantId())) && (ctEntryLkUpQueryArgs.gettAccountId().equals(RequestContext.get().getAccountId())))
        {
            collectUpcurrTenantBill(currTenantBillIdMap, ctEntryLkUpQueryArgs);
        }

        return currTenantBillIdMap;
    }

    /**
     * Groups every end of the Ct rows that belongs to the current tenant and account, checking the
     * source side and the target side separately. Example: a row whose source is in another tenant
     * and whose target is local adds only its target. As a side effect it appends all of
     * ctBotpBFRows to allRows, and the walk depends on that append to keep the Ct rows.
     */
    private Map<String, Map<String, CtBillEntryInfo>> getUpBillIdMap(List<CtBFRow> allRows, List<CtBFRow> ctBotpBFRows) {
        Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap = new HashMap<>();
        for (CtBFRow ctBFRow : ctBotpBFRows) {
            if ((ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId())) && (ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())))
            {
                collectTenantBill(currTenantBillIdMap, ctBFRow.getSId());
            }
            if ((ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())) && (ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())))
            {
                collectTenantBill(currTenantBillIdMap, ctBFRow.getId());
            }
        }

        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }

        return currTenantBillIdMap;
    }

    /**
     * Entry-level downstream tree. When srcEntryKey is blank, the ids are passed as bill ids to
     * the bill-level read. Otherwise their owning bill ids are looked up first, and the
     * entry-level read receives both arrays. A null option means full rows.
     */
    @Deprecated
    public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds)
    {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }

        List<CtBFRow> allEntryBFRows = new ArrayList<>(0);
        if (StringUtils.isBlank(srcEntryKey)) {
            allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
        }
        else
        {
            // The entry-level read needs the bill ids as well as the entry ids, so they are
            // resolved here from the entries.
            Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);
            allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds, null);
        }

        // The builder gets the original ids and entry key, so the tree starts from the requested
        // rows.
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows);
    }

    /**
     * Same as the deprecated loadLinkDownNodes, except that an option with only the dirt flag set
     * is passed to both reads.
     */
    @Deprecated
    public List<CtBFRowLinkDownNode> loadDirtLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds)
    {
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }

        List<CtBFRow> allEntryBFRows = new ArrayList<>(0);
        if (StringUtils.isBlank(entryKey)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
            allEntryBFRows = loadTargetRowIds(entityNumber, entryIds, option);
        }
        else
        {
            HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(entityNumber, entryKey, entryIds);
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
            allEntryBFRows = loadTargetRowIds(entityNumber, entryKey, myBillIds.toArray(new Long[0]), entryIds, option);
        }

        return getLinkTreeBuilder().buildLinkDownNodes(entityNumber, entryKey, entryIds, allEntryBFRows);
    }

    /**
     * Bill-level downstream tree. In bill-link mode it returns the values of
     * loadBillLinkDownNodes, with empty tenant and account and the dirt flag forwarded as
     * onlyDirtTarget. Otherwise it reads the full or dirt downstream rows and builds a tree from
     * them.
     */
    public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, Long[] srcBillIds, OperateOption option)
    {
        if (StringUtils.isBlank(srcEntityNumber) || srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<>(0);
        }

        boolean onlyDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));

        boolean onlyBillLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_bill_link", "false")));

        if (onlyBillLink) {
            Map<Long, CtBFRowLinkDownNode> map = loadBillLinkDownNodes("", "", srcEntityNumber, srcBillIds, onlyDirtLink);
            return new ArrayList<>(map.values());
        }

        // The option is passed on unchanged; loadTargetRowIds reads the dirt flag from it again.
        List<CtBFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcBillIds, option);

        // An empty entry key tells the builder that the ids are bill ids.
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, "", srcBillIds, allEntryBFRows);
    }

    /**
     * Entry-level downstream tree. The guard tests only the entry ids, and the option's dirt and
     * search-entry variables are applied inside loadTargetRowIds.
     */
    public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option)
    {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>(0);
        }

        List<CtBFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, srcBillIds, srcEntryIds, option);

        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows);
    }

    /**
     * Downward mirror of loadBillLinkUpRows. It gets Ct bill links from the given source bills,
     * turns each into a CtBFRow, groups target bill ids by target entity key, and reads every
     * grouped entity locally downstream. Here the source side uses the caller's sTenantCode and
     * sAccountId and the target side uses the link's values. The local reads always use the
     * current RequestContext tenant and account.
     */
    public List<CtBFRow> loadBillLinkDownRows(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget)
    {
        List<CtBFRow> allRows = new ArrayList<>(16);
        List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(sTenantCode);
        ctLkDownQueryArgs.setsAccountId(sAccountId);
        ctLkDownQueryArgs.setsEntityKey(entityNumber);
        ctLkDownQueryArgs.setsBillIds(billIdList);
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);

        Map<String, List<Long>> billIdMap = new HashMap<>(16);
        // Seeded with the starting entity and bills, so their own local downstream rows are always
        // read.
        billIdMap.put(entityNumber, billIdList);
        List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
        for (CtBillLk ctBillLk : ctBillLks) {
            // A target bill id is recorded once per entity key, so each target bill is read
            // locally at most once.
            if (!billIdMap.containsKey(ctBillLk.gettEntityKey())) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getTBillId());
                billIdMap.put(ctBillLk.gettEntityKey(), ids);
            }else {
                List<Long> ids = billIdMap.get(ctBillLk.gettEntityKey());
                if (!ids.contains(ctBillLk.getTBillId())) {
                    ids.add(ctBillLk.getTBillId());
                    billIdMap.put(ctBillLk.gettEntityKey(), ids);
                }
            }

            CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId, ctBillLk.getSTableId(), ctBillLk.getSBillId(), ctBillLk.getSTableId(), ctBillLk.getSBillId());
            sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
            if ((sRowId.getTenantId().equals(RequestContext.get().getTenantId())) && (sRowId.getAccountId().equals(RequestContext.get().getAccountId())))
            {
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
            }

            // The target tenant, account, table and bill all come from the link. The display name
            // is filled in only when that side belongs to the current tenant and account.
            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId(), ctBillLk.getTBillId(), ctBillLk.getTTableId(), ctBillLk.getTBillId());
            rowId.setMainEntityKey(ctBillLk.gettEntityKey());
            if ((rowId.getTenantId().equals(RequestContext.get().getTenantId())) && (rowId.getAccountId().equals(RequestContext.get().getAccountId())))
            {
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

        for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
            String entityKey = entry.getKey();
            List<Long> ids = entry.getValue();
            // When onlyDirtTarget is true, each entity gets only its direct downstream bill rows
            // rather than the full chain.
            List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
            if (CollectionUtils.isNotEmpty(rows)) {
                allRows.addAll(rows);
            }
        }

        return allRows;
    }

    /**
     * Single level of downstream Ct links for the given entries. It queries by source bills and
     * keeps the rows whose source entry key and entry id match the argument. Example: args entry
     * key E with ids {3} keep a row with source E#3 and drop rows with source E#4 or F#3.
     */
    public List<CtBFRow> getTenantDirtEntryLkDown(CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {
        List<CtBFRow> ctBFRows = new ArrayList<>(16);
        CtLkDownQueryArgs args = new CtLkDownQueryArgs();
        args.setsTenantCode(ctEntryLkDownQueryArgs.getsTenantCode());
        args.setsAccountId(ctEntryLkDownQueryArgs.getsAccountId());
        args.setsEntityKey(ctEntryLkDownQueryArgs.getsMainEntityKey());
        args.setsBillIds(ctEntryLkDownQueryArgs.getsBillIds());
        List<CtBFRow> ctBFRowList = CtBillLinkService.getCtDirtLkRowForCurrTenant(args);
        if (CollectionUtils.isNotEmpty(ctBFRowList)) {
            for (CtBFRow ctBFRow : ctBFRowList) {
                if ((ctBFRow.getSId().getEntityKey().equals(ctEntryLkDownQueryArgs.getsEntryKey())) && (ctEntryLkDownQueryArgs.getsEntryIds().contains(ctBFRow.getSId().getEntryId()))) {
                    ctBFRows.add(ctBFRow);
                }
            }
        }
        return ctBFRows;
    }

    /**
     * Recursive downward step, mirroring doCtUpEntryLk. For each source entry table it queries Ct
     * rows, keeps those whose source matches the table's entry key and ids, groups them by target
     * table, appends them to ctBotpBFRows, and recurses until a level keeps none. Only the first
     * level's grouping is returned.
     */
    private Map<CtBFEntryTable, CtBillEntryInfo> doCtBillLk(Map<CtBFEntryTable, CtBillEntryInfo> ctBillEntryInfoMap, List<CtBFRow> ctBotpBFRows)
    {
        List<CtBFRow> ctBFRows = new ArrayList<>();
        if (MapUtils.isNotEmpty(ctBillEntryInfoMap)) {
            for (Map.Entry<CtBFEntryTable, CtBillEntryInfo> entry : ctBillEntryInfoMap.entrySet()) {
                CtBFEntryTable ctBFTable = entry.getKey();
                CtLkDownQueryArgs args = new CtLkDownQueryArgs();
                args.setsTenantCode(ctBFTable.getTenantId());
                args.setsAccountId(ctBFTable.getAccountId());
                args.setsEntityKey(ctBFTable.getMainEntityKey());
                args.setsBillIds(entry.getValue().getBillIds());
                List<CtBFRow> ctDirtBillLkDown = CtBillLinkService.getCtDirtLkRowForCurrTenant(args);
                if (CollectionUtils.isNotEmpty(ctDirtBillLkDown)) {
                    for (CtBFRow ctBFRow : ctDirtBillLkDown) {
                        if ((ctBFRow.getSId().getEntityKey().equals(entry.getKey().getEntryKey())) && (entry.getValue().getEntryIds().contains(ctBFRow.getSId().getEntryId()))) {
                            ctBFRows.add(ctBFRow);
                        }
                    }
                }
            }
        }
        Map<CtBFEntryTable, CtBillEntryInfo> tableIds = new HashMap<>();
        for (CtBFRow ctBFRow : ctBFRows) {
            // Grouping is by the target side, so the next level queries links that leave those
            // targets.
            CtBFEntryTable ctBFTable = new CtBFEntryTable(ctBFRow.getId().getTenantId(), ctBFRow.getId().getAccountId(), ctBFRow.getId().getMainEntityKey(), ctBFRow.getId().getEntityKey());
            if (tableIds.containsKey(ctBFTable)) {
                CtBillEntryInfo ctBillEntryInfo = tableIds.get(ctBFTable);
                ctBillEntryInfo.getBillIds().add(ctBFRow.getId().getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRow.getId().getEntryId());
            }else {
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo();
                ctBillEntryInfo.getBillIds().add(ctBFRow.getId().getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRow.getId().getEntryId());
                tableIds.put(ctBFTable, ctBillEntryInfo);
            }
            ctBotpBFRows.add(ctBFRow);
        }
        if (MapUtils.isNotEmpty(tableIds)) {
            // The result of the recursive call is discarded; its rows are collected through
            // ctBotpBFRows.
            doCtBillLk(tableIds, ctBotpBFRows);
        }

        return tableIds;
    }

    /**
     * Downward walk that mirrors loadCtEntryLinkUpRows. Each round, doCtBillLk collects Ct rows
     * from tableIds, getDownBillIdMap copies them into allRows and groups their current-tenant
     * ends, and each group is read locally in full mode. The targets of the local rows become the
     * next round's tableIds. The walk ends when the local reads return no rows, and there is no
     * round limit.
     */
    public List<CtBFRow> loadCtEntryLinkDownRows(CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {
        List<CtBFRow> allRows = new ArrayList<>(16);

        List<CtBFRow> ctBotpBFRows = new ArrayList<>();
        CtBFEntryTable ctBFEntryTable = new CtBFEntryTable(ctEntryLkDownQueryArgs.getsTenantCode(), ctEntryLkDownQueryArgs.getsAccountId(), ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey());

        CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey(), ctEntryLkDownQueryArgs.getsBillIds(), ctEntryLkDownQueryArgs.getsEntryIds());

        Map<CtBFEntryTable, CtBillEntryInfo> tableIds = new HashMap<>();
        tableIds.put(ctBFEntryTable, ctBillEntryInfo);

        // Non-empty only when the query's source tenant and account equal the current
        // RequestContext.
        Map<String, Map<String, CtBillEntryInfo>> ctBillEntryMap = getDownBillIdMap(ctEntryLkDownQueryArgs);
        int i = 0;
        while (tableIds.size() > 0) {
            doCtBillLk(tableIds, ctBotpBFRows);
            Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap = getDownBillIdMap(allRows, ctBotpBFRows);

            // The first round adds the query's own entries, and putAll replaces any inner map with
            // the same main entity key.
            if (i == 0) {
                currTenantBillIdMap.putAll(ctBillEntryMap);
            }

            tableIds.clear();
            for (Map.Entry<String, Map<String, CtBillEntryInfo>> entry : currTenantBillIdMap.entrySet()) {
                String mainEntityKey = entry.getKey();
                Map<String, CtBillEntryInfo> ctBillEntryInfoMap = entry.getValue();
                for (Map.Entry<String, CtBillEntryInfo> ctBillEntryInfoEntry : ctBillEntryInfoMap.entrySet()) {
                    String entryKey = ctBillEntryInfoEntry.getKey();
                    CtBillEntryInfo ctBill = ctBillEntryInfoEntry.getValue();
                    // A null option selects full downstream rows with entry search off;
                    // setTableInfo has already filled the target-side keys used for grouping
                    // below.
                    List<CtBFRow> rows = loadTargetRowIds(mainEntityKey, entryKey, ctBill.getBillIds().toArray(new Long[0]), ctBill.getEntryIds().toArray(new Long[0]), null);
                    if (CollectionUtils.isNotEmpty(rows)) {
                        allRows.addAll(rows);
                    }
                    for (CtBFRow ctBFRow : rows) {
                        // Each local row's target side becomes a table to query in the next round.
                        CtBFRowId id = ctBFRow.getId();
                        CtBFEntryTable ctBFEntryTab = new CtBFEntryTable(id.getTenantId(), id.getAccountId(), id.getMainEntityKey(), id.getEntityKey());
                        if (tableIds.containsKey(ctBFEntryTab)) {
                            CtBillEntryInfo ctBillInfo = tableIds.get(ctBFEntryTab);
                            ctBillInfo.getBillIds().add(id.getBillId());
                            ctBillInfo.getEntryIds().add(id.getEntryId());
                        }else {
                            CtBillEntryInfo ctBillInfo = new CtBillEntryInfo();
                            ctBillInfo.setMainEntityKey(id.getMainEntityKey());
                            ctBillInfo.getBillIds().add(id.getBillId());
                            ctBillInfo.getEntryIds().add(id.getEntryId());
                            tableIds.put(ctBFEntryTab, ctBillInfo);
                        }
                    }
                }
            }
            // These rows were already added to allRows by getDownBillIdMap, so they are cleared to
            // avoid adding them twice.
            ctBotpBFRows.clear();
            i++;
        }
        return allRows;
    }

    /**
     * Same grouping and side effect as the list form of getUpBillIdMap. Both ends of each Ct row
     * are grouped when they belong to the current tenant and account, then every row is appended
     * to allRows.
     */
    private Map<String, Map<String, CtBillEntryInfo>> getDownBillIdMap(List<CtBFRow> allRows, List<CtBFRow> ctBotpBFRows) {
        Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap = new HashMap<>();
        for (CtBFRow ctBFRow : ctBotpBFRows) {
            if ((ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId())) && (ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())))
            {
                collectTenantBill(currTenantBillIdMap, ctBFRow.getSId());
            }
            if ((ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId())) && (ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())))
            {
                collectTenantBill(currTenantBillIdMap, ctBFRow.getId());
            }
        }
        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }

        return currTenantBillIdMap;
    }

    /**
     * Wraps the query's own source bills and entries in the two-level map only when they belong to
     * the current tenant and account.
     */
    private Map<String, Map<String, CtBillEntryInfo>> getDownBillIdMap(CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {
        Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap = new HashMap<>();
        if ((ctEntryLkDownQueryArgs.getsTenantCode().equals(RequestContext.get().getTenantId())) && (ctEntryLkDownQueryArgs.getsAccountId().equals(RequestContext.get().getAccountId())))
        {
            collectcurrTenantBill(currTenantBillIdMap, ctEntryLkDownQueryArgs);
        }

        return currTenantBillIdMap;
    }

    /**
     * Merges the query's bills and entries into a map keyed by main entity key and then by entry
     * key, appending to an existing CtBillEntryInfo when both keys are present. Its only caller
     * passes a freshly created map, so in the shown code the last branch always runs.
     */
    private void collectcurrTenantBill(Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap, CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs) {
        if (currTenantBillIdMap.containsKey(ctEntryLkDownQueryArgs.getsMainEntityKey())) {
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = currTenantBillIdMap.get(ctEntryLkDownQueryArgs.getsMainEntityKey());
            if (ctBillEntryInfoMap.containsKey(ctEntryLkDownQueryArgs.getsEntryKey())) {
                CtBillEntryInfo ctBillEntryInfo = ctBillEntryInfoMap.get(ctEntryLkDownQueryArgs.getsEntryKey());
                ctBillEntryInfo.getBillIds().addAll(ctEntryLkDownQueryArgs.getsBillIds());
                ctBillEntryInfo.getEntryIds().addAll(ctEntryLkDownQueryArgs.getsEntryIds());
            }else {
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey(), ctEntryLkDownQueryArgs.getsBillIds(), ctEntryLkDownQueryArgs.getsEntryIds());

                ctBillEntryInfoMap.put(ctEntryLkDownQueryArgs.getsEntryKey(), ctBillEntryInfo);
            }
        }else {
            CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctEntryLkDownQueryArgs.getsEntryKey(), ctEntryLkDownQueryArgs.getsBillIds(), ctEntryLkDownQueryArgs.getsEntryIds());

            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = new HashMap<>();
            ctBillEntryInfoMap.put(ctEntryLkDownQueryArgs.getsEntryKey(), ctBillEntryInfo);
            // The key was just found absent, so putIfAbsent stores the new inner map.
            currTenantBillIdMap.putIfAbsent(ctEntryLkDownQueryArgs.getsMainEntityKey(), ctBillEntryInfoMap);
        }
    }

    /**
     * Upstream counterpart of collectcurrTenantBill, using the query's target-side fields. Its
     * only caller also passes a new map, so the last branch is the one taken.
     */
    private void collectUpcurrTenantBill(Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap, CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs) {
        if (currTenantBillIdMap.containsKey(ctEntryLkUpQueryArgs.gettMainEntityKey())) {
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = currTenantBillIdMap.get(ctEntryLkUpQueryArgs.gettMainEntityKey());
            if (ctBillEntryInfoMap.containsKey(ctEntryLkUpQueryArgs.gettMainEntityKey())) {
                CtBillEntryInfo ctBillEntryInfo = ctBillEntryInfoMap.get(ctEntryLkUpQueryArgs.gettEntryKey());
                ctBillEntryInfo.getBillIds().addAll(ctEntryLkUpQueryArgs.gettBillIds());
                ctBillEntryInfo.getEntryIds().addAll(ctEntryLkUpQueryArgs.gettEntryIds());
            }else {
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkUpQueryArgs.gettMainEntityKey(), ctEntryLkUpQueryArgs.gettEntryKey(), ctEntryLkUpQueryArgs.gettBillIds(), ctEntryLkUpQueryArgs.gettEntryIds());

                ctBillEntryInfoMap.put(ctEntryLkUpQueryArgs.gettEntryKey(), ctBillEntryInfo);
            }
        }else {
            CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo(ctEntryLkUpQueryArgs.gettMainEntityKey(), ctEntryLkUpQueryArgs.gettEntryKey(), ctEntryLkUpQueryArgs.gettBillIds(), ctEntryLkUpQueryArgs.gettEntryIds());

            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = new HashMap<>();
            ctBillEntryInfoMap.put(ctEntryLkUpQueryArgs.gettEntryKey(), ctBillEntryInfo);
            currTenantBillIdMap.putIfAbsent(ctEntryLkUpQueryArgs.gettMainEntityKey(), ctBillEntryInfoMap);
        }
    }

    /**
     * Adds one row id's bill id and entry id under its main entity key and entity key, creating
     * the inner map and CtBillEntryInfo when they are missing. No duplicate check is made here;
     * whether repeated ids are kept depends on the collections inside CtBillEntryInfo.
     */
    private void collectTenantBill(Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap, CtBFRowId ctBFRowId) {
        if (currTenantBillIdMap.containsKey(ctBFRowId.getMainEntityKey())) {
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = currTenantBillIdMap.get(ctBFRowId.getMainEntityKey());
            if (ctBillEntryInfoMap.containsKey(ctBFRowId.getEntityKey())) {
                CtBillEntryInfo ctBillEntryInfo = ctBillEntryInfoMap.get(ctBFRowId.getEntityKey());
                ctBillEntryInfo.getBillIds().add(ctBFRowId.getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRowId.getEntryId());
            }else {
                CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo();
                ctBillEntryInfo.setMainEntityKey(ctBFRowId.getMainEntityKey());
                ctBillEntryInfo.setEntryKey(ctBFRowId.getEntityKey());
                ctBillEntryInfo.getBillIds().add(ctBFRowId.getBillId());
                ctBillEntryInfo.getEntryIds().add(ctBFRowId.getEntryId());

                ctBillEntryInfoMap.put(ctBFRowId.getEntityKey(), ctBillEntryInfo);
            }
        }else {
            CtBillEntryInfo ctBillEntryInfo = new CtBillEntryInfo();
            ctBillEntryInfo.setMainEntityKey(ctBFRowId.getMainEntityKey());
            ctBillEntryInfo.setEntryKey(ctBFRowId.getEntityKey());
            ctBillEntryInfo.getBillIds().add(ctBFRowId.getBillId());
            ctBillEntryInfo.getEntryIds().add(ctBFRowId.getEntryId());
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = new HashMap<>();
            ctBillEntryInfoMap.put(ctBFRowId.getEntityKey(), ctBillEntryInfo);
            currTenantBillIdMap.putIfAbsent(ctBFRowId.getMainEntityKey(), ctBillEntryInfoMap);
        }
    }

    /**
     * Bill-level downstream nodes that start from Ct links. Row ids here take their table ids from
     * each entity's main table define rather than from the link. Target bill ids are appended
     * without a duplicate check. Every grouped entity is then read locally downstream under the
     * current tenant and account. The builder receives empty tenant and account codes.
     */
    public Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget)
    {
        List<CtBFRow> allRows = new ArrayList<>(16);

        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(sTenantCode);
        ctLkDownQueryArgs.setsAccountId(sAccountId);
        ctLkDownQueryArgs.setsEntityKey(entityNumber);
        ctLkDownQueryArgs.setsBillIds(Arrays.asList(billIds));
        // Arrays.asList needs billIds to be non-null; there is no blank or empty guard in this
        // method.
        List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);

        Map<String, List<Long>> billIdMap = new HashMap<>(16);
        billIdMap.put(entityNumber, new ArrayList<>(Arrays.asList(billIds)));
        List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
        Map<String, Long> tableIdMap = new HashMap<>(16);
        CtConvertDataService reader = new CtConvertDataService();
        for (CtBillLk ctBillLk : ctBillLks) {
            if (!tableIdMap.containsKey(ctBillLk.getsEntityKey())) {
                // loadTableDefine(key, key) resolves an entity's main table, and tableIdMap caches
                // it so each entity key is looked up once per call.
                TableDefine sTableDefine = reader.loadTableDefine(ctBillLk.getsEntityKey(), ctBillLk.getsEntityKey());
                tableIdMap.put(ctBillLk.getsEntityKey(),sTableDefine.getTableId());
            }
            if (!tableIdMap.containsKey(ctBillLk.gettEntityKey())) {
                TableDefine tTableDefine = reader.loadTableDefine(ctBillLk.gettEntityKey(), ctBillLk.gettEntityKey());
                tableIdMap.put(ctBillLk.gettEntityKey(),tTableDefine.getTableId());
            }
            if (!billIdMap.containsKey(ctBillLk.gettEntityKey())) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(ctBillLk.getTBillId());
                billIdMap.put(ctBillLk.gettEntityKey(),ids);
            }else {
                List<Long> ids = billIdMap.get(ctBillLk.gettEntityKey());
                // Unlike loadBillLinkDownRows, a repeated target bill id is appended again, so the
                // same bill can appear more than once in a local read.
                ids.add(ctBillLk.getTBillId());
                billIdMap.put(ctBillLk.gettEntityKey(),ids);
            }

            // Both ids use the cached main-table id in both table positions and the bill id in
            // both id positions. The source side keeps the caller's tenant and account, and the
            // target side takes the link's.
            CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId, tableIdMap.get(ctBillLk.getsEntityKey()), ctBillLk.getSBillId(), tableIdMap.get(ctBillLk.getsEntityKey()), ctBillLk.getSBillId());

            CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), tableIdMap.get(ctBillLk.gettEntityKey()), ctBillLk.getTBillId(), tableIdMap.get(ctBillLk.gettEntityKey()), ctBillLk.getTBillId());

            CtBFRow bfRow = new CtBFRow();
            bfRow.setSId(sRowId);
            bfRow.setId(rowId);
            ctBotpBFRows.add(bfRow);
        }
        if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
            allRows.addAll(ctBotpBFRows);
        }
        for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
            String entityKey = entry.getKey();
            List<Long> ids = entry.getValue();
            // When onlyDirtTarget is true, each entity gets only its direct downstream bill rows.
            List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
            if (CollectionUtils.isNotEmpty(rows)) {
                allRows.addAll(rows);
            }
        }
        // Counts, for each main table id on either end of every row, how many bill id entries were
        // collected. A bill is listed once per row it appears in.
        Map<Long, List<Long>> ctBfRowMap = new HashMap<>();
        for (CtBFRow ctBFRow : allRows) {
            if (ctBfRowMap.containsKey(ctBFRow.getId().getMainTableId())) {
                List<Long> idList = ctBfRowMap.get(ctBFRow.getId().getMainTableId());
                idList.add(ctBFRow.getId().getBillId());
                ctBfRowMap.put(ctBFRow.getId().getMainTableId(), idList);
            }else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getId().getBillId());
                ctBfRowMap.put(ctBFRow.getId().getMainTableId(), idList);
            }

            if (ctBfRowMap.containsKey(ctBFRow.getSId().getMainTableId())) {
                List<Long> idList = ctBfRowMap.get(ctBFRow.getSId().getMainTableId());
                idList.add(ctBFRow.getSId().getBillId());
                ctBfRowMap.put(ctBFRow.getSId().getMainTableId(), idList);
            }else {
                List<Long> idList = new ArrayList<>();
                idList.add(ctBFRow.getSId().getBillId());
                ctBfRowMap.put(ctBFRow.getSId().getMainTableId(), idList);
            }
        }

        // The builder receives the original entity and bill ids as roots, along with every row
        // collected.
        return getLinkTreeBuilder().buildBillLinkDownNodes("", "", entityNumber, billIds, allRows);
    }

    /**
     * Returns the given entries' direct upstream rows, followed by every ancestor row that the
     * walk from their source ids finds.
     */
    @Deprecated
    public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, String targetEntryKey, Long[] targetEntryIds)
    {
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
     * Bill-level upstream rows read in one reader call. The full chain is returned, or only direct
     * rows when the option's dirt variable is "true".
     */
    public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, Long[] targetBillIds, OperateOption option)
    {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new ArrayList<>(0);
        }

        boolean onlyDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));

        List<CtBFRow> allEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetBillIds, onlyDirtLink);

        return allEntryBFRows;
    }

    /**
     * Entry-level upstream rows, with only direct rows in dirt mode. Entry search is always off
     * here, whatever the option holds.
     */
    public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, OperateOption option)
    {
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }

        boolean isDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));
        List<CtBFRow> myEntryBFRows;
        if (isDirtLink) {
            myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);

            return myEntryBFRows;
        }
        List<CtBFRow> allEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);

        return allEntryBFRows;
    }

    /**
     * Breadth-first upward walk over entry rows, keyed by main table id. Each round reads the
     * upstream rows of the queued bills. A source bill is queued for the next round only when
     * addToMap on the visited map allSrcBillIds returns true. The result holds the rows read in
     * every round but not the starting ids. Example: the start ids give {T1:[5]}; round one reads
     * rows whose target is T1#5 and finds source T2#8; round two reads upstream of T2#8.
     */
    public List<CtBFRow> loadSourceRowIds(List<CtBFRowId> entryRowIds)
    {
        Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(entryRowIds.size());

        Map<Long, Set<Long>> srcBillIds = new HashMap<>(entryRowIds.size());
        for (CtBFRowId entryRowId : entryRowIds) {
            // The starting ids go into the visited map first, so a later row pointing back to one
            // of them does not queue it again.
            if (getEntryTrackReader().addToMap(allSrcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId()))
            {
                getEntryTrackReader().addToMap(srcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId());
            }
        }

        List<CtBFRow> allEntryBFRows = new ArrayList<>(entryRowIds.size());
        List<CtBFRow> entryBFRows = new ArrayList<>(entryRowIds.size());

        int count = 0;
        // The walk stops at 100 rounds, even if new source bills are still being found.
        while ((srcBillIds.size() > 0) && (count < 100)) {
            count++;
            // Holds only the current round's rows; rows from earlier rounds are already in
            // allEntryBFRows.
            entryBFRows.clear();
            for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
                Long targetMainTableId = entry.getKey();
                Set<Long> tergetBillIds = entry.getValue();
                entryBFRows.addAll(getEntryTrackReader().readUpEntryBFRows(targetMainTableId, tergetBillIds.toArray(new Long[0])));
            }

            // The queue is rebuilt from this round's rows, so the while condition ends the walk
            // once a round queues nothing.
            srcBillIds.clear();
            for (CtBFRow bfRow : entryBFRows) {
                if (getEntryTrackReader().addToMap(allSrcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId()))
                {
                    getEntryTrackReader().addToMap(srcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId());
                }
            }
            allEntryBFRows.addAll(entryBFRows);
        }
        return allEntryBFRows;
    }

    /**
     * When srcEntryKey is blank, the ids are treated as bill ids. Otherwise their owning bills are
     * looked up, and the entry-level overload receives both arrays, with a null option that
     * selects full rows.
     */
    @Deprecated
    public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds)
    {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }

        if (StringUtils.isBlank(srcEntryKey)) {
            return loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
        }

        Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);

        return loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds, null);
    }

    /**
     * Bill-level downstream rows. The entity's main table id is resolved first, because the bill
     * reader works with table ids. The full chain is read, or only direct rows when the dirt
     * variable is "true".
     */
    public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, Long[] srcBillIds, OperateOption option)
    {
        if (StringUtils.isBlank(srcEntityNumber) || srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<>();
        }

        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();

        boolean onlyDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));

        return getBillTrackReader().readFullDownEntryBFRows(myMainTableId, srcBillIds, onlyDirtLink);
    }

    /**
     * Entry-level downstream rows. The main table id and the entry table id are both resolved, and
     * the entry ids are copied into a set, so duplicate ids are removed before the read. The dirt
     * and search-entry option variables are both applied here.
     */
    public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option)
    {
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

        boolean onlyDirtLink = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_only_dirt_link", "false")));

        boolean searchEntry = (option != null) && (StringUtils.equals("true", option.getVariableValue("botp_track_search_entry", "false")));

        List<CtBFRow> ctBFRows = getBillTrackReader().readFullDownEntryBFRows(myMainTableId, myEntryTableId, srcBillIds, myEntryIds, onlyDirtLink, searchEntry);

        // Fills in the entity keys on both ends, which loadCtEntryLinkDownRows uses to group the
        // target sides.
        setTableInfo(ctBFRows);

        return ctBFRows;
    }

    /**
     * Sets the main entity key and entity key on both ids of each row from the TableDefine of that
     * id's table id. The rows are changed in place, and the same list is returned. tableMap caches
     * each define by table id, so a table shared by many rows is loaded once per call.
     */
    private List<CtBFRow> setTableInfo(List<CtBFRow> ctBFRows)
    {
        CtConvertDataService reader = new CtConvertDataService();
        Map<Long, TableDefine> tableMap = new HashMap<>();
        for (CtBFRow ctBFRow : ctBFRows) {
            Long tTableId = ctBFRow.getId().getTableId();
            Long sTableId = ctBFRow.getSId().getTableId();

            TableDefine tTableDefine = null;
            if (tableMap.containsKey(tTableId)) {
                tTableDefine = tableMap.get(tTableId);
            }else {
                tTableDefine = reader.loadTableDefine(tTableId);
                tableMap.put(tTableId, tTableDefine);
            }

            ctBFRow.getId().setMainEntityKey(tTableDefine.getEntityNumber());
            ctBFRow.getId().setEntityKey(tTableDefine.getEntityKey());

            TableDefine sTableDefine = null;
            if (tableMap.containsKey(sTableId)) {
                sTableDefine = tableMap.get(sTableId);
            }else {
                sTableDefine = reader.loadTableDefine(sTableId);
                tableMap.put(sTableId, sTableDefine);
            }

            ctBFRow.getSId().setMainEntityKey(sTableDefine.getEntityNumber());
            ctBFRow.getSId().setEntityKey(sTableDefine.getEntityKey());
        }

        return ctBFRows;
    }

    /**
     * Bill-level upstream rows. When onlyDirtSource is true it reads only the direct rows;
     * otherwise it reads the full chain. The reader's set is copied into a list, so the order
     * follows that set's iteration. An empty or null input returns an empty list.
     */
    public List<CtBFRow> loadBillLinkUp(String tTenantId, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtSource) {
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new ArrayList<>(0);
        }

        if (onlyDirtSource) {
            Set<CtBFRow> myRows = getEntryTrackReader().readUpBillBFRows(tTenantId, tAccountId, entityNumber, billIds);

            return new ArrayList<>(myRows);
        }

        Set<CtBFRow> allRows = getEntryTrackReader().readFullUpBillBFRows(tTenantId, tAccountId, entityNumber, billIds);

        return new ArrayList<>(allRows);
    }

    /**
     * Bill-level downstream rows. The entity's main table id is resolved first, then only the
     * direct rows or the full chain are read for the given source tenant and account.
     */
    public List<CtBFRow> loadBillLinkDown(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new ArrayList<>(0);
        }

        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();

        if (onlyDirtTarget) {
            return getBillTrackReader().readDownBillBFRows(sTenantCode, sAccountId, mainTableId, billIds);
        }
        return getBillTrackReader().readFullDownBillBFRows(sTenantCode, sAccountId, mainTableId, billIds);
    }

    /**
     * Merges the upstream and downstream bill maps. Source entities keep their order first, and
     * target ids are unioned into any existing entity key. Example: source {A:[1]} and target
     * {A:[2], B:[3]} give {A:[1,2], B:[3]}.
     */
    public Map<String, HashSet<Long>> findLinkBills(String entityNumber, Long[] billIds)
    {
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
     * Breadth-first upward walk over bill-level links, keyed by main table id and capped at 100
     * rounds. The starting bills are not added to allLinkBills, so they appear in the result only
     * if some link reaches them again. At the end, table ids are turned into entity numbers, and
     * tables without a define are dropped.
     */
    public Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds)
    {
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
        while ((srcBillIds.size() > 0) && (count < 100)) {
            count++;
            // The set holds only this round's rows; results are kept in allLinkBills, not in this
            // set.
            allBillLinkRows.clear();
            for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
                Long targetMainTableId = entry.getKey();
                Long[] targetBillIds = entry.getValue().toArray(new Long[0]);

                // Empty tenant and account codes are passed to the reader, with the bill's main
                // table id instead of an entity number.
                Set<CtBFRow> billLinkRows = getEntryTrackReader().readUpBillBFRows("", "", targetMainTableId, targetBillIds);

                allBillLinkRows.addAll(billLinkRows);
            }

            srcBillIds.clear();

            for (CtBFRow billLinkRow : allBillLinkRows) {
                Long sMainTableId = billLinkRow.getSId().getMainTableId();
                Long sBillId = billLinkRow.getSId().getBillId();

                // Only a source bill that is newly added to the visited map is queued, so each
                // bill is expanded at most once.
                if (getEntryTrackReader().addToMap(allLinkBills, sMainTableId, sBillId))
                {
                    getEntryTrackReader().addToMap(srcBillIds, sMainTableId, sBillId);
                }
            }
        }

        // Insertion order of allLinkBills is kept, so entities appear in the order the walk first
        // reached them.
        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
            Long sMainTableId = item.getKey();
            TableDefine tableDefine = reader.loadTableDefine(sMainTableId);
            if (tableDefine != null) {
                HashSet<Long> sBillIds = new HashSet<>(item.getValue());
                linkBills.put(tableDefine.getEntityNumber(), sBillIds);
            }
        }

        return linkBills;
    }

    /**
     * Breadth-first downward walk, capped at 100 rounds. Targets are keyed by each row id's
     * getTableId and visited through addToMap as in findSourceBills. Finally each table is turned
     * into its entity number, and only bills that still exist according to readExistsBillIds are
     * kept. Entities with none left are omitted.
     */
    public Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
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
        while ((tgtBillIds.size() > 0) && (count < 100)) {
            count++;
            List<CtBFRowId> allBillRowIds = new ArrayList<>();
            for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
                Long sMainTableId = entry.getKey();
                Long[] sBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
                List<CtBFRowId> billRowIds = getBillTrackReader().readDownBillBFRowIds(sMainTableId, sBillIds);

                allBillRowIds.addAll(billRowIds);
            }

            tgtBillIds.clear();

            // A target bill is queued for the next round only when addToMap on the visited map
            // returns true.
            for (CtBFRowId billRowId : allBillRowIds) {
                if (getEntryTrackReader().addToMap(allLinkBills, billRowId.getTableId(), billRowId.getBillId()))
                {
                    getEntryTrackReader().addToMap(tgtBillIds, billRowId.getTableId(), billRowId.getBillId());
                }
            }
        }

        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();

        for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
            Long mainTableId = item.getKey();
            TableDefine tableDefine = reader.loadTableDefine(mainTableId);
            if (tableDefine != null) {
                // Filters out ids whose bills readExistsBillIds does not return, so a link row
                // left behind by a removed bill does not show up.
                HashSet<Long> existBillIds = getEntryTrackReader().readExistsBillIds(tableDefine.getEntityNumber(), item.getValue().toArray(new Long[0]));

                if (!existBillIds.isEmpty()) {
                    linkBills.put(tableDefine.getEntityNumber(), existBillIds);
                }
            }
        }

        return linkBills;
    }

    /**
     * Maps each given source bill to its direct downstream link rows. It first finds the direct
     * target bills, then reads those targets' direct upstream rows and keeps the rows whose source
     * is one of the given bills. Example: S#10 pushes T#20, and T#20's upstream rows come from
     * S#10 and X#4, so only the S#10 row is kept, under key 10.
     */
    public Map<Long, List<CtBFRow>> findDirtTargetBills(String srcEntityNumber, Long[] srcBillIds)
    {
        // There is no blank or empty guard; srcBillIds is read directly for the map's capacity.
        Map<Long, List<CtBFRow>> result = new HashMap<>(srcBillIds.length);
        Set<Long> myBillIds = new HashSet<>(10);
        for (Long billId : srcBillIds) {
            myBillIds.add(billId);
        }

        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();

        List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, srcBillIds);
        // With no downstream rows, the map comes back empty, without any further reads.
        if (targetBillRowIds.isEmpty()) {
            return result;
        }

        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        for (CtBFRowId rowId : targetBillRowIds) {
            Long tMainTableId = rowId.getMainTableId();
            Long tBillId = rowId.getBillId();
            getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
        }

        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long tMainTableId = entry.getKey();
            Long[] tBillIds = entry.getValue().toArray(new Long[0]);

            // Reads every upstream row of the targets, including links from other source bills;
            // the check below narrows them down.
            Set<CtBFRow> linkRows = getEntryTrackReader().readUpBillBFRows("", "", tMainTableId, tBillIds);

            for (CtBFRow linkRow : linkRows) {
                Long srcBillId = linkRow.getSId().getBillId();

                // The main tables are compared by their long values, so equal ids held in
                // different Long objects still match. The source bill must also be one of the
                // requested bills.
                if ((Long.compare(myMainTableId.longValue(), linkRow.getSId().getMainTableId().longValue()) == 0) && (myBillIds.contains(srcBillId)))
                {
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
     * Direct upstream rows of the given target bills, grouped by each row's target bill id. Bills
     * without links get no key.
     */
    public Map<Long, List<CtBFRow>> findDirtSourceBills(String targetEntityNumber, Long[] targetBillIds)
    {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new HashMap<>(0);
        }

        List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds);

        Map<Long, List<CtBFRow>> result = new HashMap<>(targetBillIds.length);
        for (CtBFRow myRow : myEntryBFRows) {
            List<CtBFRow> bfRows = result.computeIfAbsent(myRow.getId().getBillId(), billId -> new ArrayList<>());

            bfRows.add(myRow);
        }
        return result;
    }

    /**
     * Returns true when the bill has direct downstream bills and any of them has at least one
     * upstream bill row. It returns false as soon as no downstream rows are found, and returns
     * true at the first target table with a non-empty read.
     */
    public boolean isPush(String srcEntityNumber, Long srcBillId) {
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();

        List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[] { srcBillId });
        if (targetBillRowIds.isEmpty()) {
            return false;
        }

        // Target bills are grouped by main table, so each table is queried once with all of its
        // bills.
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        for (CtBFRowId rowId : targetBillRowIds) {
            getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
        }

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

    /**
     * With an entry key, it finds the bill that owns the entry and checks the entry-level overload
     * with the first id that the set yields. Without an entry key, srcEntryId goes to the
     * bill-level overload as the bill id.
     */
    @Deprecated
    public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcEntryId)
    {
        boolean isEntry = StringUtils.isNotBlank(srcEntryKey);
        if (isEntry) {
            HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, new Long[] { srcEntryId });
            if (myBillIds.isEmpty()) {
                return false;
            }

            return isPush(srcEntityNumber, srcEntryKey, myBillIds.iterator().next(), srcEntryId);
        }
        return isPush(srcEntityNumber, srcEntryId);
    }

    /**
     * Entry-level push check. If the source bill has no direct downstream bill rows, the answer is
     * false without an entry lookup. Otherwise, for each target main table, it asks the entry
     * tracker whether this entry, given by entry table id and entry id, links to any of that
     * table's target bills. It returns true on the first match.
     */
    public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcBillId, Long srcEntryId)
    {
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();

        List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[] { srcBillId });
        if (targetBillRowIds.isEmpty()) {
            return false;
        }

        // The entry table id is resolved only after the bill-level check has found downstream
        // rows.
        TableDefine tableDefine = reader.loadTableDefine(srcEntityNumber, srcEntryKey);
        Long myEntryTableId = tableDefine.getTableId();

        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        for (CtBFRowId rowId : targetBillRowIds) {
            getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
        }

        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long targetMainTableId = entry.getKey();
            Long[] targetBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);

            Long searchTableId = myEntryTableId;
            Long searchId = srcEntryId;

            // The same entry table id and entry id are searched against every target table group;
            // only the target table and its bill ids change between iterations.
            boolean existEntryTracker = getEntryTrackReader().isExistsEntryTracker(searchTableId, searchId, true, targetMainTableId, targetBillIds);

            if (existEntryTracker) {
                return true;
            }
        }
        return false;
    }
}
