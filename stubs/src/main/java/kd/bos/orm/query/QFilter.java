// Stand-in of the platform's query filter: `field op value`, joined with and/or (which change
// the receiver). Evaluated in memory by the stand-in's query layer (kd.bos.stub.Query).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.stub.Expr;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined filters, each as {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    /** A filter from an expression such as "1 != 1" or "a = ? and b in (?)" with its parameters. */
    public static QFilter of(String expression, Object... params) {
        return Expr.parse(expression, params);
    }

    public String toSerializedString() {
        return toString();
    }

    public static QFilter fromSerializedString(String text) {
        return Expr.parse(text);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ').append(literal(value));
        }
        sb.append(')');
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            StringBuilder sb = new StringBuilder("(");
            for (Object o : c) {
                sb.append(sb.length() > 1 ? "," : "").append(literal(o));
            }
            return sb.append(')').toString();
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
