/*
 * Stand-in for the host platform: a grouping of a data set and its aggregates, computed by H2.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        aggregates.add("SUM(" + source.sql("", expr) + ") AS " + DB.quote(alias));
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add("MAX(" + source.sql("", field) + ") AS " + DB.quote(field));
        return this;
    }

    public DataSet finish() {
        List<String> keyColumns = new ArrayList<>();
        for (String key : keys) {
            keyColumns.add(source.sql("", key));
        }
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            selected.add(keyColumns.get(i) + " AS " + DB.quote(keys[i]));
        }
        selected.addAll(aggregates);
        String group = keyColumns.isEmpty() ? "" : " GROUP BY " + String.join(", ", keyColumns);
        return DataSet.of("SELECT " + String.join(", ", selected) + " FROM " + DB.quote(source.table()) + group, List.of());
    }
}
