// Stand-in: an entity (or entry row) type built from the metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Finds an entry (at any depth) by its key. */
    public DynamicProperty findEntry(String key) {
        for (Object o : properties) {
            DynamicProperty p = (DynamicProperty) o;
            if ("entry".equals(p.getKind())) {
                if (p.getName().equals(key)) {
                    return p;
                }
                DynamicProperty sub = p.getItemType().findEntry(key);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }
}
