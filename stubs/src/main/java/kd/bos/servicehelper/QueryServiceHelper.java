/*
 * Stand-in for the host platform: entity queries on the H2 database, as data sets or as rows keyed
 * by their output names.
 */
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * The algo key is ignored in this stub; the platform uses it to name the returned data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = new EntityQuery(entityName).sql(selectFields, filters, orderBy, params);
        return DataSet.of(sql, params);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(null, entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = new EntityQuery(entityName).sql(selectFields, filters, orderBy, params);
        return rows(entityName, sql, params);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of a SQL query as records of the entity's type, keyed by column label. */
    static DynamicObjectCollection rows(String entityName, String sql, List<Object> params) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObjectType type = new DynamicObjectType(entityName);
        try (PreparedStatement ps = DB.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }
}
