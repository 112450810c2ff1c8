// Stand-in of the tax library's tree helper: permitted orgs as records, and a tree view's nodes
// kept in the page cache by the control's key.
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
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }

    public static TreeNode getTreeNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        TreeNode root = treeView.getRoot();
        return root == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    public static void checkNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        treeView.focusNode(getTreeNode(pageCache, treeView, nodeId));
    }
}
