/*
 * Stand-in for the host platform: a data set computed by H2. Every operation materialises its
 * result as a table of its own, so a data set can be read, copied and joined again. Expressions are
 * the callers' own text; the identifiers in them that name fields are quoted before H2 sees them.
 */
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.db.DB;
import kd.bos.db.SqlText;

public class DataSet implements Iterable<Row> {

    private final String table;
    private final Field[] fields;
    private final Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private DataSet(String table) {
        this.table = table;
        try (PreparedStatement ps = DB.prepare("SELECT * FROM " + DB.quote(table) + " WHERE 1 = 0", List.of());
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), DataType.of(md.getColumnType(i + 1)));
                index.putIfAbsent(fields[i].getName(), i);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Materialises the rows of a query as a new data set. */
    public static DataSet of(String selectSql, List<Object> params) {
        String name = DB.newTable();
        DB.execute("CREATE TABLE " + DB.quote(name) + " AS " + selectSql, params);
        return new DataSet(name);
    }

    /** A data set of the given rows. */
    public static DataSet of(String[] names, DataType[] types, Collection<Object[]> rows) {
        String name = DB.newTable();
        StringBuilder ddl = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            ddl.append(i == 0 ? "" : ", ").append(DB.quote(names[i])).append(' ').append(types[i].getSqlType());
            marks.append(i == 0 ? "?" : ", ?");
        }
        DB.execute("CREATE TABLE " + DB.quote(name) + " (" + ddl + ")", List.of());
        for (Object[] row : rows) {
            DB.execute("INSERT INTO " + DB.quote(name) + " VALUES (" + marks + ")", Arrays.asList(row));
        }
        return new DataSet(name);
    }

    String table() {
        return table;
    }

    /** The quoted field of this name, with the prefix, or null when there is none. */
    String column(String prefix, String name) {
        Integer i = index.get(name);
        return i == null ? null : prefix + DB.quote(fields[i].getName());
    }

    /** The expression with its field names quoted. */
    String sql(String prefix, String expr) {
        return SqlText.rewrite(expr, id -> column(prefix, id));
    }

    /** The select items as SQL, each with its output name. */
    String items(String prefix, Collection<String> items) {
        List<String> out = new ArrayList<>();
        for (String item : items) {
            String[] parts = SqlText.alias(item);
            String name = parts[0].equals(parts[1]) && index.containsKey(parts[0]) ? fields[index.get(parts[0])].getName() : parts[1];
            out.add(sql(prefix, parts[0]) + " AS " + DB.quote(name));
        }
        return String.join(", ", out);
    }

    private DataSet from(String selectList, String tail, List<Object> params) {
        return of("SELECT " + selectList + " FROM " + DB.quote(table) + tail, params);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public DataSet filter(String expr) {
        return from("*", " WHERE " + sql("", expr), List.of());
    }

    /** Named parameters of the expression are bound as values. */
    public DataSet filter(String expr, Map<String, Object> params) {
        List<Object> values = new ArrayList<>();
        Function<String, String> mapper = id -> {
            String col = column("", id);
            if (col == null && params.containsKey(id)) {
                values.add(params.get(id));
                return "?";
            }
            return col;
        };
        return from("*", " WHERE " + SqlText.rewrite(expr, mapper), values);
    }

    public DataSet select(String... items) {
        return from(items("", SqlText.items(items)), "", List.of());
    }

    public DataSet addField(String expr, String name) {
        if (!index.containsKey(name)) {
            return from("*, " + sql("", expr) + " AS " + DB.quote(name), "", List.of());
        }
        return updateFields(new String[]{name}, new String[]{expr});
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[]{name}, new String[]{expr});
    }

    public DataSet updateFields(String[] names, String[] exprs) {
        List<String> out = new ArrayList<>();
        for (Field field : fields) {
            String expr = DB.quote(field.getName());
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(field.getName())) {
                    expr = sql("", exprs[i]);
                }
            }
            out.add(expr + " AS " + DB.quote(field.getName()));
        }
        return from(String.join(", ", out), "", List.of());
    }

    public DataSet removeFields(String... names) {
        List<String> out = new ArrayList<>();
        for (Field field : fields) {
            if (Arrays.stream(names).noneMatch(field.getName()::equalsIgnoreCase)) {
                out.add(DB.quote(field.getName()));
            }
        }
        return from(String.join(", ", out), "", List.of());
    }

    public DataSet distinct() {
        return from("DISTINCT *", "", List.of());
    }

    public DataSet orderBy(String[] items) {
        List<String> out = new ArrayList<>();
        for (String item : items) {
            out.add(sql("", item));
        }
        return from("*", " ORDER BY " + String.join(", ", out), List.of());
    }

    /** All rows of both, by position, with the names of this one. */
    public DataSet union(DataSet other) {
        return from("*", " UNION ALL SELECT * FROM " + DB.quote(other.table), List.of());
    }

    public DataSet copy() {
        return from("*", "", List.of());
    }

    public boolean isEmpty() {
        return !iteratorOf(" LIMIT 1").hasNext();
    }

    public GroupbyDataSet groupBy(String... keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    @Override
    public Iterator<Row> iterator() {
        return iteratorOf("");
    }

    private Iterator<Row> iteratorOf(String tail) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = DB.prepare("SELECT * FROM " + DB.quote(table) + tail, List.of());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(new Row(Collections.unmodifiableMap(index), values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows.iterator();
    }

    public void close() {
        DB.execute("DROP TABLE IF EXISTS " + DB.quote(table), List.of());
    }
}
