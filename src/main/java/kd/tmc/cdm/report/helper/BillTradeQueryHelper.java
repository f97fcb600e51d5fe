/*
 * Builds the data sets behind a bill-trading report, which has three layouts: receivable bills,
 * payable bills, and bill-pool movements. The public query entry turns the report filters into a
 * map and derives the date range, the bill-type and currency filters, and two static settings, the
 * unit divisor radixStr and the rounding digits reportAmtprecision. It then dispatches on
 * filter_datatype to one of three builders. Each builder sums ledger, trade-bill and pool rows by
 * company, bill type and currency, and full-joins them into one row per key, filling nulls through
 * getValidField and getZeroField. It then converts amounts to the report currency and appends
 * subtotal and total rows through addFieldSameEmptyFromTarget. The builders read the statics that
 * query sets, so query must run first; the remaining public methods are standalone helpers for
 * exchange rates, unit lookup and draft-bill amounts.
 */
package kd.tmc.cdm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Has only static members; the two public statics radixStr and reportAmtprecision hold the last
 * query's unit and precision and are shared by every caller, so query runs one call at a time.
 */
public class BillTradeQueryHelper
{
    /**
     * Used for progress messages in query and getTotalName.
     */
    private static final Log logger = LogFactory.getLog(BillTradeQueryHelper.class);
    private static final String SELECT_FIELD_BANK_CURRENCY_NAME = "currency.name";

    /**
     * Entity name of the receivable bill ledger; the receivable builder reads period receipts from
     * it, and the pool builder reads current in-pool stock from it.
     */
    public static final String CDM_RECEIVABLEBILL = "cdm_receivablebill"; // 票据台账 应收票据

    public static final String CDM_PAYABLEBILL = "cdm_payablebill"; // 应付票据

    /**
     * Entity name of the trade bills; the receivable and payable builders read them filtered by
     * tradetype and bizfinishdate.
     */
    public static final String CDM_DRAFTTRADEBILL = "cdm_drafttradebill"; // 票据台账 票据处理单

    /**
     * Entity name of the pool business documents; their draft lines are summed by businesstype
     * 'join' or 'out'.
     */
    public static final String CDM_BILLPOOLBIZ = "cdm_billpoolbiz";  // 票据池交易

    /**
     * Holds the division suffix that getUnitField appends to amount columns. query overwrites it
     * with "/" plus the chosen unit, so a unit of "10000" makes every converted amount be divided
     * by 10000.
     */
    public static String radixStr = "/1";  //计算单位

    /**
     * Digits used in every round(... * exchgRate, n) expression. query reloads it from the stat
     * currency's amtprecision before any builder runs.
     */
    public static int reportAmtprecision = 2;

    private final static String COLUMN_SEPARATOR = ",";

    /**
     * Maps each unit's value string to its enum constant for getCurrencyUnit. It is filled once
     * through an anonymous HashMap subclass initializer and wrapped as unmodifiable, so later put
     * calls throw.
     */
    private static final Map<String, CurrencyUnit> CURRENCY_UNIT_MAP = Collections.unmodifiableMap(new HashMap<String, CurrencyUnit>(8) {
        {
            put(CurrencyUnit.BILLION.getValue(), CurrencyUnit.BILLION);
            put(CurrencyUnit.MILLION.getValue(), CurrencyUnit.MILLION);
            put(CurrencyUnit.TENTHOUSAND.getValue(), CurrencyUnit.TENTHOUSAND);
            put(CurrencyUnit.THOUSAND.getValue(), CurrencyUnit.THOUSAND);
            put(CurrencyUnit.ORIGINAL.getValue(), CurrencyUnit.ORIGINAL);
        }
    });


    private static final String EXRATE_TABLE_CURRENCY_ID = "currencyid";
    private static final String EXRATE_TABLE_EXCHG_RATE = "exchgRate";
    private static final String DIVIDE_SIGN = "/";
    private static final String SELECT_FIELD_BANK_REPORT_CURRENCY = "reportcurrency";


   
    /**
     * Entry point for the report form. When isPool is true, it forces filter_datatype to "C" so
     * the pool builder runs whatever datatype the form sent. The organisation IDs are resolved
     * separately and passed on as the company filter.
     */
    public static DataSet query(ReportQueryParam reportQueryParam, Boolean isPool)
    {
       
        // Returns a new mutable map, which query later adds keys to (orgIdList, bizstartdate,
        // bizenddate, filter_queryenddate).
        Map<String,Object> transQueryParam = transQueryParam(reportQueryParam);
        if(isPool)
        {
            transQueryParam.put("filter_datatype", "C");
        }
        // The resulting list feeds the company "in" filter. An empty list means the company filter
        // matches no rows, so every builder returns only its total row or nothing.
        List<Long> orgIds =  OrgHelper.getQueryOrgIds(reportQueryParam);
        return query(transQueryParam,orgIds);
    }


    /**
     * Flattens the filter items into a property-name-to-value map. If two items share a property
     * name, the later item's value wins.
     */
    private static Map<String, Object> transQueryParam(ReportQueryParam param) 
    {
         //获取过滤条件
         List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
         // Sized to the item count, so the map does not need to rehash while it is filled.
         Map<String, Object> paramMap = new HashMap<>(filterItems.size());
         for (FilterItemInfo filterItem : filterItems)
         {
             paramMap.put(filterItem.getPropName(), filterItem.getValue());
         }
         return paramMap;
    }
    
    /**
     * Also callable directly with a prepared map and org list. It builds every QFilter once, and
     * each case then picks the subset that matches its source entity's field names. It returns
     * null when filter_datatype is not A, B or C.
     */
    public static synchronized DataSet query(Map<String,Object> transQueryParam,List<Long> orgIds)
    {
        logger.info("query is start");
        DataSet returnDataSet = null;

       
        // Selects the branch: "A" for receivable, "B" for payable, "C" for pool. The switch calls
        // toString on it, so the key must be present.
        Object filter_datatype = transQueryParam.get("filter_datatype");

       
        Object filter_billtype = transQueryParam.get("filter_billtype");
        // When this base-data selection is non-empty, it takes priority over the comma-separated
        // filter_billtype string.
        DynamicObjectCollection filter_billtypebase = (DynamicObjectCollection)transQueryParam.get("filter_billtypebase");
        
       
        DynamicObjectCollection filter_currency = (DynamicObjectCollection)transQueryParam.get("filter_currency");
      
        Object filter_queryway = transQueryParam.get("filter_rangequeryway");

       
        Date filter_startdate = (Date)transQueryParam.get("filter_startdate");
       
        Date filter_enddate = (Date)transQueryParam.get("filter_enddate");
       
        DynamicObject filter_startperiod = (DynamicObject)transQueryParam.get("filter_startperiod");
       
        DynamicObject filter_endperiod = (DynamicObject)transQueryParam.get("filter_endperiod");
        
       
        // The stat currency supplies the target of the exchange rates, the rounding precision, and
        // the reportcurrency and reportcurrencyname columns.
        DynamicObject filter_reportcurrency = (DynamicObject)transQueryParam.get("filter_statcurrency");
        
        
        // Holds the divisor text, for example "10000", which is copied into radixStr below.
        String filter_currencyunit = (String)transQueryParam.get("filter_currencyunit");
       
        
       
        // Stored so that DraftDynamicQueryReportHelper, which receives this same map, can see the
        // organisations.
        transQueryParam.put("orgIdList", orgIds);
       
        // Upper bound used to clamp period dates in range mode. A period that ends next month is
        // cut back to this date.
        Date currDate = DateUtils.getCurrentDate(); 
       
             //按区间查询时，根据会计期间计算时间段
             if (filter_queryway.toString().equalsIgnoreCase("B")) 
             {
                 // In range mode ("B"), the dates come from the start period's begindate and the
                 // end period's enddate, and the free date fields are ignored.
                 filter_startdate = filter_startperiod.getDate("begindate");
                 filter_enddate = filter_endperiod.getDate("enddate");
             // 如果是未来日期，取系统时间
                 if (filter_startdate.after(currDate))
                 {
                    // A future start date becomes currDate, and so does a future end date below.
                    // If both are in the future, the range collapses to a single day.
                    filter_startdate = currDate;
                 }
                 if (filter_enddate.after(currDate))
                 {
                    filter_enddate = currDate;
                 }
             }

             // The end date is normalised before it is used in the "<=" filters and stored as
             // bizenddate.
             filter_enddate = DateUtils.getDataFormat(filter_enddate, false);
             // For example, a unit of "1000" gives "/1000", and getUnitField("oriamountpledge")
             // then yields "oriamountpledge/1000 as oriamountpledge".
             radixStr = DIVIDE_SIGN + filter_currencyunit;
            
             // Must be set before a builder runs, because the builders put this number straight
             // into their round expressions.
             reportAmtprecision = filter_reportcurrency.getInt("amtprecision");

            // Starts empty so the builders always receive a set. It is filled only when currencies
            // are selected.
            Set<Long> filterCurrIdSet = new HashSet<>();

             //构造币种过滤条件
             QFilter qFilter_curr = null;
             //构造票据种类过滤条件
             QFilter qFilter_billType = null;

             // Each source entity names the bill type differently: draftbilltype on the ledgers,
             // drafttype on trade bills, and entryentity.e_draftbill.draftbilltype on pool lines.
             // So one set of IDs becomes three filters.
             QFilter qFilter_billType_bill = null;

             QFilter qFilter_billType_bill_pool = null;
             // No selected currencies leaves qFilter_curr null, and getQfilter then drops it, so
             // every currency is included.
             if(null!=filter_currency && filter_currency.size()>0)
             {
                // Collecting into a Set removes duplicate IDs before they go into the "in" filter.
                filterCurrIdSet =  filter_currency.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

                qFilter_curr = new QFilter("currency", "in", filterCurrIdSet);
             }

            if(null!=filter_billtypebase && filter_billtypebase.size()>0)
            {
                // The selected bill-type rows give the IDs directly, and no lookup of cdm_billtype
                // is needed.
                Set<Long> filterBillTypeIdSet = filter_billtypebase.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

                //构造票据种类过滤条件
                qFilter_billType = new QFilter("draftbilltype", "in", filterBillTypeIdSet);

                qFilter_billType_bill = new QFilter("drafttype", "in", filterBillTypeIdSet);

                qFilter_billType_bill_pool = new QFilter("entryentity.e_draftbill.draftbilltype", "in", filterBillTypeIdSet);
            }
            else
            {
                 //按所选票据类型查询票据种类ID
                 String[] arr = filter_billtype.toString().split(COLUMN_SEPARATOR, -1);
                 // split is called with limit -1, so trailing empty segments are kept; this check
                 // then discards them. For example, "x,,y," splits into x, "", y, "" and leaves
                 // {x, y}.
                 Set<String> billTypeSet = new HashSet<>();
                 for (int i = 0; i < arr.length; i++)
                 {
                    String billTypeStr = arr[i];
                    if (null != billTypeStr && !"".equalsIgnoreCase(billTypeStr))
                    {
                        billTypeSet.add(billTypeStr);
                    }
                 }

                //构造票据种类过滤条件
                QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);

                // Looks up the bill types whose settlementtype is in the chosen set and uses their
                // IDs. If nothing matches, the three "in" filters get an empty set.
                DynamicObjectCollection billType = QueryServiceHelper.query("cdm_billtype", "id", new QFilter[] { qFilterOfBillType });

                Set<Long> billTypeIdSet = billType.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

                //构造票据种类过滤条件
                qFilter_billType = new QFilter("draftbilltype", "in", billTypeIdSet);

                // Uses the same ID set as the ledger filter, with the trade-bill field name.
                qFilter_billType_bill = new QFilter("drafttype", "in", billTypeIdSet);

                // Uses the same ID set again, with the path into the pool document's draft lines.
                qFilter_billType_bill_pool = new QFilter("entryentity.e_draftbill.draftbilltype", "in", billTypeIdSet);
            }


