// Stand-in for the platform's creation date field.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
