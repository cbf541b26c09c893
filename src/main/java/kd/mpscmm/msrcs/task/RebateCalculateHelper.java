/*
 * Runs one rebate calculation pass for the given rebate target form. It first sets calculatestatus
 * to "B" on targets whose time window contains the current time and whose status is not already B,
 * C or D. It then loads targets with billstatus "C" and calculatestatus "B" and turns them into
 * RebateTaskInfo objects for RebateEngine. Targets are grouped by policy and by their start, end
 * and modify times, then by the policy parse rule that PolicyParseRuleHelper matches. Each group
 * is cut into batches of at most MAX_CALCULATE_BATCH_SIZE targets, and each batch becomes one task
 * whose KPI ladders are read from the batch's first target.
 */
package kd.mpscmm.msrcs.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msrcs.business.policyparserule.PolicyParseRuleHelper;
import kd.mpscmm.msrcs.common.util.CollectionUtil;
import kd.mpscmm.msrcs.common.util.DateUtil;
import kd.mpscmm.msrcs.common.util.DynamicObjectUtils;
import kd.mpscmm.msrcs.common.util.QueryUtil;
import kd.mpscmm.msrcs.engine.RebateEngine;
import kd.mpscmm.msrcs.engine.enginer.Kpi;
import kd.mpscmm.msrcs.engine.enginer.Ladder;
import kd.mpscmm.msrcs.engine.enginer.RebateTaskInfo;

public class RebateCalculateHelper {

    private static Log logger = LogFactory.getLog(RebateCalculateHelper.class);
    /**
     * Batch size passed to CollectionUtil.splitList when a parse rule group is divided; each
     * resulting batch becomes one RebateTaskInfo.
     */
    private static final int MAX_CALCULATE_BATCH_SIZE = 5000;

    private RebateCalculateHelper() {
    }

    /**
     * 执行返利调度计划
     */
    public static final void executeRebateTask(String rebateTargetFormId) {
        // The status update must come first, because loadRebateTargetArray only selects targets
        // already in status "B".
        updateRebateTargetCalculateStatus(rebateTargetFormId);
        DynamicObject[] targetArray = loadRebateTargetArray(rebateTargetFormId);
        RebateTaskInfo[] rebateTaskArray = buildRebateTaskInfoArray(targetArray, rebateTargetFormId);
        for (RebateTaskInfo rebateTaskInfo : rebateTaskArray) {
            // Tasks run one after another with no catch, so an exception from one task stops the
            // tasks that follow it.
            RebateEngine.execute(rebateTaskInfo);
        }
    }

    /**
     * 根据当前系统时间更新到达计算时间的返利目标计算状态为待计算
     */
    public static final void updateRebateTargetCalculateStatus(String rebateTargetFormId) {
        Date now = KDDateUtils.now();
        // Both time bounds are inclusive, so a target whose endtime equals now is still flagged;
        // targets already in B, C or D keep their status.
        QFilter qf = new QFilter("calculatestatus", "not in", new Object[]{"B", "C", "D"});
        qf.and("endtime", ">=", now);
        qf.and("starttime", "<=", now);
        // Only calculatestatus is loaded because it is the only field changed before saving;
        // nothing is saved when no target matches.
        DynamicObject[] rebateTargetArray = BusinessDataServiceHelper.load(rebateTargetFormId, "calculatestatus", qf.toArray());
        if (rebateTargetArray != null && rebateTargetArray.length > 0) {
            for (DynamicObject rebateTarget : rebateTargetArray) {
                rebateTarget.set("calculatestatus", "B");
            }
            SaveServiceHelper.save(rebateTargetArray);
        }
    }

    public static final DynamicObject[] loadRebateTargetArray(String rebateTargetFormId) {
        // A target flagged "B" whose billstatus is not "C" stays at "B" and is not calculated in
        // this pass.
        QFilter qf = new QFilter("billstatus", "=", "C");
        qf.and("calculatestatus", "=", "B");
        return QueryUtil.load(rebateTargetFormId, qf.toArray());
    }

