package kd.bos.entity.filter;

/**
 * The ways a value is compared with a field.
 */
public enum CompareTypeEnum {
    LIKE, EQUAL, NOTEQUAL, NOTLIKE, LEFTLIKE, RIGHTLIKE, IN
}
