/*
 * An empty ComboProp subtype with no members of its own.
 */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
