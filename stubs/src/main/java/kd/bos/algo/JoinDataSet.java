/*
 * Stand-in for the host platform: the join of two data sets, computed by H2. H2 has no full join,
 * so a full join is the left join plus the right rows that match nothing.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.SqlText;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String selectList = "";

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        String l = left.items("l.", SqlText.items(leftItems));
        String r = right.items("r.", SqlText.items(rightItems));
        selectList = l.isEmpty() ? r : r.isEmpty() ? l : l + ", " + r;
        return this;
    }

    private String condition(String leftAlias) {
        List<String> parts = new ArrayList<>();
        for (String[] key : keys) {
            parts.add(left.sql(leftAlias + ".", key[0]) + " = " + right.sql("r.", key[1]));
        }
        return parts.isEmpty() ? "1 = 1" : String.join(" AND ", parts);
    }

    public DataSet finish() {
        String l = DB.quote(left.table());
        String r = DB.quote(right.table());
        String sql;
        switch (type) {
            case INNER:
                sql = "SELECT " + selectList + " FROM " + l + " l JOIN " + r + " r ON " + condition("l");
                break;
            case FULL:
                sql = "SELECT " + selectList + " FROM " + l + " l LEFT JOIN " + r + " r ON " + condition("l")
                        + " UNION ALL SELECT " + selectList + " FROM " + r + " r LEFT JOIN " + l + " l ON 1 = 0"
                        + " WHERE NOT EXISTS (SELECT 1 FROM " + l + " l2 WHERE " + condition("l2") + ")";
                break;
            default:
                sql = "SELECT " + selectList + " FROM " + l + " l LEFT JOIN " + r + " r ON " + condition("l");
        }
        return DataSet.of(sql, List.of());
    }
}
