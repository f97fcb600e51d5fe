/*
 * Stand-in for the host platform's ORM: turns an entity query (select text, filters, order) into
 * SQL on the entity tables. Property paths are resolved from the database's own keys: a reference
 * field is a foreign key (left-joined to reach the referenced fields, x.id being the column x
 * itself), an entry collection is the table <entity>_<entry> with parentid, and an entity name may
 * be a synonym of another entity's table.
 */
package kd.bos.orm.query;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.SqlText;

public class EntityQuery {

    private static final Map<String, Map<String, String>> COLUMNS = new HashMap<>();

    private final String table;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final StringBuilder from = new StringBuilder();

    public EntityQuery(String entity) {
        this.table = baseTable(entity);
        from.append(DB.quote(table)).append(" t0");
    }

    public String getTable() {
        return table;
    }

    /** The SQL of a query on the entity; its parameters are added to params. */
    public String sql(String select, QFilter[] filters, String orderBy, List<Object> params) {
        List<String> items = new ArrayList<>();
        for (String item : SqlText.split(select)) {
            String[] parts = SqlText.alias(item);
            items.add("*".equals(parts[0]) ? "t0.*" : expression(parts[0]) + " AS " + DB.quote(parts[1]));
        }
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(this, params));
                }
            }
        }
        String order = orderBy == null || orderBy.isBlank() ? "" : " ORDER BY " + expression(orderBy);
        return "SELECT " + String.join(", ", items) + " FROM " + from
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions)) + order;
    }

    /** An expression with its property paths resolved to columns. */
    String expression(String text) {
        return SqlText.rewrite(text, this::column);
    }

    private String column(String path) {
        String[] segments = path.split("\\.");
        String alias = "t0";
        String current = table;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            Map<String, String> columns = columns(current);
            if (columns.containsKey(segment)) {
                String column = alias + "." + DB.quote(segment);
                String ref = columns.get(segment);
                if (last || ref != null && i == segments.length - 2 && "id".equalsIgnoreCase(segments[i + 1])) {
                    return column;
                }
                if (ref == null) {
                    return null;
                }
                prefix.append(segment).append('.');
                alias = join(prefix.toString(), ref, "%s.\"id\" = " + column);
                current = ref;
            } else if (!columns(current + "_" + segment).isEmpty()) {
                prefix.append(segment).append('.');
                current = current + "_" + segment;
                alias = join(prefix.toString(), current, "%s.\"parentid\" = " + alias + ".\"id\"");
                if (last) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    private String join(String path, String refTable, String condition) {
        String alias = joinAliases.get(path);
        if (alias == null) {
            alias = "t" + (joinAliases.size() + 1);
            joinAliases.put(path, alias);
            from.append(" LEFT JOIN ").append(DB.quote(refTable)).append(' ').append(alias)
                    .append(" ON ").append(String.format(condition, alias));
        }
        return alias;
    }

    /** The table that an entity name reads: its own, or the one its synonym stands for. */
    static String baseTable(String entity) {
        try (PreparedStatement ps = DB.prepare("SELECT synonym_for FROM information_schema.synonyms WHERE synonym_name = ?",
                List.of(entity)); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : entity;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The columns of a table, each with the table it references or null; empty when no such table. */
    public static synchronized Map<String, String> columns(String table) {
        return COLUMNS.computeIfAbsent(table.toLowerCase(), name -> {
            Map<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try {
                DatabaseMetaData meta = DB.get().getMetaData();
                try (ResultSet rs = meta.getColumns(null, "public", name, null)) {
                    while (rs.next()) {
                        columns.put(rs.getString("COLUMN_NAME"), null);
                    }
                }
                try (ResultSet rs = meta.getImportedKeys(null, "public", name)) {
                    while (rs.next()) {
                        columns.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return columns;
        });
    }
}
