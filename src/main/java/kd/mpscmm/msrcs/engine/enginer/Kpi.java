/*
 * Serializable description of one rebate indicator: the ladder entry key, a group filter, the
 * ladder rows and a group number. The no-argument constructor yields group 0. newGroupInstance
 * sets another number, which has no setter and so stays fixed after creation.
 */
package kd.mpscmm.msrcs.engine.enginer;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 返利指标：一组阶梯及其过滤条件
 */
public class Kpi implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 阶梯分录标识
     */
    private String ladderIdentifier;

    /**
     * 分组过滤条件（返利模型字段）
     */
    private QFilter groupCondition;

    /**
     * 阶梯列表
     */
    private List<Ladder> ladderList;

    /**
     * 阶梯组号，整单为 0
     */
    private Integer groupNo = 0;

    /**
     * 整单阶梯指标（组号 0）
     */
    public Kpi() {
    }

    /**
     * 分组阶梯指标
     */
    public static Kpi newGroupInstance(int group) {
        // Starts from the no-argument constructor, so the other fields stay null until their
        // setters run.
        Kpi kpi = new Kpi();
        kpi.groupNo = group;
        return kpi;
    }

    public String getLadderIdentifier() {
        return ladderIdentifier;
    }

    public void setLadderIdentifier(String ladderIdentifier) {
        this.ladderIdentifier = ladderIdentifier;
    }

    public QFilter getGroupCondition() {
        return groupCondition;
    }

    public void setGroupCondition(QFilter groupCondition) {
        this.groupCondition = groupCondition;
    }

    public List<Ladder> getLadderList() {
        return ladderList;
    }

    public void setLadderList(List<Ladder> ladderList) {
        this.ladderList = ladderList;
    }

    /**
     * Boxed, but never null as created by either path.
     */
    public Integer getGroupNo() {
        return groupNo;
    }
}
