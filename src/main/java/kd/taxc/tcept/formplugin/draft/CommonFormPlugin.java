/*
 * Offers form views the same model getters as the bill plugin. Each getter reads a field from the
 * model and substitutes 0, an empty string or a caller-given default when it is empty. When the
 * form is opened with fromDesk set to true, afterBindData disables the organization, project,
 * scheme and version fields.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcept.business.draft.CommonGetModelService;

public class CommonFormPlugin extends AbstractFormPlugin implements CommonGetModelService {
    public static final String ORG = "org";
    public static final String PROJECT = "project";
    public static final String SCHEME = "scheme";
    public static final String VERSION = "version";

    @Override

    public Long getModelObjLongId(String prop) {
        // An empty reference field gives 0 rather than null.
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
        // The property must hold a String or the cast throws; null becomes "".
        return Optional.ofNullable((String) this.getModel().getValue(prop)).orElseGet(() -> "");

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing fromDesk parameter counts as false; when present it must be a Boolean, or the
        // cast throws.
        if ((boolean) customParams.getOrDefault("fromDesk", false)){
            getView().setEnable(false, ORG, PROJECT, SCHEME, VERSION);
        }
    }
}
