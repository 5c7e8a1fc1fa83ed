// Stand-in for the shared treasury framework's compare strategy: matches source rows with target rows.
package kd.tmc.fbp.common.compare;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.result.CompareResult;

public interface ICompareStrategy {
    List<CompareResult> compare(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList);
}
