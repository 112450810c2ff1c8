// Stand-in: gives a list its rows; a plug-in may override getData.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;

public class ListDataProvider {
    private BillList list;

    public void setList(BillList list) {
        this.list = list;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return list.query();
    }
}
