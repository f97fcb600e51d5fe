/*
 * Builds the payable-bill summary report: for each summary dimension, draft bill type and
 * currency, it gives the opening balance, bills issued in the period, bills cashed or refunded in
 * the period, and the closing balance, each split into a surety part and a net part. queryDataSet
 * converts the parameters and hands them to getPayDataSet. getPayDataSet resolves the date range
 * and builds filters through commonFilter. It then runs one query per phase, left-joins each to
 * surety bill entries, and unions the phases with zeros in the other phases' columns. After that
 * it zero-fills nulls, derives the net and closing columns, groups and scales by the unit, and
 * converts currency through ReportDataHelper. getPayDataSet leaves sumType and rowMetaFields on
 * the instance, and groupFields, subAmountFields and sumAmountFields read them, so those give
 * correct results only after a query has run.
 */
package kd.tmc.cdm.report.plugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * @Description: 应付票据汇总表
 */
public class PayableBillSumReportListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(PayableBillSumReportListDataPlugin.class);

    /**
     * Summary-dimension prefix set by getPayDataSet. It is empty when filter_sumtype is
     * "currency"; otherwise it is the dimension plus a trailing comma, e.g. "paybilltype" becomes
     * "paybilltype,". The prefix is pasted in front of select lists, and groupFields strips the
     * comma off again.
     */
    private String sumType;
    // 列定义的字段信息
    private Field[] rowMetaFields;

    /**
     * Report query entry point: the map returned by transQueryParam is read by its filter_ keys,
     * and the whole computation runs in getPayDataSet.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> transQueryParam = this.transQueryParam(queryParam);
        return getPayDataSet(transQueryParam);
    }

    /**
     * When the result has at least one row, a reportcurrency column is added from the statcurrency
     * expression, so that column must already exist in the incoming data. A null or empty dataset
     * is returned unchanged.
     */
    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        if (dataSet != null && !dataSet.isEmpty()) {
            return dataSet.addField("statcurrency", "reportcurrency");
        }
        return dataSet;
    }

    /**
     * @Description: 获取付票数据集
     */
    private DataSet getPayDataSet(Map<String, Object> transQueryParam) {
        // Must run before the filter builders: it overwrites filter_querydate_start and
        // filter_querydate_end from filter_dateranges, and every date condition below reads those
        // two keys.
        setDefaultDateInit(transQueryParam);
        // 获取该期间的期初应付票据
        QFilter[] periodBeginQFilter = getPeriodBeginQFilter(transQueryParam);
        // 获取该期间的期内应付票据
        QFilter[] periodOutQFilter = getPeriodOutQFilter(transQueryParam);
        // 获取该期间的期末应付票据
        QFilter[] periodCashQFilter = getPeriodCashQFilter(transQueryParam);

        // 汇总类型
        sumType = (String) transQueryParam.get("filter_sumtype");
        // Example: "currency" gives "", so the selects start at draftbilltype. "paybilltype" gives
        // "paybilltype,", so each select begins "paybilltype,draftbilltype.name
        // draftbilltype,...".
        if ("currency".equals(sumType)) {
            sumType = "";
        } else {
            sumType += ",";
        }

        // Kept as a string because it is concatenated into the sum expressions, e.g.
        // "amount/10000", so a group amount of 250000 is reported as 25. The default "1" leaves
        // amounts unscaled.
        String calUnits = "1";
        if (!ObjectUtils.isEmpty(transQueryParam.get("filter_currencyunit"))) {
            calUnits = (String) transQueryParam.get("filter_currencyunit");
        }

        // 兑付、退票交易按公司过滤
        List<Long> companyIds = getQueryOrgIds(getQueryParam());
        // Both bizdate bounds are inclusive; the pair limits the refund and in-range payoff trade
        // queries below to the query period.
        Date filterStartDate = (Date) transQueryParam.get("filter_querydate_start");
        QFilter startDateQFilter = new QFilter("bizdate", ">=", filterStartDate);

        Date filterEndDate = (Date) transQueryParam.get("filter_querydate_end");
        QFilter endDateQFilter = new QFilter("bizdate", "<=", filterEndDate);

        // 查询过滤条件：兑付交易类型=兑付
        QFilter payOffFilter = new QFilter("tradetype", "=", "payoff");
        // 单据状态为 审核
        payOffFilter.and(new QFilter("billstatus", "=", "C"));
        // 交易状态为 交易成功
        payOffFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        // 兑付交易所属公司为查询条件中过滤出来的公司
        payOffFilter.and(new QFilter("company", "in", companyIds));
        // 期初兑付交易生效日期过滤条件
        QFilter bizFinishDateFilter = new QFilter("bizfinishdate", ">=", filterStartDate);
        // Payoff trades completed on or after the start date. Together with the issue-date check
        // in the loop, this keeps bills that were issued before the start but whose payoff
        // completed on or after it.
        DataSet payOffTradeBills = QueryServiceHelper.queryDataSet("cdm_drafttradebill_report_issuedate",
                "cdm_drafttradebill", "entrys.draftbill.id,entrys.draftbill.issuedate",
                new QFilter[]{payOffFilter, bizFinishDateFilter}, null);
        Set<Long> payOffBillIds = new HashSet<>(4);
        // Rows with an empty bill id or no issue date are skipped. The set also collapses a bill
        // that appears in several trade entries.
        for (Row payOffTradeBill : payOffTradeBills) {
            Long draftBillId = payOffTradeBill.getLong("entrys.draftbill.id");
            Date issueDate = payOffTradeBill.getDate("entrys.draftbill.issuedate");
            if (EmptyUtil.isNoEmpty(draftBillId) && null != issueDate && issueDate.before(filterStartDate)) {
                payOffBillIds.add(draftBillId);
            }
        }

        // 查询点开点击期初应付票据
        // 01 查期初票据状态为兑付的数据
        List<QFilter> periodBeginQFilterPlus00 = Arrays.stream(periodBeginQFilter).collect(Collectors.toList());
        // Narrows the opening payoffed bills to the ids found above. A payoffed bill issued before
        // the start and paid off before it too is excluded, because its payoff trade fails the
        // bizfinishdate condition.
        periodBeginQFilterPlus00.add(new QFilter("id", "in", payOffBillIds));
        periodBeginQFilterPlus00.add(new QFilter("draftbillstatus", "=", "payoffed"));
        DataSet payableBillDataSet00;
        // The paybilltype branch also selects guarantee and a suretysource flag, which the
        // classification expression after the union needs. Apart from those two columns, both
        // branches build the same layout.
        if (this.sumType.contains("paybilltype")) {
            // Every phase query uses one column layout. The phase's own column carries the bill
            // amount and the rest are literal zeros: here amount holds it and amount2 through
            // suretyamount4 are 0. This lets the phases be unioned and summed column by column.
            DataSet payableBillDataSet001 = QueryServiceHelper.queryDataSet("PayData001", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype,id,guarantee,currency,amount,0 amount2,0 suretyamount2," +
                            "0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus00.toArray
                            (new QFilter[]{}), null);
            // Surety bill entries whose debt type is one of the two payable bill entities. The
            // surety amount is aliased to the column of the phase it feeds, here suretyamount, and
            // suretysource is reduced to 'linkgen' or an empty string.
            DataSet payableBillDataSet002 = QueryServiceHelper.queryDataSet("PayData002", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount," +
                            "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            // Selectors come from each side's own row meta, so the join keeps every column of both
            // queries, including debtbillid. Being a left join, it keeps bills without a surety
            // entry, with their surety columns null.
            String[] leftSelector = Arrays.stream(payableBillDataSet001.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet002.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet00 = payableBillDataSet001.leftJoin(payableBillDataSet002).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet001 = QueryServiceHelper.queryDataSet("PayData001", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype,id,currency,amount,0 amount2,0 suretyamount2," +
                            "0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus00.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet002 = QueryServiceHelper.queryDataSet("PayData002", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet001.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet002.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet00 = payableBillDataSet001.leftJoin(payableBillDataSet002).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }
        // 02 查期初票据状态为登记的数据
        List<QFilter> periodBeginQFilterPlus01 = Arrays.stream(periodBeginQFilter).collect(Collectors.toList());
        // Opening registered bills: issued before the start date through periodBeginQFilter and
        // still registered. Unlike the payoffed part, no trade-bill id restriction applies.
        periodBeginQFilterPlus01.add(new QFilter("draftbillstatus", "=", "registered"));
        DataSet payableBillDataSet01;
        if (this.sumType.contains("paybilltype")) {
            DataSet payableBillDataSet010 = QueryServiceHelper.queryDataSet("PayData010", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,amount,0 amount2,0 suretyamount2" +
                            ",0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus01.toArray
                            (new QFilter[]{}), null);
            DataSet payableBillDataSet011 = QueryServiceHelper.queryDataSet("PayData011", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount," +
                            "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet010.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet011.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet01 = payableBillDataSet010.leftJoin(payableBillDataSet011).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet010 = QueryServiceHelper.queryDataSet("PayData010", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,currency,amount,0 amount2,0 suretyamount2," +
                            "0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus01.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet011 = QueryServiceHelper.queryDataSet("PayData011", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet010.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet011.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet01 = payableBillDataSet010.leftJoin(payableBillDataSet011).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        DataSet payableBillDataSet;
        if (this.sumType.contains("paybilltype")) {
            // The two opening parts share one column list, so the union lines up; the select then
            // picks columns by name. The first matching branch wins. A guarantee bill whose surety
            // source is 'linkgen' becomes 'linkgen' even if guarantee contains '4'. Otherwise the
            // codes are tested in the order 4, 5, 2, so a guarantee value containing both 2 and 4
            // yields '4'. Values matching no branch pass through unchanged. The expression outputs
            // paybilltype itself, so sumType is not prepended here.
            payableBillDataSet = payableBillDataSet00.union(payableBillDataSet01)
                    .select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'" +
                            "when contains(paybilltype, 'credit') then 'credit'" +
                            "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype," +
                            "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount," +
                            "suretyamount3,amount4,suretyamount4");
        } else {
            // Without paybilltype the union is only narrowed to the shared columns, with the
            // sumType dimension first when set. The join-only columns id and debtbillid are
            // dropped here.
            payableBillDataSet = payableBillDataSet00.union(payableBillDataSet01)
                    .select(sumType + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3," +
                            "returnamount,suretyamount3,amount4,suretyamount4");
        }
        // 查询点开点击期内应付票据
        DataSet payableBillDataSet2;
        // In-period bills come from periodOutQFilter: issued within the range and registered or
        // payoffed. Their amount goes to amount2, and the surety amount is aliased to
        // suretyamount2.
        if (this.sumType.contains("paybilltype")) {
            DataSet payableBillDataSet200 = QueryServiceHelper.queryDataSet("PayData200", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,0 amount,0 suretyamount,amount amount2," +
                            "0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodOutQFilter, null);
            DataSet payableBillDataSet201 = QueryServiceHelper.queryDataSet("PayData201", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount2," +
                            "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet200.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet201.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            DataSet payableBillDataSet202 = payableBillDataSet200.leftJoin(payableBillDataSet201)
                    .on("id", "debtbillid").select(leftSelector, rightSelector).finish();
            // Same classification as for the opening data, applied directly to the joined rows
            // because there is no second in-period query to union.
            payableBillDataSet2 = payableBillDataSet202.select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'" +
                    "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'" +
                    "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'" +
                    "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'" +
                    "when contains(paybilltype, 'credit') then 'credit'" +
                    "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype," +
                    "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3," +
                    "amount4,suretyamount4");
        } else {
            DataSet payableBillDataSet200 = QueryServiceHelper.queryDataSet("PayData200", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,currency,0 amount,0 suretyamount,amount amount2," +
                            "0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodOutQFilter, null);
            DataSet payableBillDataSet201 = QueryServiceHelper.queryDataSet("PayData201", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount2",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet200.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet201.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            DataSet payableBillDataSet202 = payableBillDataSet200.leftJoin(payableBillDataSet201).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
            payableBillDataSet2 = payableBillDataSet202.select(sumType + "draftbilltype,currency,amount,suretyamount,amount2," +
                    "suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        }

        // 查询点开点击期末应付票据
        // 排除兑付的数据，排除退票返回的数据
        QFilter refundFilter = new QFilter("tradetype", "=", "refund");
        // Refund trades carry the same status, success and company conditions as payoffs. Only
        // refunds whose bizdate lies in the query range are read.
        refundFilter.and(new QFilter("billstatus", "=", "C"));
        refundFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        refundFilter.and(new QFilter("company", "in", companyIds));
        DataSet refundTradeBills = QueryServiceHelper.queryDataSet("cdm_drafttradebill_report_01", "cdm_drafttradebill",
                "entrys.draftbill.id", new QFilter[]{refundFilter, startDateQFilter, endDateQFilter}, null);
        Set<Long> refundBillIds = new HashSet<>(4);
        for (Row refundTradeBill : refundTradeBills) {
            Long draftBillId = refundTradeBill.getLong("entrys.draftbill.id");
            if (EmptyUtil.isNoEmpty(draftBillId)) {
                refundBillIds.add(draftBillId);
            }
        }

        logger.info("PayableBillSumReportListDataPlugin refundBillIds = {}", refundBillIds);
        List<QFilter> periodCashRefundQFilter = Arrays.stream(periodCashQFilter).collect(Collectors.toList());
        // Refund rows take only the common filters plus these ids, with no issue-date or
        // bill-status condition, so a refunded bill counts however early it was issued. Its amount
        // goes to returnamount.
        periodCashRefundQFilter.add(new QFilter("id", "in", refundBillIds));
        logger.info("PayableBillSumReportListDataPlugin periodCashRefundQFilter = {}", periodCashRefundQFilter.toString());
        DataSet payableBillDataSet30;
        if (this.sumType.contains("paybilltype")) {
            DataSet payableBillDataSet300 = QueryServiceHelper.queryDataSet("PayData300", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,0 amount,0 suretyamount,0 amount2," +
                            "0 suretyamount2,0 amount3,amount returnamount,0 amount4,0 suretyamount4", periodCashRefundQFilter.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet301 = QueryServiceHelper.queryDataSet("PayData301", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount3," +
                            "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet300.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet301.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet30 = payableBillDataSet300.leftJoin(payableBillDataSet301).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet300 = QueryServiceHelper.queryDataSet("PayData300", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,currency,0 amount,0 suretyamount,0 amount2," +
                            "0 suretyamount2,0 amount3,amount returnamount,0 amount4,0 suretyamount4", periodCashRefundQFilter.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet301 = QueryServiceHelper.queryDataSet("PayData301", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount3",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet300.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet301.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet30 = payableBillDataSet300.leftJoin(payableBillDataSet301).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        // 获取查询日期范围内兑付生效的票据所对应的应付票据id
        Set<Long> payOffCashBillIds = new HashSet<>(4);
        // payOffFilter still carries the payoff type, status, success and company conditions
        // chained on earlier. Only the date conditions differ from the opening query: here both
        // bizdate bounds of the query range apply.
        DataSet payOffQueryDateRangeTradeBills = QueryServiceHelper.queryDataSet("cdm_drafttradebill_report_02",
                "cdm_drafttradebill", "entrys.draftbill.id", new QFilter[]{payOffFilter, startDateQFilter, endDateQFilter}, null);
        for (Row payOffTradeBill : payOffQueryDateRangeTradeBills) {
            Long draftBillId = payOffTradeBill.getLong("entrys.draftbill.id");
            if (EmptyUtil.isNoEmpty(draftBillId)) {
                payOffCashBillIds.add(draftBillId);
            }
        }

        // 查询条件中的过滤条件结合兑付交易生效日期过滤查询出来期末状态为兑付的应付票据
        List<QFilter> periodCashQFilterPlus = Arrays.stream(periodCashQFilter).collect(Collectors.toList());
        // Bills paid off within the range; their amount goes to amount3, and amount4 and
        // suretyamount4 stay zero because they are recomputed after the final union.
        periodCashQFilterPlus.add(new QFilter("id", "in", payOffCashBillIds));
        DataSet payableBillDataSet31;
        if (this.sumType.contains("paybilltype")) {
            DataSet payableBillDataSet310 = QueryServiceHelper.queryDataSet("PayData310", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,0 amount,0 suretyamount,0 amount2," +
                            "0 suretyamount2,amount amount3,0 returnamount,0 amount4,0 suretyamount4", periodCashQFilterPlus.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet311 = QueryServiceHelper.queryDataSet("PayData311", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount3," +
                            "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet310.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet311.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet31 = payableBillDataSet310.leftJoin(payableBillDataSet311).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet310 = QueryServiceHelper.queryDataSet("PayData310", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype, id,currency,0 amount,0 suretyamount,0 amount2," +
                            "0 suretyamount2,amount amount3,0 returnamount,0 amount4,0 suretyamount4", periodCashQFilterPlus.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet311 = QueryServiceHelper.queryDataSet("PayData311", "fbd_suretybill",
                    "entry.debtbillid debtbillid,entry.suretyamount suretyamount3",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet310.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet311.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet31 = payableBillDataSet310.leftJoin(payableBillDataSet311).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        // 需要用期末状态为退票的数据排除退票返回的数据
        DataSet payableBillDataSet3;
        if (this.sumType.contains("paybilltype")) {
            // updateField nets refunds into amount3 row by row. A payoff row of 300 keeps amount3
            // = 300 because its returnamount is 0. A refund row of 100 gets amount3 = 0 - 100 =
            // -100, so a group holding both sums to amount3 = 200 and returnamount = 100.
            payableBillDataSet3 = payableBillDataSet30.union(payableBillDataSet31)
                    .select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'" +
                            "when contains(paybilltype, 'credit') then 'credit'" +
                            "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype," +
                            "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2," +
                            "amount3,returnamount,suretyamount3,amount4,suretyamount4")
                    .updateField("amount3", "amount3 - returnamount");
        } else {
            payableBillDataSet3 = payableBillDataSet30.union(payableBillDataSet31)
                    .select(sumType + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3," +
                            "returnamount,suretyamount3,amount4,suretyamount4")
                    .updateField("amount3", "amount3 - returnamount");
        }
        // The left joins leave surety columns null for bills with no surety entry. Zero-filling
        // all three datasets before the union keeps the sums and differences below from turning
        // null.
        payableBillDataSet = dealDataSetNull(payableBillDataSet);
        payableBillDataSet2 = dealDataSetNull(payableBillDataSet2);
        payableBillDataSet3 = dealDataSetNull(payableBillDataSet3);
        // Per row, pureamount = amount - suretyamount, e.g. 100 - 20 = 80. Closing amount4 =
        // amount + amount2 - amount3 - returnamount, so opening 100, issued 50 and cashed 30 give
        // 120. For a refund row of 100, amount3 is -100 and returnamount 100, so its amount4 is 0
        // and its pureamount3 is just minus its surety part. The zero columns amount4 and
        // suretyamount4 are left out of the select and recomputed. Each sum divides by calUnits
        // before adding.
        DataSet payableBillDataSetSum = payableBillDataSet.union(payableBillDataSet2).union(payableBillDataSet3)
                // 接收类型，接收人（金融机构/非金融机构），票据类型币别
                .select(sumType + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,"
                        + "amount3,returnamount,suretyamount3")
                .addField("amount - suretyamount", "pureamount")
                .addField("amount2 - suretyamount2", "pureamount2")
                .addField("amount3 + returnamount - suretyamount3", "pureamount3")
                .addField("amount + amount2 - amount3 - returnamount", "amount4")
                .addField("suretyamount+suretyamount2-suretyamount3", "suretyamount4")
                .addField("amount + amount2 - amount3 - returnamount - suretyamount - suretyamount2 + suretyamount3", "pureamount4")
                // 按汇总维度分组
                .groupBy(this.getGroupByArray(new String[]{sumType.replace(",", ""), "draftbilltype", "currency"}))
                // 按金额单位换算后汇总
                .sum("amount/" + calUnits, "amount").sum("suretyamount/" + calUnits, "suretyamount").
                        sum("pureamount/" + calUnits, "pureamount").sum("amount2/" + calUnits, "amount2").
                        sum("suretyamount2/" + calUnits, "suretyamount2").sum("pureamount2/" + calUnits, "pureamount2").
                        sum("amount3/" + calUnits, "amount3").sum("returnamount/" + calUnits, "returnamount").
                        sum("suretyamount3/" + calUnits, "suretyamount3").sum("pureamount3/" + calUnits, "pureamount3").
                        sum("amount4/" + calUnits, "amount4").sum("suretyamount4/" + calUnits, "suretyamount4").
                        sum("pureamount4/" + calUnits, "pureamount4").finish();
        // Fixes the output column order, with the dimension first when present, and sorts by bill
        // type and then currency. These columns are the ones captured into rowMetaFields below.
        DataSet returnDataSet = payableBillDataSetSum.select(sumType + "draftbilltype,currency,amount,suretyamount,pureamount,amount2,suretyamount2,"
                        + "pureamount2,amount3,returnamount,suretyamount3,pureamount3,amount4,suretyamount4,pureamount4")
                .orderBy(new String[]{"draftbilltype", "currency"});

        // 处理快照字段影射
        rowMetaFields = returnDataSet.getRowMeta().getFields();
        // Maps every BigDecimal column to a report-prefixed name, e.g. amount to reportamount.
        // Text columns such as draftbilltype and currency are left out. subAmountFields builds the
        // same names from rowMetaFields.
        Map<String, String> fieldsMap = new HashMap<>(10);
        for (Field field : rowMetaFields) {
            // string类型字段，时间类型字段不需要快照
            if (field.getDataType() instanceof BigDecimalType) {
                fieldsMap.put(field.getName(), "report" + field.getName());
            }
        }

        DynamicObjectCollection filterCurrencies;
        // Currencies for conversion: the user's selection, or every currency with enable = '1'
        // when none is chosen.
        if (!EmptyUtil.isEmpty(transQueryParam.get("filter_currency"))) {
            filterCurrencies = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        } else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{new QFilter("enable", "=", "1")});
        }

        DynamicObject reportCurrency = (DynamicObject) transQueryParam.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) transQueryParam.get("filter_exratetable");
        // The result of ReportDataHelper.exchangeRate, given the output, currency list, target
        // currency, rate table and field map, is what the report receives.
        return ReportDataHelper.exchangeRate(returnDataSet, filterCurrencies, reportCurrency, rateTable, fieldsMap);
    }

    /**
     * @Description: dataSet中的null值处理，0替换，否则后续计算无法计算数值
     */
    private DataSet dealDataSetNull(DataSet dataSet) {
        // Each expression sits at the same index as its column name. Every dataset passed in must
        // contain all nine columns, which each phase's final select provides.
        String[] fields = new String[] {"returnamount","suretyamount","suretyamount2","suretyamount3","suretyamount4",
                "amount","amount2","amount3","amount4"};
        String[] exp = new String[] {"case when returnamount is null then 0 else returnamount end",
                "case when suretyamount is null then 0 else suretyamount end",
                "case when suretyamount2 is null then 0 else suretyamount2 end",
                "case when suretyamount3 is null then 0 else suretyamount3 end",
                "case when suretyamount4 is null then 0 else suretyamount4 end",
                "case when amount is null then 0 else amount end",
                "case when amount2 is null then 0 else amount2 end",
                "case when amount3 is null then 0 else amount3 end",
                "case when amount4 is null then 0 else amount4 end"};

        return dataSet.updateFields(fields,exp);
    }

    /**
     * Returns false; the amount unit is read here from filter_currencyunit and applied by dividing
     * each sum.
     */
    @Override
    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    /**
     * Returns false; currency already appears as a grouping column, both in the groupBy of
     * getPayDataSet and in groupFields.
     */
    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    /**
     * 设置汇总的字段
     */
    @Override
    public String sumNameField() {
        // draftbilltype is a column of every result row, whatever summary dimension is chosen.
        return "draftbilltype";
    }

    /**
     * Reads the sumType left by the last getPayDataSet. An empty value gives [currency];
     * "paybilltype," gives [currency, paybilltype]. The fixed-size list is copied into an
     * ArrayList so the caller gets a modifiable list.
     */
    @Override
    public List<String> groupFields() {
        List<String> groupFields;
        if (StringUtils.isEmpty(sumType)) {
            groupFields = Collections.singletonList("currency");
        } else {
            groupFields = Arrays.asList("currency", sumType.replace(",", ""));
        }
        return new ArrayList<>(groupFields);
    }

    /**
     * Iterates rowMetaFields, which only getPayDataSet sets, so this must run after a query. For
     * each BigDecimal column it lists the plain and the report-prefixed name, e.g. amount,
     * reportamount, suretyamount, reportsuretyamount, matching the field map passed to the
     * currency conversion.
     */
    @Override
    public List<String> subAmountFields() {
        List<String> sumFields = new ArrayList<>(10);
        for (Field field : rowMetaFields) {
            // string类型字段，时间类型字段不需要快照
            if (field.getDataType() instanceof BigDecimalType) {
                sumFields.add(field.getName());
                sumFields.add("report" + field.getName());
            }
        }
        return sumFields;
    }

    /**
     * Keeps only names containing "report", e.g. [amount, reportamount] gives [reportamount].
     */
    @Override
    public List<String> sumAmountFields() {
        List<String> sumFields = subAmountFields();
        return sumFields.stream().filter(o -> o.contains("report")).collect(Collectors.toList());
    }

    /*
     * 获取该期间的期初应付票据
     */
    private QFilter[] getPeriodBeginQFilter(Map<String, Object> transQueryParam) {
        // issuedate < 查询开始日期
        List<QFilter> commonFilterList = commonFilter(transQueryParam);
        // Strictly before the start date, so a bill issued on the start date falls in the period
        // instead. Bill status is left open here and narrowed by the callers to payoffed or
        // registered.
        Date startDate = (Date) transQueryParam.get("filter_querydate_start");
        QFilter startDateQFilter = new QFilter("issuedate", "<", startDate);
        commonFilterList.add(startDateQFilter);
        return commonFilterList.toArray(new QFilter[]{});
    }

    /*
     * 获取该期间的期内应付票据
     */
    private QFilter[] getPeriodOutQFilter(Map<String, Object> transQueryParam) {
        // issuedate >= 查询开始日期 and issuedate <= 查询结束日期
        List<QFilter> commonFilterList = commonFilter(transQueryParam);
        // Both bounds are inclusive and meet the "< start" bound of the opening filter, so a bill
        // is counted as opening or as in-period, never both.
        Date filterStartDate = (Date) transQueryParam.get("filter_querydate_start");
        Date filterEndDate = (Date) transQueryParam.get("filter_querydate_end");
        QFilter startDateQFilter = new QFilter("issuedate", ">=", filterStartDate);
        QFilter endDateQFilter = new QFilter("issuedate", "<=", filterEndDate);
        // 期内的状态为{已登记，兑付}
        QFilter draftBillStatusQFilter = new QFilter("draftbillstatus", "in"
                , Arrays.asList("registered", "payoffed"));
        commonFilterList.add(startDateQFilter);
        commonFilterList.add(endDateQFilter);
        commonFilterList.add(draftBillStatusQFilter);
        return commonFilterList.toArray(new QFilter[]{});
    }

    /*
     * 获取该期间的期末应付票据
     */
    private QFilter[] getPeriodCashQFilter(Map<String, Object> transQueryParam) {
        // Cash-period rows are picked by the trade-bill id lists added in getPayDataSet, so only
        // the common conditions apply here.
        List<QFilter> commonFilterList = commonFilter(transQueryParam);
        return commonFilterList.toArray(new QFilter[]{});
    }

    /**
     * Returns a fresh list on every call, so each period builder can append its own conditions
     * without affecting the others. Company in the queried orgs, draftbilltranstatus success and
     * rptype paybill are always included. Acceptor, bill type, currency and medium conditions are
     * added only when the matching parameter is set.
     */
    private List<QFilter> commonFilter(Map<String, Object> transQueryParam) {
        List<QFilter> resList = new ArrayList<>(4);
        // 组织
        QFilter companyQFilter = new QFilter("company", "in"
                , getQueryOrgIds(getQueryParam()));
        resList.add(companyQFilter);
        // 接收类型
        String acceptorType = (String) transQueryParam.get("filter_acceptortype");
        // finorg filters by accepter organisation ids, and nonfinorginfo by exact acceptor names.
        // Any other value adds no acceptor condition, and so does an empty organisation selection.
        if ("finorg".equals(acceptorType)) {
            DynamicObjectCollection filterAcceptorOrg =
                    (DynamicObjectCollection) transQueryParam.get("filter_acceptororg");
            if (null != filterAcceptorOrg && filterAcceptorOrg.size() > 0) {
                Set<Long> filterAcceptorOrgIdSet = filterAcceptorOrg.stream().
                        map(e -> e.getLong("id")).collect(Collectors.toSet());
                QFilter acceptorQFilter = new QFilter("accepterfinorg", "in"
                        , filterAcceptorOrgIdSet);
                resList.add(acceptorQFilter);
            }
        } else if ("nonfinorginfo".equals(acceptorType)) {
            // Names are split on commas without trimming, so "A, B" yields "A" and " B", each of
            // which must equal acceptername exactly.
            String acceptorText = (String) transQueryParam.get("filter_acceptortext");
            Set<String> filterAcceptorTextSet = Arrays.stream(acceptorText.split(","))
                    .collect(Collectors.toSet());
            QFilter acceptorQFilter = new QFilter("acceptername", "in", filterAcceptorTextSet);
            resList.add(acceptorQFilter);
        }
        // 票据类型
        DynamicObjectCollection filterDraftBillType = (DynamicObjectCollection) transQueryParam.get("filter_draftbilltype");
        // An empty or missing bill type selection adds no condition, so all bill types are
        // included; the currency selection below follows the same rule.
        if (null != filterDraftBillType && filterDraftBillType.size() > 0) {
            Set<Long> filterDraftBillTypeIdSet = filterDraftBillType.stream().
                    map(e -> e.getLong("id")).collect(Collectors.toSet());
            QFilter draftBillTypeQFilter = new QFilter("draftbilltype", "in"
                    , filterDraftBillTypeIdSet);
            resList.add(draftBillTypeQFilter);
        }
        // 币别
        DynamicObjectCollection filterCurrency = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        if (null != filterCurrency && filterCurrency.size() > 0) {
            Set<Long> filterCurrencyIdSet = filterCurrency.stream().map(e -> e.getLong("id"))
                    .collect(Collectors.toSet());
            QFilter currencyQFilter = new QFilter("currency", "in", filterCurrencyIdSet);
            resList.add(currencyQFilter);
        }
        // 票据介质
        // 1-电子
        // 2-纸质
        String draftMedium = (String) transQueryParam.get("filter_draftmedium");
        // The filter starts from the condition 1 = 1 with the medium condition chained on. It is
        // added only for medium 1 or 2, so any other value, including none, leaves both media in.
        QFilter draftMediumQFilter = new QFilter("1", "=", 1);
        if ("1".equals(draftMedium)) {
            draftMediumQFilter.and(new QFilter("draftbilltype.billmedium", "=", "1"));
            resList.add(draftMediumQFilter);
        } else if ("2".equals(draftMedium)) {
            draftMediumQFilter.and(new QFilter("draftbilltype.billmedium", "=", "2"));
            resList.add(draftMediumQFilter);
        }

        QFilter draftBillTranStatusQFilter = new QFilter("draftbilltranstatus", "=", "success");
        QFilter rpTypeQFilter = new QFilter("rptype", "=", "paybill");
        resList.add(draftBillTranStatusQFilter);
        resList.add(rpTypeQFilter);
        return resList;
    }

    /**
     * @Description: 去除group by数组中的空字符串
     */
    private String[] getGroupByArray(String[] sumArray) {
        // Drops empty entries, such as the blank dimension when sumType is empty, so the group-by
        // becomes draftbilltype and currency. The HashSet also removes duplicates but does not
        // keep the given order.
        Set<String> set = new HashSet<>();
        for (String s : sumArray) {
            if (!StringUtils.isEmpty(s)) {
                set.add(s);
            }
        }
        return set.toArray(new String[]{});
    }

    /**
     * 设置默认的日期切片对应的值初始化
     * @param transQueryParam 转换后的查询参数
     */
    private void setDefaultDateInit(Map<String, Object> transQueryParam) {
        // filter_dateranges must not be null, because both helpers switch on it and a switch on a
        // null String throws NullPointerException. For "" and "custom" each helper reads the key
        // it is about to replace, so the user's start and end pass through when given.
        String filterDateRanges = (String) transQueryParam.get("filter_dateranges");
        transQueryParam.put("filter_querydate_start", explainStartDate(filterDateRanges, transQueryParam));
        transQueryParam.put("filter_querydate_end", explainEndDate(filterDateRanges, transQueryParam));
    }

    /**
     * 解析日期查询条件开始日期
     */
    private static Date explainStartDate(String dateStr, Map<String, Object> transQueryParam) {
        // Starts as now, which is also the result for unrecognised codes and for a custom range
        // with no start date. sixmonth, oneyear and twoyear step back 6 months, 1 year and 2 years
        // from the current time. Every result goes through DateUtils.getDataFormat with true.
        Date startDate = new Date();
        Timestamp currentTime = DateUtils.getCurrentTime();
        switch (dateStr) {
            case "thismonth"://本月
                startDate = DateUtils.getMinMonthDate(new Date());
                break;
            case "thisquarter"://本季度
                startDate = DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate());
                break;
            case "sixmonth"://近六个月
                startDate = DateUtils.getLastMonth(currentTime, 6);
                break;
            case "oneyear"://一年
                startDate = DateUtils.getLastYear(currentTime, 1);
                break;
            case "twoyear"://两年
                startDate = DateUtils.getLastYear(currentTime, 2);
                break;
            case "":
            case "custom"://自定义
                Object filterStartDate = transQueryParam.get("filter_querydate_start");
                if (!ObjectUtils.isEmpty(filterStartDate)) {
                    startDate = (Date) transQueryParam.get("filter_querydate_start");
                }
                break;
            default:
                break;
        }
        return DateUtils.getDataFormat(startDate, true);
    }

    /**
     * 解析日期查询条件结束日期
     */
    private static Date explainEndDate(String dateStr, Map<String, Object> transQueryParam) {
        // Only thismonth and thisquarter compute an end. sixmonth, oneyear and twoyear fall to
        // default and end at now, as does a custom range with no end given.
        Date endDate = new Date();
        switch (dateStr) {
            case "thismonth"://本月
                endDate = DateUtils.getMaxMonthDate(DateUtils.getCurrentDate());
                break;
            case "thisquarter"://本季度
                endDate = DateUtils.getLastSeasonDate(DateUtils.getCurrentDate());
                break;
            case "":
            case "custom"://自定义
                Object filterEndDate = transQueryParam.get("filter_querydate_end");
                if (!ObjectUtils.isEmpty(filterEndDate)) {
                    endDate = (Date) transQueryParam.get("filter_querydate_end");
                }
                break;
            default:
                break;
        }
        return DateUtils.getDataFormat(endDate, true);
    }
}
