// Stand-in for the host platform: the type of a data set column.
package kd.bos.algo;

import java.io.Serializable;

public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String");

    public static final DataType IntegerType = new DataType("Integer");

    public static final DataType LongType = new DataType("Long");

    public static final DataType BigDecimalType = new DataType("BigDecimal");

    public static final DataType BooleanType = new DataType("Boolean");

    public static final DataType DateType = new DataType("Date");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataType && ((DataType) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
