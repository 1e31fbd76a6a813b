/*
 * A tree node for downward tracing. It holds a row and a map from each target row id to that row's
 * own node, so nodes nest to any depth.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * 下查链路节点：本行及其目标行
 */
public class CtBFRowLinkDownNode {
    private final CtBFRowId rowId;
    private final Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = new HashMap<>();

    public CtBFRowLinkDownNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    /**
     * Returns the live map, so children are added by putting entries into it.
     */
    public Map<CtBFRowId, CtBFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