            //构造资金组织过滤条件
            QFilter qFilter_orgid = new QFilter("company", "in", orgIds);
             
            
            //构造查询业务日期过滤条件
            QFilter qFilter_date = new QFilter("bizdate", "<=", filter_enddate).and(
                    new QFilter("bizdate", ">=", filter_startdate));

            // Trade bills are dated by bizfinishdate, but the ledgers and pool documents are
            // filtered on bizdate.
            QFilter qFilter_date_trade = new QFilter("bizfinishdate", "<=", filter_enddate).and(
                new QFilter("bizfinishdate", ">=", filter_startdate));

            // These entries pass the effective, clamped range to the pay and receivable builders,
            // which derive the opening and closing stock dates from them.
            transQueryParam.put("bizstartdate", filter_startdate);
            transQueryParam.put("bizenddate", filter_enddate);

            // Today's normalised date, used as the upper bound of the window from the end date up
            // to now.
            Date currentDate = new Date();
            currentDate = DateUtils.getDataFormat(currentDate, false);

            // Selects pool movements between the report end date and today. The pool builder uses
            // them to roll today's in-pool stock back to the end date.
            QFilter qFilter_date_forFinal = new QFilter("bizdate", ">=", filter_enddate).and(
                new QFilter("bizdate", "<=", currentDate));
        
           
            //构造【票据台账】交易状态过滤条件：成功
             
             QFilter qFilter_billStatus = new QFilter("draftbilltranstatus", "=", "success"); 
             
            //构造【票据处理单】交易状态过滤条件：部分成功、成功
            QFilter qFilter_tradebillStatus = new QFilter("draftbilltranstatus", "in", Arrays.asList("porsuccess", "success")); 
             
            //构造查询票据池过滤条件
             Set<String> draftType_pool = new HashSet<>();
             //业务单据：入池名称
             draftType_pool.add("join");
             //业务单据：出池名称
             draftType_pool.add("out");
             // Only pool documents whose businesstype is join or out are counted as pool
             // movements.
             QFilter qFilter_pool =new QFilter("businesstype", "in", draftType_pool);

             // Every case stores its result in returnDataSet. The default case leaves it null.
             switch (filter_datatype.toString()) 
             {
                 //应收票据
                 case "A":  
               
                     //构造【票据处理单】交易类别
                     Set<String> draftType_rec = new HashSet<>();
                     //退票
                     draftType_rec.add("refund");
                     //背书
                     draftType_rec.add("endorse");
                     //贴现
                     draftType_rec.add("discount");
                     //托收
                     draftType_rec.add("collect");
                     // 质押
                     draftType_rec.add("pledge");
                     //托管
                     draftType_rec.add("trusteeship");
                     //解质押
                     draftType_rec.add("rlspledge");
                     //解托管
                     draftType_rec.add("retrieve");
                     //构造【票据处理单】过滤条件
                     QFilter qFilter_draft_rec =new QFilter("tradetype", "in", draftType_rec);  

                     // Excludes ledger bills whose draftbillstatus is "splited", so a split bill
                     // is not counted together with its pieces.
                     QFilter qFilter_InSplited_rec_final = new QFilter("draftbillstatus", "!=", "splited");
                     
                     //票据状态是“已登记”但交易状态为处理中或失败的票据
                     List<String> draftBillSatutsList = Arrays.asList("handleing", "failing");

                     //票据状态为登记
                     QFilter qFilter_draftBillStatus = new QFilter("draftbilltranstatus", "in", draftBillSatutsList);

                     // Adds the registered-status condition, so this branch covers registered
                     // bills whose transaction is still handling or failing.
                     qFilter_draftBillStatus = qFilter_draftBillStatus.and("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());

                     //去掉已拆分的,并加上票据状态为登记
                     QFilter qFilter_billStatus_rec = qFilter_billStatus.and(qFilter_InSplited_rec_final).or(qFilter_draftBillStatus);
                    
             
                     //票据类型 receivebill：应收票据，paybill 应付票据
                     QFilter qFilterrptype = new QFilter("rptype", "=", "receivebill");

                     // The ledger rows are receivable bills that are either successful and not
                     // split, or registered and still pending, dated by bizdate and limited to the
                     // selected organisations, currencies and types.
                     List<QFilter> qFilter_recList = Arrays.asList(qFilter_orgid,qFilter_date,qFilter_billStatus_rec,qFilter_curr,qFilter_billType,qFilterrptype);
                     // Trade bills of the listed receivable trade types, partly or fully
                     // successful, dated by bizfinishdate.
                     List<QFilter> qFilter_rec_billList = Arrays.asList(qFilter_orgid,qFilter_date_trade,qFilter_tradebillStatus,qFilter_draft_rec,qFilter_curr,qFilter_billType_bill);
                     // Pool join and out lines for the same organisations, range, currencies and
                     // types.
                     List<QFilter> qFilter_rec_bill_poolList = Arrays.asList(qFilter_orgid,qFilter_date,qFilter_pool,qFilter_curr,qFilter_billType_bill_pool);
                    
                     
                     // Nulls, such as an absent currency filter, are removed here so that
                     // QueryServiceHelper receives only real conditions.
                     QFilter[] qFilter_rec = getQfilter(qFilter_recList);
                     QFilter[] qFilter_rec_bill = getQfilter(qFilter_rec_billList);
                     QFilter[] qFilter_rec_bill_pool = getQfilter(qFilter_rec_bill_poolList);
                     //组织过滤条件
                     Map<String,QFilter[]> mapQfilter = new HashMap<>();

                     // getRecDataSet reads these entries back by the same three key strings, so
                     // renaming a key here breaks that lookup.
                     mapQfilter.put("qFilter_rec", qFilter_rec);
                     mapQfilter.put("qFilter_rec_bill", qFilter_rec_bill);

                     mapQfilter.put("qFilter_rec_bill_pool", qFilter_rec_bill_pool);

                     // filterCurrIdSet is passed along, but the receivable builder takes its
                     // currencies from the summed rows when it looks up rates.
                     returnDataSet = getRecDataSet( transQueryParam,filterCurrIdSet, mapQfilter);
              
                     break; 
                //应付票据
                 case "B": 
                     //构造【票据处理单】交易类别（付款）
                     QFilter qFilter_draft_pay =new QFilter("tradetype", "=", "payoff");  
                     //应付票据
                     QFilter qFilterrptypePay = new QFilter("rptype", "=", "paybill");
                     // Trade bills with tradetype payoff that are partly or fully successful,
                     // dated by bizfinishdate.
                     List<QFilter> qFilter_pay_billList = Arrays.asList(qFilter_orgid,qFilter_date_trade,qFilter_tradebillStatus,qFilter_draft_pay,qFilter_curr,qFilter_billType_bill);
                     List<QFilter> qFilter_payList = Arrays.asList(qFilter_orgid,qFilter_date,qFilter_billStatus,qFilter_curr,qFilter_billType,qFilterrptypePay);
                     
                     QFilter[] qFilter_pay_bill = getQfilter(qFilter_pay_billList);
                     QFilter[] qFilter_pay = getQfilter(qFilter_payList);

                     Map<String,QFilter[]> map = new HashMap<>();

                     map.put("qFilter_pay_bill", qFilter_pay_bill);
                     map.put("qFilter_pay", qFilter_pay);

                     // getPayDataSet looks up "qFilter_pay_bill" and "qFilter_pay" in this map.
                     returnDataSet = getPayDataSet(transQueryParam,filterCurrIdSet, map);
                     break;

                 case "C":
                     
                    // Bill pools selected on the form. If none are selected, every pool with a
                    // non-zero ID is included.
                    DynamicObjectCollection filter_billPool = (DynamicObjectCollection)transQueryParam.get("filter_billtradepool");
                     //构造查询票据池ID过滤条件
                     QFilter qFilter_bill_poolId = null;
                     // Rows whose billpool is 0 are excluded in all three pool queries.
                     QFilter qFilter_bill_poolIdNotNull = new QFilter("billpool", "!=", 0L); 

                    // qFilter_bill_poolId is set only when pools are selected. Otherwise it stays
                    // null and getQfilter drops it.
                    if(null != filter_billPool && filter_billPool.size() != 0)
                    {
                        Set<Long> filterBillPoolIdSet = filter_billPool.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                        qFilter_bill_poolId = new QFilter("billpool", "in", filterBillPoolIdSet);
                    }

                    // Period movements, filtered on bizdate within the report range.
                    List<QFilter> qFilter_bill_poolList = Arrays.asList(qFilter_bill_poolId,qFilter_bill_poolIdNotNull,qFilter_orgid,qFilter_date,qFilter_pool,qFilter_curr,qFilter_billType_bill_pool);
                    // The same conditions, but over the window from the end date up to today, used
                    // for the rollback.
                    List<QFilter> qFilter_bill_pool_finalList = Arrays.asList(qFilter_bill_poolId,qFilter_bill_poolIdNotNull,qFilter_orgid,qFilter_date_forFinal,qFilter_pool,qFilter_curr,qFilter_billType_bill_pool);
                    // This filter has no date condition. It selects every receivable ledger bill
                    // that currently carries a pool, which is today's in-pool stock.
                    List<QFilter> qFilter_inPoolList = Arrays.asList(qFilter_orgid,qFilter_curr,qFilter_billType,qFilter_bill_poolId,qFilter_bill_poolIdNotNull);
                    
                    QFilter[] qFilter_bill_pool = getQfilter(qFilter_bill_poolList);
                    QFilter[] qFilter_bill_pool_final = getQfilter(qFilter_bill_pool_finalList);
                     //查询票据池Id（包含有值）在票据台账表应收票据的入池金额
                     QFilter[] qFilter_bill_in_pool_final =  getQfilter(qFilter_inPoolList);

                     // The three filter arrays are positional; swapping them would mix period,
                     // rollback and stock amounts.
                     returnDataSet = getBillPoolDataSet(transQueryParam, filterCurrIdSet,qFilter_bill_pool,qFilter_bill_pool_final, qFilter_bill_in_pool_final);

                     break;
                 // Unrecognised datatypes fall through, and the method returns null.
                 default:
                     break;
             }
        return returnDataSet;
    }

