/*
 * Shared report steps: the query filter as a map, conversion of amounts into the report currency
 * through a rate table, and the organisation tree of a report summed by organisation. The tree has
 * the columns rowid, pid, orgname and isgroupnode: business rows hang under the nearest kept
 * organisation of their company's chain (the company itself, then its parents up), and each kept
 * organisation of a chain becomes a group row, rowid its org id, whose amounts can be summed from
 * the business rows at or below it. A business row's rowid is its own, a negative row number.
 */
package kd.tmc.cdm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class ReportDataHelper {

    /** The filter items as a map from name to value, a later item winning. */
    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> map = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            map.put(item.getPropName(), item.getValue());
        }
        return map;
    }

    /** The rows whose currency is one of the currencies, with excval: its rate into the report currency today. */
    public static DataSet exchangeRate(DataSet ds, DynamicObjectCollection currencies, DynamicObject reportCurrency, DynamicObject rateTable) {
        List<Long> ids = currencies.stream().map(c -> c.getLong("id")).collect(Collectors.toList());
        DataSet rates = TmcBusinessBaseHelper.getExChangeDataSetByTable(rateTable.getLong("id"), ids, reportCurrency.getLong("id"), new Date());
        return ds.leftJoin(rates).on("currency", "tarcurrency").select(names(ds), new String[]{"tarcurrency", "rate excval"})
                .finish().filter("tarcurrency is not null").removeFields("tarcurrency");
    }

    /** As above, plus each mapped column = its source column * excval, and statcurrency (the report currency's id). */
    public static DataSet exchangeRate(DataSet ds, DynamicObjectCollection currencies, DynamicObject reportCurrency,
                                       DynamicObject rateTable, Map<String, String> fieldsMap) {
        DataSet result = exchangeRate(ds, currencies, reportCurrency, rateTable);
        for (Map.Entry<String, String> field : fieldsMap.entrySet()) {
            result = result.addField(field.getKey() + " * excval", field.getValue());
        }
        return result.addField("CAST(" + reportCurrency.getLong("id") + " AS BIGINT)", "statcurrency");
    }

    /**
     * Each org id of the column mapped to rowid, as text, to its chain: the org itself, then its
     * parents nearest first, comma-joined, read from the links of every view, the first by id winning.
     */
    public static Map<String, String> getBizBaseMap(DataSet bizDs, List<String> statList, Map<String, String> vTreeBaseMap) {
        String orgField = vTreeBaseMap.entrySet().stream().filter(e -> "rowid".equals(e.getValue())).findFirst().get().getKey();
        Map<Long, Long> parents = parents(null);
        Map<String, String> map = new HashMap<>();
        for (Row row : bizDs.select(orgField).distinct()) {
            Long org = row.getLong(orgField);
            map.put(String.valueOf(org), chain(org, parents).stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        return map;
    }

    /** Each org's parent (0 for none) by the bos_org_structure links under the filters, the first by id winning. */
    private static Map<Long, Long> parents(QFilter[] filters) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query(null, "bos_org_structure", "org, parent", filters, "id")) {
            parents.putIfAbsent(link.getLong("org"), link.getLong("parent"));
        }
        return parents;
    }

    /** The org, then its parents nearest first. */
    private static List<Long> chain(Long org, Map<Long, Long> parents) {
        List<Long> chain = new ArrayList<>();
        for (Long p = org; p != null && p != 0 && !chain.contains(p); p = parents.get(p)) {
            chain.add(p);
        }
        return chain;
    }

    /**
     * The business rows with the tree columns (pid = the nearest kept org of the chain, 0 at the top), plus a
     * group row for each kept org of a chain. With a view, the chains follow that view's links and its orgs
     * are kept; else the chains are vbizBaseMap's and kept are the orgs of orgIdList, else all.
     */
    public static DataSet getBizDsWithOrgTree(DataSet bizDs, String rowIdField, String orgField, List<String> statList,
                                              Map<String, String> vTreeBaseMap, Map<String, String> vbizBaseMap,
                                              Long companyViewId, List<Long> orgIdList) {
        Map<Long, Long> viewParents = companyViewId == null ? null : parents(new QFilter("view", "=", companyViewId).toArray());
        Set<Long> kept = viewParents != null ? viewParents.keySet() : orgIdList != null ? new HashSet<>(orgIdList) : null;
        List<Object[]> bizPids = new ArrayList<>();
        Map<Long, Long> groupPids = new LinkedHashMap<>();
        for (Map.Entry<String, String> biz : vbizBaseMap.entrySet()) {
            List<Long> chain = viewParents != null ? chain(Long.valueOf(biz.getKey()), viewParents)
                    : Arrays.stream(biz.getValue().split(",")).filter(s -> !s.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
            List<Long> ups = chain.stream().filter(id -> kept == null || kept.contains(id)).collect(Collectors.toList());
            bizPids.add(new Object[]{Long.valueOf(biz.getKey()), ups.isEmpty() ? 0L : ups.get(0)});
            for (int i = 0; i < ups.size(); i++) {
                groupPids.put(ups.get(i), i + 1 < ups.size() ? ups.get(i + 1) : 0L);
            }
        }
        DataSet pids = DataSet.of(new String[]{"orgid", "pid"}, new DataType[]{DataType.LongType, DataType.LongType}, bizPids);
        DataSet ds = bizDs.leftJoin(pids).on(orgField, "orgid").select(names(bizDs), new String[]{"pid"}).finish();
        for (Map.Entry<String, String> tree : vTreeBaseMap.entrySet()) {
            ds = ds.addField(rowIdField.equals(tree.getValue()) ? "-ROW_NUMBER() OVER ()" : tree.getKey(), tree.getValue());
        }
        ds = ds.addField("false", "isgroupnode");
        Map<Long, String> orgNames = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name", new QFilter("id", "in", groupPids.keySet()).toArray())) {
            orgNames.put(org.getLong("id"), org.getString("name"));
        }
        // A group row: the org fills rowid and orgname and the business columns mapped to them.
        Field[] fields = ds.getRowMeta().getFields();
        List<Object[]> groups = new ArrayList<>();
        for (Map.Entry<Long, Long> group : groupPids.entrySet()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                String tree = vTreeBaseMap.getOrDefault(name, name);
                row[i] = statList.contains(name) ? BigDecimal.ZERO : "pid".equals(name) ? group.getValue()
                        : "isgroupnode".equals(name) ? Boolean.TRUE : rowIdField.equals(tree) ? group.getKey()
                        : "orgname".equals(tree) ? orgNames.get(group.getKey()) : null;
            }
            groups.add(row);
        }
        return ds.union(DataSet.of(names(ds), Arrays.stream(fields).map(Field::getDataType).toArray(DataType[]::new), groups));
    }

    /** With isSum, each group row's amounts become the sums of the business rows below it at any depth. */
    public static DataSet getSumDataSet(DataSet ds, List<String> statList, boolean isSum, AbstractTmcTreeReportDataPlugin plugin) {
        if (!isSum) {
            return ds;
        }
        Map<Long, Long> up = new HashMap<>();
        for (Row row : ds.filter("isgroupnode")) {
            up.put(row.getLong("rowid"), row.getLong("pid"));
        }
        List<Object[]> links = new ArrayList<>();
        for (Row row : ds.filter("not isgroupnode").select("rowid", "pid").distinct()) {
            for (Long p = row.getLong("pid"); up.containsKey(p); p = up.get(p)) {
                links.add(new Object[]{row.getLong("rowid"), p});
            }
        }
        String[] stats = statList.toArray(new String[0]);
        String[] sums = statList.stream().map(s -> "sum_" + s).toArray(String[]::new);
        DataSet biz = ds.filter("not isgroupnode");
        GroupbyDataSet below = biz.join(DataSet.of(new String[]{"orgid", "upid"}, new DataType[]{DataType.LongType, DataType.LongType}, links),
                JoinType.INNER).on("rowid", "orgid").select(stats, new String[]{"upid"}).finish().groupBy("upid");
        for (String stat : stats) {
            below.sum(stat, "sum_" + stat);
        }
        DataSet groups = ds.filter("isgroupnode").leftJoin(below.finish()).on("rowid", "upid").select(names(ds), sums).finish()
                .updateFields(stats, Arrays.stream(sums).map(s -> "coalesce(" + s + ", 0)").toArray(String[]::new));
        return biz.union(groups.removeFields(sums));
    }

    /** The rows as a flat tree: rowid numbered per row, pid 0, isgroupnode false. */
    public static DataSet getBizDsUpOrgTree(DataSet ds) {
        return ds.addField("ROW_NUMBER() OVER ()", "rowid").addField("CAST(0 AS BIGINT)", "pid").addField("false", "isgroupnode");
    }

    private static String[] names(DataSet ds) {
        return Arrays.stream(ds.getRowMeta().getFields()).map(Field::getName).toArray(String[]::new);
    }
}
