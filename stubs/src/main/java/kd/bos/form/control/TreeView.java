// Stand-in of a tree view: its root node, its focus and its node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private TreeNode root;
    private TreeNode focus;
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public void addNode(TreeNode node) {
        root = node;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void deleteAllNodes() {
        root = null;
    }

    public void focusNode(TreeNode node) {
        focus = node;
        state.focusNodeId = node == null ? null : node.getId();
    }

    public TreeNode getFocusNode() {
        return focus;
    }

    /** A click on a node, as the client raises it: the node takes the focus, the listeners run. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNode(root == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE));
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    /** Stand-in: the focused node of the tree. */
    public static class TreeState {
        private String focusNodeId;

        public java.util.Map<String, Object> getFocusNode() {
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            if (focusNodeId != null) {
                map.put("id", focusNodeId);
            }
            return map;
        }
    }
}
