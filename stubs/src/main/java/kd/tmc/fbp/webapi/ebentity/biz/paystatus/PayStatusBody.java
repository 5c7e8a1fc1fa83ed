// Stand-in for the shared treasury framework's manual pay-status change body.
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

import java.util.List;

public class PayStatusBody {
    private int totalCount;
    private List<PayStatusDetail> details;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<PayStatusDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayStatusDetail> details) {
        this.details = details;
    }
}
