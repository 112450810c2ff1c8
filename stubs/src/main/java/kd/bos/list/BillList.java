// Stand-in of a bill list control: the records of an entity under its filters, the selection and
// the focused row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class BillList extends Control {
    private final String entityId;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private QFilter filter;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private ListDataProvider provider;
    private boolean loaded;

    public BillList(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void setListDataProvider(ListDataProvider provider) {
        this.provider = provider;
        provider.setList(this);
    }

    /** The records under every filter in force, with the list plug-ins' and listeners' filters. */
    public DynamicObjectCollection query() {
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>(filterParameter.allFilters()));
        if (filter != null) {
            event.getQFilters().add(filter);
        }
        event.setOrderBy(filterParameter.getOrderBy());
        for (SetFilterListener l : setFilterListeners) {
            l.setFilter(event);
        }
        StringBuilder select = new StringBuilder("id");
        for (IDataEntityProperty p : Meta.type(entityId).getProperties()) {
            if (!((DynamicProperty) p).isCollection() && !"id".equals(p.getName())) {
                select.append(',').append(p.getName());
            }
        }
        DynamicObjectCollection found = QueryServiceHelper.query(entityId, select.toString(), event.getQFilters().toArray(new QFilter[0]), event.getOrderBy());
        // as the platform's list rows: a basedata field holds its record
        for (IDataEntityProperty p : Meta.type(entityId).getProperties()) {
            if ("basedata".equals(((DynamicProperty) p).getKind())) {
                found.forEach(r -> r.set(p.getName(), r.get(p.getName()) == null ? null : Store.load(((DynamicProperty) p).getRefEntity(), r.get(p.getName()))));
            }
        }
        return found;
    }

    /** Reads the rows; the filters put into the filter parameter stay for later refreshes. */
    public void refresh() {
        loaded = true;
        // Every row comes back from one call with start 0 and limit Integer.MAX_VALUE, so a list
        // provider is asked for all records at once, whereas the platform's list asks its provider
        // for one page at a time through these two arguments.
        rows = provider != null ? provider.getData(0, Integer.MAX_VALUE) : query();
        selected.removeIf(i -> i >= rows.size());
    }

    public void refreshData() {
        refresh();
    }

    /** The rows shown; a list nobody has loaded yet loads when it is first shown. */
    public List<DynamicObject> getRows() {
        if (!loaded) {
            refresh();
        }
        return rows;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void clearSelection() {
        selected.clear();
    }

    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(i);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection list = new ListSelectedRowCollection();
        for (int i : selected) {
            list.add(row(i));
        }
        return list;
    }

    private ListSelectedRow row(int i) {
        DynamicObject r = rows.get(i);
        String status = r.containsProperty("billstatus") ? r.getString("billstatus") : r.containsProperty("status") ? r.getString("status") : null;
        return new ListSelectedRow(r.get("id"), r.containsProperty("billno") ? r.getString("billno") : null, status);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : row(selected.get(selected.size() - 1));
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }
}
