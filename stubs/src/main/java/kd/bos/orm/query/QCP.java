// Stand-in for the platform's filter compare operators.
package kd.bos.orm.query;

public enum QCP {
    equals("="), not_equals("!="), large_than(">"), large_equals(">="), less_than("<"), less_equals("<="),
    in("in"), not_in("not in"), like("like"), not_like("not like"), is_null("is null"), is_notnull("is not null");

    private final String operator;

    QCP(String operator) {
        this.operator = operator;
    }

    @Override
    public String toString() {
        return operator;
    }
}
