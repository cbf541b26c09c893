/*
 * Wraps a rebate output configuration object. The two target-form getters throw a business
 * exception when their reference is unset. The remaining methods read the "botpentry" rows that
 * map source fields to target fields. They select rows by the handtype code: "a" for bill-unique,
 * "b" for row-unique and "c" for row-unique summed fields. Two methods locate the row that carries
 * the calculated result, and each returns the first match in entry order.
 */
package kd.mpscmm.msrcs.common.model;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

/**
 * 返利输出
 */
public class RebateOutput {

    /**
     * 返利输出dataObject
     */
    public final DynamicObject rebateOutputObject;

    public RebateOutput (DynamicObject rebateOutputObject) {

        this.rebateOutputObject = rebateOutputObject;

    }

    /**
     * 获取输出目标formId
     *
     * @return 输出目标
     */
    public final String getOutTargetFormId () {
        DynamicObject targetObject = this.rebateOutputObject.getDynamicObject("output");
        if (null == targetObject) {
            // Fails early with a business error rather than returning null, so callers can rely on
            // a target form id.
            throw new KDBizException("未设置返利输出目标");
        }
        // The referenced object's primary key must be a String, since it is cast directly.
        return (String) targetObject.getPkValue();
    }

    /**
     * 获取政策对象
     *
     * @return 政策对象
     */
    public final String getSrcPolicyTargetFormId () {
        DynamicObject targetObject = this.rebateOutputObject.getDynamicObject("policytarget");
        if (null == targetObject) {
            // Same rule as the output target: an unset policy object aborts with a business error.
            throw new KDBizException("未设置政策对象");
        }
        return (String) targetObject.getPkValue();
    }

    /**
     * 数据推送单据结果表单entry
     *
     * @return dataObject
     */
    public final DynamicObjectCollection getBotpCollection () {
        // Returns the live entry collection, so changes made through it affect the wrapped object.
        return this.rebateOutputObject.getDynamicObjectCollection("botpentry");
    }

    /**
     * 获取单据唯一字段的Tid
     *
     * @return Tid集合
     */
    public final List<String> getBillUniqueField () {
        // handtype is compared case-insensitively; each "a" row contributes its tid, in entry
        // order.
        return this.rebateOutputObject.getDynamicObjectCollection("botpentry").stream()
                                      .filter(p -> p.getString("handtype").equalsIgnoreCase("a"))
                                      .map(v -> v.getString("tid"))
                                      .collect(Collectors.toList());
    }

    /**
     * Selects the same "a" rows as getBillUniqueField but returns the whole rows instead of their
     * tid.
     */
    public final List<DynamicObject> getBillUniqueBotpProperties () {
        return this.rebateOutputObject.getDynamicObjectCollection("botpentry").stream()
                                      .filter(p -> p.getString("handtype").equalsIgnoreCase("a"))
                                      .collect(Collectors.toList());
    }

    /**
     * Rows with handtype "b", returned whole.
     */
    public final List<DynamicObject> getRowUniqueField () {
        return this.rebateOutputObject.getDynamicObjectCollection("botpentry").stream()
                                      .filter(p -> p.getString("handtype").equalsIgnoreCase("b"))
                                      .collect(Collectors.toList());
    }

    /**
     * Rows with handtype "c", returned whole.
     */
    public final List<DynamicObject> getRowUniqueSumField () {
        return this.rebateOutputObject.getDynamicObjectCollection("botpentry").stream()
                                      .filter(p -> p.getString("handtype").equalsIgnoreCase("c"))
                                      .collect(Collectors.toList());
    }

    /**
     * 获取计算结果的字段
     *
     * @return 字段名
     */
    public final String getTargetResultFieldName () {
        // 目前计算结果只能一行
        DynamicObjectCollection botpEntryCollection = this.rebateOutputObject.getDynamicObjectCollection("botpentry");
        for (DynamicObject botpProperty : botpEntryCollection) {
            String valueType = botpProperty.getString("valuetype");
            String sourceFieldType = botpProperty.getString("sourcefieldtype");
            String sid = botpProperty.getString("sid");
            // A result row needs valuetype "0", sourcefieldtype "D" and a sid equal to the calc
            // result key; only the first such row counts.
            if (valueType.equalsIgnoreCase("0") && sourceFieldType.equalsIgnoreCase("D") && sid.equalsIgnoreCase(CustomField.getCalcResultKey())) {
                return botpProperty.getString("tid");
            }
        }
        // An empty string, not null, signals that no result row is configured.
        return "";
    }

    public final DynamicObject getTargetResultSettingObject () {
        // 目前计算结果只能一行
        DynamicObjectCollection botpEntryCollection = this.rebateOutputObject.getDynamicObjectCollection("botpentry");
        for (DynamicObject botpProperty : botpEntryCollection) {
            String valueType = botpProperty.getString("valuetype");
            String sourceFieldType = botpProperty.getString("sourcefieldtype");
            String sid = botpProperty.getString("sid");
            // Uses the same match as getTargetResultFieldName but returns the whole row, or null
            // when none matches.
            if (valueType.equalsIgnoreCase("0") && sourceFieldType.equalsIgnoreCase("D") && sid.equalsIgnoreCase(CustomField.getCalcResultKey())) {
                return botpProperty;
            }
        }
        return null;
    }

    public DynamicObject getRebateOutputObject () {
        return this.rebateOutputObject;
    }
}
