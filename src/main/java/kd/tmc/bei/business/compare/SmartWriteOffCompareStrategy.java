/*
 * The write-off matching strategy: each rule group (one rule entry, in order) matches the
 * transaction details (source rows) and bills (target rows) its id sets allow and that earlier
 * groups left unmatched. A source and a target agree when every rule of the group holds: equal,
 * within a tolerance, dates within a number of days, or text alike (1: one contains the other,
 * -1: one ends with the other, 0: one starts with the other); a missing value holds when the rule
 * lets nulls match. Amount rules decide the amounts: one to one pairs a source with the one target
 * that agrees with it (the first of several only when the group allows several), one to many
 * takes all targets agreeing with a source when their amounts add up to the source's, many to one
 * the other way round.
 */
package kd.tmc.bei.business.compare;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.compare.ICompareStrategy;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchRelEnum;

public class SmartWriteOffCompareStrategy implements ICompareStrategy {

    private final List<CompareRuleGroup> compareRuleGroups;

    public SmartWriteOffCompareStrategy(List<CompareRuleGroup> compareRuleGroups) {
        this.compareRuleGroups = compareRuleGroups;
    }

    @Override
    public List<CompareResult> compare(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        List<CompareResult> results = new ArrayList<>(10);
        Set<Object> usedSrc = new HashSet<>();
        Set<Object> usedTar = new HashSet<>();
        for (CompareRuleGroup group : compareRuleGroups) {
            List<Map<String, Object>> sources = srcDataList.stream()
                    .filter(row -> group.getSrcIdSet().contains(row.get("id")) && !usedSrc.contains(row.get("id"))).collect(Collectors.toList());
            List<Map<String, Object>> targets = tarDataList.stream()
                    .filter(row -> group.getTarIdSet().contains(row.get("id")) && !usedTar.contains(row.get("id"))).collect(Collectors.toList());
            MatchRelEnum rel = MatchRelEnum.getByValue(group.getMatchRel());
            boolean many = rel == MatchRelEnum.MANY_TO_ONE;
            if (rel != MatchRelEnum.ONE_TO_ONE && rel != MatchRelEnum.ONE_TO_MANY && !many) {
                continue;
            }
            for (Map<String, Object> one : many ? targets : sources) {
                if ((many ? usedTar : usedSrc).contains(one.get("id"))) {
                    continue;
                }
                List<Map<String, Object>> agreeing = new ArrayList<>();
                for (Map<String, Object> other : many ? sources : targets) {
                    if (!(many ? usedSrc : usedTar).contains(other.get("id"))
                            && holds(group, many ? other : one, many ? one : other, rel == MatchRelEnum.ONE_TO_ONE)) {
                        agreeing.add(other);
                    }
                }
                if (agreeing.isEmpty() || rel == MatchRelEnum.ONE_TO_ONE && agreeing.size() > 1 && !Boolean.TRUE.equals(group.getEnableMultiRes())) {
                    continue;
                }
                if (rel == MatchRelEnum.ONE_TO_ONE) {
                    agreeing = agreeing.subList(0, 1);
                } else if (!amountsAddUp(group, one, agreeing, many)) {
                    continue;
                }
                Set<Object> oneId = new LinkedHashSet<>();
                oneId.add(one.get("id"));
                Set<Object> otherIds = agreeing.stream().map(row -> row.get("id")).collect(Collectors.toCollection(LinkedHashSet::new));
                (many ? usedTar : usedSrc).addAll(oneId);
                (many ? usedSrc : usedTar).addAll(otherIds);
                results.add(many ? new CompareResult(otherIds, oneId, group.getRuleId()) : new CompareResult(oneId, otherIds, group.getRuleId()));
            }
        }
        return results;
    }

    /**
     * Every rule holds for the pair; amount rules are left to the sum check unless pairs are
     * matched one to one.
     */
    private static boolean holds(CompareRuleGroup group, Map<String, Object> src, Map<String, Object> tar, boolean withAmounts) {
        for (CompareRule rule : group.getCompareRuleList()) {
            if ((withAmounts || !rule.isAmountMatch()) && !holds(rule, src.get(rule.getPropNameSrc()), tar.get(rule.getPropNameTgt()))) {
                return false;
            }
        }
        return true;
    }

    /** For each amount rule, the other side's amounts add up to the one side's amount. */
    private static boolean amountsAddUp(CompareRuleGroup group, Map<String, Object> one, List<Map<String, Object>> others, boolean many) {
        for (CompareRule rule : group.getCompareRuleList()) {
            if (rule.isAmountMatch()) {
                BigDecimal sum = others.stream().map(row -> number(row.get(many ? rule.getPropNameSrc() : rule.getPropNameTgt())))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                if (sum.compareTo(number(one.get(many ? rule.getPropNameTgt() : rule.getPropNameSrc()))) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean holds(CompareRule rule, Object src, Object tar) {
        boolean srcEmpty = src == null || String.valueOf(src).trim().isEmpty();
        boolean tarEmpty = tar == null || String.valueOf(tar).trim().isEmpty();
        if (srcEmpty && tarEmpty) {
            return Boolean.TRUE.equals(rule.getAllNullMatch());
        }
        if (srcEmpty || tarEmpty) {
            return rule.isNullMatch();
        }
        String a = String.valueOf(src);
        String b = String.valueOf(tar);
        int extra = rule.getExtraVal() == null ? 0 : new BigDecimal(rule.getExtraVal().toString()).intValue();
        switch (rule.getSymbol()) {
            case TOLERANCE:
                return number(src).subtract(number(tar)).abs().compareTo(new BigDecimal(String.valueOf(rule.getExtraVal()))) <= 0;
            case DATE_DIFF:
                return Math.abs(ChronoUnit.DAYS.between(LocalDate.parse(a.substring(0, 10)), LocalDate.parse(b.substring(0, 10)))) <= extra;
            case STR_MATCH:
                return extra == 1 ? a.contains(b) || b.contains(a) : extra == -1 ? a.endsWith(b) || b.endsWith(a) : a.startsWith(b) || b.startsWith(a);
            default:
                return src instanceof Number && tar instanceof Number ? number(src).compareTo(number(tar)) == 0 : a.equals(b);
        }
    }

    private static BigDecimal number(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
