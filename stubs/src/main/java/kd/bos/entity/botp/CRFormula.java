// Stand-in for the host platform: a conversion-rule formula (JSON {"expression":"qty * 2"}).
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
