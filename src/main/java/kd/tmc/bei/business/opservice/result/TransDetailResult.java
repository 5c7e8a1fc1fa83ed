/*
 * Result of one page of a transaction-detail download: the error, the bank's counts and progress,
 * the page's details and what was saved.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * Holds one page's outcome of a detail download as separate fields that are set and read
 * independently. Nothing links the fields, so an error message and page data can be set at the
 * same time. ErrorInfoHelper.convertErrorInfos reads only errMsg and turns each result with a
 * non-blank message into an error.
 */
public class TransDetailResult {
    private String errMsg;
    /**
     * The three primitives start as false and 0 until they are set, while the lists and the map
     * start null. A result that never had them set therefore returns null from those getters.
     */
    private boolean timeOut;
    private int totalCount;
    private int progress;
    private List<String> detailIds;
    private List<Detail> details;
    private Map<String, Object> matchMap;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<String> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<String> detailIds) {
        this.detailIds = detailIds;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public Map<String, Object> getMatchMap() {
        return matchMap;
    }

    public void setMatchMap(Map<String, Object> matchMap) {
        this.matchMap = matchMap;
    }
}
