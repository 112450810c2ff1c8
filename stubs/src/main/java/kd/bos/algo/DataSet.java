// Stand-in: an in-memory data set whose rows can be filtered by an expression (QFilter.toString());
// it is read once: a second filter or iteration throws.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class DataSet implements Iterable<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private boolean used;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /**
     * Only single comparisons joined by and/or are evaluated in this stub, whereas the platform's
     * filter accepts its own full expression syntax.
     */
    public DataSet filter(String expression) {
        use();
        QFilter filter = QFilter.of(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rows) {
            if (test(new Row(meta, r), filter)) {
                kept.add(r);
            }
        }
        return new DataSet(meta, kept);
    }

    private static boolean test(Row row, QFilter f) {
        String field = f.getProperty();
        Object value = field.matches("-?\\d+") ? Long.valueOf(field) : row.get(field);
        boolean result = Query.compareOne(value, f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean next = test(row, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        use();
        List<Row> list = new ArrayList<>();
        for (Object[] r : rows) {
            list.add(new Row(meta, r));
        }
        return list.iterator();
    }

    private void use() {
        if (used) {
            throw new IllegalStateException("the data set has been read");
        }
        used = true;
    }

    /**
     * Does nothing in this stub; the platform's close releases the data set.
     */
    public void close() {
    }
}