    /**
     * Derives the pool balances backwards from today's stock, because the ledger gives only the
     * current in-pool amount. The closing balance equals today's stock plus what left the pool
     * after the end date minus what entered after it. The opening balance then equals the closing
     * balance plus period outflows minus period inflows.
     */
    private static DataSet getBillPoolDataSet(Map<String, Object> transQueryParam, Set<Long> filterCurrIdSet, 
    QFilter[] qFilter_bill_pool, QFilter[] qFilter_bill_pool_final, QFilter[] qFilter_inPoolList)
    {
         // Provides the reportcurrency columns added to every row at the end.
         DynamicObject filter_reportcurrency = (DynamicObject)transQueryParam.get("filter_statcurrency");  

        // Each row is one draft line of a pool document. The first block below sums all lines per
        // pool, company, type and currency. Then it left-joins the join sums as oriamountenterpool
        // and the out sums as oriamountoutpool, so keys with no movement of one kind get null
        // there.
        DataSet billpoolDataSet = QueryServiceHelper.queryDataSet("BillPoolDataSet",CDM_BILLPOOLBIZ,
          "billpool,billpool.name as billpoolname,company,company.name,entryentity.e_draftbill,entryentity.e_draftbill.draftbilltype as draftbilltype,entryentity.e_draftbill.draftbilltype.name as billtype,currency,currency.name,businesstype,entryentity.e_draftbill.amount as amountpool",
           qFilter_bill_pool,null);
            
          //查询票据池
            DataSet finish_bill_pool_sum = billpoolDataSet.copy().select("billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name","amountpool")
            .groupBy("billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name")
            .sum("amountpool").finish();

            //本期入池金额
            finish_bill_pool_sum = finish_bill_pool_sum.copy().leftJoin(billpoolDataSet.copy().filter("businesstype = 'join'")
            .groupBy("billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name")
            .sum("amountpool").finish()).on("billpool","billpool").on("company","company")
            .on("draftbilltype","draftbilltype").on("currency","currency")
            .select(new String[]{"billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name","amountpool"},
             new String[]{"amountpool oriamountenterpool"}).finish();


             //本期出池金额
             finish_bill_pool_sum = finish_bill_pool_sum.leftJoin(billpoolDataSet.copy().filter("businesstype = 'out'")
             .groupBy("billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name")
             .sum("amountpool").finish()).on("billpool","billpool").on("company","company")
             .on("draftbilltype","draftbilltype").on("currency","currency")
             .select(new String[]{"billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name","amountpool","oriamountenterpool"},
              new String[]{"amountpool oriamountoutpool"}).finish();
             //结束日至今的入池、出池数据
             DataSet billpoolDataSet_curr = QueryServiceHelper.queryDataSet("BillPoolDataSetCurr",CDM_BILLPOOLBIZ,
             "billpool,billpool.name as billpoolname,company,company.name,entryentity.e_draftbill,entryentity.e_draftbill.draftbilltype as draftbilltype,entryentity.e_draftbill.draftbilltype.name as billtype,currency,currency.name,businesstype,entryentity.e_draftbill.amount as amountpool", qFilter_bill_pool_final,null);
             
            // Full joins the inflows after the end date so that keys that exist only in the later
            // window are kept. Their right-side keys are renamed with the entercurr suffix so the
            // following getValidField calls can fill the null left keys.
            finish_bill_pool_sum = finish_bill_pool_sum.fullJoin(billpoolDataSet_curr.copy().filter("businesstype = 'join'")
             .groupBy("billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name")
             .sum("amountpool").finish())
             .on("billpool","billpool").on("company","company")
             .on("draftbilltype","draftbilltype").on("currency","currency")
             .select(new String[]{"billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name","amountpool","oriamountenterpool","oriamountoutpool"},
             new String[]{"billpool billpoolentercurr","billpoolname billpoolnameentercurr","company companyentercurr","company.name companynameentercurr","draftbilltype  draftbilltypeentercurr","billtype billtypeentercurr","currency currencyentercurr","currency.name currencynameentercurr","amountpool orienterpoolamountcurr"}
              ).finish();
                
            //空值取关联方字段，金额空值取0
             finish_bill_pool_sum = finish_bill_pool_sum.select(getValidField("billpool","billpoolentercurr"),getValidField("billpoolname","billpoolnameentercurr"),getValidField("company","companyentercurr"),getValidField("company.name","companynameentercurr"),
               getValidField("draftbilltype","draftbilltypeentercurr"),getValidField("billtype","billtypeentercurr"),getValidField("currency","currencyentercurr"),getValidField("currency.name","currencynameentercurr"),
                getZeroField("amountpool"),getZeroField("oriamountenterpool"),getZeroField("oriamountoutpool"),getZeroField("orienterpoolamountcurr"));

               // Adds the outflows after the end date and renames the output columns to
               // companyname and orginalcurrency, which all later steps refer to.
               finish_bill_pool_sum = finish_bill_pool_sum.fullJoin( billpoolDataSet_curr.copy().filter("businesstype = 'out'")
               .groupBy("billpool","billpoolname","company","company.name","draftbilltype","billtype","currency","currency.name").sum("amountpool").finish())
               .on("billpool","billpool")
               .on("billpoolname","billpoolname")
               .on("company","company")
               .on("draftbilltype","draftbilltype")
               .on("currency","currency")
               .select(new String[]{"billpool","billpoolname","company","company.name as companyname","draftbilltype","billtype","currency as orginalcurrency","currency.name","amountpool","oriamountenterpool","oriamountoutpool","orienterpoolamountcurr"},
                new String[]{"billpool billpooloutcurr","billpoolname billpoolnameoutcurr","company companyoutcurr","company.name companynameoutcurr","draftbilltype  draftbilltypeoutcurr","billtype billtypeoutcurr","currency currencyoutcurr","currency.name currencynameoutcurr","amountpool oriamountoutpoolcurr"}).finish();
                // Both pool queries are no longer needed once their sums are joined.
                closeDataSet(billpoolDataSet, billpoolDataSet_curr);

                // After this step every key column is filled from whichever side had it, and every
                // amount column holds a number (0 where it was missing). The formulas later rely
                // on this, because any null operand would make the sum null.
                finish_bill_pool_sum = finish_bill_pool_sum.select(getValidField("billpool","billpooloutcurr"),getValidField("billpoolname","billpoolnameoutcurr"),
                getValidField("company","companyoutcurr"),getValidField("companyname","companynameoutcurr"),getValidField("draftbilltype","draftbilltypeoutcurr"),
                getValidField("billtype","billtypeoutcurr"),getValidField("orginalcurrency","currencyoutcurr"),getValidField("currency.name","currencynameoutcurr"),
                getZeroField("amountpool"),getZeroField("oriamountenterpool"),getZeroField("oriamountoutpool"),getZeroField("orienterpoolamountcurr"),getZeroField("oriamountoutpoolcurr"));

               //入池中票据
              DataSet inPoolDataSet = QueryServiceHelper.queryDataSet("InPoolBillDataSet", CDM_RECEIVABLEBILL,
              "billpool,billpool.name as billpoolname,company,company.name,draftbilltype,draftbilltype.name,currency,currency.name,amount as inpoolamount",
              qFilter_inPoolList, null);
            // Today's in-pool stock per pool, company, type and currency, taken from the
            // receivable ledger.
            DataSet finish_bill_inpool_sum = inPoolDataSet.copy().select("billpool","billpoolname","company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","inpoolamount")
            .groupBy("billpool","billpoolname","company","company.name","draftbilltype","draftbilltype.name","currency","currency.name").sum("inpoolamount").finish();
              
            //加入入池中存量票据金额
             finish_bill_pool_sum = finish_bill_pool_sum.fullJoin(finish_bill_inpool_sum)
             .on("billpool","billpool")
             .on("billpoolname","billpoolname")
             .on("company","company").on("draftbilltype","draftbilltype")
             .on("orginalcurrency","currency")
            .select(new String[]{"billpool","billpoolname","company","companyname","draftbilltype","billtype","orginalcurrency","currency.name","amountpool","oriamountenterpool","oriamountoutpool","orienterpoolamountcurr","oriamountoutpoolcurr"},
              new String[]{"billpool billpoolinpool","billpoolname billpoolnameinpool","company companyinpool","company.name companynameinpool","draftbilltype  draftbilltypeinpool","draftbilltype.name billtypeinpool","currency currencyinpool","currency.name currencynameinpool","inpoolamount"})
            .finish();

           // Keys present only in the stock get their names and IDs from the stock side, and
           // movement columns that were missing become 0.
           finish_bill_pool_sum = finish_bill_pool_sum.select(getValidField("billpool","billpoolinpool"),getValidField("billpoolname","billpoolnameinpool"),
           getValidField("company","companyinpool"),getValidField("companyname","companynameinpool"),getValidField("draftbilltype","draftbilltypeinpool"),
           getValidField("billtype","billtypeinpool"),getValidField("orginalcurrency","currencyinpool"),getValidField("currency.name","currencynameinpool"),
           getZeroField("amountpool"),getZeroField("oriamountenterpool"),getZeroField("oriamountoutpool"),getZeroField("orienterpoolamountcurr"),
           getZeroField("oriamountoutpoolcurr"),getZeroField("inpoolamount"));

           // Closes both the raw stock query and its grouped result after the join.
           closeDataSet(inPoolDataSet,finish_bill_inpool_sum);

           // Orders the detail rows before the rate join. The final output is sorted again.
           finish_bill_pool_sum = finish_bill_pool_sum.select("billpool","billpoolname","company","companyname","draftbilltype","billtype","orginalcurrency","currency.name",
           "amountpool","oriamountenterpool","oriamountoutpool","orienterpoolamountcurr","oriamountoutpoolcurr","inpoolamount")
           .orderBy(new String[]{"billpoolname ASC","companyname ASC", "billtype ASC", "currency.name ASC"});

        //查询汇率并换算计算单位
        DataSet ratedataSet = getExtChangeRate(transQueryParam,finish_bill_pool_sum);
        // Attaches exchgRate per original currency and divides the movement and stock columns by
        // the chosen unit. Billtype is copied to billtypeorder before subtotals rename billtype,
        // which keeps the sort key clean. Worked example, with a stock of 500, outflows after the
        // end date of 200 and inflows after it of 100: the closing balance is 500+200-100 = 600.
        // With period outflows of 50 and period inflows of 150, the opening balance is 600+50-150
        // = 500.
        finish_bill_pool_sum = finish_bill_pool_sum.join(ratedataSet,JoinType.LEFT).on("orginalcurrency", "currencyid")
        .select(new String[]{"billpool","billpoolname","company","companyname","draftbilltype","billtype","billtype as billtypeorder","orginalcurrency","currency.name","currency.name as currencyname",
         "amountpool",getUnitField("oriamountenterpool"),getUnitField("oriamountoutpool"),getUnitField("orienterpoolamountcurr"),
         getUnitField("oriamountoutpoolcurr"),getUnitField("inpoolamount")},
         new String[]{"exchgRate"}).finish();

        //期末金额
        finish_bill_pool_sum = finish_bill_pool_sum.addField("inpoolamount + oriamountoutpoolcurr - orienterpoolamountcurr","oriamountenddate");
        //期初金额
        finish_bill_pool_sum = finish_bill_pool_sum.addField("oriamountenddate + oriamountoutpool - oriamountenterpool","originalamount");


        //折算为报表币种
        DataSet returnDataSet = finish_bill_pool_sum.addField("round(originalamount * exchgRate," + reportAmtprecision + ")","reportamount")
                                                  .addField("round(oriamountenterpool * exchgRate," + reportAmtprecision + ")","repamountenterpool")
                                                  .addField("round(oriamountoutpool * exchgRate," + reportAmtprecision + ")","repamountoutpool")
                                                  .addField("round(oriamountenddate * exchgRate," + reportAmtprecision + ")","repamountenddate");

            //明细行级别
            returnDataSet = returnDataSet.addField("1", "usuallevel");
            //票据类型小计级别
            returnDataSet = returnDataSet.addField("1", "typesumlevel");
            //资金组织小计级别
            returnDataSet = returnDataSet.addField("1", "companysumlevel");
            //票据池小计级别
            returnDataSet = returnDataSet.addField("1", "poolsumlevel");
            //合计级别
            returnDataSet = returnDataSet.addField("1", "totalsumlevel");
            //票据类型小计
            DataSet billTypeLevelDataSet =  returnDataSet.copy().groupBy(new String[] {"billpool","billpoolname","company","companyname","billtype","billtypeorder"}).
            sum("reportamount").sum("repamountenterpool").sum("repamountoutpool").sum("repamountenddate").finish();

            // A bill-type subtotal sums the detail rows, which span currencies, in the report
            // currency. Its typesumlevel of 2 sorts it after the detail rows, which carry 1.
            billTypeLevelDataSet = billTypeLevelDataSet.addField("2", "typesumlevel");
                
            billTypeLevelDataSet  = billTypeLevelDataSet.addField("1", "usuallevel");
            
            billTypeLevelDataSet = billTypeLevelDataSet.addField("1", "companysumlevel");
                                 
            billTypeLevelDataSet = billTypeLevelDataSet.addField("1", "totalsumlevel");

            billTypeLevelDataSet = billTypeLevelDataSet.addField("1", "poolsumlevel");

            // Aligns the subtotal to the detail columns. Missing columns become NULL, and billtype
            // gets the type-subtotal suffix, so the union below lines up column by column.
            billTypeLevelDataSet = addFieldSameEmptyFromTarget(billTypeLevelDataSet.copy(),returnDataSet.copy(), false,true,false,false);

            // The union must happen before the company subtotal, because that subtotal is computed
            // from these type rows.
            returnDataSet = returnDataSet.union(billTypeLevelDataSet );

           //资金组织小计
            DataSet companyLevelDataSet =  returnDataSet.copy().filter("typesumlevel = 2").groupBy(new String[] {"billpool","billpoolname","company","companyname"}).
            sum("reportamount").sum("repamountenterpool").sum("repamountoutpool").sum("repamountenddate").finish();
            // The company subtotal sums only the typesumlevel 2 rows, so detail amounts are not
            // counted twice. Its companysumlevel of 3 sorts it after the company's type rows.
            companyLevelDataSet = companyLevelDataSet.addField("3", "companysumlevel");
            companyLevelDataSet = companyLevelDataSet.addField("2", "typesumlevel"); 
            companyLevelDataSet  = companyLevelDataSet.addField("1", "usuallevel");
            companyLevelDataSet = companyLevelDataSet.addField("1", "totalsumlevel");
            companyLevelDataSet = companyLevelDataSet.addField("1", "poolsumlevel");

            // With isCompany set, companyname gets the organisation-subtotal suffix.
            companyLevelDataSet = addFieldSameEmptyFromTarget(companyLevelDataSet.copy(),returnDataSet.copy(), false,false,true,false);

            returnDataSet = returnDataSet.union(companyLevelDataSet );

            //票据池小计
            DataSet poolLevelDataSet =  returnDataSet.copy().filter("companysumlevel = 3").groupBy(new String[] {"billpool","billpoolname"}).
            sum("reportamount").sum("repamountenterpool").sum("repamountoutpool").sum("repamountenddate").finish();
            // The pool subtotal sums only the company subtotal rows, and its poolsumlevel of 4
            // puts it after those rows within the pool.
            poolLevelDataSet = poolLevelDataSet.addField("3", "companysumlevel");
            poolLevelDataSet = poolLevelDataSet.addField("2", "typesumlevel");
            poolLevelDataSet = poolLevelDataSet.addField("1", "usuallevel");
            poolLevelDataSet = poolLevelDataSet.addField("1", "totalsumlevel");
            poolLevelDataSet = poolLevelDataSet.addField("4", "poolsumlevel");

            // With ispool set, billpoolname gets the pool-subtotal suffix, while companyname stays
            // NULL because the grouped pool rows have no company column.
            poolLevelDataSet = addFieldSameEmptyFromTarget(poolLevelDataSet.copy(),returnDataSet.copy(), false,false,false,true);

            returnDataSet = returnDataSet.union(poolLevelDataSet);

            //合计
            DataSet allSumLevelDataSet =  returnDataSet.copy().filter("poolsumlevel = 4").groupBy(new String[] {"usuallevel"}).
            sum("reportamount").sum("repamountenterpool").sum("repamountoutpool").sum("repamountenddate").finish();
            // Every row has usuallevel 1, so grouping by it produces a single grand-total row
            // built from the pool subtotals.
            allSumLevelDataSet = allSumLevelDataSet.addField("4", "poolsumlevel");
            allSumLevelDataSet = allSumLevelDataSet.addField("3", "companysumlevel");
            allSumLevelDataSet = allSumLevelDataSet.addField("2", "typesumlevel"); 
            allSumLevelDataSet  = allSumLevelDataSet.addField("1", "usuallevel");  
            allSumLevelDataSet = allSumLevelDataSet.addField("5", "totalsumlevel");

            // With isTotal set, companyname becomes the localised total label. billpoolname is
            // NULL on this row because the grouping did not keep it.
            allSumLevelDataSet = addFieldSameEmptyFromTarget(allSumLevelDataSet.copy(),returnDataSet.copy(), true,false,false,false);

            returnDataSet = returnDataSet.union(allSumLevelDataSet);

            // companynameorder and billpoolnameorder are copied after the unions, so subtotal rows
            // sort by their suffixed names. The report-currency name is wrapped in quotes so it is
            // read as a text literal.
            returnDataSet = returnDataSet.addField("companyname","companynameorder")
                .addField("billpoolname","billpoolnameorder")
                .addField(filter_reportcurrency.getPkValue().toString(),"reportcurrency")
                .addField("'" + filter_reportcurrency.getString("name") + "'", "reportcurrencyname");


                // The sort keys interleave names with levels. Details come first within each type,
                // then each type subtotal, each company subtotal and each pool subtotal. The total
                // row comes last because its totalsumlevel is higher than 1.
                returnDataSet = returnDataSet.select(new String[] {"billpool","billpoolname","company","companyname","billtype","orginalcurrency",
                 "currency.name","currencyname","reportcurrency","reportcurrencyname","companynameorder","billpoolnameorder","billtypeorder",
                 "originalamount","oriamountenterpool","oriamountoutpool","oriamountenddate",
                "reportamount","repamountenterpool","repamountoutpool","repamountenddate",
                 "usuallevel","companysumlevel","typesumlevel","totalsumlevel","poolsumlevel"})
                  .orderBy(new String[]{"totalsumlevel","billpoolnameorder ASC","poolsumlevel","companynameorder ASC","companysumlevel","billtypeorder ASC","typesumlevel","currency.name ASC"});
                 
                return returnDataSet;

    }

