// Stand-in of the tax library's tree helper: permitted orgs as records, a tree view's nodes under
// one root with their long numbers, and a node checked as a click checks it.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, boolean enabledOnly) {
        QFilter filter = result.hasAllOrgPerm() ? null : new QFilter("id", "in", result.getHasPermOrgs());
        return QueryServiceHelper.query("bos_org", "id,number,name", filter == null ? null : filter.toArray(), "number asc");
    }

    /** Shows a root node with the given nodes under it (each node joins its parent by parent id). */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean expand) {
        TreeNode root = new TreeNode(null, "root", "root");
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : root.getTreeNode(node.getParentid(), Integer.MAX_VALUE);
            if (parent == null) {
                for (TreeNode other : nodes) {
                    if (other.getId().equals(node.getParentid())) {
                        parent = other;
                    }
                }
            }
            (parent == null ? root : parent).addChild(node);
        }
        longNumbers(root, null);
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }

    /** A node's long number is its ancestors' ids and its own, joined by "." (the root left out). */
    private static void longNumbers(TreeNode node, String parent) {
        for (TreeNode c : node.getChildren() == null ? new java.util.ArrayList<TreeNode>() : node.getChildren()) {
            c.setLongNumber(parent == null ? c.getId() : parent + "." + c.getId());
            longNumbers(c, c.getLongNumber());
        }
    }

    public static TreeNode getTreeNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        TreeNode root = treeView.getRoot();
        return root == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Selects a node as a click does: it takes the focus and the tree's click listeners run. */
    public static void checkNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        TreeNode node = getTreeNode(pageCache, treeView, nodeId);
        if (node != null) {
            treeView.treeNodeClick(node.getParentid(), nodeId);
        }
    }
}
