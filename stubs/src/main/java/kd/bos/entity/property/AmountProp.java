// Stand-in for the platform's amount field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