    /**
     * Produces, per company, type and currency, the amounts issued and paid off in the period plus
     * the opening and closing stock. It follows the same full-join, null-fill, rate and subtotal
     * pattern as the receivable builder, but with fewer columns and no pool level.
     */
    private static DataSet getPayDataSet(Map<String, Object> transQueryParam,Set<Long> filterCurrIdSet, Map<String, QFilter[]> map) 
    {

        // The opening stock is taken as of the day before the start date, so bills dated on the
        // start day are counted as period movement and not as opening stock.
        Date bizstartdate = DateUtils.getDataFormat(DateUtils.getLastDay((Date) transQueryParam.get("bizstartdate"), 1), false);
        Date bizenddate = (Date) transQueryParam.get("bizenddate");
        DynamicObject filter_reportcurrency = (DynamicObject)transQueryParam.get("filter_statcurrency");  
         // These keys must match the keys written in the "B" case of query.
         QFilter[] qFilter_pay_bill = map.get("qFilter_pay_bill");
         QFilter[] qFilter_pay = map.get("qFilter_pay");
        //查询应付票据台账-本期开票
        DataSet payDataSet = QueryServiceHelper.queryDataSet("PayData",CDM_PAYABLEBILL,"company,company.name,draftbilltype,draftbilltype.name,currency,currency.name,amount,draftbilltranstatus,draftbillstatus,bizdate,modifytime,billstatus",
        qFilter_pay, null);
          //汇总
        DataSet payDataSetSum_All = payDataSet.select("company,company.name,draftbilltype,draftbilltype.name,currency,currency.name,amount as oriamountbilling,draftbilltranstatus,draftbillstatus,bizdate")
        .groupBy("company","company.name","draftbilltype","draftbilltype.name","currency","currency.name").sum("oriamountbilling").finish();

        //查询付款处理单-本期付款
        DataSet payBillDataSet = QueryServiceHelper.queryDataSet("PayBillData",CDM_DRAFTTRADEBILL,"company as companybill,company.name as companynamebill,drafttype as drafttypebill,drafttype.name as drafttypenamebill,currency as currencybill,currency.name as currencynamebill,tradetype,amount",
        qFilter_pay_bill, null);
         //汇总
         payBillDataSet = payBillDataSet.select("companybill,companynamebill,drafttypebill,drafttypenamebill,currencybill,currencynamebill,tradetype,amount as oriamountpayoff")
         .groupBy("companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill").sum("oriamountpayoff").finish();


         // A full join keeps keys that were only issued, or only paid off. Paid-only keys then
         // come through getValidField with the companybill-side names.
         payDataSetSum_All = payDataSetSum_All.fullJoin(payBillDataSet).on("company","companybill").on("draftbilltype","drafttypebill").on("currency","currencybill")
         .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","oriamountbilling"}, 
         new String[] {"companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill","oriamountpayoff"})
         .finish();


         // Example: a key with 300 issued and no payoff gets oriamountpayoff 0, and a payoff-only
         // key gets oriamountbilling 0.
         payDataSetSum_All = payDataSetSum_All.select(getValidField("company","companybill"),getValidField("company.name","companynamebill"),getValidField("draftbilltype","drafttypebill"),
         getValidField("draftbilltype.name","drafttypenamebill"),getValidField("currency","currencybill"),getValidField("currency.name","currencynamebill"),getZeroField("oriamountbilling"),getZeroField("oriamountpayoff"));

         //期初存量
         transQueryParam.put("filter_queryenddate",bizstartdate);
         // The stock helper reads filter_queryenddate from the shared map at call time. That is
         // why the key is written immediately before each of the two calls.
         DataSet originalDataSet = DraftDynamicQueryReportHelper.queryDataSet(transQueryParam);

         // The stock rows are renamed with the "begin" suffix so they don't collide with the
         // accumulated columns in the join.
         DataSet originalSum = originalDataSet.select("company companybegin","company.name companynamebegin","draftbilltype billtypebegin","draftbilltype.name billtypenamebegin","currency currencybegin","currency.name currencynamebegin",
         "amount originalamount")
         .groupBy("companybegin","companynamebegin","billtypebegin","billtypenamebegin","currencybegin","currencynamebegin").sum("originalamount").finish();

