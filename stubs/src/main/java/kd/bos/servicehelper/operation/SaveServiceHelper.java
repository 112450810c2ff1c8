// Stand-in: stores records directly; runs no operation plug-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }
}
