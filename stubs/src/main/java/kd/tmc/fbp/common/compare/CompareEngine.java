// Stand-in for the shared treasury framework's compare engine: runs a strategy over source and target rows.
package kd.tmc.fbp.common.compare;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.result.CompareResult;

public class CompareEngine {
    private final List<Map<String, Object>> srcDataList;
    private final List<Map<String, Object>> tarDataList;

    public CompareEngine(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        this.srcDataList = srcDataList;
        this.tarDataList = tarDataList;
    }

    public List<CompareResult> compare(ICompareStrategy strategy) {
        return strategy.compare(srcDataList, tarDataList);
    }
}
