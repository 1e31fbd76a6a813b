// Stand-in for the Kingdee platform: the request context of this thread, set by the caller.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private final long currUserId;

    private RequestContext(String tenantId, String accountId, long currUserId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    public static RequestContext set(String tenantId, String accountId, long currUserId) {
        RequestContext context = new RequestContext(tenantId, accountId, currUserId);
        CURRENT.set(context);
        return context;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
