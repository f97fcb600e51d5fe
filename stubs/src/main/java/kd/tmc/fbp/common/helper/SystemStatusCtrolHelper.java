/*
 * Stand-in for the host's treasury framework: an organisation's cash management initialisation
 * (cas_cashmgtinit).
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SystemStatusCtrolHelper {

    /** The org's cas_cashmgtinit record with its references loaded, or null. */
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        return TmcDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", new QFilter("org", "=", orgId).toArray());
    }
}
