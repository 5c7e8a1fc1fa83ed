// Stand-in for the platform's request context: the user, org, tenant and developer id the host names in its data.
package kd.bos.context;

public class RequestContext {
    /**
     * One context is shared by every thread here, unlike the platform, where each request thread
     * has its own.
     */
    private static RequestContext current = new RequestContext();

    private String tenantId = "";
    private String accountId = "";
    private String userName = "";
    private long currUserId;
    private long orgId;
    private String isv = "kd";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCurrUserId() {
        return currUserId;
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

    /** The developer id the host runs as. */
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
