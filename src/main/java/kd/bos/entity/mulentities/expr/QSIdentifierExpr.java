package kd.bos.entity.mulentities.expr;

/**
 * An identifier expression of a query entity; registered in EntityItemTypes.
 */
public class QSIdentifierExpr {
}
