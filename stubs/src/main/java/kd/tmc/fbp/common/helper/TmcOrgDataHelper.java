/*
 * Stand-in for the host's treasury framework: the organisations a user may query. Permissions are
 * not modelled: every fund organisation (bos_org.fisbankroll) is authorised.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    /** The ids of the fund organisations, in id order. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        return QueryServiceHelper.query(null, "bos_org", "id", new QFilter("fisbankroll", "=", true).toArray(), "id")
                .stream().map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
