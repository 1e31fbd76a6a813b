/*
 * Builds in-memory link graphs from cross-tenant conversion records and returns the nodes the
 * caller asked for. Each CtBFRow pairs a target row id with its source row id. The up builders
 * hang source nodes under each row node through getSNodes(), and the down builders hang target
 * nodes under each source node through getTNodes(). Each graph builder first creates one node per
 * distinct CtBFRowId in a map and links the nodes in a later pass, so a node reached from several
 * records is one shared object. The bill-level builders first normalise each record's sync mode
 * with setSyncModel, which reads the current tenant and account from RequestContext. The two
 * buildLinkUpNodes overloads also derive whole-bill ids whose table and entry parts repeat the
 * main table id and bill id.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

/**
 * 跨租户上下游链路树构建
 */
public class CtLinkTreeBuilder {
    /**
     * Returns the up-link nodes of the caller's entry rows after the whole graph is built, chosen
     * by tenant, account, table id and entry id. Row nodes and whole-bill nodes are kept apart in
     * two maps. Nodes failing any of the four checks are dropped, so an empty myEntryIds gives an
     * empty list.
     */
    public List<CtBFRowLinkUpNode> buildLinkUpNodes(String tenantId, String accountId, List<CtBFRow> allEntryBFRows, Long myTableId, Long[] myEntryIds) {
        // 构建反向链路树
        // 1) 把所有行放到每个行到源头的邻接关系
        // 2) 把整单维度的节点也补全
        // 3) 最后再对没有它上级的单据行引用它的所有上级整单行，即把这些整单行当做它的上级行
        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<>(allEntryBFRows.size() * 2);
        // Bill ids here keep tenant and account, so equal bill ids under different tenants or
        // accounts stay separate bill nodes.
        Map<CtBFRowId, CtBFRowLinkUpNode> allBillNodes = new HashMap<>(allEntryBFRows.size() * 2);
        // The first pass only creates nodes, for both ends of each record and for both of their
        // bills. Linking waits for the second pass, so every lookup there finds a node.
        for (CtBFRow row : allEntryBFRows) {
            CtBFRowId rowId = row.getId();
            CtBFRowLinkUpNode node = allNodes.get(rowId);
            if (node == null) {
                node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            // 源头行
            CtBFRowId sRowId = row.getSId();
            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
            // 整单信息
            CtBFRowId billId = new CtBFRowId(rowId.getTenantId(), rowId.getAccountId(), rowId.getMainTableId(),
                    rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (billNode == null) {
                billNode = new CtBFRowLinkUpNode(billId);
                allBillNodes.put(billId, billNode);
            }
            // 整单源头信息
            CtBFRowId sBillId = new CtBFRowId(sRowId.getTenantId(), sRowId.getAccountId(), sRowId.getMainTableId(),
                    sRowId.getBillId(), sRowId.getMainTableId(), sRowId.getBillId());
            CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
            if (sBillNode == null) {
                sBillNode = new CtBFRowLinkUpNode(sBillId);
                allBillNodes.put(sBillId, sBillNode);
            }
        }

        // Second pass: each target row node gets its source row node, and each target bill node
        // gets the source bill node. The containsKey check keeps one entry when records repeat a
        // pair; for example, two records from entries of bill B0 to entries of bill B1 give B1's
        // bill node the single source B0.
        for (CtBFRow row : allEntryBFRows) {
            CtBFRowLinkUpNode node = allNodes.get(row.getId());
            if (!node.getSNodes().containsKey(row.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(row.getSId());
                node.getSNodes().put(row.getSId(), sNode);
            }
            // 整单之间
            CtBFRowId billId = new CtBFRowId(row.getId().getTenantId(), row.getId().getAccountId(), row.getId().getMainTableId(),
                    row.getId().getBillId(), row.getId().getMainTableId(), row.getId().getBillId());
            CtBFRowId sBillId = new CtBFRowId(row.getSId().getTenantId(), row.getSId().getAccountId(), row.getSId().getMainTableId(),
                    row.getSId().getBillId(), row.getSId().getMainTableId(), row.getSId().getBillId());
            // The bill node always exists here, because pass one created it from an id of the same
            // shape.
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (!billNode.getSNodes().containsKey(sBillId)) {
                CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                billNode.getSNodes().put(sBillId, sBillNode);
            }
        }
        // 末端中间行没有上级的，补充所有上级整单作为上级
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            // A node with no sources at this point was only ever a source in the input, so it
            // heads its chain. It inherits the source bill nodes of its own bill so the chain can
            // continue upward at bill level. Example: S in bill B0 heads the record S to A, while
            // a record D to C places C of B0 under D of bill BX; S then gets the BX bill node as
            // its source.
            if (node.getValue().getSNodes().isEmpty()) {
                CtBFRowId rowId = node.getKey();
                // 整单
                CtBFRowId billId = new CtBFRowId(rowId.getTenantId(), rowId.getAccountId(), rowId.getMainTableId(),
                        rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
                CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
                if (billNode != null) {
                    node.getValue().getSNodes().putAll(billNode.getSNodes());
                }
            }
        }
        // 查询结果
        List<CtBFRowLinkUpNode> myNodes = new ArrayList<>(16);
        // Entry ids go into a set so each node test is a constant-time lookup; duplicates in
        // myEntryIds collapse.
        Set<Long> entryIds = new HashSet<>(myEntryIds.length);
        for (Long entryId : myEntryIds) {
            entryIds.add(entryId);
        }
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            CtBFRowId myRowId = node.getKey();
            // tenantId and accountId are dereferenced here, so they must be non-null whenever the
            // graph has nodes. Long.compare compares the table ids by value rather than as boxed
            // references.
            if (tenantId.equals(myRowId.getTenantId())
                    && accountId.equals(myRowId.getAccountId())
                    && Long.compare(myRowId.getTableId(), myTableId) == 0
                    && entryIds.contains(myRowId.getEntryId())) {
                myNodes.add(node.getValue());
            }
        }
        return myNodes;
    }

    /**
     * 构造节点关系（整单节点不区分租户和账套）
     */
    public List<CtBFRowLinkUpNode> buildLinkUpNodes(List<CtBFRow> allEntryBFRows, List<CtBFRow> myEntryBFRows) {
        // Builds the same graph as the tenant-aware overload, but bill ids use empty tenant and
        // account. Rows of one bill reached from different tenants or accounts therefore share one
        // bill node. The result is not taken from the graph: each entry of myEntryBFRows gets a
        // fresh node with exactly one source, and duplicates are included.
        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<>(allEntryBFRows.size() * 2);
        Map<CtBFRowId, CtBFRowLinkUpNode> allBillNodes = new HashMap<>(allEntryBFRows.size() * 2);
        for (CtBFRow sRow : allEntryBFRows) {
            CtBFRowId rowId = sRow.getId();
            CtBFRowLinkUpNode node = allNodes.get(rowId);
            if (node == null) {
                node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            // 源头行
            CtBFRowId sRowId = sRow.getSId();
            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
            // 整单信息
            CtBFRowId billId = new CtBFRowId("", "", rowId.getMainTableId(),
                    rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (billNode == null) {
                billNode = new CtBFRowLinkUpNode(billId);
                allBillNodes.put(billId, billNode);
            }
            // 整单源头信息
            CtBFRowId sBillId = new CtBFRowId("", "", sRowId.getMainTableId(),
                    sRowId.getBillId(), sRowId.getMainTableId(), sRowId.getBillId());
            CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
            if (sBillNode == null) {
                sBillNode = new CtBFRowLinkUpNode(sBillId);
                allBillNodes.put(sBillId, sBillNode);
            }
        }

        for (CtBFRow sRow : allEntryBFRows) {
            CtBFRowLinkUpNode node = allNodes.get(sRow.getId());
            if (!node.getSNodes().containsKey(sRow.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
            // 整单之间
            CtBFRowId billId = new CtBFRowId("", "", sRow.getId().getMainTableId(),
                    sRow.getId().getBillId(), sRow.getId().getMainTableId(), sRow.getId().getBillId());
            CtBFRowId sBillId = new CtBFRowId("", "", sRow.getSId().getMainTableId(),
                    sRow.getSId().getBillId(), sRow.getSId().getMainTableId(), sRow.getSId().getBillId());
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (!billNode.getSNodes().containsKey(sBillId)) {
                CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                billNode.getSNodes().put(sBillId, sBillNode);
            }
        }
        // 末端中间行没有上级的，补充所有上级整单作为上级
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            if (node.getValue().getSNodes().isEmpty()) {
                CtBFRowId rowId = node.getKey();
                // 整单
                CtBFRowId billId = new CtBFRowId("", "", rowId.getMainTableId(),
                        rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
                CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
                if (billNode != null) {
                    node.getValue().getSNodes().putAll(billNode.getSNodes());
                }
            }
        }
        // 查询结果
        List<CtBFRowLinkUpNode> myNodes = new ArrayList<>(16);
        // myNode is new for each row, so its source map holds only this row's source. When the
        // source is found, it is the shared graph node with its full upward chain.
        for (CtBFRow myRow : myEntryBFRows) {
            CtBFRowId myRowId = myRow.getId();
            CtBFRowLinkUpNode myNode = new CtBFRowLinkUpNode(myRowId);
            // 行往整单跳了
            CtBFRowId sRowId = myRow.getSId();
            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            // A source missing from the graph gets a detached node whose sources are copied from
            // its bill's sources, so the row jumps straight to bill level. This detached node is
            // not stored in allNodes. If the bill is unknown too, the source has no parents.
            if (sNode == null) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                // 整单
                CtBFRowId sBillId = new CtBFRowId("", "", sRowId.getMainTableId(),
                        sRowId.getBillId(), sRowId.getMainTableId(), sRowId.getBillId());
                // The empty tenant and account match the key shape used in allBillNodes above.
                CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                if (sBillNode != null) {
                    sNode.getSNodes().putAll(sBillNode.getSNodes());
                }
            }
            if (!myNode.getSNodes().containsKey(sRowId)) {
                myNode.getSNodes().put(sRowId, sNode);
            }
            myNodes.add(myNode);
        }
        return myNodes;
    }

    /**
     * Builds one-level links with no lookups: each row gets a new node that holds a new,
     * parentless node for its source. Nodes are never shared, so two rows with the same source get
     * two distinct source nodes. The result has one node per input row, in input order.
     */
    public List<CtBFRowLinkUpNode> buildDirtLinkUpNodes(List<CtBFRow> bfRows) {
        List<CtBFRowLinkUpNode> nodes = new ArrayList<>(16);
        for (CtBFRow myRow : bfRows) {
            CtBFRowId myRowId = myRow.getId();
            CtBFRowLinkUpNode myNode = new CtBFRowLinkUpNode(myRowId);
            // 直接挂上源头行
            CtBFRowId sRowId = myRow.getSId();
            CtBFRowLinkUpNode sNode = new CtBFRowLinkUpNode(sRowId);
            if (!myNode.getSNodes().containsKey(sRowId)) {
                myNode.getSNodes().put(sRowId, sNode);
            }
            nodes.add(myNode);
        }
        return nodes;
    }

    /**
     * Builds the up-link graph over the records and returns the nodes of the requested bills of
     * the entity in tTenantCode/tAccountId, keyed by bill id. No bill-level ids are derived, so
     * only records whose ids are already bill-level ids can match the lookup. Bill ids without a
     * node are absent from the map.
     */
    public Map<Long, CtBFRowLinkUpNode> buildBillLinkUpNodes(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, List<CtBFRow> allRows) {
        // 构建反向链路树
        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<>(allRows.size() * 2);
        //这个集合是mirror模式的源头行或目标行
        Set<CtBFRowId> hideMap = new HashSet<>(8);

        for (CtBFRow row : allRows) {
            // setSyncModel runs before mirror ids are collected, so hideMap holds only ids still
            // MIRROR after normalisation. It changes the CtBFRowId objects in place.
            setSyncModel(row);
            //找出mirror模式下的源头行
            CtBFRowId sRowId = row.getSId();

            //判断sid原模式同步部分对应的模式
            if (null != sRowId
                    && null != sRowId.getSyncModel()
                    && sRowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                hideMap.add(sRowId);
            }
            CtBFRowId rowId = row.getId();
            //判断id原模式部分对应的同步模式
            if (null != rowId
                    && null != rowId.getSyncModel()
                    && rowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                hideMap.add(rowId);
            }
        }

        // setSyncModel judges each record alone, so an id can end up MIRROR in one record and
        // NORMAL in another. This pass gives the MIRROR mark to each id object equal to a
        // collected one before it becomes a node key.
        for (CtBFRow row : allRows) {
            // 目标行
            CtBFRowId rowId = row.getId();
            if (hideMap.contains(rowId)) {
                rowId.setSyncModel(SyncModelEnum.MIRROR.getValue());

            }
            CtBFRowLinkUpNode node = allNodes.get(rowId);
            if (node == null) {
                node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            // 源头行
            CtBFRowId sRowId = row.getSId();

            //判断sid原模式同步部分对应的模式
            if (hideMap.contains(sRowId)) {
                sRowId.setSyncModel(SyncModelEnum.MIRROR.getValue());

            }

            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
        }

        // Links each target node to its source. The mark is set again on this record's own source
        // id object, which is the key stored in the source map.
        for (CtBFRow row : allRows) {

            //目标行挂上源头行
            CtBFRowLinkUpNode node = allNodes.get(row.getId());
            if (!node.getSNodes().containsKey(row.getSId())) {
                if (hideMap.contains(row.getSId())) {
                    row.getSId().setSyncModel(SyncModelEnum.MIRROR.getValue());
                }
                CtBFRowLinkUpNode sNode = allNodes.get(row.getSId());

                node.getSNodes().put(row.getSId(), sNode);

            }

        }

        // 查询结果
        CtConvertDataService reader = new CtConvertDataService();
        // The main table id comes from the entity's own table definition, which is loaded with the
        // entity number as both arguments.
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        Map<Long, CtBFRowLinkUpNode> myNodes = new HashMap<>(billIds.length);

        for (Long billId : billIds) {
            // The lookup key has the whole-bill shape: its table and entry parts equal the main
            // table id and the bill id.
            CtBFRowId myRowId = new CtBFRowId(tTenantCode, tAccountId, mainTableId, billId, mainTableId, billId);
            CtBFRowLinkUpNode myNode = allNodes.get(myRowId);
            if (myNode != null) {
                myNodes.put(billId, myNode);
            }
        }
        return myNodes;
    }


    /**
     * Down-link counterpart of buildLinkUpNodes: each source node collects its target nodes. When
     * entryKey is blank, entryIds are read as bill ids, and every node of the entity's main table
     * whose bill id is listed is returned, whatever its tenant or account. Otherwise only nodes of
     * the named entry table in sTenantId/sAccountId whose entry id is listed are returned.
     */
    public List<CtBFRowLinkDownNode> buildLinkDownNodes(String sTenantId, String sAccountId, String entityNumber, String entryKey, Long[] entryIds, List<CtBFRow> allEntryBFRows) {
        // 下联关系的链路树
        Map<CtBFRowId, CtBFRowLinkDownNode> allNodes = new HashMap<>();
        // Nodes for both ends are created first, so the linking pass finds each one.
        for (CtBFRow entryRow : allEntryBFRows) {
            // 源头行
            CtBFRowId sRowId = entryRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, node);
            }
            // 目标行
            CtBFRowId rowId = entryRow.getId();
            if (!allNodes.containsKey(rowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }
        // The containsKey check keeps a single target entry when several records link the same
        // pair.
        for (CtBFRow entryRow : allEntryBFRows) {
            // 目标行
            CtBFRowLinkDownNode node = allNodes.get(entryRow.getId());
            // 源头行
            CtBFRowLinkDownNode sNode = allNodes.get(entryRow.getSId());
            // 目标行是否已经存在
            if (!sNode.getTNodes().containsKey(entryRow.getId())) {
                sNode.getTNodes().put(entryRow.getId(), node);
            }

        }
        // 查询结果
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        // 用哪个单据体的数据
        TableDefine tableDefine = mainTableDefine;
        boolean checkEntryId = false;
        // A non-blank entryKey switches to entry-level selection and loads that entry's table
        // definition.
        if (StringUtils.isNotBlank(entryKey)) {
            checkEntryId = true;
            tableDefine = reader.loadTableDefine(entityNumber, entryKey);
        }
        HashSet<Long> myEntryIds = new HashSet<>();
        for (Long entryId : entryIds) {
            myEntryIds.add(entryId);
        }
        List<CtBFRowLinkDownNode> myNodes = new ArrayList<>();
        for (Map.Entry<CtBFRowId, CtBFRowLinkDownNode> item : allNodes.entrySet()) {
            CtBFRowId rowId = item.getKey();
            CtBFRowLinkDownNode node = item.getValue();
            // Nodes outside the entity's main table are skipped in both modes; compareTo compares
            // the Long values rather than references.
            if (rowId.getMainTableId().compareTo(mainTableId) != 0) {
                continue;
            }
            // In bill mode one bill id can select several nodes, one for each row of that bill in
            // the graph, whether it appears as a source or a target.
            if (!checkEntryId) {
                if (myEntryIds.contains(rowId.getBillId())) {
                    myNodes.add(node);
                }
                continue;
            }
            // The row's tenant and account are dereferenced, so ids reaching this check must carry
            // a non-null tenant and account.
            if (rowId.getTenantId().equals(sTenantId)
                    && rowId.getAccountId().equals(sAccountId)
                    && rowId.getTableId().compareTo(tableDefine.getTableId()) == 0 &&
                    myEntryIds.contains(rowId.getEntryId())
            ) {
                myNodes.add(node);
            }
        }
        return myNodes;
    }

    /**
     * 构造节点关系（不区分租户和账套）
     */

    public List<CtBFRowLinkDownNode> buildLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds, List<CtBFRow> allEntryBFRows) {

        // 下联关系的链路树
        Map<CtBFRowId, CtBFRowLinkDownNode> allNodes = new HashMap<>();
        // Works like the tenant-aware overload, except that entry-level selection ignores tenant
        // and account. Equal entry ids of the entry table in different tenants are all returned.
        for (CtBFRow entryRow : allEntryBFRows) {
            // 源头行
            CtBFRowId sRowId = entryRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, node);
            }

            // 目标行
            CtBFRowId rowId = entryRow.getId();
            if (!allNodes.containsKey(rowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }
        for (CtBFRow entryRow : allEntryBFRows) {
            // 目标行
            CtBFRowLinkDownNode node = allNodes.get(entryRow.getId());
            // 源头行
            CtBFRowLinkDownNode sNode = allNodes.get(entryRow.getSId());
            // 目标行是否已经存在
            if (!sNode.getTNodes().containsKey(entryRow.getId())) {
                sNode.getTNodes().put(entryRow.getId(), node);
            }

        }
        // 查询结果
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();

        // 用哪个单据体的数据
        TableDefine tableDefine = mainTableDefine;
        boolean checkEntryId = false;
        if (StringUtils.isNotBlank(entryKey)) {
            checkEntryId = true;
            tableDefine = reader.loadTableDefine(entityNumber, entryKey);
        }
        HashSet<Long> myEntryIds = new HashSet<>();
        for (Long entryId : entryIds) {
            myEntryIds.add(entryId);
        }
        List<CtBFRowLinkDownNode> myNodes = new ArrayList<>();
        for (Map.Entry<CtBFRowId, CtBFRowLinkDownNode> item : allNodes.entrySet()) {
            CtBFRowId rowId = item.getKey();
            CtBFRowLinkDownNode node = item.getValue();
            if (rowId.getMainTableId().compareTo(mainTableId) != 0) {
                continue;
            }
            if (!checkEntryId) {
                if (myEntryIds.contains(rowId.getBillId())) {
                    myNodes.add(node);
                }
                continue;
            }
            if (rowId.getTableId().compareTo(tableDefine.getTableId()) == 0 &&
                    myEntryIds.contains(rowId.getEntryId())
            ) {
                myNodes.add(node);
            }
        }
        return myNodes;
    }

    /**
     * Down-link counterpart of buildBillLinkUpNodes. It normalises sync modes, collects MIRROR ids
     * and hangs each target node under its source node. It returns the bill-level nodes of the
     * requested bills in sTenantId/sAccountId, keyed by bill id.
     */
    public Map<Long, CtBFRowLinkDownNode> buildBillLinkDownNodes(String sTenantId, String sAccountId, String entityNumber, Long[] billIds, List<CtBFRow> allRows) {
        // 构建下联链路树
        Map<CtBFRowId, CtBFRowLinkDownNode> allNodes = new HashMap<>(allRows.size() * 2);
        //这个集合是mirror模式的源头行或目标行
        Set<CtBFRowId> hideMap = new HashSet<>(8);

        for (CtBFRow row : allRows) {
            setSyncModel(row);
            //找出mirror模式下的源头行
            CtBFRowId sRowId = row.getSId();

            //判断sid原模式同步部分对应的模式
            if (null != sRowId
                    && null != sRowId.getSyncModel()
                    && sRowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                hideMap.add(sRowId);
            }
            CtBFRowId rowId = row.getId();
            //判断id原模式部分对应的同步模式
            if (null != rowId
                    && null != rowId.getSyncModel()
                    && rowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                hideMap.add(rowId);
            }
        }

        for (CtBFRow row : allRows) {
            // 源头行
            CtBFRowId sRowId = row.getSId();

            //判断sid原模式同步部分对应的模式
            if (hideMap.contains(sRowId)) {
                sRowId.setSyncModel(SyncModelEnum.MIRROR.getValue());
            }

            CtBFRowLinkDownNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new CtBFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, sNode);
            }

            // 目标行
            CtBFRowId rowId = row.getId();

            //判断id原模式部分对应的同步模式
            if (hideMap.contains(rowId)) {
                rowId.setSyncModel(SyncModelEnum.MIRROR.getValue());
            }

            CtBFRowLinkDownNode node = allNodes.get(rowId);
            if (node == null) {
                node = new CtBFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }

        // The mark is set on the record's target id object, which becomes the key in the source
        // node's target map.
        for (CtBFRow row : allRows) {

            //源头行挂上目标行
            CtBFRowLinkDownNode node = allNodes.get(row.getSId());
            if (!node.getTNodes().containsKey(row.getId())) {
                CtBFRowLinkDownNode tNode = allNodes.get(row.getId());
                if (hideMap.contains(row.getId())) {
                    row.getId().setSyncModel(SyncModelEnum.MIRROR.getValue());

                }
                node.getTNodes().put(row.getId(), tNode);

            }

        }

        // 查询结果
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        Map<Long, CtBFRowLinkDownNode> myNodes = new HashMap<>(billIds.length);

        for (Long billId : billIds) {
            // Only bill-level records can match, since this id repeats the main table id and bill
            // id in its table and entry parts.
            CtBFRowId myRowId = new CtBFRowId(sTenantId, sAccountId, mainTableId, billId, mainTableId, billId);
            CtBFRowLinkDownNode myNode = allNodes.get(myRowId);
            if (myNode != null) {
                myNodes.put(billId, myNode);
            }
        }
        return myNodes;
    }

    /**
     * Sets each record's two sync modes in place. If either side is blank, both become NORMAL. If
     * both sides are MIRROR, exactly one turns NORMAL: the source side if it belongs to the
     * current tenant and account, otherwise the target side if it does, otherwise the source side.
     * Example: a source in another tenant with a target in the current one keeps its source
     * MIRROR, and the target becomes NORMAL. A record with one side MIRROR and the other NORMAL is
     * left unchanged.
     */
    private static void setSyncModel(CtBFRow row) {

        //如果相关数据模式为空 则给一个默认值
        if (StringUtils.isBlank(row.getSId().getSyncModel()) ||
                StringUtils.isBlank(row.getId().getSyncModel())) {
            row.getId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            return;
        }
        //如果源单和对方的单据数据模式都是mirror 此时看租户信息 判断是否跨租户  默认赋值给s部分
        if (row.getSId().getSyncModel().equals(SyncModelEnum.MIRROR.getValue()) &&
                row.getId().getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
            // Covers the case where both sides are local: the source side turns NORMAL, the same
            // outcome as the next check.
            if (row.getSId().getTenantId().equals(RequestContext.get().getTenantId()) &&
                    row.getSId().getAccountId().equals(RequestContext.get().getAccountId()) &&
                    row.getId().getTenantId().equals(RequestContext.get().getTenantId()) &&
                    row.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
                return;
            }
            if (row.getSId().getTenantId().equals(RequestContext.get().getTenantId()) &&
                    row.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
                row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
                return;
            }
            if (row.getId().getTenantId().equals(RequestContext.get().getTenantId()) &&
                    row.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
                row.getId().setSyncModel(SyncModelEnum.NORMAL.getValue());
                return;
            }
            // Neither side is local, so the source side turns NORMAL and the target side stays
            // MIRROR.
            row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
        }
    }
}
