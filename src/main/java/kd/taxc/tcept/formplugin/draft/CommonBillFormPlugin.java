/*
 * Fills and guards the organization, project, scheme and version header of a draft bill. When the
 * form is opened with the custom parameter fromDesk set to true, afterCreateNewData copies the
 * four values from the custom parameters, and setBaseFieldEnable locks them. Otherwise a default
 * organization is chosen from the permitted taxpayer organizations. The project and scheme then
 * come from IncomeDraftService, and the version is the first row of the scheme's version entries.
 * beforeF7Select narrows the project and scheme pickers to the chosen organization and project,
 * and refuses to open them until these are set.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcept.business.draft.CommonGetModelService;
import kd.taxc.tcept.business.draft.IncomeDraftService;

public class CommonBillFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,CommonGetModelService{
    public static final String ORG = "org";
    public static final String PROJECT = "project";
    public static final String SCHEME = "scheme";
    public static final String VERSION = "version";
    /**
     * Supplies the default project for an organization and the default scheme for an organization
     * and project pair.
     */
    private IncomeDraftService incomeDraftService = new IncomeDraftService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on both lookups is what routes their picker openings through
        // beforeF7Select.
        BasedataEdit project = this.getControl(PROJECT);
        project.addBeforeF7SelectListener(this);

        BasedataEdit scheme = this.getControl(SCHEME);
        scheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setBaseFieldEnable();
    }

    /**
     * Reapplies the fromDesk lock on every toolbar item click, whatever the item key.
     */
    public void itemClick(ItemClickEvent evt){
        setBaseFieldEnable();
    }
    /**
     * A missing fromDesk parameter counts as false and leaves the fields untouched; when present
     * it must be a Boolean, or the cast throws.
     */
    public void setBaseFieldEnable(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if ((boolean) customParams.getOrDefault("fromDesk", false)){
            getView().setEnable(false, ORG, PROJECT, SCHEME, VERSION);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if ((boolean) customParams.getOrDefault("fromDesk", false)){
            // Organization, project and scheme must arrive as numeric strings, because parseLong
            // throws on null or non-digit text; version is stored exactly as passed.
            getModel().setValue(ORG,Long.parseLong((String)customParams.get(ORG)));
            getModel().setValue(PROJECT,Long.parseLong((String)customParams.get(PROJECT)));
            getModel().setValue(SCHEME,Long.parseLong((String)customParams.get(SCHEME)));
            getModel().setValue(VERSION,customParams.get(VERSION));
            // The scheme set just above is read back here; with no scheme the default "0" makes
            // maxclearperiod 0, and a non-numeric clearperiod would make parseInt throw.
            String clearperiod = this.getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
            String swqsytfl = this.getModelObjString(PROJECT,"swqsytfl");
            getModel().setValue("maxclearperiod", Integer.parseInt(clearperiod));
            getModel().setValue("swqsytfl",swqsytfl);
        }else {
            String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
            // While the main organization is being changed the context flag is "true", and the
            // organization already in the model is kept instead of being replaced by a default.
            if (!"true".equals(isChangingMainOrg)) {
                DynamicObject defaultorg = (DynamicObject) this.getModel().getValue(ORG);
                // With no organization in the model, the current user's organization id is the
                // preferred default.
                Long org = defaultorg != null ? defaultorg.getLong("id") : RequestContext.get().getOrgId();
                DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
                List<Long> taxpayerOrgIds = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(col.stream().map(s -> s.getLong("id")).collect(Collectors.toList())).getData();
                // Keeps only permitted organizations that the tax main data returns as taxpayers:
                // permitted ids 1, 2, 3 with taxpayer id 2 leave a list holding only 2.
                col = col.stream().filter(s -> taxpayerOrgIds.contains(s.getLong("id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
                Long orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
                // A null result from setDefaultOrg leaves the organization field unchanged.
                if (orgid != null) {
                    getModel().setValue(ORG, orgid);
                }
            }
            // With no organization, 0 is passed on to the default lookups.
            Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue(ORG)).map(s->s.getLong("id")).orElseGet(()->0L);
            Long defaultProjectId = incomeDraftService.getDefaultProject(orgId);
            // Project must be set before the scheme, since the default scheme is looked up by
            // organization and project, and the version below is read from that scheme.
            getModel().setValue(PROJECT, defaultProjectId);
            getModel().setValue(SCHEME,incomeDraftService.getDefaultScheme(orgId,defaultProjectId));
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
            List<ComboItem> comboItems = getVersionComboItemsList(scheme);
            // The first version row becomes the default; a scheme with no rows, or no scheme,
            // leaves version null.
            getModel().setValue(VERSION, comboItems.isEmpty() ? null : comboItems.get(0).getValue());
            String clearperiod = this.getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
            String swqsytfl = this.getModelObjString(PROJECT,"swqsytfl");
            getModel().setValue("maxclearperiod", Integer.parseInt(clearperiod));
            getModel().setValue("swqsytfl",swqsytfl);
        }
    }

    @Override
    public Long getModelObjLongId(String prop) {
        return Optional.ofNullable((DynamicObject) this.getModel().getValue(prop)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
    }

    @Override
    public String getModelObjString(String prop, String name) {
        return Optional.ofNullable((DynamicObject) this.getModel().getValue(prop)).map(s -> s.getString(name)).orElseGet(() -> "");
    }

    @Override
    public String getModelObjStringWithDefault(String prop, String name,String defaultVal) {
        return Optional.ofNullable((DynamicObject) this.getModel().getValue(prop)).map(s -> s.getString(name)).orElseGet(() -> defaultVal);
    }

    @Override
    public String getModelString(String prop) {
        return Optional.ofNullable((String) this.getModel().getValue(prop)).orElseGet(() -> "");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The project picker shows only projects whose tax organization is the chosen one and
        // whose status, group number and enable flags match the constants below; the tree is
        // limited to the same group number.
        if (PROJECT.equals(evt.getProperty().getName())){
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            // Without an organization the filter cannot be built, so a tip is shown and the picker
            // is cancelled.
            if(org == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "CommonBillFormPlugin_0", "taxc-tcept", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long orgid = org.getLong("id");

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter q1 = new QFilter("taxorg", "=", orgid);
            QFilter q2 = new QFilter("status", "=", "C");
            QFilter q3 = new QFilter("group.number", "=", "001");
            QFilter q4 = new QFilter("enable", "=", "1");

            listShowParameter.getListFilterParameter().getQFilters().add(q1);
            listShowParameter.getListFilterParameter().getQFilters().add(q2);
            listShowParameter.getListFilterParameter().getQFilters().add(q3);
            listShowParameter.getListFilterParameter().getQFilters().add(q4);

            List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
            qFilters.add(new QFilter("number", "in", "001"));

        }

        // The scheme picker needs both an organization and a project; whichever is missing first
        // is reported, and the picker is cancelled.
        if(SCHEME.equals(evt.getProperty().getName())){
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if(org == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "CommonBillFormPlugin_0", "taxc-tcept", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject project = (DynamicObject)this.getModel().getValue(PROJECT);
            if(project == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择房地产项目。", "CommonBillFormPlugin_1", "taxc-tcept", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long orgid = org.getLong("id");
            long projectId = project.getLong("id");

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Each "in" filter is given a single id, so only schemes of exactly that organization
            // and project are listed.
            QFilter q1 = new QFilter(ORG, "in", orgid);
            QFilter q2 = new QFilter(PROJECT, "in", projectId);
            listShowParameter.getListFilterParameter().getQFilters().add(q1);
            listShowParameter.getListFilterParameter().getQFilters().add(q2);
        }
    }

    /**
     * Each row of the scheme's entryentity becomes one option labelled with versionname and valued
     * with versioncode, in row order; a null scheme gives a new empty list.
     */
    public List<ComboItem> getVersionComboItemsList(DynamicObject object){
        return Optional.ofNullable(object)
                .map(s->s.getDynamicObjectCollection("entryentity").stream()
                                .map(a->new ComboItem(new LocaleString(a.getString("versionname")), a.getString("versioncode")))
                                .collect(Collectors.toList())
                        )
                .orElseGet(()->new ArrayList<>());
    }

    public void setVersionComboItemsList(DynamicObject object){
        // Replaces the version dropdown's options with those of the given scheme.
        ComboEdit control = this.getControl(VERSION);
        control.setComboItems(getVersionComboItemsList(object));
    }

}