         // Keys present only in the opening stock still appear, with zero movement columns after
         // the next null fill.
         payDataSetSum_All = payDataSetSum_All.fullJoin(originalSum).on("company","companybegin").on("draftbilltype","billtypebegin").on("currency","currencybegin")
         .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","oriamountbilling"
         ,"oriamountpayoff"}, new String[] {"companybegin","companynamebegin","billtypebegin","billtypenamebegin","currencybegin","currencynamebegin","originalamount"})
         .finish();

         payDataSetSum_All = payDataSetSum_All.select(getValidField("company","companybegin"),getValidField("company.name","companynamebegin"),getValidField("draftbilltype","billtypebegin"),
         getValidField("draftbilltype.name","billtypenamebegin"),getValidField("currency","currencybegin"),getValidField("currency.name","currencynamebegin"),getZeroField("oriamountbilling"),getZeroField("oriamountpayoff"),getZeroField("originalamount"));


        //期末存量
        transQueryParam.put("filter_queryenddate",bizenddate);
        // The second stock call overwrites filter_queryenddate with the end date, so the map
        // leaves this method holding the end date.
        DataSet originalEndDateDataSet = DraftDynamicQueryReportHelper.queryDataSet(transQueryParam);
        DataSet originalEndDateSum = originalEndDateDataSet.select("company companyend","company.name companynameend","draftbilltype billtypeend","draftbilltype.name billtypenameend","currency currencyend","currency.name currencynameend",
         "amount oriamountenddate")
         .groupBy("companyend","companynameend","billtypeend","billtypenameend","currencyend","currencynameend").sum("oriamountenddate").finish();

         payDataSetSum_All = payDataSetSum_All.fullJoin(originalEndDateSum).on("company","companyend").on("draftbilltype","billtypeend").on("currency","currencyend")
         .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","oriamountbilling"
         ,"oriamountpayoff","originalamount"}, 
         new String[] {"companyend","companynameend","billtypeend","billtypenameend","currencyend","currencynameend","oriamountenddate"})
         .finish();

         payDataSetSum_All = payDataSetSum_All.select(getValidField("company","companyend"),getValidField("company.name","companynameend"),getValidField("draftbilltype","billtypeend"),
         getValidField("draftbilltype.name","billtypenameend"),getValidField("currency","currencyend"),getValidField("currency.name","currencynameend"),getZeroField("oriamountbilling"),getZeroField("oriamountpayoff"),getZeroField("originalamount"),getZeroField("oriamountenddate"));


         
         // Closes both raw stock data sets once their grouped sums have been joined in.
         closeDataSet( originalDataSet, originalEndDateDataSet);

        // Renames columns to the names that the rate join, the subtotals and the final select
        // expect (companyname, billtype, orginalcurrency).
        payDataSetSum_All = payDataSetSum_All.select(new String[]{
            "company","company.name companyname","draftbilltype","draftbilltype.name billtype",
            "currency orginalcurrency", "currency.name","currency.name as currencyname",
            "oriamountbilling","oriamountpayoff","oriamountenddate","originalamount"
        }).orderBy(new String[]{"companyname ASC", "billtype ASC", "currency.name ASC"});
        // The rate lookup uses only the distinct orginalcurrency values found in these rows.
        DataSet ratedataSet = getExtChangeRate(transQueryParam, payDataSetSum_All);
        // A left join keeps rows that have no rate entry. The four amounts are divided by the unit
        // here, before they are converted to the report currency.
        payDataSetSum_All = payDataSetSum_All.join(ratedataSet,JoinType.LEFT).on("orginalcurrency", "currencyid")
                                        .select(new String[]{"company","companyname","billtype","billtype as billtypeorder","orginalcurrency",
                                        "currency.name","currencyname",
                                          getUnitField("oriamountbilling"),getUnitField("oriamountpayoff"),
                                          getUnitField("oriamountenddate"),
                                          getUnitField("originalamount")},new String[]{"exchgRate"}).finish();
														
								// The rate set is closed after the join has been built from it.
								closeDataSet(ratedataSet);

        //折算为报表币种
        DataSet returnDataSet = payDataSetSum_All.addField("round(originalamount * exchgRate," + reportAmtprecision + ")","reportamount")
                                                .addField("round(oriamountbilling * exchgRate," + reportAmtprecision + ")","repamountbilling")
                                                .addField("round(oriamountpayoff * exchgRate," + reportAmtprecision + ")","repamountpayoff")
                                                  .addField("round(oriamountenddate * exchgRate," + reportAmtprecision + ")","repamountenddate");

             //明细行级别
             returnDataSet = returnDataSet.addField("1", "usuallevel");
             //票据类型小计级别
             returnDataSet = returnDataSet.addField("1", "typesumlevel");
             //资金组织小计级别
             returnDataSet = returnDataSet.addField("1", "companysumlevel");
           
             //合计级别
             returnDataSet = returnDataSet.addField("1", "totalsumlevel");
             //票据类型小计
             DataSet billTypeLevelDataSet =  returnDataSet.copy().groupBy(new String[] {"company","companyname","billtype","billtypeorder"}).
             sum("reportamount").sum("repamountbilling").sum("repamountpayoff").sum("repamountenddate").finish();
 
             // A type subtotal sums, for one company and type, the converted amounts of every
             // currency.
             billTypeLevelDataSet = billTypeLevelDataSet.addField("2", "typesumlevel");
                 
             billTypeLevelDataSet  = billTypeLevelDataSet.addField("1", "usuallevel");
             
             billTypeLevelDataSet = billTypeLevelDataSet.addField("1", "companysumlevel");
                                  
             billTypeLevelDataSet = billTypeLevelDataSet.addField("1", "totalsumlevel");
 
             // This passes the live data sets, not copies. Only the row layout of returnDataSet is
             // read here.
             billTypeLevelDataSet = addFieldSameEmptyFromTarget(billTypeLevelDataSet,returnDataSet, false,true,false,false);

             returnDataSet = returnDataSet.union(billTypeLevelDataSet );
 
            //资金组织小计
            DataSet companyLevelDataSet =  returnDataSet.copy().filter("typesumlevel = 2").groupBy(new String[] {"company","companyname"}).
            sum("reportamount").sum("repamountbilling").sum("repamountpayoff").sum("repamountenddate").finish();
            // Built from the typesumlevel 2 rows only, so each company total equals the sum of its
            // type subtotals.
            companyLevelDataSet = companyLevelDataSet.addField("3", "companysumlevel");
            companyLevelDataSet = companyLevelDataSet.addField("2", "typesumlevel"); 
            companyLevelDataSet  = companyLevelDataSet.addField("1", "usuallevel");
            companyLevelDataSet = companyLevelDataSet.addField("1", "totalsumlevel");

            companyLevelDataSet = addFieldSameEmptyFromTarget(companyLevelDataSet,returnDataSet, false,false,true,false);

            returnDataSet = returnDataSet.union(companyLevelDataSet );
 
             //合计
             DataSet allSumLevelDataSet =  returnDataSet.copy().filter("companysumlevel = 3").groupBy(new String[] {"usuallevel"}).
             sum("reportamount").sum("repamountbilling").sum("repamountpayoff").sum("repamountenddate").finish();
             // Sums the company subtotals into one row, which the later sort places last.
             allSumLevelDataSet = allSumLevelDataSet.addField("4", "totalsumlevel");
            
             allSumLevelDataSet = allSumLevelDataSet.addField("3", "companysumlevel");
             allSumLevelDataSet = allSumLevelDataSet.addField("2", "typesumlevel"); 
             allSumLevelDataSet  = allSumLevelDataSet.addField("1", "usuallevel");  
 
             allSumLevelDataSet = addFieldSameEmptyFromTarget(allSumLevelDataSet,returnDataSet, true,false,false,false);
 
             returnDataSet = returnDataSet.union(allSumLevelDataSet);
 
             // companynameorder is taken from companyname after the unions, so subtotal rows sort
             // by their suffixed names, which come right after the plain company name.
             returnDataSet = returnDataSet.addField("companyname","companynameorder")
                 .addField(filter_reportcurrency.getPkValue().toString(),"reportcurrency")
                 .addField("'" + filter_reportcurrency.getString("name") + "'", "reportcurrencyname");
 
                 // Sorting first by totalsumlevel moves the total row below all other rows. Within
                 // a company, companysumlevel 3 puts the company subtotal after the company's type
                 // rows.
                 returnDataSet = returnDataSet.select(new String[] {"company","companyname","billtype","orginalcurrency",
                  "currency.name","currencyname","reportcurrency","reportcurrencyname","companynameorder","billtypeorder",
                  "oriamountbilling","oriamountpayoff",
                 "oriamountenddate","originalamount","reportamount",
                 "repamountbilling","repamountpayoff",
                  "repamountenddate","usuallevel","companysumlevel","typesumlevel","totalsumlevel"})
                   .orderBy(new String[]{"totalsumlevel","companynameorder ASC","companysumlevel","billtypeorder ASC","typesumlevel","currency.name ASC"});
                  
                 return returnDataSet;
        
    }


/**
 * Starts from the receivable ledger sum and adds trade-bill totals per trade type, then pool
 * inflows and outflows, and finally opening and closing stock. Each addition is a full join on
 * company, type and currency, followed by a null-filling select, so each later step sees one
 * complete row per key.
 */
