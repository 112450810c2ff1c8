// Stand-in of the platform's client, for the README's start command: loads the example data into
// the store, opens the form named on the command line (the measure desk by default; a list with
// "list:<entity>", an existing record with its pk as the second argument) and prints what a person
// would see.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;

public final class Example {
    public static final String DATA = "example/data.json";

    private Example() {
    }

    /** Loads the example data and makes its first user and first org the current ones. */
    public static void start() {
        Store.loadFile(null, DATA);
        RequestContext.get().setCurrUserId(Store.all("bos_user").get(0).getLong("id"));
        RequestContext.get().setOrgId(Store.all("bos_org").get(0).getLong("id"));
    }

    public static void main(String[] args) {
        start();
        String form = args.length > 0 ? args[0] : "tcept_measure_desk";
        FormView view = form.startsWith("list:") ? FormView.openList(form.substring(5))
                : args.length > 1 ? FormView.openBill(form, Long.valueOf(args[1])) : FormView.open(form);
        System.out.println(show(view));
    }

    /** What a person sees of a form: its name, header fields, entry rows, list rows and messages. */
    public static String show(FormView view) {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(view.getMeta().getString("name")).append(" (").append(view.getEntityId())
                .append(view.isList() ? ", list" : "").append(")\n");
        sb.append("plug-ins: ");
        view.getPlugins().forEach(p -> sb.append(p.getClass().getSimpleName()).append(' '));
        sb.append('\n');
        if (view.isList()) {
            for (DynamicObject row : ((BillList) view.getControl("billlistap")).getRows()) {
                sb.append("  ").append(row.rawValues()).append('\n');
            }
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (((DynamicProperty) p).isCollection()) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                    sb.append(p.getName()).append(": ").append(rows.size()).append(" rows\n");
                    for (DynamicObject row : rows) {
                        sb.append("  ").append(line(row)).append('\n');
                    }
                } else {
                    sb.append(p.getName()).append(" = ").append(text(data.get(p.getName()))).append('\n');
                }
            }
        }
        JSONObject controls = view.getMeta().getJSONObject("controls");
        for (String key : controls == null || view.isList() ? new TreeSet<String>() : new TreeSet<>(controls.keySet())) {
            if (controls.getString(key).equals("treeview")) {
                sb.append(key).append(":\n");
                tree(sb, ((TreeView) view.getControl(key)).getRoot(), "  ");
            } else if (controls.getString(key).startsWith("billlist:") && ((BillList) view.getControl(key)).isLoaded()) {
                sb.append(key).append(":\n");
                ((BillList) view.getControl(key)).getRows().forEach(r -> sb.append("  ").append(line(r)).append('\n'));
            }
        }
        view.getMessages().forEach(m -> sb.append(m).append('\n'));
        return sb.toString();
    }

    private static void tree(StringBuilder sb, TreeNode node, String indent) {
        for (TreeNode c : node == null || node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            sb.append(indent).append(c.getText()).append(" [").append(c.getId()).append("]\n");
            tree(sb, c, indent + "  ");
        }
    }

    private static String line(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (!((DynamicProperty) p).isCollection()) {
                sb.append(p.getName()).append('=').append(text(row.get(p.getName()))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("name") ? o.getString("name") + " [" + o.getPkValue() + "]" : String.valueOf(o.getPkValue());
        }
        return String.valueOf(v);
    }
}
