/*
 * A tree node for upward tracing. It holds a row and a map from each source row id to that row's
 * own node, so nodes nest to any depth.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * 上查链路节点：本行及其源行
 */
public class CtBFRowLinkUpNode {
    private final CtBFRowId rowId;
    private final Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = new HashMap<>();

    public CtBFRowLinkUpNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    /**
     * Returns the live map, so parents are added by putting entries into it.
     */
    public Map<CtBFRowId, CtBFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
