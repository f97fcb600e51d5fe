/*
 * Organisation lookups of the bill reports: the organisations a query selects (directly or by an
 * org view), the fund organisations the user is authorised for in the cdm app, and an
 * organisation's base currency from its cash management initialisation.
 */
package kd.tmc.cdm.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OrgHelper {

    public static List<Long> getQueryOrgIds(ReportQueryParam param) {
        return getQueryOrgIds(param, "filter_org", "filter_orgview");
    }

    /**
     * The ids of the selected orgs (orgKey, a collection of bos_org records); when none are
     * selected and viewKey holds an org view (a record or its id), the orgs of that view.
     */
    public static List<Long> getQueryOrgIds(ReportQueryParam param, String orgKey, String viewKey) {
        FilterInfo filter = param.getFilter();
        Object orgs = filter.getValue(orgKey);
        List<Long> orgIds = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(orgs)) {
            for (Object org : (Collection<?>) orgs) {
                orgIds.add(((DynamicObject) org).getLong("id"));
            }
            return orgIds;
        }
        Object view = filter.getValue(viewKey);
        if (EmptyUtil.isNoEmpty(view)) {
            Object viewId = view instanceof DynamicObject ? ((DynamicObject) view).getPkValue() : view;
            orgIds = getIdList(QueryServiceHelper.query(null, "bos_org_structure", "org as id",
                    new QFilter("view", "=", viewId).toArray(), "id"));
        }
        return orgIds;
    }

    /** The fund orgs the user is authorised for on the entity and permission item, in the cdm app. */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String entity, String permItem) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, "cdm", entity, permItem);
    }

    /** Those orgs as bos_org rows (id, name), in the same order. */
    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String entity, String permItem) {
        List<Long> orgIds = getAuthorizedBankOrgId(userId, entity, permItem);
        return QueryServiceHelper.query(null, "bos_org", "id,name", new QFilter("id", "in", orgIds).toArray(), "id");
    }

    /** The "id" of each row. */
    public static List<Long> getIdList(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The currency of the org's cash management initialisation, or null. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject init = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        return init == null ? null : init.getDynamicObject("currency");
    }
}
