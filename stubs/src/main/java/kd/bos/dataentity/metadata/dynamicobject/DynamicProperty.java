// Stand-in: one property of an entity type as the metadata JSON declares it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    /** text, combo, decimal, integer, long, boolean, date, basedata, mulbasedata, entry */
    private final String kind;
    /** the referenced entity of a basedata field */
    private final String refEntity;
    /** the row type of an entry or a multi-basedata field */
    private final DynamicObjectType itemType;
    private String displayName;
    /** the metadata's default value of a new record's field (null: the kind's default) */
    private Object defaultValue;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return itemType != null;
    }
}
