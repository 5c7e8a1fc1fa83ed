// Stand-in for the platform's datetime field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
