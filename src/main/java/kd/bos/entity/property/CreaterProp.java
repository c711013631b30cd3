/*
 * Declares no members; all of its behaviour is inherited from UserProp.
 */
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
