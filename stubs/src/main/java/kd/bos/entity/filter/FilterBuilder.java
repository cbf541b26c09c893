// Stand-in for the host platform: turns a FilterCondition into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    /** ANDs the rows in order; no rows gives no filter. */
    public void buildFilter() {
        qFilter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (qFilter == null) {
                qFilter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            } else {
                qFilter.and(row.getFieldName(), row.getCompareType(), row.getValue());
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
