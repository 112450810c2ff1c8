// Stand-in of the tax library's tree search: finds the nodes whose text or id (a code) holds the
// search text, keeps them in the page cache and focuses the first; getLeftOrRight steps on.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class SearchUtil {
    public static void searchMember(String text, boolean exact, IFormView view, IPageCache pageCache, TreeView treeView, String treeKey) {
        List<String> ids = new ArrayList<>();
        if (treeView.getRoot() != null && treeView.getRoot().getChildren() != null) {
            treeView.getRoot().getChildren().forEach(c -> collect(c, text, ids));
        }
        pageCache.put(treeKey + "_search", String.join(",", ids));
        pageCache.put(treeKey + "_searchindex", "0");
        if (ids.isEmpty()) {
            view.showTipNotification("no match");
        } else {
            treeView.focusNode(treeView.getRoot().getTreeNode(ids.get(0), Integer.MAX_VALUE));
        }
    }

    private static void collect(TreeNode node, String text, List<String> ids) {
        if (node == null) {
            return;
        }
        if (node.getText() != null && node.getText().toLowerCase().contains(text)
                || node.getId() != null && node.getId().toLowerCase().contains(text)) {
            ids.add(node.getId());
        }
        if (node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                collect(c, text, ids);
            }
        }
    }

    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String direction, TreeView treeView, String[] btns, String treeKey) {
        String found = pageCache.get(treeKey + "_search");
        if (found == null || found.isEmpty()) {
            return;
        }
        String[] ids = found.split(",");
        int index = Integer.parseInt(pageCache.get(treeKey + "_searchindex"));
        index = (index + (btns[0].equals(direction) ? ids.length - 1 : 1)) % ids.length;
        pageCache.put(treeKey + "_searchindex", String.valueOf(index));
        treeView.focusNode(treeView.getRoot().getTreeNode(ids[index], Integer.MAX_VALUE));
    }
}
