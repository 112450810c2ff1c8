// Stand-in of the platform's ORM queries, in memory: filters over whole records (a field of an
// entry matches when any row matches, unless that entry is the one being listed), flat rows for a
// select string, and ordering. SQL null rules: a null field satisfies only "is null".
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One header, optionally joined to one row of one of its entries. */
    private static final class Ctx {
        final DynamicObject header;
        final String entry;
        final DynamicObject row;

        Ctx(DynamicObject header, String entry, DynamicObject row) {
            this.header = header;
            this.entry = entry;
            this.row = row;
        }
    }

    /** Whole records of an entity that match every filter. */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (matches(new Ctx(o, null, null), filters)) {
                list.add(o);
            }
        }
        return list;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        return matches(new Ctx(obj, null, null), filters);
    }

    private static boolean matches(Ctx ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(ctx, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Ctx ctx, QFilter f) {
        boolean result = compareAny(values(ctx, f.getProperty()), f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean next = test(ctx, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Flat rows keyed by alias or dotted name; entry columns give one row per entry row. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType headerType = Meta.type(entity);
        List<String[]> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length == 3 ? parts[2] : parts.length == 2 ? parts[1] : parts[0];
            columns.add(new String[]{parts[0], alias});
        }
        String entry = null;
        List<String> paths = new ArrayList<>();
        for (String[] c : columns) {
            paths.add(c[0]);
        }
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                paths.add(o.trim().split("\\s+")[0]);
            }
        }
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0) {
                DynamicProperty prop = headerType.getProperty(p.substring(0, dot));
                if (prop != null && "entry".equals(prop.getKind())) {
                    entry = prop.getName();
                    break;
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, entity);
        for (String[] c : columns) {
            rowType.getProperties().add(new DynamicProperty(c[1], "any", null, null));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject header : Store.all(entity)) {
            List<DynamicObject> joined = new ArrayList<>();
            if (entry != null) {
                joined.addAll(header.getDynamicObjectCollection(entry));
            }
            if (joined.isEmpty()) {
                joined.add(null);
            }
            for (DynamicObject row : joined) {
                Ctx ctx = new Ctx(header, entry, row);
                if (!matches(ctx, filters)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(rowType);
                for (String[] c : columns) {
                    List<Object> vs = values(ctx, c[0]);
                    out.set(c[1], vs.isEmpty() ? null : vs.get(0));
                }
                rows.add(new Object[]{out, ctx});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> cmp = null;
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                Comparator<Object[]> c = (a, b) -> compareNullsFirst(values((Ctx) a[1], parts[0]), values((Ctx) b[1], parts[0]));
                c = desc ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) r[0]);
        }
        return result;
    }

    private static int compareNullsFirst(List<Object> a, List<Object> b) {
        Object x = a.isEmpty() ? null : a.get(0);
        Object y = b.isEmpty() ? null : b.get(0);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        return compare(x, y);
    }

    /** The values a dotted path reaches; an entry not joined fans out to all its rows. */
    private static List<Object> values(Ctx ctx, String path) {
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            return Collections.singletonList(new BigDecimal(path));
        }
        List<Object> out = new ArrayList<>();
        walk(ctx, ctx.header, path.split("\\."), 0, out);
        return out;
    }

    private static void walk(Ctx ctx, Object cur, String[] segs, int i, List<Object> out) {
        if (i == segs.length || cur == null) {
            out.add(cur instanceof DynamicObject && i == segs.length ? ((DynamicObject) cur).getPkValue() : i == segs.length ? cur : null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        if (obj == ctx.header && seg.equals(ctx.entry)) {
            walk(ctx, ctx.row, segs, i + 1, out);
            return;
        }
        if (!obj.containsProperty(seg) && obj.containsProperty("fbasedataid")) {
            walk(ctx, obj.get("fbasedataid"), segs, i, out);
            return;
        }
        Object v = obj.get(seg);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(ctx, row, segs, i + 1, out);
            }
        } else {
            walk(ctx, v, segs, i + 1, out);
        }
    }

    private static boolean compareAny(List<Object> fieldValues, String cp, Object value) {
        for (Object v : fieldValues) {
            if (compareOne(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean compareOne(Object v, String cp, Object value) {
        if ("is null".equals(cp)) {
            return v == null;
        }
        if (v == null) {
            return false;
        }
        switch (cp) {
            case "is not null":
                return true;
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return value != null && !eq(v, value);
            case ">":
                return value != null && compare(v, value) > 0;
            case ">=":
                return value != null && compare(v, value) >= 0;
            case "<":
                return value != null && compare(v, value) < 0;
            case "<=":
                return value != null && compare(v, value) <= 0;
            case "in":
                return inList(v, value);
            case "not in":
                return !inList(v, value);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return String.valueOf(v).matches(regex);
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private static boolean inList(Object v, Object value) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value != null && value.getClass().isArray() ? primitives(value) : Collections.singletonList(value);
        for (Object o : list) {
            if (o != null && eq(v, o)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> primitives(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    public static boolean eq(Object a, Object b) {
        return b != null && compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }
}