private static DataSet getRecDataSet(Map<String, Object> transQueryParam,Set<Long> filterCurrIdSet, Map<String, QFilter[]> mapQfilter) 
{
        DynamicObject filter_reportcurrency = (DynamicObject)transQueryParam.get("filter_statcurrency");
        // The opening stock date is one day before the start date, as in the payable path.
        Date bizstartdate = DateUtils.getDataFormat(DateUtils.getLastDay((Date) transQueryParam.get("bizstartdate"), 1), false);
     
        Date bizenddate = (Date) transQueryParam.get("bizenddate");
        
        QFilter[] qFilter_rec = mapQfilter.get("qFilter_rec");

        QFilter[] qFilter_rec_bill = mapQfilter.get("qFilter_rec_bill");
        
        QFilter[] qFilter_rec_bill_pool = mapQfilter.get("qFilter_rec_bill_pool");
        
        // Gives the receivable bills recorded in the period. Their summed amount is added to the
        // refund total further down.
        DataSet recDataSet = QueryServiceHelper.queryDataSet("ReceiveData",CDM_RECEIVABLEBILL,
        "company,company.name,draftbilltype,draftbilltype.name,currency,currency.name,amount,draftbilltranstatus,draftbillstatus,bizdate",
        qFilter_rec, null);
        
        // Lists the trade bills of all eight receivable trade types at once. Each later join
        // filters one type out of a copy of this set.
        DataSet billDataSet = QueryServiceHelper.queryDataSet("BillData",CDM_DRAFTTRADEBILL,
        "company as companybill,company.name as companynamebill,drafttype as drafttypebill,drafttype.name as drafttypenamebill,currency as currencybill,currency.name as currencynamebill,tradetype,amount as amountbill",
        qFilter_rec_bill, null);
        
        //查询本期入池、出池票据金额
            DataSet billpoolDataSet = QueryServiceHelper.queryDataSet("BillPoolData",CDM_BILLPOOLBIZ,
             "company as companypool,company.name as companynamepool,entryentity.e_draftbill as  e_draftbillpool,entryentity.e_draftbill.draftbilltype as draftbilltypepool,entryentity.e_draftbill.draftbilltype.name as draftbilltypenamepool,currency as currencypool,currency.name as currencynamepool,businesstype,entryentity.e_draftbill.amount as amountpool", qFilter_rec_bill_pool,null);
            
            // Sums ledger amounts per key. After this, the raw ledger set is no longer read and is
            // closed.
            DataSet recDataSetSum = recDataSet.select("company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","amount").groupBy("company",
            "company.name",
            "draftbilltype",
            "draftbilltype.name",
            "currency",
            "currency.name").sum("amount").finish();
            
           closeDataSet(recDataSet);

        //退票
       
        recDataSetSum = recDataSetSum.fullJoin(billDataSet.copy().filter("tradetype = 'refund'").groupBy("companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill").sum("amountbill").finish()).on("company","companybill").on("draftbilltype","drafttypebill").on("currency","currencybill")
        .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","amount"}, 
        new String[] {"companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill","amountbill oriamountrecbill"}).finish();
        
        // A refund-only key takes its key columns from the trade-bill side. The ledger amount and
        // the refund total default to 0, so the addition below always has two numbers.
        recDataSetSum = recDataSetSum.select(getValidField("company","companybill"),getValidField("company.name","companynamebill"),getValidField("draftbilltype","drafttypebill"),
        getValidField("draftbilltype.name","drafttypenamebill"),getValidField("currency","currencybill"),getValidField("currency.name","currencynamebill"),getZeroField("amount"),getZeroField("oriamountrecbill"));

        // The column oriamountrecbill here adds the ledger amount and the refund total. For
        // example, 1000 received plus 200 refunded gives 1200.
        recDataSetSum = recDataSetSum.addField("amount + oriamountrecbill", "oriamountrecbill");

        //背书
        recDataSetSum = recDataSetSum.fullJoin(billDataSet.copy().filter("tradetype = 'endorse'").groupBy("companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill").sum("amountbill").finish()).on("company","companybill")
        .on("draftbilltype","drafttypebill").on("currency","currencybill")
        .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","amount","oriamountrecbill"}, new String[] {"companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill","amountbill oriamountendorse"})
        .finish();

        // Endorsed amounts become oriamountendorse. Discount, collect, pledge/trusteeship and
        // rlspledge/retrieve follow in the same pattern, with pledge and trusteeship summed
        // together, as are release of pledge and retrieval.
        recDataSetSum = recDataSetSum.select(getValidField("company","companybill"),getValidField("company.name","companynamebill"),getValidField("draftbilltype","drafttypebill"),getValidField("draftbilltype.name","drafttypenamebill"),getValidField("currency","currencybill"),getValidField("currency.name","currencynamebill"),getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"));
 


        //贴现
        recDataSetSum = recDataSetSum.fullJoin(billDataSet.copy().filter("tradetype = 'discount'").groupBy("companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill").sum("amountbill").finish()).on("company","companybill").on("draftbilltype","drafttypebill").on("currency","currencybill")
        .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","amount","oriamountrecbill","oriamountendorse"}, 
        new String[] {"companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill","amountbill oriamountdiscount"}).finish();

        recDataSetSum = recDataSetSum.select(getValidField("company","companybill"),getValidField("company.name","companynamebill"),getValidField("draftbilltype","drafttypebill"),getValidField("draftbilltype.name","drafttypenamebill"),getValidField("currency","currencybill"),getValidField("currency.name","currencynamebill"),getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"));


        //托收
        recDataSetSum = recDataSetSum.fullJoin(billDataSet.copy().filter("tradetype = 'collect'").groupBy("companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill").sum("amountbill").finish()).on("company","companybill")
                .on("draftbilltype","drafttypebill").on("currency","currencybill")
                .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name",
                "currency","currency.name","amount","oriamountrecbill","oriamountendorse","oriamountdiscount"},
                 new String[] {"companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill","amountbill oriamountcollect"})
                .finish();
        recDataSetSum = recDataSetSum.select(getValidField("company","companybill"),getValidField("company.name","companynamebill"),getValidField("draftbilltype","drafttypebill"),
        getValidField("draftbilltype.name","drafttypenamebill"),getValidField("currency","currencybill"),getValidField("currency.name","currencynamebill"),
        getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"),getZeroField("oriamountcollect"));

        //质押,托管
        recDataSetSum = recDataSetSum.fullJoin(billDataSet.copy().filter("tradetype = 'pledge' or tradetype = 'trusteeship'").groupBy("companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill").sum("amountbill").finish()).on("company","companybill")
        .on("draftbilltype","drafttypebill").on("currency","currencybill")
        .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","amount","oriamountrecbill","oriamountendorse",
        "oriamountdiscount","oriamountcollect"}, 
        new String[] {"companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill","amountbill oriamountpledge"})
        .finish();

        recDataSetSum = recDataSetSum.select(getValidField("company","companybill"),getValidField("company.name","companynamebill"),getValidField("draftbilltype","drafttypebill"),
        getValidField("draftbilltype.name","drafttypenamebill"),getValidField("currency","currencybill"),getValidField("currency.name","currencynamebill"),
        getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"),getZeroField("oriamountcollect"),getZeroField("oriamountpledge"));


        //解质押,解托管
        recDataSetSum = recDataSetSum.fullJoin(billDataSet.filter("tradetype = 'rlspledge' or tradetype = 'retrieve'").groupBy("companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill").sum("amountbill").finish()).on("company","companybill")
        .on("draftbilltype","drafttypebill").on("currency","currencybill")
        .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name","amount","oriamountrecbill","oriamountendorse",
        "oriamountdiscount","oriamountcollect","oriamountpledge"}, 
        new String[] {"companybill","companynamebill","drafttypebill","drafttypenamebill","currencybill","currencynamebill","amountbill oriamountrlspledge"})
        .finish();

        recDataSetSum = recDataSetSum.select(getValidField("company","companybill"),getValidField("company.name","companynamebill"),getValidField("draftbilltype","drafttypebill"),
        getValidField("draftbilltype.name","drafttypenamebill"),getValidField("currency","currencybill"),getValidField("currency.name","currencynamebill"),
        getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"),getZeroField("oriamountcollect"),
         getZeroField("oriamountpledge"), getZeroField("oriamountrlspledge"));

         // The rlspledge join above filters the original billDataSet without copy(), so it is the
         // set's last use, and the set is closed here.
         closeDataSet(billDataSet);
        
            //入池金额 oriamountenterpool
            recDataSetSum = recDataSetSum.fullJoin(billpoolDataSet.copy().filter("businesstype = 'join'").groupBy("companypool","companynamepool","draftbilltypepool","draftbilltypenamepool","currencypool","currencynamepool").sum("amountpool").finish())
             .on("company","companypool").on("draftbilltype","draftbilltypepool").on("currency","currencypool")
             .select(new String[] {"company","company.name","draftbilltype","draftbilltype.name","currency","currency.name",
             "amount","oriamountrecbill","oriamountendorse","oriamountdiscount","oriamountcollect","oriamountpledge",
             "oriamountrlspledge"}, 
             new String[] {"companypool","companynamepool","draftbilltypepool","draftbilltypenamepool","currencypool",
              "currencynamepool","amountpool oriamountenterpool"})
             .finish();
        
        // Inflows from pool join documents become oriamountenterpool, and the next join adds
        // outflows as oriamountoutpool.
        recDataSetSum = recDataSetSum.select(getValidField("company","companypool"),getValidField("company.name","companynamepool"),getValidField("draftbilltype","draftbilltypepool"),
        getValidField("draftbilltype.name","draftbilltypenamepool"),getValidField("currency","currencypool"),getValidField("currency.name","currencynamepool"),
        getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"),getZeroField("oriamountcollect"),
         getZeroField("oriamountpledge"), getZeroField("oriamountrlspledge"),getZeroField("oriamountenterpool"));

        //出池金额 oriamountoutpool
        recDataSetSum = recDataSetSum
                .fullJoin(billpoolDataSet.filter("businesstype = 'out'").groupBy("companypool","companynamepool","draftbilltypepool","draftbilltypenamepool","currencypool","currencynamepool").sum("amountpool").finish())
                        .on("company","companypool")
                        .on("draftbilltype","draftbilltypepool")
                        .on("currency","currencypool").select(new String[] {"company","company.name as companyname","draftbilltype","draftbilltype.name as billtype","currency as orginalcurrency","currency.name",
                        "amount","oriamountrecbill",
                        "oriamountendorse","oriamountdiscount","oriamountcollect","oriamountpledge","oriamountrlspledge","oriamountenterpool"}, 
                         new String[] {"companypool","companynamepool","draftbilltypepool","draftbilltypenamepool","currencypool",
                         "currencynamepool",
                         "amountpool oriamountoutpool"}).finish();

        // The outflow join renames columns to companyname, billtype and orginalcurrency. From here
        // on, joins match on orginalcurrency.
        recDataSetSum = recDataSetSum.select(getValidField("company","companypool"),getValidField("companyname","companynamepool"),getValidField("draftbilltype","draftbilltypepool"),
        getValidField("billtype","draftbilltypenamepool"),getValidField("orginalcurrency","currencypool"),getValidField("currency.name","currencynamepool"),
        getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"),getZeroField("oriamountcollect"),
         getZeroField("oriamountpledge"), getZeroField("oriamountrlspledge"),getZeroField("oriamountenterpool"),getZeroField("oriamountoutpool"));

        // The outflow join consumed the original pool set, so it is closed.
        closeDataSet(billpoolDataSet);

        //期初存量（截至开始日期前一天）
        transQueryParam.put("filter_queryenddate",bizstartdate);
        // Reads the opening stock through the shared map, as of the day before the start date.
        DataSet originalDataSet = DraftDynamicQueryReportHelper.queryDataSet(transQueryParam);

        DataSet originalSum = originalDataSet.select("company companybegin","company.name companynamebegin","draftbilltype billtypebegin","draftbilltype.name billtypenamebegin","currency currencybegin","currency.name currencynamebegin",
         "amount originalamount")
         .groupBy("companybegin","companynamebegin","billtypebegin","billtypenamebegin","currencybegin","currencynamebegin").sum("originalamount").finish();

         // The opening stock joins on orginalcurrency, because the pool outflow step renamed the
         // currency column.
         recDataSetSum = recDataSetSum.fullJoin(originalSum).on("company","companybegin").on("draftbilltype","billtypebegin").on("orginalcurrency","currencybegin")
         .select(new String[] {"company","companyname","draftbilltype","billtype","orginalcurrency","currency.name","amount","oriamountrecbill","oriamountendorse",
         "oriamountdiscount","oriamountcollect","oriamountpledge","oriamountrlspledge","oriamountenterpool","oriamountoutpool"}, 
         new String[] {"companybegin","companynamebegin","billtypebegin","billtypenamebegin","currencybegin","currencynamebegin","originalamount"}).finish();

         recDataSetSum = recDataSetSum.select(getValidField("company","companybegin"),getValidField("companyname","companynamebegin"),getValidField("draftbilltype","billtypebegin"),
         getValidField("billtype","billtypenamebegin"),getValidField("orginalcurrency","currencybegin"),getValidField("currency.name","currencynamebegin"),
         getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"),getZeroField("oriamountcollect"),
          getZeroField("oriamountpledge"), getZeroField("oriamountrlspledge"),getZeroField("oriamountenterpool"),getZeroField("oriamountoutpool"),getZeroField("originalamount"));

        //期末存量
        transQueryParam.put("filter_queryenddate",bizenddate);
        // The map now holds the end date, so this call returns the closing stock.
        DataSet originalEndDateDataSet = DraftDynamicQueryReportHelper.queryDataSet(transQueryParam);
        DataSet originalEndDateSum = originalEndDateDataSet.select("company companyend","company.name companynameend","draftbilltype billtypeend","draftbilltype.name billtypenameend","currency currencyend","currency.name currencynameend",
         "amount oriamountenddate")
         .groupBy("companyend","companynameend","billtypeend","billtypenameend","currencyend","currencynameend").sum("oriamountenddate").finish();

         recDataSetSum = recDataSetSum.fullJoin(originalEndDateSum).on("company","companyend").on("draftbilltype","billtypeend").on("orginalcurrency","currencyend")
         .select(new String[] {"company","companyname","draftbilltype","billtype","orginalcurrency","currency.name","amount","oriamountrecbill","oriamountendorse",
         "oriamountdiscount","oriamountcollect","oriamountpledge","oriamountrlspledge","oriamountenterpool","oriamountoutpool","originalamount"}, 
         new String[] {"companyend","companynameend","billtypeend","billtypenameend","currencyend","currencynameend","oriamountenddate"}).finish();

         recDataSetSum = recDataSetSum.select(getValidField("company","companyend"),getValidField("companyname","companynameend"),getValidField("draftbilltype","billtypeend"),
         getValidField("billtype","billtypenameend"),getValidField("orginalcurrency","currencyend"),getValidField("currency.name","currencynameend"),
         getZeroField("amount"),getZeroField("oriamountrecbill"),getZeroField("oriamountendorse"),getZeroField("oriamountdiscount"),getZeroField("oriamountcollect"),
          getZeroField("oriamountpledge"), getZeroField("oriamountrlspledge"),getZeroField("oriamountenterpool"),getZeroField("oriamountoutpool"),getZeroField("originalamount"),
         getZeroField("oriamountenddate"));


         

         // Closes both stock data sets after their sums have been joined in.
         closeDataSet( originalDataSet, originalEndDateDataSet);
       
         // The sort gives the detail rows a stable order before the rate join. The final output is
         // sorted again by level.
         recDataSetSum = recDataSetSum.select(new String[]{
            "company","companyname","draftbilltype","billtype",
             "orginalcurrency", "currency.name","currency.name as currencyname",
             "amount",
             "oriamountrecbill","oriamountendorse","oriamountdiscount","oriamountcollect","oriamountpledge","oriamountrlspledge","oriamountenterpool","oriamountoutpool",
             "originalamount","oriamountenddate"
         }).orderBy(new String[]{"companyname ASC", "billtype ASC", "currency.name ASC"});
         
         
         //汇率
         DataSet ratedataSet = getExtChangeRate(transQueryParam, recDataSetSum);

        // Divides every amount by the chosen unit and attaches exchgRate per original currency.
        // Rows whose currency has no rate entry are kept because the join is a left join.
        recDataSetSum = recDataSetSum.join(ratedataSet,JoinType.LEFT).on("orginalcurrency", "currencyid")
                                        .select(new String[]{"company","companyname","billtype","billtype as billtypeorder","orginalcurrency",
                                        "currency.name","currencyname",
                                        getUnitField("oriamountrecbill"),getUnitField("oriamountendorse"),getUnitField("oriamountdiscount"),
                                        getUnitField("oriamountcollect"),getUnitField("oriamountpledge"),getUnitField("oriamountrlspledge"),getUnitField("oriamountenterpool"),
                                        getUnitField("oriamountoutpool"),
                                        getUnitField("oriamountenddate"),
                                          getUnitField("originalamount")},new String[]{"exchgRate"}).finish();
				closeDataSet(ratedataSet);
        //折算为报表币种
        DataSet returnDataSet = recDataSetSum.addField("round(oriamountrecbill * exchgRate," + reportAmtprecision + ")","repamountrecbill")
                                          .addField("round(oriamountendorse * exchgRate," + reportAmtprecision + ")","repamountendorse")
                                          .addField("round(oriamountdiscount * exchgRate," + reportAmtprecision + ")","repamountdiscount")
                                          .addField("round(oriamountcollect * exchgRate," + reportAmtprecision + ")","repamountcollect")
                                          .addField("round(oriamountpledge * exchgRate," + reportAmtprecision + ")","repamountpledge")
                                          .addField("round(oriamountrlspledge * exchgRate," + reportAmtprecision + ")","repamountrlspledge")
                                          .addField("round(oriamountenterpool * exchgRate," + reportAmtprecision + ")","repamountenterpool")
                                          .addField("round(oriamountoutpool * exchgRate," + reportAmtprecision + ")","repamountoutpool")
                                          .addField("round(originalamount * exchgRate," + reportAmtprecision + ")","reportamount")
                                          .addField("round(oriamountenddate * exchgRate," + reportAmtprecision + ")","repamountenddate");

        //明细行级别
        returnDataSet = returnDataSet.addField("1", "usuallevel");
            //票据类型小计级别
            returnDataSet = returnDataSet.addField("1", "typesumlevel");
            //资金组织小计级别
            returnDataSet = returnDataSet.addField("1", "companysumlevel");
           
            //合计级别
            returnDataSet = returnDataSet.addField("1", "totalsumlevel");

            //票据类型小计
            DataSet billTypeLevelDataSet =  returnDataSet.copy().groupBy(new String[] {"company","companyname","billtype","billtypeorder"}).
            sum("repamountrecbill").sum("repamountendorse").sum("repamountdiscount").sum("repamountcollect").sum("repamountpledge").sum("repamountrlspledge").sum("repamountenterpool").sum("repamountoutpool")
              .sum("reportamount").sum("repamountenddate").finish();
             // A type subtotal sums all ten converted columns for one company and type, across
             // currencies.
             billTypeLevelDataSet = billTypeLevelDataSet.addField("2", "typesumlevel");
                 
             billTypeLevelDataSet  = billTypeLevelDataSet.addField("1", "usuallevel");
             
             billTypeLevelDataSet = billTypeLevelDataSet.addField("1", "companysumlevel");
                                  
             billTypeLevelDataSet = billTypeLevelDataSet.addField("1", "totalsumlevel");

            billTypeLevelDataSet = addFieldSameEmptyFromTarget(billTypeLevelDataSet,returnDataSet, false,true,false,false);
            
             returnDataSet = returnDataSet.union(billTypeLevelDataSet );
 
            //资金组织小计
            DataSet companyLevelDataSet =  returnDataSet.copy().filter("typesumlevel = 2").groupBy(new String[] {"company","companyname"}).
             sum("repamountrecbill").sum("repamountendorse").sum("repamountdiscount").sum("repamountcollect").sum("repamountpledge").sum("repamountrlspledge")
            .sum("repamountenterpool").sum("repamountoutpool").sum("reportamount").sum("repamountenddate").finish();
            // Built only from the type subtotal rows, so no detail amount is counted twice.
            companyLevelDataSet = companyLevelDataSet.addField("3", "companysumlevel");
            companyLevelDataSet = companyLevelDataSet.addField("2", "typesumlevel"); 
            companyLevelDataSet  = companyLevelDataSet.addField("1", "usuallevel");
            companyLevelDataSet = companyLevelDataSet.addField("1", "totalsumlevel");

            companyLevelDataSet = addFieldSameEmptyFromTarget(companyLevelDataSet,returnDataSet, false,false,true,false);

            returnDataSet = returnDataSet.union(companyLevelDataSet );
 
             //合计
             DataSet allSumLevelDataSet =  returnDataSet.copy().filter("companysumlevel = 3").groupBy(new String[] {"usuallevel"}).
             sum("repamountrecbill").sum("repamountendorse").sum("repamountdiscount").sum("repamountcollect").sum("repamountpledge").sum("repamountrlspledge")
            .sum("repamountenterpool").sum("repamountoutpool").sum("reportamount").sum("repamountenddate").finish();
             // Every row has usuallevel 1, so grouping by it produces one grand total from the
             // company subtotals.
             allSumLevelDataSet = allSumLevelDataSet.addField("4", "totalsumlevel");
             allSumLevelDataSet = allSumLevelDataSet.addField("3", "companysumlevel");
             allSumLevelDataSet = allSumLevelDataSet.addField("2", "typesumlevel"); 
             allSumLevelDataSet  = allSumLevelDataSet.addField("1", "usuallevel");  
 
             allSumLevelDataSet = addFieldSameEmptyFromTarget(allSumLevelDataSet,returnDataSet, true,false,false,false);
 
             returnDataSet = returnDataSet.union(allSumLevelDataSet);
 
             returnDataSet = returnDataSet.addField("companyname","companynameorder")
                 .addField(filter_reportcurrency.getPkValue().toString(),"reportcurrency")
                 .addField("'" + filter_reportcurrency.getString("name") + "'", "reportcurrencyname");
 
             // Carries only the converted and original amounts that the report shows. The sort
             // puts details first, then type subtotals, then company subtotals, and the total
             // last.
             returnDataSet = returnDataSet.select("company,companyname,billtype,orginalcurrency,currency.name,currencyname,reportcurrency,reportcurrencyname,oriamountrecbill,oriamountendorse,oriamountdiscount,oriamountcollect,oriamountpledge,oriamountrlspledge,oriamountenterpool,oriamountoutpool,oriamountenddate,originalamount,repamountrecbill,repamountendorse,repamountdiscount,companynameorder,billtypeorder,repamountcollect,repamountpledge,repamountrlspledge,repamountenterpool,repamountoutpool,reportamount,repamountenddate,usuallevel,companysumlevel,typesumlevel,totalsumlevel")
                 .orderBy(new String[]{"totalsumlevel","companynameorder ASC","companysumlevel","billtypeorder ASC","typesumlevel","currency.name ASC"});

                return returnDataSet;

    
}

    /**
     * @Description 格式化单位
     * @param fieldA
     * @return
     */
    public static String getUnitField(String fieldA) 
    {
        // The result depends on radixStr as set by the latest query call. With "/1", the unit is
        // unchanged and the amount passes through as is.
        return fieldA + radixStr + " as " + fieldA;
    }


    /**
     * @Description 格式null
     * @param fieldA
     * @return
     */
    public static String getValidField(String fieldA,String fieldB) 
    {
        // Builds an expression such as "case when company is null then companybill else company
        // end as company". After a full join, a row found only on the right side has a null left
        // key, and this fills it from the right.
        return "case when " + fieldA + " is null then " + fieldB + " else " + fieldA + " end as " + fieldA;
    }

    /**
     * @Description 格式null
     * @param fieldA
     * @return
     */
    public static String getZeroField(String fieldA) 
    {
        // Keeps the column name and turns a missing amount into 0. For example, a key with no
        // endorsements gets oriamountendorse 0, so later sums and formulas stay numeric.
        return "case when " + fieldA + " is null then 0  else " + fieldA + " end as " + fieldA;
    }
 
