// Stand-in for the host platform: the rows of a data set job.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DataSetX {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    DataSetX(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(rowMeta, rows, fields);
    }

    public DataSetX union(DataSetX other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSetX(rowMeta, all);
    }

    public DataSet toDataSet() {
        return new DataSet(rowMeta, rows);
    }
}
