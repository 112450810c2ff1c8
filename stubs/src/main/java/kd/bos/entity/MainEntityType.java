// Stand-in: the type of a main entity (header level).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }
}
