// Stand-in: a hyperlink click in a bill list.
package kd.bos.form.events;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final kd.bos.entity.datamodel.ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, kd.bos.entity.datamodel.ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
