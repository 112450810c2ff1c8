// Stand-in: the current request's user, org and language (the host sets them).
package kd.bos.context;

import java.util.Locale;

public class RequestContext {
    /**
     * One instance serves all threads here; the platform gives each request its own context.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private Locale lang = Locale.SIMPLIFIED_CHINESE;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Locale getLang() {
        return lang;
    }
}
