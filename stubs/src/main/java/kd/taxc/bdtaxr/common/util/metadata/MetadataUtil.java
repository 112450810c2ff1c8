// Stand-in of the tax library's helper that colours a grid cell (recorded on the grid).
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.form.control.EntryGrid;

public class MetadataUtil {
    public static void setCellColor(EntryGrid grid, Integer row, String field, String color) {
        grid.setCellStyle(row == null ? -1 : row, field, color);
    }
}
