// Stand-in: a selected row of a list: its primary key and bill number.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billNo;
    private final String billStatus;

    public ListSelectedRow(Object primaryKeyValue, String billNo, String billStatus) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
        this.billStatus = billStatus;
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null, null);
    }

    public String getBillStatus() {
        return billStatus;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }
}