/**
 * 传入参数sumDataSet只有部分列，需要补齐dataSet的所有列，
 * sumDataSet中没有的列填充null，小计/合计行的名称列拼接小计名称
 *
 * @param sumDataSet  add 字段的数据集
 * @param dataSet        以哪个数据集为基准添加其他数据集的字段
 * @return
 */
private static DataSet addFieldSameEmptyFromTarget(DataSet sumDataSet, DataSet dataSet, boolean isTotal, boolean isType, boolean isCompany,boolean ispool) {
    // 基准数据集的全部列
    Field[] fields = dataSet.getRowMeta().getFields();

    // 汇总数据列
    Field[] sumFields = sumDataSet.getRowMeta().getFields();
    // Names of the columns the subtotal row actually has. Any base column not in this set is
    // emitted as NULL.
    Set<String> fieldNameSet = Arrays.stream(sumFields).map(Field::getName).collect(Collectors.toSet());

    // The list follows the base data set's column order, which the union after each call needs.
    List<String> stringList = new ArrayList<>(fields.length);

    List<Field> list = Arrays.asList(fields);
    // For each base column, a label column may be replaced by a localised subtotal or total label,
    // a missing column becomes NULL, and a present column is passed through by name.
    for (Field field : list) {
        String name = field.getName();

        // The checks run in order, so companyname with isCompany gets the organisation suffix
        // before the isTotal case is considered.
        if (isCompany && "companyname".equals(name)) {
            name = getTotalName(name, isTotal, isType,ispool);
        } 
        else if (isType && "billtype".equalsIgnoreCase(name)) 
        {
            name = getTotalName(name, isTotal, isType,ispool);
        }
        else if (isTotal && "companyname".equals(name))
        {
            name = getTotalName(name, isTotal, isType,ispool);
        }
        else if(ispool && "billpoolname".equals(name))
        {
            name = getTotalName(name, isTotal, isType,ispool);
        }
        else if (!fieldNameSet.contains(name))
        {
            // For example, a type subtotal has no orginalcurrency, so it gets "NULL AS
            // orginalcurrency".
            name = "NULL AS " + name;
        }
        stringList.add(name);
    }
    // Runs a single select over the subtotal set with the assembled expression list.
    return sumDataSet.select(String.join(",", stringList));
}

/**
 * Returns the select expression for a label column. With isTotal set, the column is replaced by
 * the quoted total label. Otherwise the column value is concatenated with the type, pool or
 * organisation subtotal text, chosen in that order of flags.
 */
