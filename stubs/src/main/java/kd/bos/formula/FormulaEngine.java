// Stand-in for the host platform: the formula engine (expressions are JEXL).
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false)
            .arithmetic(new JexlArithmetic(false)).create();

    /** The names of the variables the expression reads, in order, each once. */
    public static String[] extractVariables(String exp) {
        Set<List<String>> vars = JEXL.createScript(exp).getVariables();
        String[] names = new String[vars.size()];
        int i = 0;
        for (List<String> var : vars) {
            names[i++] = var.get(0);
        }
        return names;
    }

    /**
     * Evaluates the expression; variables are looked up case-insensitively and a null or missing
     * one reads as 0. Numbers come back as BigDecimal.
     */
    public static Object execExcelFormula(String exp, Map<String, Object> values) {
        Map<String, Object> vars = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            vars.put(e.getKey().toLowerCase(), e.getValue());
        }
        JexlContext ctx = new MapContext(vars) {
            @Override
            public boolean has(String name) {
                return true;
            }

            @Override
            public Object get(String name) {
                Object value = super.get(name.toLowerCase());
                return value == null ? BigDecimal.ZERO : value;
            }
        };
        Object result = JEXL.createScript(exp).execute(ctx);
        if (result instanceof BigDecimal) {
            return result;
        }
        if (result instanceof BigInteger) {
            return new BigDecimal((BigInteger) result);
        }
        if (result instanceof Number) {
            return new BigDecimal(result.toString());
        }
        return result;
    }
}
