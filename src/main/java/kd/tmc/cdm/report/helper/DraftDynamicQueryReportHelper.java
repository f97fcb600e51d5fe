/*
 * Builds the draft bill datasets behind the bill detail, bill balance and inventory reports. Each
 * public entry point turns its own kind of input into one parameter map under keys such as
 * "filter_rptype", "orgIdList" and "filter_queryenddate". getFilter reads that map and returns two
 * QFilters, one for bills and one for trade records. queryDataSetAndProcessResult loads both
 * datasets and takes the receivable or payable branch. The receivable branch attaches each bill's
 * latest trade and walks chains of equal sub-bills up through their parents to decide which bills
 * are counted at the query end date.
 */
package kd.tmc.cdm.report.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.report.constant.BillDynamicQueryDetailProp;
import kd.tmc.cdm.report.constant.DraftDynamicQueryParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stateless helper with only static methods, so concurrent report queries share no mutable state.
 */
public class DraftDynamicQueryReportHelper {

    /**
     * Trade columns carried into joins. tradeId and tradeBillModifyTime are aliased so they do not
     * clash with the bill's own id and modifytime, and the receivable branch filters and groups on
     * these aliases.
     */
    private static final String[] tradeBillSelector = new String[]{"id as tradeId", "draftbillid", "tradetype", "billamt", "modifytime as tradeBillModifyTime"};
    private static final Log log = LogFactory.getLog(DraftDynamicQueryReportHelper.class);

    /**
     * 票据详细查询明细报表编辑字段回调
     */
    public static Set<Long> queryDraftBillIds(String paramStr) {
        // Passes isFromInventory = true, so getFilter falls back to bill types with settlement
        // type 5 or 6 when the JSON gives no bill type.
        DraftDynamicQueryParam queryParam = JSON.parseObject(paramStr, new TypeReference<DraftDynamicQueryParam>() {});
        DataSet dataSet = queryDataSet(queryParam, true);
        // A null return, not an empty set, is what callers see when no dataset comes back, so they
        // must check for null.
        if(dataSet != null) {
            Set<Long> idSet = new HashSet<>(16);
            for(Row r : dataSet) {
                // Bill ids from the processed result, so they reflect the whole receivable or
                // payable processing. Repeated ids collapse in the set.
                idSet.add(r.getLong("id"));
            }
            dataSet.close();
            return idSet;
        }
        return null;
    }

    /**
     * 票据详细查询
     */
    public static DataSet queryDataSet(DraftDynamicQueryParam queryParam, boolean isFromInventory) {
        Map<String, Object> transQueryParam = transQueryParamsToMap(queryParam);
        // The statistical dimension is fixed to company here. queryDraftBillDataSet hands this map
        // to ReportCommonHelper.getFirstColumnText.
        transQueryParam.put("filter_statdim", "company");
        Map<String, QFilter> filterMap = getFilter(transQueryParam, isFromInventory);
        return queryDataSetAndProcessResult(transQueryParam, filterMap);
    }

