/*
 * Customizes a draft list in two ways. Its data provider swaps each row's stored version code for
 * the version name, looked up by scheme id and code. Its project filters, the filter column and
 * the filter picker, only offer records whose group number is "001". The picker also receives a
 * node to focus.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.SchemaDataService;

public class CommonDraftListPlugin extends AbstractListPlugin{

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so every page goes through the renaming below before display.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // The name map is queried again on every page fetch, so it reflects current scheme
                // data.
                Map<String, String> map = SchemaDataService.queryVersionNameMap();
                for (DynamicObject obj:data) {
                    if(obj.containsProperty("scheme")){
                        // The key is the scheme id text followed directly by the version code, for
                        // example scheme 100 and version 2 give "1002".
                        String key = obj.getString("scheme.id")+obj.getString("version");
                        if (map.containsKey(key)){
                            String name = map.get(key);
                            // Rows without a scheme property, without a matching key or with an
                            // empty name keep their original version value.
                            if (StringUtil.isNotEmpty(name)){
                                obj.set("version",name);
                            }
                        }
                    }
                }
                return data;
            }
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Only the houseproject.id filter column is restricted; other columns keep the base
        // behaviour.
        if("houseproject.id".equals(args.getFieldName())){
            args.addCustomQFilter(new QFilter("group.number", "=", "001"));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Both project fields get the same group restriction, and the focusNodeId parameter tells
        // the picker which tree node to focus when it opens.
        if("houseproject.id".equals(args.getFieldName()) || "project.id".equals(args.getFieldName())){
            args.getQfilters().add(new QFilter("group.number", "=", "001"));
            args.addCustomParam("focusNodeId","1888314377338207232");
        }
    }
}
