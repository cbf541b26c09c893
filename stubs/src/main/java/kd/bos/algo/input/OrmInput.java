// Stand-in for the host platform: rows of an entity query as a data set input.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

/**
 * The name only labels the input in the host's job; here the rows are read by JobSession.
 */
public class OrmInput implements Input {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    private final String selectFields;

    private final QFilter[] filters;

    private final RowMeta rowMeta;

    public OrmInput(String name, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