    /**
     * 票据详细查询明细表报表
     */
    public static DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> transQueryParam = ReportDataHelper.transQueryParam(queryParam);
        // If this list is empty, getFilter limits both filters to company = 0 rather than dropping
        // the company condition.
        transQueryParam.put("orgIdList", OrgHelper.getQueryOrgIds(queryParam, "filter_org", "filter_orgview"));
        Map<String, QFilter> filterMap = getFilter(transQueryParam, false);
        return queryDataSetAndProcessResult(transQueryParam, filterMap);
    }


    /**
     * 票据余额查询
     */
    public static DataSet queryDataSet(Map<String, Object> queryParam) {
        // The value "A" selects receivable bills and any other value selects payable bills. A
        // missing filter_datatype throws on toString(). The caller's map is changed in place.
        String rptType = "A".equals(queryParam.get("filter_datatype").toString()) ? "receivebill" : "paybill";
        queryParam.put("filter_rptype", rptType);
        queryParam.put("filter_statdim", "company");
        queryParam.put("filter_statpledge", true);
        Map<String, QFilter> filterMap = getFilter(queryParam, false);
        return queryDataSetAndProcessResult(queryParam, filterMap);
    }

    /**
     * Copies the DraftDynamicQueryParam fields onto the same map keys that the report-form path
     * uses, so getFilter and queryDataSetAndProcessResult can serve both paths.
     */
    private static Map<String, Object> transQueryParamsToMap(DraftDynamicQueryParam queryParam) {
        Map<String, Object> transQueryParam = new HashMap<>(16);
        transQueryParam.put("filter_queryenddate", queryParam.getQueryEndDate());
        transQueryParam.put("filter_rptype", queryParam.getRpType());
        // An empty orgId gives a null list, which getFilter treats like an empty one (company =
        // 0).
        transQueryParam.put("orgIdList", EmptyUtil.isNoEmpty(queryParam.getOrgId()) ? Collections.singletonList(queryParam.getOrgId()) : null);
        transQueryParam.put("bizdate_startdate", queryParam.getBizStartDate());
        transQueryParam.put("bizdate_enddate", queryParam.getBizEndDate());
        transQueryParam.put("bankAccountId", queryParam.getBankAccountId());
        transQueryParam.put("currencyId", queryParam.getCurrencyId());
        // Defaults to true because processReceiveBillDataSet unboxes this value with a cast, and a
        // null would throw there.
        transQueryParam.put("filter_statpledge", queryParam.getStatPledge() == null ? true : queryParam.getStatPledge());
        return transQueryParam;
    }

    /**
     * 执行查询
     */
    public static DataSet queryDataSetAndProcessResult(Map<String, Object> transQueryParam, Map<String, QFilter> filterMap) {
        //查询票据
        DataSet draftBillDataSet = queryDraftBillDataSet(transQueryParam, filterMap.get("draftBillFilter"));
        //查询票据交易记录
        DataSet tradeBillDataSet = queryTradeBillDataSet(filterMap.get("tradeBillFilter"));
        // Any rpType other than "receivebill", including null, goes to the payable branch.
        String rpType = (String) transQueryParam.get("filter_rptype");
        DataSet resultDataSet;
        if("receivebill".equals(rpType)) {
            resultDataSet = processReceiveBillDataSet(transQueryParam, draftBillDataSet, tradeBillDataSet);
        } else {//付款票据数据处理
            resultDataSet = processPayBillDataSet(draftBillDataSet, tradeBillDataSet);
        }
        Date bizStartDate = (Date) transQueryParam.get("bizdate_startdate");
        Date bizEndDate = (Date) transQueryParam.get("bizdate_enddate");
        // The business-date window is applied only after processing and only when both ends are
        // set. The start is formatted with flag true and the end with flag false; getFilter also
        // formats the query end date with false.
        if(!resultDataSet.isEmpty() && bizStartDate != null && bizEndDate != null) {
            Map<String, Object> params = new HashMap<>(8);
            params.put("bizStartDate", DateUtils.getDataFormat(bizStartDate, true));
            params.put("bizEndDate", DateUtils.getDataFormat(bizEndDate, false));
            // The bounds are passed as named parameters of the expression instead of being
            // concatenated into the string.
            resultDataSet = resultDataSet.filter("bizdate >= bizStartDate and bizdate <= bizEndDate", params);
        }
        // The source datasets are closed once the result pipeline has been built from them.
        draftBillDataSet.close();
        tradeBillDataSet.close();
        return resultDataSet;
    }

    /**
     * 付款票据数据处理
     */
    private static DataSet processPayBillDataSet(DataSet draftBillDataSet, DataSet tradeBillDataSet) {
        //左连接交易记录
        draftBillDataSet = draftBillDataSet.leftJoin(tradeBillDataSet)
                .on("id", "draftbillid")
                .select(Arrays.stream(draftBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new), new String[]{"id as tradeId"}).finish();
        //去除付款成功的且未在交易记录中存在交易记录的票据
        draftBillDataSet = draftBillDataSet.filter("case when draftbillstatus = 'payoffed' then tradeId is not null else true end").removeFields("tradeId", "isequalbill", "supperbillid", "equaltradebillid").distinct();
        // Runs after the join and filter above. That join gives one row per matching trade, and
        // those trades completed after the end date (see getFilter). A payoffed bill survives only
        // if such a later trade exists. distinct() then folds the repeated rows back to one per
        // bill once the helper columns are removed.
        ReportCommonHelper.closeDataSet(tradeBillDataSet);
        // The result has the same bill columns as the receivable branch, with tradeId,
        // isequalbill, supperbillid and equaltradebillid removed.
        return draftBillDataSet;
    }

    /**
     * 收款票据处理
     */
    private static DataSet processReceiveBillDataSet(Map<String, Object> transQueryParam, DataSet draftBillDataSet, DataSet tradeBillDataSet) {
        // The unboxing cast throws if filter_statpledge is absent. The negated value is spliced
        // into expressions as a literal. For example, statPledge = false gives "(tradetype =
        // 'pledge' and true)", which excludes pledged bills.
        boolean statPledge = (boolean) transQueryParam.get("filter_statpledge");
        //票据数据左连接交易记录
        String[] draftBillSelector = Arrays.stream(draftBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // The left join keeps bills with no trade, whose trade columns are null. A bill with
        // several trades yields several rows here.
        DataSet draftAndTradeBillDataSet = draftBillDataSet.leftJoin(tradeBillDataSet).on("id", "draftbillid").select(draftBillSelector,
                tradeBillSelector).finish();
        // The column layout of the joined set, reused below to bring later joins back to this same
        // shape.
        String[] draftAndTradeBillSelector = Arrays.stream(draftAndTradeBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        DataSet draftAndExistTradeBillTradeDataSet = draftAndTradeBillDataSet.filter("tradeId is not null");
        //获得最新交易记录
        DataSet draftAndLatestTradeBillDataSet = draftAndExistTradeBillTradeDataSet.groupBy(new String[]{"draftbillid"}).max("tradeBillModifyTime")
                .finish().leftJoin(draftAndExistTradeBillTradeDataSet).on("draftbillid", "draftbillid").on("tradeBillModifyTime", "tradeBillModifyTime")
                .select(new String[]{}, draftAndTradeBillSelector).finish();
        //加上没有交易记录的票据数据
        draftAndLatestTradeBillDataSet = draftAndLatestTradeBillDataSet.union(draftAndTradeBillDataSet.filter("tradeId is null"));
        // Runs after the two steps above. The first groups by draftbillid, takes the max
        // tradeBillModifyTime and joins back on both keys to recover each bill's full latest-trade
        // row; two trades with the same latest modify time would both be kept. The union then adds
        // bills with no trade, giving about one row per bill in draftAndLatestTradeBillDataSet.
        ReportCommonHelper.closeDataSet(draftAndExistTradeBillTradeDataSet);
        //非等额票据数据且交易记录为背书、若质押的场景不统计情况不统计
        DataSet notEqualBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = false and amount = originalsubbillamount");
        notEqualBillDataSet = notEqualBillDataSet.filter("case when tradetype = 'endorse' then false when (tradetype = 'pledge' and " + !statPledge + ") then false else true end");
        //金额与原始子票金额不一致的非等额票据数据
        DataSet equalParentBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = false and amount != originalsubbillamount");
        //等额票据数据
        DataSet equalSubBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = true");
        // Differing-amount bills with no trade are counted as they are. Those with a trade go
        // through the sub-bill check on the next line.
        DataSet resultDataSet = notEqualBillDataSet.union(equalParentBillDataSet.filter("tradeId is null"));
        // Keeps a differing-amount bill with a trade unless that trade is an endorsement or an
        // uncounted pledge and no equal sub-bill points back to it.
        equalParentBillDataSet = tradeIdFindSubDraftBillToResultSet(equalParentBillDataSet, equalSubBillDataSet, draftAndTradeBillSelector, statPledge);
        resultDataSet = resultDataSet.union(equalParentBillDataSet);
        ReportCommonHelper.closeDataSet(notEqualBillDataSet, equalParentBillDataSet);
        //匹配交易记录带出交易记录关联的等额票据
        DataSet equalSubBillDataSetCopy = equalSubBillDataSet.copy();
        // Applies the same trade and sub-bill rule to equal bills that have their own trade. The
        // copy is the probe side and equalSubBillDataSet stays the lookup side, which the loop
        // below joins against again.
        DataSet existTradeBillDataSet = tradeIdFindSubDraftBillToResultSet(equalSubBillDataSetCopy, equalSubBillDataSet, draftAndTradeBillSelector, statPledge);
        resultDataSet = resultDataSet.union(existTradeBillDataSet);
        ReportCommonHelper.closeDataSet(existTradeBillDataSet);
        // Equal bills with no trade of their own are joined to the trade they reference: trade id
        // = equaltradebillid, and the trade's bill = supperbillid. Selecting draftBillSelector
        // with tradeBillSelector replaces the empty trade columns with those of the referenced
        // trade.
        DataSet notExistOwnTradeBillDataSet = equalSubBillDataSetCopy.filter("tradeId is null").leftJoin(tradeBillDataSet)
                .on("equaltradebillid", "id").on("supperbillid", "draftbillid").select(draftBillSelector, tradeBillSelector).finish();
        ReportCommonHelper.closeDataSet(equalSubBillDataSetCopy);
        // Counts rows whose referenced trade exists and is neither an endorsement nor an uncounted
        // pledge. Also counts rows with no trade and supperbillid = 0. Rows with no trade but a
        // parent are left for the loop.
        DataSet existRelatedTradeBillDataSet = notExistOwnTradeBillDataSet
                .filter("case when tradetype = 'endorse' then false when (tradetype = 'pledge' and " + !statPledge + ") then false when tradeId is null and " +
                        "supperbillid != 0 then false else true end");
        resultDataSet = resultDataSet.union(existRelatedTradeBillDataSet);
        ReportCommonHelper.closeDataSet(existRelatedTradeBillDataSet);
        //无交易记录且存在父票据的等额票据,待判断是否统计
        DataSet waitToStatisticDataSet = notExistOwnTradeBillDataSet.filter("tradeId is null and supperbillid != 0");
        //loop循环查找父票据,直至找到此票据的源票据
        DataSet loopDataSet = waitToStatisticDataSet
                .copy().leftJoin(draftAndLatestTradeBillDataSet).on("supperbillid","id")
                .select(new String[]{"id as originBillId"}, draftAndTradeBillSelector)
                .finish().filter("id is not null");
        // needToStatistic starts at -1, meaning undecided. 1 means counted and 0 means excluded.
        // loopDataSet above pairs each undecided bill (originBillId) with its parent's
        // latest-trade row and drops bills whose parent is not found.
        waitToStatisticDataSet = waitToStatisticDataSet.addField("-1", "needToStatistic");
        ReportCommonHelper.closeDataSet(notExistOwnTradeBillDataSet);
        String[] waitToStatisticDataSetSelector = Arrays.stream(waitToStatisticDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        //loop循环查找父票据,直至找到此票据的源票据-Selector
        String[] loopDataSetSelector = Arrays.stream(loopDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        List<String> draftBillSelectorList = new ArrayList<>(Arrays.asList(draftBillSelector));
        draftBillSelectorList.add("originBillId");
        // Adds originBillId to the bill columns so the loop's join with trade records keeps track
        // of which undecided bill each row belongs to.
        String[] draftBillLoopSelector = draftBillSelectorList.toArray(new String[0]);
        // Each pass climbs one parent level. A parent with a trade gives 1 if the sub-bill check
        // keeps it, else 0. For example, parent 10 with an endorse trade 500 and no sub-bill
        // having equaltradebillid 500 and supperbillid 10 gives 0. A parent with no trade gives 1
        // when equaltradebillid = 0, else -1.
        while (!loopDataSet.isEmpty()){
            //交易记录id存在场景
            loopDataSet = loopDataSet.filter("tradeId is not null").leftJoin(tradeIdFindSubDraftBillToResultSet(loopDataSet.copy(), equalSubBillDataSet, loopDataSetSelector, statPledge))
                    .on("originBillId", "originBillId").select(loopDataSetSelector, new String[]{"id as statisticId"}).finish()
                    .addField("case when statisticId is not null then 1 else 0 end", "statisticResult").removeFields("statisticId")
                    .union(loopDataSet.filter("tradeId is null").select(loopDataSetSelector).addField("case when equaltradebillid = 0 then 1 else -1 end", "statisticResult"));
            // Merges results by originBillId. The update only overwrites -1, so the first decision
            // made for a bill is final.
            waitToStatisticDataSet = waitToStatisticDataSet.leftJoin(loopDataSet).on("id", "originBillId")
                    .select(waitToStatisticDataSetSelector, new String[]{"statisticResult"}).finish()
                    .updateField("needToStatistic", "case when needToStatistic = -1 then statisticResult else needToStatistic end").removeFields("statisticResult");
            //不为最源头票据且无交易记录--本票据,找源头票据
            loopDataSet = loopDataSet.filter("tradeId is null and equaltradebillid != 0 and equaltradebillid is not null");
            if(loopDataSet.isEmpty()){
                break;
            }
            // Looks up the referenced trade on the parent's own parent (supperbillid), the same
            // way as the earlier step for sub-bills without their own trade.
            loopDataSet = loopDataSet.leftJoin(tradeBillDataSet).on("equaltradebillid", "id").on("supperbillid", "draftbillid")
                    .select(draftBillLoopSelector, tradeBillSelector).finish();
            // Scoring: endorse gives 0, an uncounted pledge gives 0, a found trade gives 1, no
            // trade at a root (supperbillid = 0) gives 1, and anything else gives -1, meaning keep
            // climbing.
            loopDataSet = loopDataSet.addField("case when tradetype = 'endorse' then 0 when (tradetype = 'pledge' and " +
                    !statPledge + ") then 0 when tradeId is not null then 1 when tradeId is null and supperbillid = 0 then 1 else -1 end", "statisticResult");
            // Same first-decision-wins merge as above.
            waitToStatisticDataSet = waitToStatisticDataSet.leftJoin(loopDataSet).on("id", "originBillId")
                    .select(waitToStatisticDataSetSelector, new String[]{"statisticResult"}).finish()
                    .updateField("needToStatistic", "case when needToStatistic = -1 then statisticResult else needToStatistic end").removeFields("statisticResult");
            //父票据的父票据
            loopDataSet = loopDataSet.filter("tradeId is null and supperbillid != 0 and supperbillid is not null");
            if(loopDataSet.isEmpty()){
                break;
            }
            // Moves one level up by joining the grandparent's latest-trade row. originBillId is
            // kept from the current row and every other column comes from the grandparent.
            loopDataSet = loopDataSet.leftJoin(draftAndLatestTradeBillDataSet).on("supperbillid", "id")
                    .select(new String[]{"originBillId"}, draftAndTradeBillSelector).finish();
        }
        ReportCommonHelper.closeDataSet(loopDataSet);
        // Adds the undecided bills that the loop resolved to 1.
        resultDataSet = resultDataSet.union(waitToStatisticDataSet.filter("needToStatistic = 1").removeFields("needToStatistic"));
        // Removes the helper columns so the result has the same shape as the payable branch.
        resultDataSet = resultDataSet.removeFields("tradeId", "isequalbill", "supperbillid", "equaltradebillid");
        //过滤掉分票票据
        resultDataSet = resultDataSet.filter("draftbillstatus!='splited'");
        return resultDataSet;
    }

    /**
     * 交易记录关联等额票据同时将查找到的票据加入结果集
     * @param dataSet             遍历加入结果集的数据
     */
    private static DataSet tradeIdFindSubDraftBillToResultSet(DataSet dataSet, DataSet equalSubBillDataSet, String[] selector, boolean statPledge) {
        // Rows with a null tradeId are dropped. A row with a trade is kept unless the trade is an
        // endorsement, or a pledge while pledges are not counted, and no equal bill has
        // equaltradebillid = tradeId and supperbillid = this id. distinct() folds rows multiplied
        // by several matching sub-bills.
        return dataSet.filter("tradeId is not null").leftJoin(equalSubBillDataSet).on("tradeId", "equaltradebillid").on("id", "supperbillid")
                .select(selector, new String[]{"id as subBillId"})
                .finish().filter("case when (tradetype = 'endorse' and subBillId is null) then false when (tradetype = 'pledge' and " +
                        !statPledge + " and subBillId is null) then false else true end")
                .removeFields("subBillId").distinct();
    }

    /**
     * 查询交易记录
     * @param tradeBillFilter 交易记录过滤条件
     * @return 交易记录数据集
     */
    private static DataSet queryTradeBillDataSet(QFilter tradeBillFilter) {
        // Trade records are read per entry: draftbillid and billamt come from the entry, so one
        // record covering several bills gives several rows.
        return QueryServiceHelper.queryDataSet("BillDynamicQueryDetailDataListPlugin_TradeBillData",
                "cdm_drafttradebill",
                "id,entrys.draftbill.id draftbillid,tradetype,modifytime,entrys.billamt billamt",
                tradeBillFilter.toArray(), null);
    }

    private static DataSet queryDraftBillDataSet(Map<String, Object> transQueryParam, QFilter draftBillFilter) {
        // Extra leading-column text from ReportCommonHelper, appended to both select lists just
        // before the constant sumlevel 0.
        String firstColumnText = ReportCommonHelper.getFirstColumnText(transQueryParam, "name");
        DataSet billData;
        String rpType = (String) transQueryParam.get("filter_rptype");
        if("receivebill".equals(rpType)) {
            // Besides the display columns, isequalbill, supperbillid, equaltradebillid, amount and
            // originalsubbillamount are the fields the receivable branch uses.
            billData = QueryServiceHelper.queryDataSet("BillDynamicQueryDetailDataListPlugin_ReceivableBillData",
                    "cdm_receivablebill",
                    "id,company,company.name,rptype,claimnoticebillno,billno,billstatus,bizdate,draftbilltype,draftbilltype.name,draftbillstatus,"
                            + "bizfinishdate,draftbilltranstatus,eledraftstatus,eledraftstatusnew,elccirculatestatus,electag,draftbillno,issuedate,acceptdate,amount as amount,"
                            + "currency,currency.name,description,draftbillexpiredate,drawername,"
                            + "draweraccountname,drawerbank,drawerbank.name as drawerbankname,drawerbankno,receivername,"
                            + "receiveraccount,receiverbank,receiverbank.name,receiverbankno,acceptername,accepteraccount,"
                            + "isrefund,accepterbank.name as accepterbankname,refunddesc,accepterbankno,ispayinterest,istransfer,acceptno,source,"
                            + "delivername,recbody,beendorsor,"
                            + "use,creator,creator.name,billpool,billpool.name,"
                            + "poollockorg,poollockorg.name,createtime,"
                            + "modifier,modifier.name,modifytime,isvoucher,"
                            + "lockbilltime,predictunlocktime,lockbilluser,lockbilluser.name,returnnotetag,"
                            + "subbillquantity,subbillrange,issplit,billidentitycode,originalsubbillrang,originalsubbillamount as originalsubbillamount,"
                            + "sourcebillid,sourcebilltype,"
                            + "lockedamount as lockedamount,isendorsepay,usedamount,locksourcebilltype,availableamount as availableamount,"
                            + "locksourcebillid,billpool.number,poollockstatus,isequalbill,supperbillid,equaltradebillid"
                            + firstColumnText + ",0 as sumlevel",
                    draftBillFilter.toArray(), null);
        }else{
            // The payable select has the same core columns, with draweraccount.number aliased to
            // draweraccountname so the column name matches the receivable side.
            billData = QueryServiceHelper.queryDataSet("BillDynamicQueryDetailDataListPlugin_PayableBillData",
                    "cdm_payablebill",
                    "id,company,company.name,rptype,"
                            + "billno,billstatus,bizdate,draftbilltype,draftbilltype.name,draftbillstatus,"
                            + "bizfinishdate,draftbilltranstatus,eledraftstatus,eledraftstatusnew,elccirculatestatus,electag,draftbillno,issuedate,"
                            + "acceptdate,amount as amount,"
                            + "currency,currency.name,description,"
                            + "draftbillexpiredate,drawername,"
                            + "draweraccount.number draweraccountname,drawerbankname,"
                            + "drawerbankno,receivername,receiveraccount,"
                            + "receiverbank,receiverbank.name,receiverbankno,"
                            + "acceptername,accepteraccount,isrefund,"
                            + "accepterbankname,refunddesc,accepterbankno,"
                            + "ispayinterest,istransfer,acceptno,source,recbody,beendorsor,"
                            + "use,creator,creator.name,createtime,"
                            + "modifier,modifier.name,modifytime,isvoucher,"
                            + "subbillquantity,subbillrange,issplit,billidentitycode,originalsubbillrang,originalsubbillamount as originalsubbillamount,"
                            + "sourcebillid,"
                            + "lockedamount as lockedamount,isendorsepay,usedamount,locksourcebilltype,availableamount as availableamount,"
                            + "locksourcebillid,isequalbill,supperbillid,equaltradebillid"
                            + firstColumnText + ",0 as sumlevel",
                    draftBillFilter.toArray(), null);
        }
        return billData;
    }

    /**
     * 票据查询条件过滤
     */
    private static Map<String, QFilter> getFilter(Map<String, Object> transQueryParam, boolean isFromInventory) {
        // Holds two entries, "draftBillFilter" and "tradeBillFilter", which
        // queryDataSetAndProcessResult reads by these keys.
        Map<String, QFilter> filterMap = new HashMap<>(4);
        Date queryEndDate = (Date) transQueryParam.get("filter_queryenddate");
        String rpType = (String) transQueryParam.get("filter_rptype");
        String billType = (String) transQueryParam.get("filter_billtype");
        DynamicObjectCollection billTypeBase = (DynamicObjectCollection) transQueryParam.get("filter_billtypebase");
        DynamicObjectCollection currency = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        final Long currencyId = (Long) transQueryParam.get("currencyId");
        final Long bankAccountId = (Long) transQueryParam.get("bankAccountId");
        //构造票据过滤条件
        final Date endDate = DateUtils.getDataFormat(queryEndDate, false);
        //交易记录过滤条件
        QFilter tradeBillFilter = new QFilter("entrys.transtatus", "=", DraftTranStatusEnum.SUCCESS.getValue());
        // Trade records start from entries whose transtatus is success. Company, bill type and
        // currency conditions are then added to both filters in step.
        QFilter draftBillFilter = new QFilter("rptype", "=", rpType);
        List<Long> orgIds = (List<Long>) transQueryParam.get("orgIdList");
        // An empty or missing org list limits both filters to company 0 instead of leaving company
        // open.
        if(EmptyUtil.isNoEmpty(orgIds)){
            draftBillFilter.and("company", "in", orgIds);
            tradeBillFilter.and("company", "in", orgIds);
        }else{
            draftBillFilter.and("company", "=", 0L);
            tradeBillFilter.and("company", "=", 0L);
        }
        // Stays null or empty when no bill type is found, and then no bill type condition is added
        // at all.
        Set<Object> billTypeIdSet = null;
        //过滤条件的票据种类:有票据种类直接取，否则按结算类型查询；若仍无数据且从票据库存菜单打开，则默认取结算类型为5、6的票据种类
        if(EmptyUtil.isNoEmpty(billTypeBase)) {
            billTypeIdSet = billTypeBase.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        } else {
            if(EmptyUtil.isNoEmpty(billType)) {
                // billType is a comma-separated list of settlement types and blank pieces are
                // dropped. For example, "1,,2" becomes {"1","2"}, which is matched against enabled
                // cdm_billtype rows.
                Set<String> billTypeSet = Arrays.stream(billType.split(",", -1)).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
                DynamicObjectCollection billTypeList = QueryServiceHelper.query("cdm_billtype", "id", new QFilter[]{
                        new QFilter("settlementtype", "in", billTypeSet).and("enable", "=", "1")
                });
                billTypeIdSet = billTypeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            }
            // The inventory fallback runs only when the previous step found nothing.
            if(EmptyUtil.isEmpty(billTypeIdSet) && isFromInventory) {
                DynamicObjectCollection billTypeList = QueryServiceHelper.query("cdm_billtype", "id", new QFilter[]{
                        new QFilter("settlementtype", "in", Arrays.asList("5", "6")).and("enable", "=", "1")
                });
                billTypeIdSet = billTypeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            }
        }
        if(EmptyUtil.isNoEmpty(billTypeIdSet)) {
            draftBillFilter.and("draftbilltype", "in", billTypeIdSet);
            // The trade record holds the bill type in drafttype, not draftbilltype.
            tradeBillFilter.and("drafttype", "in", billTypeIdSet);
        }
        if(EmptyUtil.isNoEmpty(currency)){
            Set<Object> currencyIdSet = currency.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            draftBillFilter.and("currency", "in", currencyIdSet);
            tradeBillFilter.and("currency", "in", currencyIdSet);
        }
        // This single-currency condition is added on top of the currency set above if both are
        // present.
        if(EmptyUtil.isNoEmpty(currencyId)){
            draftBillFilter.and("currency.id", "=", currencyId);
            tradeBillFilter.and("currency.id", "=", currencyId);
        }
        // Bills whose business date is after the query end date are excluded.
        draftBillFilter.and("bizdate", "<=", endDate);
        if("receivebill".equals(rpType)){//收款票据:交易成功且未分票的票据，或处理中、失败的已登记票据
            QFilter qFilter_billStatus = new QFilter("draftbilltranstatus", "=", "success").and("draftbillstatus", "!=", "splited");
            QFilter qFilter_draftBillStatus = new QFilter("draftbilltranstatus", "in", Arrays.asList("handleing", "failing")).and("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
            QFilter qFilter_billStatus_rec = qFilter_billStatus.or(qFilter_draftBillStatus);
            draftBillFilter.and(qFilter_billStatus_rec);
            if(EmptyUtil.isNoEmpty(bankAccountId)){
                draftBillFilter.and("bankaccount.id", "=", bankAccountId);
            }

            //已背书、已登记、已质押、已集合、已分票状态的票据，以及查询日期后才完成托收、贴现的票据
            List<String> statusList1 = Arrays.asList(DraftBillStatusEnum.ENDORSED.getValue(), DraftBillStatusEnum.REGISTERED.getValue(),DraftBillStatusEnum.PLEDGED.getValue(), DraftBillStatusEnum.COLLOCATED.getValue(),DraftBillStatusEnum.SPLITED.getValue());
            List<String> statusList2 = Arrays.asList(DraftBillStatusEnum.COLLECTED.getValue(), DraftBillStatusEnum.DISCOUNTED.getValue());
            // A receivable bill is counted at the end date if its status is in statusList1, or if
            // it was collected or discounted only after the end date. Both queries include every
            // condition built so far.
            QFilter receiveQFilter1 = new QFilter("draftbillstatus", "in", statusList1);
            receiveQFilter1.and(draftBillFilter);
            QFilter receiveQFilter2 = new QFilter("draftbillstatus", "in", statusList2).and("bizfinishdate", ">", endDate);
            receiveQFilter2.and(draftBillFilter);
            DynamicObjectCollection query1 = QueryServiceHelper.query("cdm_receivablebill", "id", receiveQFilter1.toArray());
            DynamicObjectCollection query2 = QueryServiceHelper.query("cdm_receivablebill", "id", receiveQFilter2.toArray());
            // query1 is extended in place, and the Set removes ids that appear in both queries.
            query1.addAll(query2);
            Set<Long> ids = query1.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            // Replaces the bill filter with a plain id list, so all earlier conditions now live in
            // these ids. If no ids are found, the filter uses an empty list.
            draftBillFilter = new QFilter("id", "in", ids);
        }else{//付款票据:交易成功且状态在统计范围内的票据
            // Payable bills need a successful transaction and a status in PAY_BILL_STAT_STATUS,
            // and an account filter applies to the drawer account.
            draftBillFilter.and("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue());
            draftBillFilter.and("draftbillstatus", "in", BillDynamicQueryDetailProp.PAY_BILL_STAT_STATUS);
            if(EmptyUtil.isNoEmpty(bankAccountId)){
                draftBillFilter.and("draweraccount.id", "=", bankAccountId);
            }
        }
        //取交易记录条件:收款票据取查询日期及之前完成的交易，付款票据取查询日期之后完成的交易
        if("receivebill".equals(rpType)){
            // Receivable trades are those finished on or before the end date, excluding
            // RECEIVE_BILL_TRADE_TYPE. Payable trades are those finished after it, within
            // PAY_BILL_TRADE_TYPE, which is what processPayBillDataSet relies on for payoffed
            // bills.
            tradeBillFilter.and("bizfinishdate", "<=", endDate);
            tradeBillFilter.and("tradetype", "not in", BillDynamicQueryDetailProp.RECEIVE_BILL_TRADE_TYPE);
        }else{
            tradeBillFilter.and("bizfinishdate", ">", endDate);
            tradeBillFilter.and("tradetype", "in", BillDynamicQueryDetailProp.PAY_BILL_TRADE_TYPE);
        }
        // The bill filter stored here is the id list in the receivable case and the built-up
        // condition in the payable case.
        filterMap.put("draftBillFilter", draftBillFilter);
        filterMap.put("tradeBillFilter", tradeBillFilter);
        return filterMap;
    }

}
