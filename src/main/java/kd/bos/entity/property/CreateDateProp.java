/*
 * Takes DateTimeProp's behaviour unchanged and declares no members of its own.
 */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
