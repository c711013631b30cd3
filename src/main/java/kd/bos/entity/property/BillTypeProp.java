/*
 * Declares no members; its behaviour comes entirely from BasedataProp.
 */
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
}