private static String getTotalName(String name,boolean isTotal, boolean isType, boolean ispool) 
{
    logger.info("getTotalName is new");
    if (StringUtils.isNotEmpty(name)) 
    {
        if (isTotal)
        {
            // A total row discards the original column value, because the grouped total row has no
            // company.
            String formatStr = String.format("'%1$s' as %2$s",ResManager.loadKDString("总计","BillTradeQueryHelper_3","tmc-cdm-report"), name);
            logger.info("formatStr is:"+formatStr);
            if(formatStr.startsWith("Total as"))
            {
                formatStr = formatStr.replace("Total as", "'Total' as");
            }
            else if(formatStr.startsWith("Total' as"))
            {
                formatStr = formatStr.replace("Total' as", "'Total' as");
            }
            return formatStr;

        } 
        else if (isType)
        {
            // For example, a billtype value T becomes T followed by the localised type-subtotal
            // text.
            return String.format("CONCAT( %1$s ,'%2$s') AS %3$s",name, ResManager.loadKDString("票据类型小计","BillTradeQueryHelper_4","tmc-cdm-report"),name);
        } 
        else if(ispool)
        {
            // The pool subtotal is checked before the organisation case, so the ispool flag wins
            // when isType is false.
            return String.format("CONCAT( %1$s ,'%2$s') AS %3$s",name, ResManager.loadKDString("票据池小计","BillTradeQueryHelper_6","tmc-cdm-report"),name);
        }
        else 
        {
            // Used when no flag other than isCompany is set, which is how the company subtotal
            // calls it.
            return String.format("CONCAT( %1$s ,'%2$s') AS %3$s",name, ResManager.loadKDString("资金组织小计","BillTradeQueryHelper_5","tmc-cdm-report"),name);
        }
    }
    else 
    {
         return "A";
    }       

}

 /**
    * @description 去除空的过滤条件
    * @return 
    */
   private static QFilter[] getQfilter(List<QFilter> qFilters) 
   {
      // Copies the non-null filters into an array in their original order. A list of only nulls
      // gives an empty array, which applies no condition.
      List<QFilter> listArr = new ArrayList<QFilter>();

       //跳过空条件
       for (QFilter qFilter : qFilters)
       {
           if (null != qFilter)
           {
               listArr.add(qFilter);
           }
       }
       QFilter[] qFiltersArr = new QFilter[listArr.size()];
       for (int i = 0; i < listArr.size(); i++) 
       {
           qFiltersArr[i] = listArr.get(i);
       }
       return qFiltersArr;
   }
    
   /**
    * Fetches, for the distinct original currencies of dataSet, the rates from the chosen
    * exchange-rate table into the stat currency, as of the current time and not the report end
    * date. The result has currencyid, exchgRate and reportcurrency columns and is used for the
    * left joins.
    */
   private static DataSet getExtChangeRate(Map<String, Object> transQueryParam, DataSet dataSet)
   {
        DynamicObject filter_exratetable = (DynamicObject)transQueryParam.get("filter_exratetable");
        
        DynamicObject filter_reportcurrency = (DynamicObject)transQueryParam.get("filter_statcurrency");

        // Grouping a copy gives the distinct currency IDs and leaves the caller's data set free to
        // be read again.
        DataSet currencySet = dataSet.copy().groupBy(new String[] {"orginalcurrency"}).finish();
        List<Long> currencyIdList = new ArrayList<>(10);
        Iterator<Row> iterator = currencySet.iterator();
        // Collects each distinct orginalcurrency as a Long. Null currency IDs are not filtered out
        // here.
        iterator.forEachRemaining(v -> currencyIdList.add(v.getLong("orginalcurrency")));
        Long reportcurrency = filter_reportcurrency.getLong("id");
        // The rate date is new Date(), so re-running the report on another day can change the
        // converted amounts.
        DataSet ratedataSet = TmcBusinessBaseHelper.getExChangeDataSetByTable(filter_exratetable.getLong("id"),currencyIdList, reportcurrency,new Date());
        // Renames tarcurrency to currencyid, the key the builders join on against orginalcurrency.
        return ratedataSet.select(new String[]{"tarcurrency currencyid", "rate exchgRate"}).addField(reportcurrency.toString(),"reportcurrency");
   }


    /**
     * 获取汇率
     *
     * @param sourceCurrencyId  原币
     * @param targetCurrencyId  目标币
     * @param orgId                    组织
     * @param exratedate            汇率日期
     * @param exchangeRateTableId   汇率表
     * @return
     */
    public static BigDecimal getExchangeRateByTable(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date exratedate, Long exchangeRateTableId) 
    {
        // Starts at 1, so identical currencies, a missing currency or a zero currency ID all
        // return a rate of 1 without any lookup.
        BigDecimal exchangeRate = BigDecimal.ONE;
        // Long values are compared with equals here, so two different Long objects that hold the
        // same ID also count as identical.
        if (sourceCurrencyId == null || sourceCurrencyId == 0
                || targetCurrencyId == null || targetCurrencyId == 0
                || sourceCurrencyId.equals(targetCurrencyId)) {
            return exchangeRate;
        } else {
            if (sourceCurrencyId.longValue() == targetCurrencyId.longValue()) {
                return exchangeRate;
            } else {
                // Only the case of two different non-zero currencies reaches the base-data
                // service. orgId is accepted but not passed on.
                exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, exratedate);
            }
        }
        return exchangeRate;
    }

    /**
     * Loads the organisations the current user is authorised for on the report entity
     * cdm_report_billstrade, for the given permission item ID, for use in filling the form's org
     * choices.
     */
    public static DynamicObjectCollection beforeBindData()
    {
        return OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),"cdm_report_billstrade","47150e89000000ac");
    }

    /**
     * Returns the system status control object of the given organisation.
     */
    public static DynamicObject getCasInitInfo(long orgId) 
    {
        // 取得对应组织的系统初始化对象
         return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }


    /**
     * 计算单位枚举
     */
    public enum CurrencyUnit {

        /**
         * 亿元
         */
        BILLION("100000000", "100000000", new MultiLangEnumBridge("亿", "BillTradeQueryHelper_8", "tmc-cdm-report")),

        /**
         * 百万
         */
        MILLION("1000000", "1000000", new MultiLangEnumBridge("百万", "BillTradeQueryHelper_9", "tmc-cdm-report")),

        /**
         * 万
         */
        TENTHOUSAND("10000", "10000", new MultiLangEnumBridge("万", "BillTradeQueryHelper_10", "tmc-cdm-report")),

        /**
         * 千
         */
        THOUSAND("1000", "1000", new MultiLangEnumBridge("千", "BillTradeQueryHelper_11", "tmc-cdm-report")),

        /**
         * 原单位
         */
        ORIGINAL("1", "1", new MultiLangEnumBridge("原单位", "BillTradeQueryHelper_12", "tmc-cdm-report"));

        /**
         * The amount a unit stands for, such as "10000". CURRENCY_UNIT_MAP uses it as the key, and
         * getCurrencyUnit matches on it.
         */
        private String value;

        private String radix;

        private MultiLangEnumBridge name;

        /**
         * In every constant, value and radix hold the same string. The name is a multilingual
         * bridge for the display label.
         */
        CurrencyUnit(String value, String radix, MultiLangEnumBridge name) {
            this.value = value;
            this.radix = radix;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getRadix() {
            return radix;
        }

        public MultiLangEnumBridge getName() {
            return name;
        }

    }

    /**
     * 计算单位
     * @param unit
     * @return
     */
    public static CurrencyUnit getCurrencyUnit(final String unit) 
    {
        // Unknown or null units fall back to ORIGINAL. For example, "1000" gives THOUSAND, while
        // "5" gives ORIGINAL, whose divisor is 1.
        CurrencyUnit currencyUnit = CURRENCY_UNIT_MAP.get(unit);
        if(Objects.isNull(currencyUnit)){
            currencyUnit = CurrencyUnit.ORIGINAL;
        }
        return currencyUnit;
    }

    /**
     * 关闭数据集
     * @param dataSets
     */
    private static void closeDataSet(final DataSet... dataSets){
        // Accepts a null array or null elements and closes only the non-null data sets.
        if(Objects.isNull(dataSets)){
            return;
        }

        for(DataSet dataSet : dataSets){
            if(!Objects.isNull(dataSet)){
                dataSet.close();
            }
        }
    }

    /**
     * 通过票据处理单(DraftTradeBill)集合，查询出所有的票据ID与金额关系
     * 优先级：处理单中的日志ID -> 日志ID所对应的票据日志 -> 拆分的子票据ID 或 票据ID对应金额的总和
     * 拆分时金额归到拆分后的子票据；未拆分时，金额按票据ID分组，进行总和
     * @param draftTradeBills 票据处理单
     * @return 票据ID与金额的关系
     */
    public static Map<Long, BigDecimal> getDraftBillDetailsMapByDraftTradeBills(final DynamicObjectCollection draftTradeBills) {
        // First the trade rows' billamt is summed per billlogid, and then each log maps its sum to
        // a bill: the split sub-bill for split logs, or the summed draft ID otherwise. Rows
        // without a log ID are then grouped by draftbillid.
        Map<Long, BigDecimal> draftBillDetailAmountMap = new HashMap<>(draftTradeBills.size());
        if (EmptyUtil.isNoEmpty(draftTradeBills)) {
            // Rows with an empty billlogid are skipped here. Duplicate log IDs are added together.
            // For example, two rows with log L and amounts 30 and 20 give L→50.
            Map<Long, BigDecimal> logIdAmountMap = draftTradeBills.stream()
                    .filter(s -> EmptyUtil.isNoEmpty(s.getLong("billlogid")))
                    .collect(Collectors.groupingBy(k -> k.getLong("billlogid"), Collectors.mapping(s -> s.getBigDecimal("billamt"),
                            Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
            // The log query runs only when at least one row carries a log ID.
            if (EmptyUtil.isNoEmpty(logIdAmountMap)) {
                DynamicObjectCollection draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log", "id,issplit,draftid,splitedsubbillid", new QFilter[]{new QFilter("id", "in", logIdAmountMap.keySet())});
                BigDecimal billamt;
                for (DynamicObject log : draftBillLogs) {
                    long id = log.getLong("id");
                    boolean issplit = log.getBoolean("issplit");
                    // For a split log, the amount goes to splitedsubbillid, and any earlier value
                    // for that sub-bill is overwritten, not added to.
                    if (issplit) {
                        long splitedSubBillId = log.getLong("splitedsubbillid");
                        billamt = logIdAmountMap.get(id);
                        draftBillDetailAmountMap.put(splitedSubBillId, billamt);
                    } else {
                        // For an unsplit log, the amount goes to draftid and is added when several
                        // logs point at the same bill. For example, logs with 50 and 20 for draft
                        // D give D→70.
                        long draftId = log.getLong("draftid");
                        billamt = logIdAmountMap.get(id);
                        if (draftBillDetailAmountMap.containsKey(draftId)) {
                            BigDecimal addBillamt = draftBillDetailAmountMap.get(draftId).add(billamt);
                            draftBillDetailAmountMap.put(draftId, addBillamt);
                        } else {
                            draftBillDetailAmountMap.put(draftId, billamt);
                        }
                    }
                }
            }

            // Compares the number of input rows with the number of result keys. When they match,
            // the rows without a log are not looked at.
            if (draftTradeBills.size() != draftBillDetailAmountMap.size()) {
                // Rows without a log are summed by draftbillid. putAll then overwrites any key
                // already set from a log with this sum.
                Map<Long, BigDecimal> draftBillIds = draftTradeBills.stream().filter(s -> EmptyUtil.isEmpty(s.getLong("billlogid")))
                        .collect(Collectors.groupingBy(k -> k.getLong("draftbillid"), Collectors.mapping(s -> s.getBigDecimal("billamt"),
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
                draftBillDetailAmountMap.putAll(draftBillIds);
            }
        }

        // Returns an empty map for an empty collection, and a map of bill ID to amount otherwise.
        return draftBillDetailAmountMap;
    }
}
