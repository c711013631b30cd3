/*
 * Declares no members; all behaviour is inherited from DateTimeProp.
 */
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
