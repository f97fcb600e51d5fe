/*
 * Stand-in for the host platform: the signed-in user and the current org, set by the start.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Sets the signed-in user and the current org, as the host's sign-in does. */
    public static void set(long userId, long orgId) {
        CURRENT.userId = userId;
        CURRENT.orgId = orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