    public static final RebateTaskInfo[] buildRebateTaskInfoArray(DynamicObject[] rebateTargetArray, String rebateTargetFormId) {
        Map<String, List<DynamicObject>> targetMap = getCalculateTargetMap(rebateTargetArray);
        List<RebateTaskInfo> rebateTaskList = new ArrayList<>(targetMap.size() * 10);
        for (List<DynamicObject> targetList : targetMap.values()) {
            // Each policy/time group is split again by the parse rule matched to its targets.
            Map<DynamicObject, List<DynamicObject>> groupByPolicyParseRuleTargetListMap = PolicyParseRuleHelper.getParseIdTargetDosMap(targetList);
            for (Entry<DynamicObject, List<DynamicObject>> groupByPolicyParseRuleTargetListEntry : groupByPolicyParseRuleTargetListMap.entrySet()) {
                DynamicObject policyParseRule = groupByPolicyParseRuleTargetListEntry.getKey();
                long policyParseRuleId = policyParseRule.getLong("id");
                List<DynamicObject> tempTargetList = groupByPolicyParseRuleTargetListEntry.getValue();
                // A rule id of zero or less means no rule matched; those targets get no task and
                // keep their status.
                if (policyParseRuleId > 0) {
                    for (List<DynamicObject> splitedtargetList : CollectionUtil.splitList(tempTargetList, MAX_CALCULATE_BATCH_SIZE)) {
                        buildRebateTask(rebateTargetFormId, splitedtargetList, rebateTaskList, policyParseRule);
                    }
                } else {
                    // Only the first 100 bill numbers are logged, and " ..." is appended when the
                    // list is longer.
                    String targetNumberStr = String.join(",", tempTargetList.stream().map(r -> r.getString("billno")).limit(100).toArray(String[]::new));
                    String targetNumberStrPostfix = tempTargetList.size() > 100 ? " ..." : "";
                    logger.error(String.format("返利调度计划执行出现错误 : 政策目标(%1$s%2$s)没有查找到匹配的政策解析规则，已退出返利计算。", targetNumberStr, targetNumberStrPostfix));
                }
            }
        }
        return rebateTaskList.stream().toArray(RebateTaskInfo[]::new);
    }

    /**
     * 构建每个返利项任务
     */
    private static final void buildRebateTask(String rebateTargetFormId, List<DynamicObject> targetList,
                                              List<RebateTaskInfo> rebateTaskList, DynamicObject policyParseRule) {
        // An empty batch produces no task.
        if (!CollectionUtils.isEmpty(targetList)) {
            // Ladder type, rebate type, rebate class, currency, header condition and KPIs all come
            // from this first target only; the other targets in the batch contribute only through
            // getRebateFieldTargetIdMap.
            DynamicObject target = targetList.get(0);
            long judgeBasisId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nladdertype");
            long rebateCalcFormulaId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nrebatetype");
            long rebateClassId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "nrebateclass");
            QFilter condition = PolicyParseRuleHelper.buildConditionMatchHeaderFilter(policyParseRule, target);
            long currencyId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "currency");
            RebateTaskInfo rebateTaskInfo = RebateTaskInfo.newInstance(rebateTargetFormId, condition, rebateClassId, judgeBasisId, rebateCalcFormulaId, currencyId);

