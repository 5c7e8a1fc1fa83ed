// Stand-in for the platform's multi-reference field: rows of {fbasedataid, pkid}; the column holds the ids comma-joined.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
    @Override
    public String getSqlType() {
        return "VARCHAR(4000)";
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
