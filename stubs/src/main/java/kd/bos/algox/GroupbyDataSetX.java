// Stand-in for the host platform: the rows of a data set job grouped by fields.
package kd.bos.algox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

public class GroupbyDataSetX {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private final String[] fields;

    GroupbyDataSetX(RowMeta rowMeta, List<Object[]> rows, String[] fields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.fields = fields;
    }

    /**
     * Runs the function on each group, in the order the groups are first met. As a worker would, the job runs a
     * copy of the function made by serialization, so what it holds must be Serializable.
     */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row[rowMeta.getFieldIndex(field)]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(Arrays.copyOf(row, row.length)));
        }
        GroupReduceFunction worker = copy(function);
        List<Object[]> result = new ArrayList<>();
        for (List<RowX> group : groups.values()) {
            worker.reduce(group, row -> result.add(row.values()));
        }
        return new DataSetX(worker.getResultRowMeta(), result);
    }

    private static GroupReduceFunction copy(GroupReduceFunction function) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(function);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (GroupReduceFunction) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("reduce function cannot be sent to the job: " + e, e);
        }
    }
}
