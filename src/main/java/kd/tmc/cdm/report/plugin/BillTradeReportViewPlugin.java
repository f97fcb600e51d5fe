/*
 * Drives the filter form of a bill trade summary report and its drill-downs. On open,
 * beforeBindData fills in a default fund organization, exchange rate table, periods and statistics
 * currency. registerListener then attaches F7 filters built from the model values present at that
 * moment, and propertyChanged clears dependent fields when the organization or business category
 * changes. verifyQuery rejects incomplete filters, beforeQuery copies the statistics currency and
 * unit into the query filter, and afterCreateColumn hides the receipt or payment column groups by
 * data category. A hyperlink click on an amount cell opens either the cdm_billdetail list, limited
 * to the bills behind that amount with a per-bill amount map attached, or the
 * cdm_report_bill_dy_detail report with a filter that mirrors the current one.
 */
package kd.tmc.cdm.report.plugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.report.helper.BillTradeConstant;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Serves both as the report form plugin and as the hyperlink listener of the reportlistap list, so
 * cell clicks on that list come back to hyperLinkClick on this same instance and can read the
 * current filter model.
 */
public class BillTradeReportViewPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(BillTradeReportViewPlugin.class);

    /**
     * Checks run in a fixed order and stop at the first gap: one three-second tip is shown and
     * false is returned, so the query does not run. When the filter is null nothing here is
     * checked and the base class alone decides. The fund organization is required only when the
     * org query way equals ReportOrgQueryWayEnum.ORG.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if(filterInfo != null){
            //资金组织
            String queryWay = (String) getModel().getValue("filter_queryway");
            if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
                Object org = filterInfo.getValue("filter_org");
                if (null == org) {
                    getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "BillTradeQueryQingViewPlugin11",
                            "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }
            }
            //业务类别
            Object billType = filterInfo.getValue("filter_billtype");
            if(billType == null){
                getView().showTipNotification(ResManager.loadKDString("业务类别不能为空。", "BillTradeQueryQingViewPlugin5", "tmc-cdm-report", new Object[0]),3000);
                return false;
            }
            //数据分类
            Object dataType = filterInfo.getValue("filter_datatype");
            if(dataType == null){
                getView().showTipNotification(ResManager.loadKDString("数据分类不能为空！", "BillTradeQueryQingViewPlugin4", "tmc-cdm-report", new Object[0]),3000);
                return false;
            }
            //汇率表条件
            Object exratetable = filterInfo.getValue("filter_exratetable");
            if(exratetable == null){
                getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空！", "BillTradeQueryQingViewPlugin0", "tmc-cdm-report", new Object[0]),3000);
                return false;
            }
            //统计币种
            DynamicObject statCurrency = (DynamicObject) getModel().getValue("filter_statcurrency");
            if(statCurrency == null){
                getView().showTipNotification(ResManager.loadKDString("统计币种不能为空！", "BillTradeQueryQingViewPlugin1", "tmc-cdm-report", new Object[0]),3000);
                return false;
            }
            //查询方式
            Object rangeQueryWay = filterInfo.getValue("filter_rangequeryway");
            if(rangeQueryWay == null){
                getView().showTipNotification(ResManager.loadKDString("查询方式不能为空。", "BillTradeQueryQingViewPlugin13", "tmc-cdm-report", new Object[0]),3000);
                return false;
            }
            // Range way A checks plain dates and B checks accounting periods; any other value
            // passes with no date checks. Equal start and end dates are accepted because after is
            // a strict comparison.
            if (rangeQueryWay.toString().equalsIgnoreCase("A")) {
                //开始日期
                Date dateStart = (Date) filterInfo.getValue("filter_startdate");
                //结束日期
                Date dateEnd = (Date) filterInfo.getValue("filter_enddate");
                if(dateStart == null){
                    getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "BillTradeQueryQingViewPlugin2", "tmc-cdm-report", new Object[0]),3000);
                    return false;
                }else if(dateEnd == null){
                    getView().showTipNotification(ResManager.loadKDString("结束日期不能为空！", "BillTradeQueryQingViewPlugin6", "tmc-cdm-report", new Object[0]),3000);
                    return false;
                }else if (dateStart.after(dateEnd)) {
                    getView().showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期！", "BillTradeQueryQingViewPlugin9", "tmc-cdm-report", new Object[0]),3000);
                    return false;
                }
            }else if (rangeQueryWay.toString().equalsIgnoreCase("B")) {
                //检验开始期间是否合理
                DynamicObject dateStart = (DynamicObject) filterInfo.getValue("filter_startperiod");
                //检验结束期间是否合理
                DynamicObject dateEnd = (DynamicObject) filterInfo.getValue("filter_endperiod");
                if(dateStart == null){
                    getView().showTipNotification(ResManager.loadKDString("开始期间不能为空！", "BillTradeQueryQingViewPlugin7", "tmc-cdm-report", new Object[0]),3000);
                    return false;
                }else if(dateEnd == null){
                    getView().showTipNotification(ResManager.loadKDString("结束期间不能为空！", "BillTradeQueryQingViewPlugin8", "tmc-cdm-report", new Object[0]),3000);
                    return false;
                }else{
                    // Periods are compared by their whole span, the start period's begindate
                    // against the end period's enddate, so choosing the same period for both ends
                    // always passes.
                    Date dateStartOfPerid = dateStart.getDate("begindate");
                    Date dateEndOfPerid = dateEnd.getDate("enddate");
                    if (dateStartOfPerid.after(dateEndOfPerid)) {
                        getView().showTipNotification(ResManager.loadKDString("开始期间的开始日期不能晚于结束期间的结束日期！", "BillTradeQueryQingViewPlugin10", "tmc-cdm-report", new Object[0]),3000);
                        return false;
                    }
                }
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Runs after the base class has prepared the filter, then adds the statistics currency
        // object and the currency unit string under the same keys the form uses, so the query side
        // can read them like any other filter item.
        super.beforeQuery(queryParam);
        DynamicObject currency = (DynamicObject) getModel().getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
        String currencyUnit = (String) getModel().getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
    }

    @Override
    public void registerListener(EventObject e) {
        // The period and bill type F7 initializers read filter_org and filter_billtype once, here,
        // and capture the result in their listeners; values chosen later do not change those
        // captured filters. The org F7 differs, as it rebuilds its filter each time it opens.
        super.registerListener(e);
        this.initCompanyF7();
        this.initBillTypeF7();
        this.initPeriodF7();
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// Only the first change entry is read, so the old and new values come from the first
    	// changed row of the event.
    	String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        switch(pro) {
        case "filter_billtype":
            //判断新值 旧值，如果不相等的话，清空基础单据类型。
            if(newValue != oldValue) {
                getModel().setValue("filter_billtypebase", null);
            }
            break;
        case "filter_billtypebase":
            Object billType = getModel().getValue("filter_billtype");
            //如果单据类型为空，则提示必录
            if(null == billType || "".equalsIgnoreCase(billType.toString())) {
                getView().showTipNotification(ResManager.loadKDString("请先选择业务类别！", "BillPoolTradeReportViewPlugin2", "tmc-cdm-report",new Object[0]),3000);
            }
            break;
        case "filter_org":
            // The period F7s are filtered by the period types of the chosen organizations' cash
            // initialization, so a new organization clears both period fields.
            if(newValue != oldValue) {
                getModel().setValue("filter_startperiod", null);
                getModel().setValue("filter_endperiod", null);
            }
            break;
        case "filter_queryway":
        	// Switching the org query way toggles whether filter_org is required.
        	setOrgPropMustInput();
            break;
        }
    }

    //初始化打开界面时的缺省值-资金组织、统计币种、汇率表条件
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection companyList = (DynamicObjectCollection)this.getModel().getValue("filter_org");
        // Defaults are filled only when no organization is present yet, so an organization already
        // set on the form keeps its own values and nothing below runs.
        if (null == companyList || companyList.size() == 0) {
            //当前界面默认属主资金组织
            Long fisBankRollOrg = this.getFisBankRollOrg();
            log.info("fisBankRollOrg:" + fisBankRollOrg);
            //获取有当前报表查询权限的资金组织
            DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), "cdm_report_billstrade", "47150e89000000ac");
            Object[] arrObj = new Object[0];
            // Trace: with authorized orgs 10 and 20, only 20 having finished initialization, and a
            // current fund org of 10, filter_org first becomes 10; the init check for 10 finds
            // nothing, so coll supplies 20 and the rate table and both periods come from 20's init
            // record. When getFisBankRollOrg returns null, the first authorized org stays selected
            // and no rate table or period is defaulted here.
            if (orgList.size() > 0) {
                log.info("orgList size > 0:");
                //默认取第一个组织
                arrObj = new Object[]{orgList.get(0).getLong("id")};
                getModel().setValue("filter_org", arrObj);
                //根据查询到的新的默认组织，查询是否已经进行初始化设置，如果设置了，则取对应的汇率表和统计开始期间
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "in", OrgHelper.getIdList(orgList)),new QFilter("isfinishinit", "=", "1")}, null);
                if(fisBankRollOrg != null) {
                	DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "in", new Long[]{fisBankRollOrg}),new QFilter("isfinishinit", "=", "1")}, null);
			        if(queryFisBankRollOrg.size()>0) {
			            getModel().setValue("filter_org",new Object[]{fisBankRollOrg});
			            arrObj = new Object[]{fisBankRollOrg};
			            //获取资金系统的初始化结果信息
			            DynamicObject initObj = getCasInitInfo(fisBankRollOrg);
			            getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
			            //默认当前期间
			            getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
			            getModel().setValue("filter_startperiod", initObj.getDynamicObject("currentperiod").getPkValue());
			        }else if(null != coll && coll.size() > 0){
			            log.info(fisBankRollOrg + " is not in casInit!");
			            long orgId = coll.get(0).getLong("id");
			            arrObj = new Object[]{orgId};
			            getModel().setValue("filter_org", arrObj);
			            //获取资金系统的初始化结果信息
			            DynamicObject initObj = getCasInitInfo(orgId);
			            getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
			            //默认当前期间
			            getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
			            getModel().setValue("filter_startperiod", initObj.getDynamicObject("currentperiod").getPkValue());
			        }else {
			        	log.info(fisBankRollOrg + " is not in casInit and coll is null!");
			        }
                }
            }
            // arrObj holds the one chosen org, or stays empty when the user has no authorized fund
            // org, in which case no currency is defaulted.
            if (!EmptyUtil.isEmpty(arrObj)) {
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long)arrObj[0]);
                if (baseCurrency != null) {
                	//默认组织的本位币作为统计币种
                    getModel().setValue("filter_statcurrency", baseCurrency.getPkValue());
                } else {
                    // Fallback when the org has no base currency: currency and rate table come
                    // from the accounting-system record whose base accounting org is this org, and
                    // this rate table replaces any set from the init record above.
                    String select = "basecurrrency,exratetable";
                    Long org = (Long)arrObj[0];
                    DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select, new QFilter("baseacctorg", "=", org).toArray());
                    if (null != base) {
                        getModel().setValue("filter_statcurrency", base.getLong("basecurrrency"));
                        getModel().setValue("filter_exratetable", base.getLong("exratetable"));
                    }
                }

            }
        }
    }
    //界面数据设置完毕后，设置组织字段的必录
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the defaults are bound, so the required mark on filter_org matches the query
        // way that was loaded.
        setOrgPropMustInput();
    }
    
    //根据查询方式，设置资金组织字段是否必录
    private void setOrgPropMustInput() {
        // Required exactly when the query way equals the ORG value; any other value, including
        // null, leaves filter_org optional.
        boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(getView(), isMustInput, new String[]{"filter_org"});
    }

    private DynamicObject getCasInitInfo(long orgId) {
        // Returns the org's system status control record; beforeBindData reads its exratetable and
        // currentperiod references.
        return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }

    //F7 过滤条件-资金组织。过滤出有报表查询权限、并且有初始化设置的资金组织
    private void initCompanyF7() {
        BasedataEdit orgF7 = (BasedataEdit)getControl("filter_org");
        // The filter is built inside the listener, so authorization and init records are read
        // again every time the F7 opens. Any org with a cash-management init row qualifies,
        // finished or not, unlike the finished-only check used for the defaults.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = getView().getFormShowParameter().getAppId();
            // 过滤出有报表查询权限的资金组织
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cdm_report_billstrade", "47150e89000000ac");
            // 过滤有初始化设置的资金组织
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "in", authOrgList)}, null);
            //设置F7显示可以选择的组织
            QFilter qFilterOfBank = new QFilter("id", "in", OrgHelper.getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });
    }

	// F7 过滤条件-统计开始期间和统计结束期间
    private void initPeriodF7() {
        // filter_org is a multi-select, so each entry's fbasedataid holds the organization. When
        // no organization is set at registration, no listener is added and both period F7s stay
        // unfiltered.
        DynamicObjectCollection company = (DynamicObjectCollection)this.getModel().getValue("filter_org");
        if (null != company && 0 != company.size()) {
            Set<Long> companyIds = company.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());

            
            QFilter[] filters = new QFilter[]{new QFilter("org", "in", companyIds)};
            //取初始化设置做期间类型过滤
            Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", filters);
            // Period types are gathered in a set, so orgs sharing a type add it once; orgs whose
            // init lacks a period type are only logged by name and add nothing to the filter.
            Set<Long> periodTypeIds = new HashSet<>(16);
            Set<String> emptyPeriodTypeIds = new HashSet<>(16);
            for(DynamicObject data : values.values()) {
                DynamicObject periodtypeObj = data.getDynamicObject("periodtype");
                if (EmptyUtil.isNoEmpty(periodtypeObj)) {
                    periodTypeIds.add(periodtypeObj.getLong("id"));
                } else {
                    emptyPeriodTypeIds.add(data.getDynamicObject("org").getString("name"));
                }
            }
            if (emptyPeriodTypeIds.size() > 0) {
                log.info("this org has no periodtype:" + SerializationUtils.toJsonString(emptyPeriodTypeIds));
            }
            //根据统计期间设置开始期间
            BasedataEdit startbasedataEditF7 = (BasedataEdit)this.getControl("filter_startperiod");
            startbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // Both period F7s use the same captured periodTypeIds, so start and end periods
                // are offered from the same period types.
                QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
                showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
            });
            //根据统计期间设置结束期间
            BasedataEdit endbasedataEditF7 = (BasedataEdit)this.getControl("filter_endperiod");
            endbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
                showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
            });
        }
    }

    //F7 过滤条件-单据类型
    private void initBillTypeF7 () {
        // filter_billtype holds comma-separated values; when it is empty at registration no
        // listener is added and the base type F7 stays unfiltered.
        Object billType = getModel().getValue("filter_billtype");
        if (null != billType && !"".equalsIgnoreCase(billType.toString())) {
            // Splitting with limit -1 keeps empty pieces, which the loop then drops, so ",x,,y"
            // yields the set {x, y}.
            String[] arr = billType.toString().split(",", -1);
            Set<String> billTypeSet = new HashSet<>();
            for(int i = 0; i < arr.length; ++i) {
                String billTypeStr = arr[i];
                if (null != billTypeStr && !"".equalsIgnoreCase(billTypeStr)) {
                    billTypeSet.add(billTypeStr);
                }
            }
            BasedataEdit basedataEditF7 = (BasedataEdit)this.getControl("filter_billtypebase");
            basedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // Base bill types are matched on their settlementtype field against the captured
                // category values.
                QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);
                showParameter.getListFilterParameter().setFilter(qFilterOfBillType);
            });
        }
    }

    public Long getFisBankRollOrg() {
        // Prefers the current org when it is flagged as a fund org; otherwise takes the first
        // authorized fund org for this form's entity, or null when there is none. beforeBindData
        // uses the result as the preferred default org.
        RequestContext requestContext = RequestContext.get();
        // 取当前组织，且是资金组织
        DynamicObject currentOrg = this.checkCurrentBankOrg();
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
            return currentOrg.getLong("id");
        }
        // 取第一个被授权的资金组织
        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(requestContext.getUserId()), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
            return authorizedBankOrgId.get(0);
        }
        return null;
    }
    //当前组织为资金组织时返回该组织，否则返回空
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        // The org is loaded through the platform cache by the id from the request context.
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        return currentOrg.getBoolean("fisbankroll") ? currentOrg : null;
    }
    
    //对应不同的数据分类显示相应的列
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        //根据查询条件的 数据分类，判断是收款列还是付款列。
        FilterInfo filter = event.getQueryParam().getFilter();
        String dataType = filter.getString("filter_datatype");
        List<AbstractReportColumn> columns = event.getColumns();
        // Only grouped columns are touched; a top-level plain column keeps its visibility. Each
        // child is shown or hidden by its group's field key, so all children of one group share
        // one outcome. Data category A shows groups listed in BillTradeConstant.fieldArr_rec_key;
        // any other value shows those in fieldArr_pay_key.
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup cols = (ReportColumnGroup) column;
                List<AbstractReportColumn> children = cols.getChildren();
                for (AbstractReportColumn child : children) {
                    String key = cols.getFieldKey();
                    // Children are cast to ReportColumn, so the groups are expected to hold only
                    // plain columns, not nested groups.
                    ReportColumn col = (ReportColumn) child;
                    if (dataType.equalsIgnoreCase("A")) {
                        List<String> recList = Arrays.asList(BillTradeConstant.fieldArr_rec_key);
                        if (recList.contains(key)) {
                            col.setHide(false);
                        } else {
                            col.setHide(true);
                        }
                    } else {
                        List<String> payList = Arrays.asList(BillTradeConstant.fieldArr_pay_key);
                        if (payList.contains(key)) {
                            col.setHide(false);
                        } else {
                            col.setHide(true);
                        }
                    }
                }
            }
        }
    }
    
    //报表列超链时的操作
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = (DynamicObject)reportModel.getRowData(rowIndex);
        //检查必填项目
        boolean isNotEmpty = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
                new String[]{"filter_rangequeryway","filter_datatype","filter_billtype","filter_exratetable"});
        if (isNotEmpty) {
            String rangeQueryWay = (String) getModel().getValue("filter_rangequeryway");
            if ("B".equals(rangeQueryWay)) {
                isNotEmpty = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"filter_startperiod","filter_endperiod"});
            } else {
                isNotEmpty = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"filter_startdate","filter_enddate"});
            }
        }
        if (!isNotEmpty) {
            return;
        } else {
            String fieldName = evt.getFieldName();
            List<String> showBillDetailList = Arrays.asList("oriamountrecbill", "oriamountendorse", "oriamountdiscount","oriamountcollect","oriamountbilling","oriamountpayoff", "oriamountpledge","oriamountrlspledge","oriamountenterpool","oriamountoutpool");
            List<String> showReportDetailList = Arrays.asList("originalamount", "oriamountenddate");
            // Clicks on bill-flow amount columns open the bill detail list, the opening and
            // closing balance columns open the detail report, and any other field is ignored.
            if (showBillDetailList.contains(fieldName)) {
                this.showBillDetail(rowData, fieldName);
            } else if (showReportDetailList.contains(fieldName)) {
                this.showReportDetail(rowData, fieldName);
            }
        }
    }
    
    //显示票据明细
    private void showBillDetail(DynamicObject rowData, String fieldName) {
        //需要根据列显示关联的对应的单据，再过滤组织，币种和日期
        QFilter qFilter = new QFilter("1", "=", 1);
        //组织过滤
        long orgId = rowData.getLong("company");
        // qFilter starts as an always-true condition so the company, currency and receipt or
        // payment conditions can be chained onto it. filterMap gathers the same company, rptype
        // and bizdate values and goes to the opened list as its filterMap custom parameter.
        Map<String, Object> filterMap = new HashMap<>(4);
        // A company id of 0 means the row carries no org, so no company condition or filterMap
        // entry is added.
        if (orgId > 0L) {
            qFilter.and(new QFilter("company", "in", new Object[]{orgId}));
            filterMap.put("company", Collections.singletonList(orgId));
        }
        //币别过滤
        DynamicObject currency = rowData.getDynamicObject("orginalcurrency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilter.and(new QFilter("currency.id", "=", currency.getPkValue()));
        }
        //日期过滤
        Date startDate = (Date)getModel().getValue("filter_startdate");
        Date endDate = (Date)getModel().getValue("filter_enddate");
        DynamicObject filter_startperiod = (DynamicObject)getModel().getValue("filter_startperiod");
        DynamicObject filter_endperiod = (DynamicObject)getModel().getValue("filter_endperiod");
        String rangeQueryWay = (String) getModel().getValue("filter_rangequeryway");
        // For range way B the period bounds replace the date filters, and bounds after today are
        // pulled back to today: an end period that closes next month yields an endDate of today.
        if ("B".equals(rangeQueryWay)) {
            startDate = filter_startperiod.getDate("begindate");
            endDate = filter_endperiod.getDate("enddate");
            // 晚于当前日期的期间日期定位为当前日期
            Date currDate = DateUtils.getCurrentDate();
            if(startDate.after(currDate)) {
            	startDate = currDate;
            }
            if(endDate.after(currDate)) {
            	endDate = currDate;
            }
        }
        // endDate passes through DateUtils.getDataFormat before it becomes the upper bound of
        // every bizdate or bizfinishdate range and of filterMap.
        endDate = DateUtils.getDataFormat(endDate, false);
        //进池、出池列不按收付类型过滤
        boolean ispool = "oriamountenterpool".equals(fieldName) || "oriamountoutpool".equals(fieldName);
        //数据分类：A收款，否则付款
        String dataType = (String) getModel().getValue("filter_datatype");
        // filterMap always records rptype, but the two pool columns add no rptype condition to
        // qFilter.
        if ("A".equals(dataType)) {
            filterMap.put("rptype", "receivebill");
            if(!ispool) {
                qFilter.and(new QFilter("rptype", "=", "receivebill"));
            }
        } else {
            filterMap.put("rptype", "paybill");
            if(!ispool) {
                qFilter.and(new QFilter("rptype", "=", "paybill"));
            }
        }
        String billType = rowData.getString("billtype");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        //关联查询票据明细的条件
        showParameter.setBillFormId("cdm_billdetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // bizdate goes into filterMap as two yyyy-MM-dd strings, start first.
        filterMap.put("bizdate", new Object[]{DateUtils.formatString(startDate,"yyyy-MM-dd"), DateUtils.formatString(endDate,"yyyy-MM-dd")});
        showParameter.setCustomParam("filterMap", filterMap);
        // Received bills are the union of two id sets: bill details matched by status, date, draft
        // type and the shared conditions, plus bills taken from successful refund trades finished
        // in the range. Only the refund bills' amounts are passed on as draftBillDetailMap, and
        // the final filter is simply id in the union.
        if ("oriamountrecbill".equals(fieldName)) {
            //过滤得到票据，取交易成功的，已经出账并且交易成功的
            QFilter qFilter_billStatus_rec = getBillTranStatus(false).and("draftbillstatus", "!=", DraftBillStatusEnum.SPLITED.getValue());
            //另取交易处理中或失败的已登记票据
            QFilter qFilter_draftBillStatus = new QFilter("draftbilltranstatus", "in", Arrays.asList("handleing", "failing")).and("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
            // The or widens the status condition before the date, draft type and shared conditions
            // are joined to it.
            qFilter_billStatus_rec.or(qFilter_draftBillStatus);
            QFilter qFilter1 = qFilter_billStatus_rec.and(getBizDateQFilter(startDate, endDate)).and(getDraftTypeQFilter(rowData.getString("billtype"), "cdm_billdetail")).and(qFilter);
            DynamicObjectCollection query1 = QueryServiceHelper.query("cdm_billdetail", "id", qFilter1.toArray());
            Set<Long> ids = query1.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            //转去掉登记后的冲减已收票据
            QFilter qFilter2 = (new QFilter("tradetype", "=", DraftTradeTypeEnum.REFUND.getValue())).and(getBillTranStatus(true)).and(getBizFinishDateQFilter(startDate, endDate)).and(getDraftTypeQFilter(rowData.getString("billtype"), "cdm_drafttradebill")).and(qFilter);
            DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,entrys.draftbill.id draftbillid,entrys.billlogid billlogid,entrys.billamt billamt", qFilter2.toArray());
            Map<Long, BigDecimal> draftBillDetailMap = BillTradeQueryHelper.getDraftBillDetailsMapByDraftTradeBills(draftTradeBills);
            showParameter.getCustomParams().put("draftBillDetailMap", draftBillDetailMap);
            // Keys of the refund map are added to the bill detail ids, so they are draft bill ids;
            // a bill found both ways appears once in the set.
            ids.addAll(draftBillDetailMap.keySet());
            qFilter = new QFilter("id", "in", ids);
        } else if ("oriamountendorse".equals(fieldName)) {
            // Each trade-based column maps to one or more trade types, and setQFilterByTradeType
            // replaces qFilter with an id filter on the bills found in those trades.
            qFilter = this.setQFilterByTradeType(qFilter, showParameter, billType, Collections.singletonList(DraftTradeTypeEnum.ENDORSE.getValue()), startDate, endDate);
        } else if ("oriamountdiscount".equals(fieldName)) {
            qFilter = this.setQFilterByTradeType(qFilter, showParameter, billType, Collections.singletonList(DraftTradeTypeEnum.DISCOUNT.getValue()), startDate, endDate);
        } else if ("oriamountcollect".equals(fieldName)) {
            qFilter = this.setQFilterByTradeType(qFilter, showParameter, billType, Collections.singletonList(DraftTradeTypeEnum.COLLECT.getValue()), startDate, endDate);
        } else if ("oriamountpledge".equals(fieldName)) {
            // Pledge also counts trusteeship trades, and the release column below also counts
            // retrieve trades.
            qFilter = this.setQFilterByTradeType(qFilter, showParameter, billType, Arrays.asList(DraftTradeTypeEnum.PLEDGE.getValue(), DraftTradeTypeEnum.TRUSTEESHIP.getValue()), startDate, endDate);
        } else if ("oriamountrlspledge".equals(fieldName)) {
            qFilter = this.setQFilterByTradeType(qFilter, showParameter, billType, Arrays.asList(DraftTradeTypeEnum.RLSPLEDGE.getValue(), DraftTradeTypeEnum.RETRIEVE.getValue()), startDate, endDate);
        } else if ("oriamountenterpool".equals(fieldName) || "oriamountoutpool".equals(fieldName)) {
            // Pool columns carry the date range into the pool business query; the draft type
            // condition is then added to the returned id filter, which is applied to
            // cdm_billdetail.
            qFilter.and(getBizDateQFilter(startDate, endDate));
            qFilter = this.setQFilterByBusinesstype(qFilter, showParameter, "oriamountenterpool".equals(fieldName) ? BizBusinessTypeEnum.JOIN.getValue() : BizBusinessTypeEnum.OUT.getValue());
            qFilter.and(getDraftTypeQFilter(rowData.getString("billtype"), "cdm_billdetail"));
        } else if ("oriamountbilling".equals(fieldName))  {
        	//过滤得到票据，得到已经出账的
            qFilter.and("draftbillstatus", "!=", DraftBillStatusEnum.SPLITED.getValue()).and(getBillTranStatus(false)).and(getBizDateQFilter(startDate, endDate)).and(getDraftTypeQFilter(rowData.getString("billtype"), "cdm_billdetail"));
        }  else if ("oriamountpayoff".equals(fieldName)) {
            //付票得到已经交易成功的，根据付款日期过滤
            qFilter = this.setQFilterByTradeType(qFilter, showParameter, billType, Collections.singletonList(DraftTradeTypeEnum.PAYOFF.getValue()), startDate, endDate);
        }
        IFormView view = this.getView();
        // The finished qFilter is the only list filter added; the list opens cdm_billdetail
        // through the bos_list form in a new main tab.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        view.showForm(showParameter);
    }
    
    
    private QFilter getBizDateQFilter(Date startDate, Date endDate) {
        // Both bounds are inclusive on bizdate.
        return (new QFilter("bizdate", ">=", startDate)).and("bizdate", "<=", endDate);
    }

    private QFilter getBizFinishDateQFilter(Date startDate, Date endDate) {
        // Trade bills are dated by bizfinishdate rather than bizdate, so trades count by when they
        // finished.
        return (new QFilter("bizfinishdate", ">=", startDate)).and("bizfinishdate", "<=", endDate);
    }

    private QFilter getBillTranStatus(boolean isTradeBill) {
        // Trade bills keep the status on each entry, bill details on the bill itself; both require
        // success.
        if (isTradeBill) {
            return new QFilter("entrys.transtatus", "=", "success");
        } else {
            return new QFilter("draftbilltranstatus", "=", "success");
        }
    }

    private QFilter setQFilterByBusinesstype(QFilter qFilter, ListShowParameter showParameter, String businesstype) {
        // Sums billamt per draft bill over all pool business rows of the given type that meet
        // qFilter: rows (7, 100), (7, 50) and (9, 20) give {7: 150, 9: 20}. The map goes to the
        // list as draftBillDetailMap and the returned filter keeps only ids 7 and 9; the passed
        // qFilter serves only the pool query.
        QFilter qFilter1 = new QFilter("businesstype", "=", businesstype);
        qFilter1.and(qFilter);
        DynamicObjectCollection billPoolBizs = QueryServiceHelper.query("cdm_billpoolbiz", "entryentity.e_draftbill.id draftbillid,entryentity.e_billamt billamt", qFilter1.toArray());
        Map<Long, BigDecimal> draftBillDetailMap = billPoolBizs.stream().collect(Collectors.groupingBy(k -> k.getLong("draftbillid"),
                Collectors.mapping(s -> s.getBigDecimal("billamt"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        showParameter.getCustomParams().put("draftBillDetailMap", draftBillDetailMap);
        return new QFilter("id", "in", draftBillDetailMap.keySet());
    }

    private QFilter setQFilterByTradeType(QFilter qFilter, ListShowParameter showParameter, String billtype, List<String> tradeType, Date startDate, Date endDate) {
        // The and chain is applied to the passed qFilter itself, which then queries
        // cdm_drafttradebill for successful trades of the given types finished in the range with
        // the matching draft type. The bills in those trades become draftBillDetailMap and the
        // returned id filter.
        qFilter.and("tradetype", "in", tradeType).and(getBillTranStatus(true)).and(getBizFinishDateQFilter(startDate, endDate)).and(getDraftTypeQFilter(billtype, "cdm_drafttradebill"));
        DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,entrys.draftbill.id draftbillid,entrys.billlogid billlogid,entrys.billamt billamt", qFilter.toArray());
        Map<Long, BigDecimal> draftBillDetailMap = BillTradeQueryHelper.getDraftBillDetailsMapByDraftTradeBills(draftTradeBills);
        showParameter.getCustomParams().put("draftBillDetailMap", draftBillDetailMap);
        return new QFilter("id", "in", draftBillDetailMap.keySet());
    }

    private QFilter getDraftTypeQFilter(String billTypeStr, String type) {
        // Resolves the row's bill type name to a cdm_billtype record and matches it on
        // drafttype.id for trade bills or draftbilltype.id for bill details. A blank name, a name
        // with no record or any other entity key yields 1 = 1, leaving the query unrestricted by
        // type.
        if (!EmptyUtil.isEmpty(billTypeStr)) {
            DynamicObject billTypeDb = findBillTypeBD(billTypeStr);
            if (EmptyUtil.isNoEmpty(billTypeDb)) {
                switch(type) {
                case "cdm_drafttradebill":
                    return new QFilter("drafttype.id", "=", billTypeDb.getPkValue());
                case "cdm_billdetail":
                    return new QFilter("draftbilltype.id", "=", billTypeDb.getPkValue());
                }
            }
        }
        return QFilter.of("1 = 1");
    }


    //对非联查票据明细的字段，进行下钻
    private void showReportDetail(DynamicObject rowData, String fieldName) {
        //下钻报表的参数同查询条件一致
        FilterInfo toDetailFilter = new FilterInfo();
        // The detail report gets a fresh FilterInfo built from the clicked row and the current
        // model, so it opens with the same org, receipt or payment type, category, base type,
        // currency, rate table and statistics currency.
        long orgId = rowData.getLong("company");
        //资金组织
        if (orgId > 0L) {
            toDetailFilter.addFilterItem("filter_org", new Object[]{orgId});
        }
        //收付类型
        String dataType = (String) this.getModel().getValue("filter_datatype");
        if ("A".equals(dataType)) {
            toDetailFilter.addFilterItem("filter_rptype", "receivebill");
        } else {
            toDetailFilter.addFilterItem("filter_rptype", "paybill");
        }
        //业务类别
        String billType = (String) this.getModel().getValue("filter_billtype");
        if (!ObjectUtils.isEmpty(billType)) {
            toDetailFilter.addFilterItem("filter_billtype", billType);
        }
        //基础单据类型
        String billTypeStr = rowData.getString("billtype");
        if (!ObjectUtils.isEmpty(billTypeStr)) {
            DynamicObject billTypeDb = findBillTypeBD(billTypeStr);
            // A name with no cdm_billtype record is still passed on, as a null base type item,
            // rather than skipped.
            toDetailFilter.addFilterItem("filter_billtypebase", EmptyUtil.isEmpty(billTypeDb) ? null : new Object[]{billTypeDb.getPkValue()});
        }
        //币别
        DynamicObject orginalCurrency = rowData.getDynamicObject("orginalcurrency");
        if (!ObjectUtils.isEmpty(orginalCurrency)) {
            toDetailFilter.addFilterItem("filter_currency", new Object[]{orginalCurrency.getPkValue()});
        }
        Date startDate = (Date)this.getModel().getValue("filter_startdate");
        Date endDate = (Date)this.getModel().getValue("filter_enddate");
        DynamicObject filter_startperiod = (DynamicObject)this.getModel().getValue("filter_startperiod");
        DynamicObject filter_endperiod = (DynamicObject)this.getModel().getValue("filter_endperiod");
        String rangeQueryWay = (String) this.getModel().getValue("filter_rangequeryway");
        // Unlike showBillDetail, period bounds here are not pulled back to today.
        if ("B".equals(rangeQueryWay)) {
            startDate = filter_startperiod.getDate("begindate");
            endDate = filter_endperiod.getDate("enddate");
        }
        //根据字段不同，设置日期范围
        if (!ObjectUtils.isEmpty(startDate) && "originalamount".equals(fieldName)) {
            //  下钻期初 的查询终止日期取开始日期的前一天
            toDetailFilter.addFilterItem("filter_queryenddate", DateUtils.getLastDay(startDate, 1));
        }

        // The closing balance column queries up to the end date itself; the two drill-down columns
        // differ only in this query end date.
        if (!ObjectUtils.isEmpty(endDate) && "oriamountenddate".equals(fieldName)) {
            toDetailFilter.addFilterItem("filter_queryenddate", endDate);
        }
        //设置汇率表
        DynamicObject exratetable = (DynamicObject)this.getModel().getValue("filter_exratetable");
        if (EmptyUtil.isNoEmpty(exratetable)) {
            toDetailFilter.addFilterItem("filter_exratetable", exratetable.getLong("id"));
        }
        //设置统计币种
        DynamicObject statcurrency = (DynamicObject)getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isNoEmpty(statcurrency)) {
            // The statistics currency goes in under filter_reportcurrency, as its id only.
            toDetailFilter.addFilterItem("filter_reportcurrency", statcurrency.getLong("id"));
        }

        IFormView view = this.getView();
        ReportShowParameter parameter = new ReportShowParameter();
        // The filter travels as a Base64 serialized string in the filter custom parameter;
        // queryDetail, the start and end dates and the clicked field are passed alongside.
        parameter.setCustomParam("filter", SerializationUtils.serializeToBase64(toDetailFilter));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("cdm_report_bill_dy_detail");
        parameter.getCustomParams().put("queryDetail", "true");
        //设置联查传递的开始日期和结束日期
        parameter.getCustomParams().put("queryDetail_startdate", startDate);
        parameter.getCustomParams().put("queryDetail_enddate", endDate);
        parameter.getCustomParams().put("queryField", fieldName);
        view.showForm(parameter);
    }
    
    private static DynamicObject findBillTypeBD(String value) {
        // Looks up a bill type by its name through the cache; callers pass the row's billtype
        // text, so rows carry the type name rather than its id.
        QFilter nameQFilter = new QFilter("name", "=", value);
        return TmcDataServiceHelper.loadSingleFromCache("cdm_billtype", new QFilter[]{nameQFilter});
    }

}
