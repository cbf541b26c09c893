// Stand-in for the host platform: a data set job, run at once in this process.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {

    public JobSession(String name) {
        // the name only labels the job in the host
    }

    /**
     * Reads the inputs one after another; their rows are typed by the first input's row meta.
     */
    public DataSetX fromInput(Input... inputs) {
        RowMeta rowMeta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            OrmInput ormInput = (OrmInput) input;
            for (DynamicObject record : QueryServiceHelper.query(ormInput.getEntityName(), ormInput.getSelectFields(), ormInput.getFilters())) {
                Object[] values = new Object[rowMeta.getFields().length];
                for (int i = 0; i < values.length; i++) {
                    Field field = rowMeta.getFields()[i];
                    Object value = record.get(field.getName());
                    values[i] = value != null && DataType.BigDecimalType.equals(field.getDataType()) ? new BigDecimal(value.toString()) : value;
                }
                rows.add(values);
            }
        }
        return new DataSetX(rowMeta, rows);
    }
}
