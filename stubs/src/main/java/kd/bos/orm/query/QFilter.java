/*
 * Stand-in for the host platform: a filter on entity properties. and/or change the filter in
 * place and return it, grouping left to right: a.and(b).or(c) is (a and b) or c.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, Object[] params) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.params = params;
    }

    /** A filter written as an expression, its ? marks bound to the parameters. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, null, null, params);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, params);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filter as SQL on the query's tables, its values added to the parameters. */
    String toSql(EntityQuery query, List<Object> out) {
        String sql = leafSql(query, out);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(query, out) + ")";
        }
        return sql;
    }

    private String leafSql(EntityQuery query, List<Object> out) {
        if (cp == null) {
            out.addAll(Arrays.asList(params));
            return "(" + query.expression(property) + ")";
        }
        String column = query.expression(property);
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            out.addAll(values);
            return column + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null) {
            return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        out.add(value);
        return column + " " + cp + " ?";
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(cp == null ? property : property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            text.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return text.toString();
    }
}
