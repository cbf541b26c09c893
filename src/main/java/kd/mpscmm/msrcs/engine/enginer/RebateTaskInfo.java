/*
 * Holds the settings of one rebate calculation task and loads the data that depends on them.
 * newInstance fills the ids and the filter. setRebateClassId(long) also loads the rebate class to
 * derive the scheme id and the rebate object field id. The factor engine and the currency are
 * loaded on first request and cached. The policy parse object is looked up from the first entry of
 * rebateObjectIds, so that map must be filled before getFactorEngine or getPolicyParseObject is
 * called.
 */
package kd.mpscmm.msrcs.engine.enginer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msrcs.business.RebateClassServiceHelper;
import kd.mpscmm.msrcs.business.RebateFactorServiceHelper;
import kd.mpscmm.msrcs.business.policyparserule.PolicyParseRuleHelper;
import kd.mpscmm.msrcs.common.model.Factor;
import kd.mpscmm.msrcs.common.model.PolicyParser;
import kd.mpscmm.msrcs.common.model.RebateClass;
import kd.mpscmm.msrcs.engine.common.FactorEngine;

/**
 * 返利单规则设置信息
 *
 */
public class RebateTaskInfo implements Serializable{


    /**
     * Has no setter; it is filled only by setRebateClassId(long) from the loaded rebate class.
     */
    private long _rebateSchemeId;

    /*
     * 反冲目标单
     */
    private String rebateTargetFormId;

    /*
     * 计算依据
     */
    private long judgeBasisId;

    /*
     * 计算公式id
     */
    private long rebateCalcFormulaId;

    //规则类别id
    private long rebateClassId;

    //业务对象id字段标识
    private String _rebateObjectFieldId;

    //要素取值器
    private FactorEngine _factorEnginer;

    //指标列表
    private List<Kpi> kpiList;

    /**
     * Assigned only in newInstance; getCurrency loads the currency record from it on demand.
     */
    private long currencyId;

    private DynamicObject _currency;


    //过滤条件
    private QFilter condition;

    //反利组织或个人或发放点过滤条件
    private Map<String,Long> rebateObjectIds = new HashMap<>();

    /**
     * setRebateClassId is called here with a primitive long, so the long overload runs and the
     * rebate class lookup fills the scheme id and object field id.
     */
    public static final RebateTaskInfo newInstance(String rebateTargetFormId,QFilter condition
            ,long rebateClassId,long judgeBasisId,long rebateCalcFormulaId,long currencyId) {
        RebateTaskInfo rebateCalcTaskInfo = new RebateTaskInfo();
        rebateCalcTaskInfo.setCondition(condition);
        rebateCalcTaskInfo.setRebateClassId(rebateClassId);
        rebateCalcTaskInfo.setJudgeBasisId(judgeBasisId);
        rebateCalcTaskInfo.setRebateCalcFormulaId(rebateCalcFormulaId);
        rebateCalcTaskInfo.setRebateClassId(rebateClassId);
        rebateCalcTaskInfo.setRebateTargetFormId(rebateTargetFormId);
        rebateCalcTaskInfo.currencyId = currencyId;
        return rebateCalcTaskInfo;
    }

    public Map<String, Long> getRebateObjectIds() {
        return rebateObjectIds;
    }

    public void setRebateObjectIds(Map<String, Long> rebateObjectIds) {
        this.rebateObjectIds = rebateObjectIds;
    }

    /**
     * A repeated rebate object id replaces the earlier target id.
     */
    public void addRebateObjectId(String rebateObjectId, Long rebateTargetId) {
        rebateObjectIds.put(rebateObjectId,rebateTargetId);
    }

    public long getRebateSchemeId() {
        return _rebateSchemeId;
    }

    public List<Kpi> getKpiList() {
        return kpiList;
    }

    public void setKpiList(List<Kpi> kpiList) {
        this.kpiList = kpiList;
    }

    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(QFilter condition) {
        this.condition = condition;
    }

    public Long getRebateClassId() {
        return rebateClassId;
    }

    /**
     * Unlike the long overload, this only stores the id and leaves the scheme id and object field
     * id unchanged. A null argument throws on unboxing.
     */
    public void setRebateClassId(Long rebateClassId) {
        this.rebateClassId = rebateClassId;
    }

    public String getRebateTargetFormId() {
        return rebateTargetFormId;
    }

    public void setRebateTargetFormId(String rebateTargetFormId) {
        this.rebateTargetFormId = rebateTargetFormId;
    }

    public final String getRebateObjectFieldId() {
        return _rebateObjectFieldId;
    }

    /**
     * Built once and cached, so later changes to rebateObjectIds do not rebuild it. Factor keys
     * are parsed from each calc factor's "sourcecolid" as longs; a non-numeric value throws
     * NumberFormatException.
     */
    public FactorEngine getFactorEngine() {
        if(_factorEnginer == null) {
            DynamicObject dataObject = getPolicyParseObject();
            PolicyParser policyParser = new PolicyParser(dataObject);
            List<DynamicObject> calcFactorList = policyParser.getCalcFactorList();
            Object[] factorPks = calcFactorList.stream().map(v->Long.parseLong(v.getString("sourcecolid"))).toArray();
            List<Factor> factors = RebateFactorServiceHelper.getFactorList(factorPks);
            _factorEnginer = new FactorEngine(factors,calcFactorList);
        }
        return _factorEnginer;
    }

    /**
     * 获取反利组织对应的政策解析对象
     */
    public final DynamicObject getPolicyParseObject() {
        if (this.rebateObjectIds == null || this.rebateObjectIds.isEmpty()) {
            return null;
        }
        // Only the value of the first map entry is used. With a HashMap, "first" follows hash
        // iteration order, not insertion order, so with several entries the chosen one is not the
        // first one added.
        return  PolicyParseRuleHelper.getPolicParseData(rebateObjectIds.entrySet().iterator().next().getValue());
    }

    public final long getJudgeBasisId() {
        return judgeBasisId;
    }

    public void setJudgeBasisId(long judgeBasisId) {
        this.judgeBasisId = judgeBasisId;
    }

    public final long getRebateCalcFormulaId() {
        return rebateCalcFormulaId;
    }

    public void setRebateCalcFormulaId(long rebateCalcFormulaId) {
        this.rebateCalcFormulaId = rebateCalcFormulaId;
    }

    /**
     * Loads the rebate class on every call to keep the object field id and scheme id in step with
     * the class id.
     */
    public void setRebateClassId(long rebateClassId) {
        this.rebateClassId = rebateClassId;
        RebateClass rebateClass = new RebateClass(RebateClassServiceHelper.getRebateClass(rebateClassId));
        this._rebateObjectFieldId = rebateClass.getRebateObjectFieldId();
        this._rebateSchemeId = rebateClass.getRebateSchemeId();
    }

    public DynamicObject getCurrency() {
        // Loaded from bd_currency on the first call and reused afterwards.
        if(_currency ==null) {
            _currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
        }
        return _currency;
    }
}
