// Stand-in for the platform's modification date field.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
