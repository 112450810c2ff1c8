// Stand-in: a basedata value not read yet; it resolves to a fresh copy of the record on first read.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;

public final class Ref {
    final String entity;
    final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public DynamicObject resolve() {
        return Store.load(entity, id);
    }
}
