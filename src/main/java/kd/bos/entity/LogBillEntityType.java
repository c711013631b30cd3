/*
 * A kind of bill type that adds nothing to BillEntityType's behavior.
 */
package kd.bos.entity;

public class LogBillEntityType extends BillEntityType {
}
