// Stand-in for the host platform: a simple field (text, integer, long, decimal, boolean, date).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /**
     * The value a new record holds: "" for text, 0 for numbers, false for booleans, null otherwise.
     */
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
