// Stand-in: the store's snapshot and restore, for transactions.
package kd.bos.stub;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Transactions {
    private Transactions() {
    }

    public static Object snapshot() {
        return Store.snapshot();
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        Store.restore((Map<String, Map<Long, DynamicObject>>) snapshot);
    }
}
