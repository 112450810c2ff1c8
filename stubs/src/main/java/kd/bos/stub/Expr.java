// Stand-in: parses filter expressions as QFilter.toString() prints them, e.g.
// "((a = 'x') and (b in (1,2)))", and "1 != 1" or "a = ?" with parameters.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class Expr {
    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    private Expr(String text, Object[] params) {
        this.params = params;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        sb.append('\'');
                        i += 2;
                    } else if (text.charAt(i) == '\'') {
                        i++;
                        break;
                    } else {
                        sb.append(text.charAt(i++));
                    }
                }
                tokens.add(sb.toString());
            } else if ("(),?".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int j = i + 1;
                while (j < text.length() && "=<>".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),=!<>'".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
    }

    public static QFilter parse(String text, Object... params) {
        Expr e = new Expr(text, params);
        QFilter f = e.expr();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("unexpected " + e.tokens.get(e.pos) + " in " + text);
        }
        return f;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private QFilter expr() {
        QFilter f = term();
        while (peek().equalsIgnoreCase("and") || peek().equalsIgnoreCase("or")) {
            String join = tokens.get(pos++).toLowerCase();
            QFilter next = term();
            f = "and".equals(join) ? wrap(f).and(next) : wrap(f).or(next);
        }
        return f;
    }

    /** A filter that already has joins is grouped before another is joined to it. */
    private static QFilter wrap(QFilter f) {
        return f.getNests().isEmpty() ? f : new QFilter("1", "=", 1).and(f);
    }

    private QFilter term() {
        if ("(".equals(peek())) {
            pos++;
            QFilter f = expr();
            pos++;
            return f;
        }
        String field = tokens.get(pos++);
        String op = tokens.get(pos++).toLowerCase();
        if ("not".equals(op) || "is".equals(op)) {
            String next = tokens.get(pos++).toLowerCase();
            op = op + " " + next;
            if ("is not".equals(op)) {
                op = op + " " + tokens.get(pos++).toLowerCase();
            }
            if (op.endsWith("null")) {
                return new QFilter(field, op);
            }
        }
        return new QFilter(field, op, value());
    }

    private Object value() {
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            List<Object> list = new ArrayList<>();
            while (!")".equals(peek())) {
                if (",".equals(peek())) {
                    pos++;
                } else {
                    list.add(value());
                }
            }
            pos++;
            return list;
        }
        if ("?".equals(t)) {
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t);
        }
        BigDecimal d = new BigDecimal(t);
        return d.scale() <= 0 ? (Object) d.longValue() : d;
    }
}
