package kd.bos.entity.mulentities.expr;

/**
 * A property expression of a query entity; registered in EntityItemTypes.
 */
public class QSPropExpr {
}
