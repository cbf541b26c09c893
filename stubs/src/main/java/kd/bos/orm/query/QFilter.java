// Stand-in for the host platform: a query condition, "property cp value" and the conditions ANDed to it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.impl.MemoryStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.and(nest.getFilter().copy());
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The withOr argument is ignored: this stub has no or(), so every nest is an AND, unlike the
     * platform's QFilter, which also takes OR nests.
     */
    public List<QFilterNest> getNests(boolean withOr) {
        return nests;
    }

    /**
     * Whether a row passes this condition and all ANDed ones; valueOf reads a property path of the row.
     */
    public boolean test(Function<String, Object> valueOf) {
        if (!compare(valueOf.apply(property))) {
            return false;
        }
        for (QFilterNest nest : nests) {
            if (!nest.getFilter().test(valueOf)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only in, not in, =, != and <> are matched by name; any other operator is treated as an
     * ordering, and one that is not >, >= or < acts as <=, so like and the platform's other
     * operators get no matching of their own here.
     */
    private boolean compare(Object fieldValue) {
        switch (cp) {
            case "in":
                return in(fieldValue);
            case "not in":
                return !in(fieldValue);
            case "=":
                return equal(fieldValue, value);
            case "!=":
            case "<>":
                return !equal(fieldValue, value);
            default:
                if (fieldValue == null || value == null) {
                    return false;
                }
                int result = order(fieldValue, value);
                return ">".equals(cp) ? result > 0 : ">=".equals(cp) ? result >= 0 : "<".equals(cp) ? result < 0 : result <= 0;
        }
    }

    private boolean in(Object fieldValue) {
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        for (Object one : values) {
            if (equal(fieldValue, one)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Collection) {
            for (Object one : (Collection<?>) a) {
                if (equal(one, b)) {
                    return true;
                }
            }
            return false;
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return asBoolean(a) == asBoolean(b);
        }
        return order(a, b) == 0;
    }

    private static int order(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return asDate(a).compareTo(asDate(b));
        }
        BigDecimal x = asNumber(a);
        BigDecimal y = asNumber(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean asBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal asNumber(Object v) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date asDate(Object v) {
        return v instanceof Date ? (Date) v : MemoryStore.parseDate(v.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value)).append(')');
        for (QFilterNest nest : nests) {
            text.append(" AND ").append(nest.getFilter());
        }
        return text.toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
