/*
 * Builds the receivable-note endorsement statistics report by assembling its rows in
 * reDealResultDataSet instead of using the incoming data set. It reads successful endorsement
 * trades and can keep only internal or only external endorsees. Amounts are then converted into
 * the report currency, and summed fee bills and summed interest from interest-payment trades are
 * left-joined on. The rows are grouped by endorsee and currency, and also by company when summing
 * by organisation, before an organisation tree is built. The field radixStr is set first and
 * spliced into several select expressions, so every amount read from the database is already
 * divided by the chosen currency unit.
 */
package kd.tmc.cdm.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillEndorseCurrencyEnum;
import kd.tmc.cdm.report.helper.BillEndorseHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * @Description 应收票据背书统计表插件
 **/
public class BillEndorseReportListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    // 用于汇总树形层次结构的使用的基础属性
    private final static Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(2);

    /**
     * Divisor suffix appended to amount columns in query select strings; the default "/1" leaves
     * amounts as stored. reDealResultDataSet overwrites it before any query runs, and the queries
     * in mainDataSet, computeFeeAmount and computePayDraftDataSet all rely on that order.
     */
    private String radixStr = "/1";

    // 汇总方式：按组织汇总
    private static String SUM_METHOD_ORG = "1";

    static {

        // getTreeDataSet passes this map to ReportDataHelper so the business columns companyname
        // and companyid line up with the tree's orgname and rowid columns.
        V_TREE_BASE_COMPANY_MAP.put("companyname", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
    }

    /**
     * 字段映射，用于过滤条件
     */
    private static final Map<String, String> PROPERTY_MAPPING_MAP = new HashMap<>(2);
    static {
        // Tells BillEndorseHelper.initEndorseFilter that the organisation filter value applies to
        // the trade bill's company.id property.
        PROPERTY_MAPPING_MAP.put("filter_org", "company.id");
    }

    /**
     * 币种单位换算
     */
    private final static Map<String, BillEndorseCurrencyEnum> CURRENCY_UNIT_MAP = Collections.unmodifiableMap(new HashMap<String, BillEndorseCurrencyEnum>(8) {
        {
            // Keyed by each unit's own radix string, so a filter_currencyunit value is found only
            // when it equals one of these radix strings.
            put(BillEndorseCurrencyEnum.BILLION.getRadix(), BillEndorseCurrencyEnum.BILLION);
            put(BillEndorseCurrencyEnum.MILLION.getRadix(), BillEndorseCurrencyEnum.MILLION);
            put(BillEndorseCurrencyEnum.TENTHOUSAND.getRadix(), BillEndorseCurrencyEnum.TENTHOUSAND);
            put(BillEndorseCurrencyEnum.THOUSAND.getRadix(), BillEndorseCurrencyEnum.THOUSAND);
            put(BillEndorseCurrencyEnum.ORIGINAL.getRadix(), BillEndorseCurrencyEnum.ORIGINAL);
        }
    });

    /**
     * Returns no data set; the report rows are built entirely in reDealResultDataSet, which
     * ignores the data set it receives and replaces it.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam reportQueryParam) {
        //初始化过滤条件
        Map<String, QFilter> qFilterMap = endorseFilter(reportQueryParam);
        Map<String,Object> paramMap = ReportDataHelper.transQueryParam(reportQueryParam);

        String currencyUnit = (String) paramMap.get("filter_currencyunit");
        if (StringUtils.isNotEmpty(currencyUnit)) {
            // For example, a unit whose radix is "1000" makes radixStr "/1000", so a stored amount
            // of 5000 is later selected as 5. An empty unit leaves radixStr at its current value.
            radixStr = "/" + CURRENCY_UNIT_MAP.get(currencyUnit).getRadix();
        }
        //获取收票相关主要数据，为后续操作提供基础
        DataSet mainDataSet = mainDataSet(qFilterMap);

        // The excval column that later addField expressions multiply by is supplied by the rate
        // conversion in computeRateDataSet, so that step must come before them.
        DataSet filterMainDataSet = filterInOutEndorse(mainDataSet,paramMap);

        //根据选择的币种作币种换算，得到换算汇率
        DataSet addRateDataSet = computeRateDataSet(paramMap, filterMainDataSet);
        //将换算汇率乘以票据金额得到换算金额
        DataSet amountChangeRateDataSet = addRateDataSet.addField("amount * excval", "reportamount");
        //将换完汇率得到的列表跟根据票据id扣除费用得到得费用流水相整合，将流水金额作为扣除手续费。
        DataSet feeDetailDataSet = computeFeeAmount(amountChangeRateDataSet);
        //判断交易类型为收票且为背书且票据交易状态为成功，是否存在交易类型为背书的尊敬结息流水，如果是，得出一个背书票据号和结息的月度汇总票据号
        DataSet isPayDraftDataSet = computeIsPayDraftDataSet(qFilterMap);
        //根据上一步得到的背书票据号和结息的月度汇总票据号=根据交易类型为尊敬结息的流水去查付息票据号，且交易状态为成功，计算其交易金额，有利息就去拿利息那一个结息费用，没利息拿票据金额那个利息
        DataSet payDataSet = computePayDraftDataSet(qFilterMap,isPayDraftDataSet);
        //根据上一步计算得到得背书票据号整数据列表与付息数据集进行联合，得出背书票据的付息金额，计算换算金额
        DataSet payAmountDataSet = computePayAmountDataSet(feeDetailDataSet,isPayDraftDataSet,payDataSet);

        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency"); //主要报表币置
        // The grouping keys set the row granularity: one row per company, endorsee and currency
        // when summing by organisation, otherwise one per endorsee and currency.
        GroupbyDataSet groupbyDataSet = null;
        //根据前台选择的维度做分类汇总，得出需要针对币种和背书人做汇总得groupbyDataSet,后续针对数据类型得字段做sum调用，即可得出对应数据
        if (isSumOrgMethod(paramMap)) {
            //根据公司维度即金额、调整汇率、换算金额、应付额=(换算金额+利息+手续费)
            groupbyDataSet = payAmountDataSet.groupBy(new String[]{"companyname", "companyid", "inendorser", "currency"});
        } else {
            groupbyDataSet = payAmountDataSet.groupBy(new String[]{"inendorser", "currency"});
        }
        // Each original-currency sum sits beside its report-currency counterpart, the one built by
        // multiplying with excval; all other columns are dropped by the grouping.
        groupbyDataSet = groupbyDataSet.sum("amount").sum("reportamount").sum("payinterest")
                .sum("reportpayinterest").sum("feeamount").sum("reportfeeamount");
        dataSet = groupbyDataSet.finish();
        dataSet = dataSet.orderBy(new String[]{"inendorser ASC"});

        if (isSumOrgMethod(paramMap)) {
            // When the query way is "org", the tree is limited to organisations the current user
            // is authorised for in the cdm app and the cdm_report_cheque_sum report; otherwise the
            // company view in companyviewnum decides the tree.
            if ("org".equals(paramMap.get("filter_queryway"))) {
                List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(
                        RequestContext.get().getCurrUserId(), "cdm",
                        "cdm_report_cheque_sum", "47150e89000000ac");
                // report_currency is added as a constant string column holding the primary key of
                // the selected report currency, the same value on every row.
                return getTreeDataSet(dataSet, null, orgIdList).addField(reportCurrency.getPkValue()+"", "report_currency")
                        .orderBy(new String[]{"inendorser ASC","currency ASC"});
            }else {
                Long companyViewId = (Long) paramMap.get("companyviewnum");
                return getTreeDataSet(dataSet, companyViewId, null).addField(reportCurrency.getPkValue()+"", "report_currency")
                        .orderBy(new String[]{"inendorser ASC","currency ASC"});
            }

        } else {
            // Without organisation summing there is no companyid column to build on, so
            // ReportDataHelper.getBizDsUpOrgTree is used instead of getTreeDataSet.
            return ReportDataHelper.getBizDsUpOrgTree(dataSet).addField(reportCurrency.getPkValue()+"", "report_currency")
                    .orderBy(new String[]{"inendorser ASC","currency ASC"});
        }
    }

    /**
     * 以是否是自家企业来判断筛选条件是否内部还是外部还是全部
     * @param mainDataSet
     * @param paramMap
     * @return
     */
    private DataSet filterInOutEndorse(DataSet mainDataSet,Map<String,Object> paramMap){
        String endorseFlow = (String) paramMap.get("endorseflow");
        // The value "all" skips filtering, and any value other than "internal" or "external" also
        // returns the rows unchanged at the end.
        if ("all".equals(endorseFlow)){
            return mainDataSet;
        }
        DataSet filterMainDataSet = null;
        // A copy is iterated so mainDataSet itself can still be filtered below. Only supplier and
        // customer endorsees are collected; other payee types, employees included, are judged by
        // payeetypetext alone.
        Iterator<Row> mainDataSetValues = mainDataSet.copy().iterator();
        List<Long> suppliers = new ArrayList<>();
        List<Long> customer = new ArrayList<>();
        while (mainDataSetValues.hasNext()){
            Row row = mainDataSetValues.next();
            String payeeTypeText = row.getString("payeetypetext");
            //去掉员工。因为员工包含在对象里面作为out去处理，本身员工也还是有所属公司
            Long beEndorser = row.getLong("beendorsor");
            if ("bd_supplier".equals(payeeTypeText)){
                suppliers.add(beEndorser);
            }else if ("bd_customer".equals(payeeTypeText)){
                customer.add(beEndorser);
            }
        }
        // Returns the ids that belong to the requested side, already formatted as a parenthesised
        // list for the filter expression.
        String inExternalIds = inAndExternalIds(endorseFlow,suppliers,customer);

        if ("internal".equals(endorseFlow)){
            // Internal keeps rows whose endorsee is an internal supplier or customer, plus every
            // row endorsed to an organisation (bos_org).
            filterMainDataSet = mainDataSet.copy().filter("beendorsor in"+inExternalIds+
                    " or payeetypetext = 'bos_org'");
        }
        if ("external".equals(endorseFlow)){
            // External keeps non-internal suppliers and customers, plus rows whose payee type is
            // other or bos_user.
            filterMainDataSet = mainDataSet.copy().filter("beendorsor in"+inExternalIds+
                    " or payeetypetext in ('other', 'bos_user')");
        }
        if (filterMainDataSet == null){
            return mainDataSet;
        }
        return filterMainDataSet;
    }

    //对象取反
    private String inAndExternalIds(String endorseFlow,List<Long> suppliers,List<Long> customer){
        // For internal the lookup keeps records whose internal_company is not 0, for external
        // those equal to 0, so one query shape serves both sides.
        String qcp = "";
        if ("internal".equals(endorseFlow)){
            qcp = "!=";
        }else {
            qcp = "=";
        }
        List<Long> beEndorserIds = new ArrayList<>(1000);
        // The size checks skip the lookup when there are no ids, so no in-filter with an empty
        // list is sent.
        if (suppliers.size() > 0){
            QFilter qFilter = new QFilter("id","in",suppliers);
            QFilter internal = new QFilter("internal_company",qcp,0);
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("GET_SUPPLER",
                    "bd_supplier","id,internal_company",
                    new QFilter[]{qFilter,internal},null);
            Iterator<Row> supplerInternal = queryDataSet.iterator();
            while (supplerInternal.hasNext()){
                Row row = supplerInternal.next();
                Long id = row.getLong("id");
                beEndorserIds.add(id);
            }
        }

        if (customer.size() > 0){
            QFilter qFilter = new QFilter("id","in",customer);
            QFilter internal = new QFilter("internal_company",qcp,0);
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("GET_CUSYOMER",
                    "bd_customer","id,internal_company",
                    new QFilter[]{qFilter,internal},null);
            Iterator<Row> customerInternal = queryDataSet.iterator();
            while (customerInternal.hasNext()){
                Row row = customerInternal.next();
                Long id = row.getLong("id");
                beEndorserIds.add(id);
            }
        }
        // With no matching ids the string "(null)" still gives a parenthesised list, leaving the
        // payee-type clause to select rows.
        if (beEndorserIds.size() <= 0){
            return "(null)";
        }
        // List.toString gives "[11, 12]", which becomes "(11, 12)" for the in clause.
        return beEndorserIds.toString().replace('[' ,'(').replace(']',')');
    }


    /**
     * 获取相应收票数据
     * @return
     */
    private DataSet mainDataSet(Map<String, QFilter> qFilterMap){

        // 筛选主要数据字段
        QFilter[] qFilters = new QFilter[] { qFilterMap.get("endorse")};
        // Reads successful endorsement trades with amount divided by radixStr in the select.
        // beendorsortext is renamed inendorser, the endorsee grouping and sort key used through
        // the rest of the report.
        return QueryServiceHelper.queryDataSet("ReceiveData","cdm_drafttradebill",
                "id,billno," +
                        "company, company.name as companyname, company.id as companyid, " +
                        "beendorsortext as inendorser,payeetypetext,beendorsor,currency,amount" + radixStr + " as amount ," +
                        "createtime", qFilters, null).orderBy(new String[]{"inendorser ASC","currency ASC"});
    }

    /**
     * 得到换算汇率
     * @param paramMap
     * @param mainDataSet
     * @return
     */
    private DataSet computeRateDataSet(Map<String, Object> paramMap, DataSet mainDataSet) {
        //查询汇率
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency"); //主要报表币置
        DynamicObject exRateTable = (DynamicObject) paramMap.get("filter_exratetable"); //统计汇率表

        DynamicObjectCollection filterCurrencies;
        // When no currencies are chosen, every enabled currency from bd_currency is passed to the
        // rate conversion.
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        } else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id",
                    new QFilter[]{new QFilter("enable", "=", "1") });
        }
        //币种换算合并汇率生成
        return ReportDataHelper.exchangeRate(mainDataSet, filterCurrencies, reportCurrency, exRateTable);
    }

    /**
     * 得到换算后的手续费
     * @param amountChangeRateDataSet
     * @return
     */
    private DataSet computeFeeAmount(DataSet amountChangeRateDataSet) {
        // Distinct trade ids limit the fee query to fee bills whose entries point at these trades.
        List<Object> ids = collInfo(amountChangeRateDataSet, "id");
        // 获得费用流水
        QFilter qFeeDetail = new QFilter("appsource","=","cdm").and(new QFilter("billstatus","=","C"))
                .and(new QFilter("entry.srcbillid","in",ids.toArray())) ;
        // Fees come from cdm-sourced fee bills with billstatus C, divided by the same radix. They
        // are summed per source trade so that several bills or entries for one trade add up before
        // the join.
        DataSet feeDetailData = QueryServiceHelper.queryDataSet("ReceiveData","cfm_feebill",
                "payamt " + radixStr + " as feeamount, entry.srcbillid as srcbillid", new QFilter[]{qFeeDetail}, null);
        // 分组汇总手续费
        DataSet feeDetailDataSum = feeDetailData.copy().select(new String[]{"feeamount", "srcbillid"})
                .groupBy(new String[]{"srcbillid"}).sum("feeamount").finish();
        // 合并到背书数据集上
        String[] feeLeftSelector = Arrays.stream(amountChangeRateDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // The left join keeps every trade, and a trade without fees gets no feeamount. The
        // selector carries over all existing columns, excval included, for the addField that
        // follows.
        DataSet addFeeDetail = amountChangeRateDataSet.join(feeDetailDataSum,JoinType.LEFT).on("id", "srcbillid")
                .select(feeLeftSelector, new String[]{"srcbillid", "feeamount"}).finish();
        // 新增本币记账手续费
        return addFeeDetail.addField("feeamount * excval", "reportfeeamount");
    }

    /**
     * 得到所有需要付利息的背书票据编号，以及月度汇总票据号
     * @param qFilterMap
     * @return
     */
    private DataSet computeIsPayDraftDataSet(Map<String, QFilter> qFilterMap) {
        //根据交易类型为收票且为背书且票据交易状态为成功，是否存在交易类型为背书的尊敬结息流水，如果是，得出一个背书票据号和结息的月度汇总票据号
        // 查询背书支付利息数据
        QFilter payInterestFilter = qFilterMap.get("payinterest").copy().and(new QFilter("entrys.draftbill.ispayinterest","=",true));
        //qfilter需要查支付利息的背书票据编号和月度汇总票据,作为后续查月度汇总票据的用途
        DynamicObjectCollection draftBillNoColl = QueryServiceHelper.query("payInterestData",
                "cdm_drafttradebill", "entrys.draftbill.draftbillno as draftbillno",
                new QFilter[]{payInterestFilter}, null);
        //查出是所有自家需要查付息的背书票据
        Set<String> draftBillNo = draftBillNoColl.stream()
                .map(d -> d.getString("draftbillno"))
                .collect(Collectors.toSet());

        //查查那些背书是月度汇总背书，即票据号
        DynamicObjectCollection supperBillColl = QueryServiceHelper.query("ReceivebillData","cdm_receivablebill","id,billno,supperbillid",
                new QFilter[]{new QFilter("draftbillno","in",draftBillNo)},null);
        // monthDraftBillNo gathers bills with no parent summary bill, while sonToMonthNo pairs
        // each bill number with the number of the summary bill it belongs to.
        Set<String> monthDraftBillNo = new HashSet<>();
        Collection<Object[]> sonToMonthNo = new ArrayList<>();
        //票据号对应是月度汇总的票据id，用于判断某一个票据号是否是月度汇总票据
        Map<String, Long> billNoToSupperBillIdMap = supperBillColl.stream().collect(Collectors.toMap(
                o -> o.getString("billno"), o -> o.getLong("supperbillid"), (a, b) -> a));
        //id对应票据号
        Map<Long,String> idToBillNoMap = supperBillColl.stream().collect(Collectors.toMap(
                o -> o.getLong("id"), o -> o.getString("billno"), (a, b) -> a));
        // Each parent id is resolved to a bill number through idToBillNoMap, so only parents
        // returned by the same query are resolved. When bill numbers or ids repeat, the merge
        // functions keep the first row.
        for (Map.Entry<String, Long> billSupper : billNoToSupperBillIdMap.entrySet()) {
            String monthBill = idToBillNoMap.get(billSupper.getValue());
            // A bill with no parent and no resolved parent number is its own summary bill and is
            // paired with itself. Example: bill A without a parent, and B and C whose supperbillid
            // is A's id, give pairs (A,A), (B,A) and (C,A), with only A in monthDraftBillNo.
            if (EmptyUtil.isEmpty(billSupper.getValue()) && EmptyUtil.isEmpty(monthBill)) {
                monthDraftBillNo.add(billSupper.getKey());
                sonToMonthNo.add(new Object[]{billSupper.getKey(),billSupper.getKey()});
            }else {
                sonToMonthNo.add(new Object[]{billSupper.getKey(),monthBill});
            }
        }
        //创建一个背书票据号对应月度汇总票据号
        DataSet sonMonthDataSet = AmountTransHelper.createRow(this.getClass().getName(),
                new String[]{"endorsedraftbill", "monthendorsedraftbill"},
                new DataType[]{DataType.StringType, DataType.StringType},
                sonToMonthNo);

        // 查询背书支付利息数据
        QFilter qEndorseFilter = qFilterMap.get("endorse").and(new QFilter("entrys.draftbill.billno","in",monthDraftBillNo));
        // Finds successful endorsement trades that carry one of the top-level summary bills
        // collected above.
        DataSet dataSet = QueryServiceHelper.queryDataSet("payInterestReceiveData",
                "cdm_drafttradebill", "id,entrys.draftbill.billno as monthendorsedraftbill",
                new QFilter[]{qEndorseFilter}, null);
        // Joining on the summary bill number fans each trade out to every child bill: a trade T1
        // carrying A yields (T1,A), (T1,B) and (T1,C).
        return dataSet.leftJoin(sonMonthDataSet).on("monthendorsedraftbill", "monthendorsedraftbill")
                .select(new String[]{"id"}, new String[]{"endorsedraftbill"}).finish();
    }

    /**
     * 查询尊敬结息流水
     * @param qFilterMap
     * @param isPayDraftDataSet
     * @return
     */
    private DataSet computePayDraftDataSet(Map<String, QFilter> qFilterMap, DataSet isPayDraftDataSet) {
        // Distinct endorsed bill numbers from the previous step limit which interest-payment
        // trades are read.
        List<Object> billNos = collInfo(isPayDraftDataSet, "endorsedraftbill");

        //付息得流水,拿到票据号,因为付息得时候是每一个票据都有对应金额得利息，所以为后续直接去后其对应的利息金额
        QFilter[] qPayFilters = new QFilter[] { qFilterMap.get("payinterest").and(new QFilter("discountentry.dis_selectbillid.billno", "in", billNos.toArray())) };

        // Each row gives one bill's interest within an interest-payment trade, divided by the
        // radix; paydraftbill is the key that joins back to endorsedraftbill.
        return QueryServiceHelper.queryDataSet("ReceiveData", "cdm_drafttradebill",
                "billno as paybillno," +
                        "discountentry.dis_selectbillid.billno as paydraftbill, " +
                        "discountentry.dis_interest" + radixStr + " as payinterest", qPayFilters, null);
    }

    /**
     * 计算背书票据应支付利息金额
     * @param feeDetailDataSet
     * @param isPayDraftDataSet
     * @param payDataSet
     * @return
     */
    private DataSet computePayAmountDataSet(DataSet feeDetailDataSet, DataSet isPayDraftDataSet, DataSet payDataSet) {
        //结息流水带入流水信息和手续费信息，后面直接计算 应付额=换算金额+手续费+票据利息或结息利息，
        // 它们之间可能存在多对多关系，解法：
        // 1，在结息金额基础上加入流水id；2，先按流水id汇总减少相同利息但不同流水id造成的重复

        String[] joinPayLeftSelector = Arrays.stream(isPayDraftDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        //根据背书票据号跟付息票据号进行关联，可以得到每张背书票据对应的付息票据金额
        DataSet joinPayDataSet = isPayDraftDataSet.join(payDataSet, JoinType.LEFT).on("endorsedraftbill", "paydraftbill")
                .select(joinPayLeftSelector, new String[]{"paydraftbill","payinterest", "paybillno"}).finish();
        //利息金额分组汇总
        DataSet payDataSetGroupBy = joinPayDataSet.select(new String[]{"id", "paydraftbill", "paybillno", "payinterest"}).distinct()
                .groupBy(new String[]{"id"}).sum("payinterest").finish();

        // Interest has already been reduced to one sum per trade id, with each bill's interest
        // from each interest trade counted once. So trade T1 with bills B and C at 5 gets 10, and
        // joining that on id leaves one row per trade without duplicating fee columns.
        String[] joinEndorseLeftSelector = Arrays.stream(feeDetailDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // The left join keeps trades that pay no interest; their payinterest stays empty.
        DataSet joinPayDataSetGroupBy = feeDetailDataSet.join(payDataSetGroupBy, JoinType.LEFT).on("id", "id")
                .select(joinEndorseLeftSelector, new String[]{"payinterest"}).finish();

        // 新增按本位币记账的利息
        return joinPayDataSetGroupBy.addField("payinterest * excval", "reportpayinterest");
    }

    /**
     * 获取树形upOrg维度数据
     * @param bizDs 业务数据
     * @return
     */
    private DataSet getTreeDataSet(DataSet bizDs, Long companyViewId, List<Long> orgIdList) {
        // 指定的需要汇总的金额字段
        List<String> statList = new ArrayList<>(Arrays.asList("reportamount",
                "reportpayinterest", "reportfeeamount"));
        // statList names only the report-currency columns, so these are the amounts handed to the
        // organisation-tree helpers for summing across levels.
        // 获取业务数据中最下级的组织与对应的上级组织列表信息(根据业务id带出)
        Map<String, String> vbizBaseMap = ReportDataHelper.getBizBaseMap(bizDs, statList, V_TREE_BASE_COMPANY_MAP);
        // 找出包含自身的完整组织树，包含自身组织的完整upOrg结构
        bizDs = ReportDataHelper.getBizDsWithOrgTree(bizDs, "rowid", "companyid",
                statList, V_TREE_BASE_COMPANY_MAP, vbizBaseMap, companyViewId, orgIdList);

        // 汇总上下级组织的指定金额
        bizDs = ReportDataHelper.getSumDataSet(bizDs, statList, true,this);
        return bizDs;
    }

    /**
     * Builds two filters from the same base conditions, both needing billstatus C and a successful
     * transaction status. "endorse" selects endorsement trades and "payinterest" selects
     * interest-payment trades, and each starts from its own copy of the base filter.
     */
    private Map<String, QFilter> endorseFilter(ReportQueryParam param){
        Map<String,QFilter> returnQFilter = new HashMap<>(2);

        Map<String,Object> paramMap = ReportDataHelper.transQueryParam(param);
        // 根据入参值转化为过滤条件,主组织
        List<Long> orgIds = getQueryOrgIds(param);
        //基础过滤条件
        QFilter qFilter = BillEndorseHelper.initEndorseFilter(paramMap,PROPERTY_MAPPING_MAP,orgIds);
        QFilter qEndorseFilter = qFilter.copy();
        //=============================筛选条件=============================
        qEndorseFilter.and(new QFilter("tradetype","=","endorse"));
        qEndorseFilter.and(new QFilter("billstatus","=","C"));
        qEndorseFilter.and(new QFilter("draftbilltranstatus","=","success"));

        QFilter qPayFilter = qFilter.copy();
        qPayFilter.and(new QFilter("tradetype","=","payinterest"));
        qPayFilter.and(new QFilter("billstatus","=","C"));
        qPayFilter.and(new QFilter("draftbilltranstatus","=","success"));
        returnQFilter.put("endorse",qEndorseFilter);
        returnQFilter.put("payinterest",qPayFilter);
        return returnQFilter;
    }

    /**
     * Reads the distinct values of keyField from a copy, so the caller's data set can still be
     * joined afterwards. An empty data set gives an empty list.
     */
    private List<Object> collInfo(DataSet dataSet,String keyField){
        DataSet idsDataSet = dataSet.copy().select(keyField).distinct();
        Iterator<Row> values = idsDataSet.iterator();
        List<Object> list = new ArrayList<>();
        while (values.hasNext()){
            Row data = values.next();
            Object id = data.get(keyField);
            list.add(id);
        }
        return list;
    }

    /**
     * Column visibility follows the same summary method as the data. Without organisation summing
     * there is no company grouping, so the companyname column is hidden, and the loop stops at the
     * first match.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = this.getQueryParam();
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(queryParam);
        // 判断汇总方式 金额汇总
        if (isSumOrgMethod(paramMap)) {
            return super.getColumns(columns);
        }
        for(AbstractReportColumn column : columns){
            ReportColumn col = (ReportColumn) column;
            String field = col.getFieldKey();
            //金融机构需隐藏companyname
            if ("companyname".equals(field)){
                col.setHide(true);
                break;
            }
        }
        return super.getColumns(columns);
    }

    /**
     * 根据不同汇总方式进行区分处理
     * @param paramMap
     * @return
     */
    private Boolean isSumOrgMethod(Map<String,Object> paramMap) {
        //汇总方式
        String sumMethod = (String) paramMap.get("summethod");
        // summethod "1" selects organisation summing; a missing or different value selects
        // grouping by endorsee and currency only.
        if (SUM_METHOD_ORG.equals(sumMethod)) {
            return true;
        }
        return false;
    }
}
