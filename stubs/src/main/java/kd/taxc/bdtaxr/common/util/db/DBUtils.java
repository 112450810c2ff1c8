// Stand-in: new ids come from the store's one increasing generator.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.stub.Store;

public class DBUtils {
    public static long getLongId(String table) {
        return Store.nextId();
    }
}