            rebateTaskInfo.setKpiList(buildKpiList(target, policyParseRule));
            rebateTaskInfo.setRebateObjectIds(PolicyParseRuleHelper.getRebateFieldTargetIdMap(policyParseRule, targetList));
            rebateTaskList.add(rebateTaskInfo);
        }
    }

    /**
     * 构建返利项指标信息
     */
    private static final List<Kpi> buildKpiList(DynamicObject target, DynamicObject policyParseRule) {
        String calScopeType = target.getString("calscopetype");
        Map<String, String> sourceFieldEntryKeyMap = PolicyParseRuleHelper.getSourceFieldEntryKeyMap(target);
        List<Kpi> kpiList = new ArrayList<>(0);
        // Any calscopetype other than "A" or "B", including null, leaves the KPI list empty, so
        // the task carries no KPIs.
        if ("A".equals(calScopeType)) { // 整单阶梯计量
            kpiList = buildCalAllTargetKpiList(target, sourceFieldEntryKeyMap, policyParseRule);
        } else if ("B".equals(calScopeType)) { // 分组阶梯计量
            kpiList = buildCalGroupTargetKpiList(target, sourceFieldEntryKeyMap, policyParseRule);
        }
        return kpiList;
    }

    /**
     * 构建分组阶梯计量
     */
    private static final List<Kpi> buildCalGroupTargetKpiList(DynamicObject target,
                                                              Map<String, String> sourceFieldEntryKeyMap, DynamicObject policyParseRule) {
        String ladderIdentifier = "itemformulaentity";
        DynamicObjectCollection entries = target.getDynamicObjectCollection(ladderIdentifier);
        List<Kpi> kpiList = new ArrayList<>(entries.size());
        if (!CollectionUtils.isEmpty(entries)) {
            // Entries with group values 1, 1 and 2 give two KPIs: one with two ladders and one
            // with one. The order of KPIs follows the map's iteration order, not the order of the
            // entries.
            Map<Integer, List<DynamicObject>> map = entries.stream().collect(Collectors.groupingBy(r -> r.getInt("group")));
            for (Entry<Integer, List<DynamicObject>> entry : map.entrySet()) {
                Kpi kpi = Kpi.newGroupInstance(entry.getKey());
                kpi.setLadderIdentifier(ladderIdentifier);
                List<DynamicObject> groupedEntryList = entry.getValue();
                List<Ladder> ladderList = new ArrayList<>(groupedEntryList.size());
                for (DynamicObject groupedEntry : groupedEntryList) {
                    // Only the conditongroup of the first entry that yields a non-null condition
                    // is used for the group; later entries' condition groups are ignored.
                    if (kpi.getGroupCondition() == null) {
                        QFilter groupCondition = PolicyParseRuleHelper.buildConditionMatchConditionGroupFilter(policyParseRule, DynamicObjectUtils.getDynamicObjectLPkValue(groupedEntry, "conditongroup"));
                        kpi.setGroupCondition(groupCondition);
                    }
                    ladderList.add(buildLadder(groupedEntry, sourceFieldEntryKeyMap));
                }
                kpi.setLadderList(ladderList);
                kpiList.add(kpi);
            }
        }
        return kpiList;
    }

    /**
     * 构建整单阶梯计量
     */
    private static final List<Kpi> buildCalAllTargetKpiList(DynamicObject target,
                                                            Map<String, String> sourceFieldEntryKeyMap, DynamicObject policyParseRule) {
        String ladderIdentifier = "formulaentity";
        List<Kpi> kpiList = new ArrayList<>(1);
        // All rows of formulaentity go into a single KPI that has no group number.
        List<DynamicObject> entryList = target.getDynamicObjectCollection(ladderIdentifier).stream().collect(Collectors.toList());
        Kpi kpi = new Kpi();
        kpi.setLadderIdentifier(ladderIdentifier);
        // The KPI's condition comes from the target's item range entry instead of a condition
        // group.
        QFilter groupCondition = PolicyParseRuleHelper.buildConditionMatchItemRangeEntryFilter(policyParseRule, target);
        kpi.setGroupCondition(groupCondition);
        List<Ladder> ladderList = new ArrayList<>(entryList.size());
        // Header values are computed once and merged into every ladder, overwriting any entry
        // value that has the same key.
        Map<String, Object> headLadder = buildHeadLadder(target, sourceFieldEntryKeyMap);
        for (DynamicObject entry : entryList) {
            Ladder ladder = buildLadder(entry, sourceFieldEntryKeyMap);
            buildHeadLadder(ladder, headLadder);
            ladderList.add(ladder);
        }
        kpi.setLadderList(ladderList);
        kpiList.add(kpi);
        return kpiList;
    }

    /**
     * 将单头阶梯字段属性信息添加到阶梯中
     */
    private static final void buildHeadLadder(Ladder ladder, Map<String, Object> headLadder) {
        // A null ladder or an empty header map leaves the ladder unchanged.
        if (ladder != null && !CollectionUtils.isEmpty(headLadder)) {
            for (Entry<String, Object> headLadderEntry : headLadder.entrySet()) {
                ladder.put(headLadderEntry.getKey(), headLadderEntry.getValue());
            }
        }
    }

    /**
     * 挑选出单头阶梯的计量阶梯字段属性
     */
    private static final Map<String, Object> buildHeadLadder(DynamicObject target, Map<String, String> sourceFieldEntryKeyMap) {
        // An empty map is returned when the target is null or no source fields are mapped.
        Map<String, Object> headLadder = new HashMap<>(0);
        if (target != null && !CollectionUtils.isEmpty(sourceFieldEntryKeyMap)) {
            headLadder = new HashMap<>(sourceFieldEntryKeyMap.size());
            for (Entry<String, String> sourceFieldEntryKeyEntry : sourceFieldEntryKeyMap.entrySet()) {
                // A source field whose entry key is empty lives on the target header. For example,
                // {"qty":"formulaentity","base":""} yields {"base": target.get("base")}.
                if (StringUtils.isEmpty(sourceFieldEntryKeyEntry.getValue())) {
                    String ladderKey = sourceFieldEntryKeyEntry.getKey();
                    Object ladderValue = target.get(ladderKey);
                    headLadder.put(ladderKey, ladderValue);
                }
            }
        }
        return headLadder;
    }

    /**
     * 构建一行阶梯值信息
     */
    private static final Ladder buildLadder(DynamicObject entityObject, Map<String, String> sourceFieldEntryKeyMap) {
        // Every property of the row whose name is a key of the map is copied, even when its value
        // is null; mapped names that the row lacks are skipped.
        DataEntityPropertyCollection properties = entityObject.getDynamicObjectType().getProperties();
        Ladder ladder = new Ladder();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (sourceFieldEntryKeyMap.containsKey(propertyName)) {
                ladder.put(property.getName(), entityObject.get(property.getName()));
            }
        }
        return ladder;
    }

    /**
     * 按 政策、开始时间、结束时间、修改时间，将返利目标进行分组
     */
    private static final Map<String, List<DynamicObject>> getCalculateTargetMap(DynamicObject[] targetArray) {
        // The grouping key joins the policy id and the formatted start, end and modify times with
        // "#". Two targets of policy 1001 that differ only in modifytime therefore land in
        // separate groups and separate tasks.
        if (targetArray != null && targetArray.length > 0) {
            return Arrays.stream(targetArray).collect(
                    Collectors.groupingBy(r -> String.join("#",
                            String.valueOf(DynamicObjectUtils.getDynamicObjectLPkValue(r, "policy")),
                            DateUtil.getDateTimeFormat(r.getDate("starttime")),
                            DateUtil.getDateTimeFormat(r.getDate("endtime")),
                            DateUtil.getDateTimeFormat(r.getDate("modifytime")))));
        }
        // A null or empty input yields an empty map, so buildRebateTaskInfoArray returns an empty
        // array and no engine call is made.
        return new HashMap<>(0);
    }

}
