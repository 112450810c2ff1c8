// Stand-in of the platform's client and view: opens a form from its metadata with its plug-ins,
// runs the form lifecycle, keeps controls, messages and child views, and offers what a person
// does (set a field, click, run an operation, pick, follow a link, select rows, answer a confirm,
// close with return data) as public methods. See HOST.md "Form layer".
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();

    private final String formId;
    private final JSONObject meta;
    private final FormShowParameter parameter;
    private final boolean list;
    private final FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private FormView parent;
    private FormView lastShown;
    private final List<FormView> shown = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;
    private DynamicObject copySource;
    private FilterContainerInitArgs filterPanel;

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null;
        this.formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        this.meta = Meta.form(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        PAGES.put(parameter.getPageId(), this);
        this.model = new FormModel(this, Meta.type(formId));
        JSONArray names = meta.getJSONArray(list ? "listplugins" : "plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractFormPlugin p = (AbstractFormPlugin) Operations.newInstance(names.getString(i));
            p.setView(this);
            plugins.add(p);
        }
    }

    /** Opens a form (a bill by its pk with a BillShowParameter, a list with a ListShowParameter). */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    public static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return open(p);
    }

    public static FormView openList(String entityId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        return open(p);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        return open(parameter, parent, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent, DynamicObject copySource) {
        FormView view = new FormView(parameter, parent);
        view.copySource = copySource;
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.closed = true;
            view.messages.add("error: " + pre.getCancelMessage());
            return view;
        }
        if (view.list) {
            view.initFilterPanel();
        }
        view.loadData();
        return view;
    }

    private Object pk() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    private void loadData() {
        Object pk = pk();
        DynamicObject stored = pk == null || list ? null : Store.load(formId, pk);
        model.beginInit();
        if (copySource != null) {
            DynamicObject copy = (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true).clone(copySource);
            if (copy.containsProperty(Operations.statusField(copy))) {
                copy.set(Operations.statusField(copy), "A");
            }
            if (copy.containsProperty("billno")) {
                copy.set("billno", "");
            }
            model.setData(copy);
            copySource = null;
            fire(p -> p.afterCopyData(new EventObject(this)));
        } else if (stored != null) {
            model.setData(stored);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        model.endInit();
        model.setDataChanged(false);
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        if (list) {
            ((BillList) getControl("billlistap")).refresh();
        }
    }

    /** Runs an event on every plug-in of the form. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormModel getFormModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String spec = declared == null ? null : declared.getString(key);
        Control c;
        if (spec != null) {
            String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
            String arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
            switch (kind) {
                case "toolbar": c = new Toolbar(); break;
                case "button": c = new Button(); break;
                case "label": c = new Label(); break;
                case "tab": c = new Tab(); break;
                case "treeview": c = new TreeView(); break;
                case "search": c = new Search(); break;
                case "billlist": c = list(arg == null ? formId : arg); break;
                case "cardentry": c = new CardEntry(); break;
                case "entrygrid": c = new EntryGrid(); break;
                default: c = new Control(); break;
            }
        } else if ("billlistap".equals(key) && list) {
            c = list(formId);
        } else {
            DynamicProperty p = model.getProperty(key);
            String kind = p == null ? "" : p.getKind();
            if ("entry".equals(kind)) {
                c = new EntryGrid();
            } else if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
                c = "bos_org".equals(p.getRefEntity()) ? new OrgEdit() : new BasedataEdit();
            } else if ("combo".equals(kind)) {
                c = new ComboEdit();
            } else if (p != null) {
                c = new FieldEdit();
            } else if (meta.getBooleanValue("strictcontrols")) {
                return null;
            } else {
                c = new Control();
            }
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    private BillList list(String entity) {
        BillList billList = new BillList(entity);
        if (list && entity.equals(formId)) {
            billList.addSetFilterListener(e -> fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).setFilter(e);
                }
            }));
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            });
            if (args.getListDataProvider() != null) {
                billList.setListDataProvider(args.getListDataProvider());
            }
        }
        return billList;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    /**
     * Visibility and enablement are only stored in maps read back by isVisible and isEnabled. The
     * platform sends these states to the client controls.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    /**
     * The delay is dropped here and the text is only appended to the recorded messages. The
     * platform passes the delay on with the notification it shows in the client.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    /**
     * The message type, which the platform uses to style the message box, is ignored; only the
     * text and detail are recorded.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            messages.add("success: " + result.getOperateKey());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add("error: " + info.getMessage());
        }
    }

    /**
     * Unlike the platform, which shows a message box in the client and calls back once the user
     * answers, this stub shows nothing and ignores the options. It only records the text and keeps
     * the listener until answerConfirm is called. A second confirm replaces the first listener.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        confirm = listener;
    }

    /**
     * The detail, confirm type and custom button names that the platform would show in the box are
     * all dropped here.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    /**
     * Only the detail is kept, appended to the recorded text; the confirm type, button names and
     * custom value are ignored.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message + (detail == null || detail.isEmpty() ? "" : " " + detail), options, listener);
    }

    /**
     * Unlike the platform's view, which sends the browser client an action to open the page, this
     * stub opens the child at once inside the call. It runs the child's whole plug-in lifecycle
     * before returning, then keeps the child as lastShown and in shown so a caller can act on it
     * directly.
     */
    @Override
    public void showForm(FormShowParameter p) {
        // custom parameters reach the client as JSON: an array comes back as a JSONArray
        p.getCustomParams().replaceAll((k, v) -> v != null && v.getClass().isArray() ? JSON.parseArray(JSON.toJSONString(v)) : v);
        lastShown = open(p, this);
        shown.add(lastShown);
    }

    /**
     * All three updateView overloads have empty bodies here. In the platform they push changed
     * field values and control states out to the browser client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Operations.typeOf(formId, operateKey);
        String kind = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        FormOperate operate;
        switch (kind) {
            case "save": operate = new Save(); break;
            case "delete": case "submit": case "unsubmit": case "audit": case "unaudit": operate = new EntityOperate(); break;
            case "newentry": operate = new NewEntry(); break;
            case "deleteentry": operate = new DeleteEntry(); break;
            case "donothing": operate = list ? new EntityOperate() : new Donothing(); break;
            case "copy": operate = list ? new EntityOperate() : new AbstractOperate(); break;
            default: operate = new AbstractOperate(); break;
        }
        operate.init(operateKey, type, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (list) {
            before.setListSelectedData(((BillList) getControl("billlistap")).getSelectedRows());
        }
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        result.setOperateKey(operateKey);
        if ("copy".equals(kind)) {
            BillShowParameter copy = new BillShowParameter();
            copy.setFormId(formId);
            lastShown = open(copy, this, list ? Store.load(formId, ((BillList) getControl("billlistap")).getFocusRowPkId()) : model.getDataEntity());
        } else if (operate instanceof EntityOperate) {
            result = entityOperation(operateKey, kind, option);
        } else if ("newentry".equals(kind)) {
            String entry = type.substring(type.indexOf(':') + 1);
            ((EntryGrid) getControl(entry)).selectRows(model.createNewEntryRow(entry));
        } else if ("deleteentry".equals(kind)) {
            String entry = type.substring(type.indexOf(':') + 1);
            model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            ((EntryGrid) getControl(entry)).selectRows(new int[0]);
        } else if ("refresh".equals(kind)) {
            loadData();
        } else if ("close".equals(kind)) {
            close();
        }
        OperationResult done = result;
        try {
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, done)));
        } catch (KDBizException e) {
            messages.add("error: " + e.getMessage());
        }
        return result;
    }

    private OperationResult entityOperation(String operateKey, String kind, OperateOption option) {
        DynamicObject[] objects;
        if (list) {
            BillList billList = getControl("billlistap");
            objects = java.util.Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
                    .map(pk -> Store.load(formId, pk)).toArray(DynamicObject[]::new);
        } else {
            objects = new DynamicObject[]{model.getDataEntity(true)};
        }
        OperationResult result = Operations.execute(operateKey, formId, objects, option);
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add("error: " + info.getMessage());
            }
        } else if (list) {
            ((BillList) getControl("billlistap")).refresh();
        } else if ("save".equals(kind) && parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
            parameter.setStatus(OperationStatus.EDIT);
            model.setDataChanged(false);
        } else if ("save".equals(kind) && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        return result;
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        PAGES.remove(getPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            Object target = parameter.getCloseCallBack().getPlugin();
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            for (AbstractFormPlugin p : parent.plugins) {
                if (p == target || p.getClass().getName().equals(target)) {
                    p.closedCallBack(event);
                }
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    /**
     * This method and activate below do nothing in this stub. The platform sends the other view's
     * queued client actions, or brings the page to the front.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void activate() {
    }

    // ---- a list's filter panel ----

    private void initFilterPanel() {
        JSONObject declared = meta.getJSONObject("filters");
        List<List<FilterColumn>> panes = new ArrayList<>();
        for (String pane : new String[]{"common", "fast", "scheme"}) {
            List<FilterColumn> columns = new ArrayList<>();
            JSONArray names = declared == null ? null : declared.getJSONArray(pane);
            for (int i = 0; names != null && i < names.size(); i++) {
                columns.add(new FilterColumn(names.getString(i)));
            }
            panes.add(columns);
        }
        filterPanel = new FilterContainerInitArgs(panes.get(0), panes.get(1), panes.get(2));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(filterPanel);
            }
        });
        List<QFilter> defaults = new ArrayList<>();
        for (FilterColumn c : filterPanel.getCommonFilterColumns()) {
            if (c.getDefaultValues() != null && c.getDefaultValues().length > 0) {
                defaults.add(new QFilter(c.getFieldName(), "in", c.getDefaultValues()));
            }
        }
        ((BillList) getControl("billlistap")).addSetFilterListener(e -> e.getQFilters().addAll(defaults));
    }

    /** The list's filter panel columns ("filters": common, fast, scheme) after filterContainerInit. */
    public FilterContainerInitArgs getFilterPanel() {
        return filterPanel;
    }

    /** The records a basedata column of the filter panel ("project.id") offers: in the panel, or in its picker. */
    public List<Long> filterChoices(String fieldName, boolean picker) {
        List<QFilter> filters;
        if (picker) {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerBeforeF7Select(event);
                }
            });
            filters = event.getQfilters();
        } else {
            SetFilterEvent event = new SetFilterEvent(this, null);
            event.setFieldName(fieldName);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterColumnSetFilter(event);
                }
            });
            filters = event.getQFilters();
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : Query.records(model.getProperty(fieldName.split("\\.")[0]).getRefEntity(), filters.toArray(new QFilter[0]))) {
            ids.add(o.getLong("id"));
        }
        return ids;
    }

    // ---- what a person sees ----

    public List<String> getMessages() {
        return messages;
    }

    public String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public FormView getShownForm() {
        return lastShown;
    }

    /** Every child form shown, in order. */
    public List<FormView> getShownForms() {
        return shown;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public boolean isList() {
        return list;
    }

    public JSONObject getMeta() {
        return meta;
    }

    // ---- what a person does ----

    /** Makes a row the current and selected row of its entry, as a person's click does. */
    public void focusRow(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        Control grid = getControl(entry);
        if (grid instanceof EntryGrid) {
            List<Integer> old = new ArrayList<>();
            for (int r : ((EntryGrid) grid).getSelectRows()) {
                old.add(r);
            }
            ((EntryGrid) grid).selectRows(row);
            List<Integer> now = new ArrayList<>();
            now.add(row);
            for (SelectRowsEventListener l : ((EntryGrid) grid).getSelectListeners()) {
                l.selectRowsChange(new SelectRowsEvent(grid, now, old));
            }
        }
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            focusRow(entry, row);
        }
        model.setValue(key, value, row);
    }

    /** Fills one value into a field of several entry rows at once, as the grid's batch fill. */
    public void batchFill(String key, Object value, int... rows) {
        model.setValues(key, value, rows);
    }

    /** Selects rows of an entry grid or a bill list. */
    public void selectRows(String key, int... rows) {
        Control c = getControl(key);
        if (c instanceof BillList) {
            ((BillList) c).select(rows);
        } else if (rows.length > 0) {
            focusRow(key, rows[rows.length - 1]);
            ((EntryGrid) c).selectRows(rows);
        } else {
            ((EntryGrid) c).selectRows(rows);
        }
    }

    /** Clicks a toolbar item (declared under "items" as "toolbar[:operation]") or a button. */
    public void click(String key) {
        JSONObject items = meta.getJSONObject("items");
        String item = items == null ? null : items.getString(key);
        if (item != null) {
            String toolbarKey = item.contains(":") ? item.substring(0, item.indexOf(':')) : item;
            String op = item.contains(":") ? item.substring(item.indexOf(':') + 1) : null;
            Control toolbar = getControl(toolbarKey);
            BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, key, op);
            for (ItemClickListener l : new ArrayList<>(toolbar.getItemClickListeners())) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ItemClickListener l : new ArrayList<>(toolbar.getItemClickListeners())) {
                l.itemClick(new ItemClickEvent(toolbar, key, op));
            }
            if (op != null && !op.isEmpty()) {
                invokeOperation(op);
            }
            return;
        }
        Control c = getControl(key);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(new EventObject(c));
        }
        JSONObject declared = meta.getJSONObject("controls");
        String spec = declared == null ? null : declared.getString(key);
        if (spec != null && spec.startsWith("button:")) {
            invokeOperation(spec.substring("button:".length()));
        }
    }

    /** Opens the picker of a basedata field: the listeners narrow it; the event holds its filters. */
    public BeforeF7SelectEvent openPicker(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            focusRow(entry, row);
        }
        ListShowParameter lsp = new ListShowParameter();
        DynamicProperty p = model.getProperty(key);
        lsp.setBillFormId(p == null ? null : p.getRefEntity());
        lsp.setFormId("bos_listf7");
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, p, row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(event);
        }
        return event;
    }

    /** The records a picker offers under all its filters. */
    public static List<Long> pickerChoices(BeforeF7SelectEvent event) {
        ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().allFilters());
        filters.addAll(event.getCustomQFilters());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : Query.records(lsp.getBillFormId(), filters.toArray(new QFilter[0]))) {
            ids.add(o.getLong("id"));
        }
        return ids;
    }

    /** Chooses a record in a picker: after-select listeners run and the field is set. */
    public void choose(String key, int row, Object id) {
        BasedataEdit edit = getControl(key);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(new AfterF7SelectEvent(edit, id));
        }
        if (row >= 0) {
            setValue(key, id, row);
        } else {
            setValue(key, id);
        }
    }

    /** Clicks a hyperlink cell of an entry grid or a bill list. */
    public void clickHyperlink(String key, String field, int row) {
        Control c = getControl(key);
        if (c instanceof BillList) {
            BillList billList = (BillList) c;
            billList.select(row);
            HyperLinkClickEvent event = new BillListHyperLinkClickEvent(billList, field, row, billList.getCurrentSelectedRowInfo());
            HyperLinkClickArgs args = new HyperLinkClickArgs(event);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            });
            for (HyperLinkClickListener l : new ArrayList<>(billList.getHyperListeners())) {
                l.hyperLinkClick(event);
            }
            if (!args.isCancel() && list) {
                BillShowParameter bsp = new BillShowParameter();
                bsp.setFormId(formId);
                bsp.setPkId(billList.getFocusRowPkId());
                bsp.setStatus(OperationStatus.EDIT);
                showForm(bsp);
            }
            return;
        }
        focusRow(key, row);
        if (noLinkKeys(key, row).contains(field)) {
            return;
        }
        for (HyperLinkClickListener l : new ArrayList<>(((EntryGrid) c).getHyperListeners())) {
            l.hyperLinkClick(new HyperLinkClickEvent(c, field, row));
        }
    }

    /** Packs a grid cell for display: the grid's package-data listeners may change its shown value. */
    public PackageDataEvent packageData(String entry, String field, int row) {
        PackageDataEvent event = new PackageDataEvent(getControl(field), field, model.getEntryRowEntity(entry, row), row, model.getValue(field, row));
        for (PackageDataListener l : new ArrayList<>(((EntryGrid) getControl(entry)).getPackageListeners())) {
            l.packageData(event);
        }
        return event;
    }

    /** Packs a grid row for display (package-data listeners on each cell); gives the cells shown without a link. */
    private List<String> noLinkKeys(String gridKey, int row) {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty p : model.getEntryRowEntity(gridKey, row).getDataEntityType().getProperties()) {
            keys.addAll(packageData(gridKey, p.getName(), row).getNoLinkKey());
        }
        return keys;
    }

    /** Answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = confirm;
        confirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(event);
            }
        }
    }

    /** Closes this (child) form with return data for its parent's callback. */
    public void closeWithReturn(Object data) {
        returnDataToParent(data);
        close();
    }

    public void search(String key, String text) {
        Search s = getControl(key);
        for (SearchEnterListener l : new ArrayList<>(s.getEnterListeners())) {
            l.search(new SearchEnterEvent(s, text));
        }
    }

    /** The suggestions a search box lists for a text. */
    public List<String> searchList(String key, String text) {
        List<String> all = new ArrayList<>();
        Search s = getControl(key);
        for (SearchEnterListener l : new ArrayList<>(s.getEnterListeners())) {
            List<String> some = l.getSearchList(new SearchEnterEvent(s, text));
            if (some != null) {
                all.addAll(some);
            }
        }
        return all;
    }

    public void clickTreeNode(String key, String nodeId) {
        ((TreeView) getControl(key)).treeNodeClick(null, nodeId);
    }

    public void selectTab(String key, String tabKey) {
        JSONObject declared = meta.getJSONObject("controls");
        String spec = declared == null || declared.getString(key) == null ? "tab" : declared.getString(key);
        if (spec.contains(":") && !java.util.Arrays.asList(spec.substring(4).split(",")).contains(tabKey)) {
            throw new IllegalArgumentException("no page " + tabKey + " in " + key);
        }
        Tab tab = getControl(key);
        tab.activeTab(tabKey);
        for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(new TabSelectEvent(tab, tabKey));
        }
    }
}
